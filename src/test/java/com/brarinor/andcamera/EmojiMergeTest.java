/*
 * Checks that EmojiMerge.build splits text into units, keeping each escaped multi-char emoji
 * whole, and flags in a parallel list which units are emoji.
 */
package com.brarinor.andcamera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Vertical text and the text brush draw one unit at a time: EmojiKbd decides which pairs are one. */
@RunWith(RobolectricTestRunner.class)
public class EmojiMergeTest {
    @Test
    public void emojiPairsStayOneUnitAndPlainCharactersDoNot() {
        String heart = "\u2665", heartVs = "\u2665\uFE0F", flag = "\uD83C\uDDEF\uD83C\uDDF5";
        String thumb = "\uD83D\uDC4D\uD83C\uDFFD", keycap = "7\u20E3", smile = "\uD83D\uDE00";
        EmojiMerge m = EmojiMerge.build("ab" + heart + heartVs + flag + thumb + keycap + "12" + smile + "\u5B57.");
        // out keeps the input order, so each multi-char value must come back as one entry and each
        // plain character as its own.
        assertEquals(List.of("a", "b", heart, heartVs, flag, thumb, keycap, "1", "2", smile, "\u5B57", "."), m.out);
        assertEquals(List.of(false, false, true, true, true, true, true, false, false, true, false, false), m.outemoji);
        // Empty input must give no units.
        assertEquals(0, EmojiMerge.build("").out.size());
    }
}
