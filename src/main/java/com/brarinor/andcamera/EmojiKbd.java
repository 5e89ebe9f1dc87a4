package com.brarinor.andcamera;

/**
 * Tells emoji from plain characters. exist() takes one code point or two adjacent ones and says
 * whether they are one emoji, so EmojiMerge keeps such a pair in one drawing unit.
 */
public class EmojiKbd {
    // single code points outside the emoji blocks that are emoji, e.g. © ® ‼ ⌚ ⏩ ▶ 〽
    static final int[] SINGLES = {
        0x00A9, 0x00AE, 0x203C, 0x2049, 0x2122, 0x2139, 0x21A9, 0x21AA, 0x231A, 0x231B, 0x2328,
        0x23CF, 0x24C2, 0x25AA, 0x25AB, 0x25B6, 0x25C0, 0x2934, 0x2935, 0x3030, 0x303D, 0x3297,
        0x3299,
    };

    static boolean is_emoji(int cp) {
        if (cp >= 0x1F000 && cp <= 0x1FAFF) return true; // pictographs, emoticons, flags, ...
        if (cp >= 0x2600 && cp <= 0x27BF) return true;   // misc symbols, dingbats (♥ ☀ ✂)
        if (cp >= 0x2B00 && cp <= 0x2BFF) return true;   // arrows and stars (⬆ ⭐)
        if (cp >= 0x2194 && cp <= 0x2199) return true;   // ↔ ↕ ↖ ↗ ↘ ↙
        if (cp >= 0x23E9 && cp <= 0x23FA) return true;   // ⏩ .. ⏺
        if (cp >= 0x25FB && cp <= 0x25FE) return true;   // ◻ ◼ ◽ ◾
        for (int c : SINGLES)
            if (c == cp) return true;
        return false;
    }

    static boolean is_regional_indicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    static boolean is_keycap_base(int cp) {
        return (cp >= '0' && cp <= '9') || cp == '#' || cp == '*';
    }

    /**
     * One code point: true for an emoji. Two: true for emoji + U+FE0F, emoji + skin tone
     * (U+1F3FB..U+1F3FF), a flag (two regional indicators) and a keycap (0-9, # or * followed by
     * U+20E3 or U+FE0F). Anything else, including any pair of plain characters, gives false.
     */
    static boolean exist(String s) {
        if (s == null || s.length() == 0) return false;
        int c0 = s.codePointAt(0);
        int n0 = Character.charCount(c0);
        if (n0 == s.length()) return is_emoji(c0);

        int c1 = s.codePointAt(n0);
        if (n0 + Character.charCount(c1) != s.length()) return false; // more than two

        if (c1 == 0xFE0F) return is_emoji(c0) || is_keycap_base(c0);
        if (c1 >= 0x1F3FB && c1 <= 0x1F3FF) return is_emoji(c0);
        if (is_regional_indicator(c0) && is_regional_indicator(c1)) return true;
        if (c1 == 0x20E3) return is_keycap_base(c0);
        return false;
    }
}
