/*
 * svgaf: text to outline selections.
 *
 * PolyLib.txtbz(dir, txt, fontSize, isVertical, TTF_path) lays txt out in the font at TTF_path
 * (face 0; when TTF_path is null, the first font of dir/mttf.idx, the index libttf-gen writes)
 * at fontSize pixels, and returns each glyph contour as one MBundlePut record that
 * CopyPaste.addTextOutline loads through LoadState, in text order, numbered from o0:
 *
 *   o<i> \t polysel \t bz ( \t <mark> \t x \t y [\t x \t y ...] )...
 *
 * Each segment is its mark and its start point, then its control points: L (a line, 1 point),
 * Q (a quadratic curve, start and 1 control point) or C (a cubic curve, start and 2 control
 * points). A segment ends where the next one starts, and the last one at the first segment's
 * start (PolySel closes the outline). Coordinates are decimal pixels, y pointing down, the first
 * baseline at y 0 and the pen starting at x 0; addTextOutline moves the whole text into place and
 * decides which contours are holes. Lines advance down; with isVertical the glyphs go top to
 * bottom in columns that advance to the left. "\n" starts a new line or column.
 * Returns null when no font opens or the text has no contour.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <ft2build.h>
#include FT_FREETYPE_H
#include FT_OUTLINE_H

#define INDEX_NAME "mttf.idx"

/* A growing text buffer. */
typedef struct {
    char *s;
    size_t len, cap;
    int failed;
} sbuf;

static void sb_add(sbuf *b, const char *s, size_t n) {
    if (b->failed)
        return;
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 4096;
        char *p;
        while (b->len + n + 1 > cap)
            cap *= 2;
        p = realloc(b->s, cap);
        if (p == NULL) {
            b->failed = 1;
            return;
        }
        b->s = p;
        b->cap = cap;
    }
    memcpy(b->s + b->len, s, n);
    b->len += n;
    b->s[b->len] = '\0';
}

static void sb_str(sbuf *b, const char *s) {
    sb_add(b, s, strlen(s));
}

/*
 * A 26.6 value as a decimal number without trailing zeros, written without the C locale's
 * help: 1/64 is 0.015625, so the fraction has at most six digits. -96 gives "-1.5".
 */
static void sb_pos(sbuf *b, long v) {
    char tmp[48];
    unsigned long a = v < 0 ? (unsigned long)-v : (unsigned long)v;
    unsigned long frac = (a & 63) * 15625;
    int n = snprintf(tmp, sizeof tmp, "%s%lu", v < 0 ? "-" : "", a >> 6);
    if (frac != 0) {
        int k;
        n += snprintf(tmp + n, sizeof tmp - n, ".%06lu", frac);
        for (k = n - 1; tmp[k] == '0'; k--)
            n--;
        tmp[n] = '\0';
    }
    sb_add(b, tmp, (size_t)n);
}

/* One segment: its mark's point count (1 L, 2 Q, 3 C) and its start and control points. */
typedef struct {
    int n;
    FT_Vector p[3];
} seg;

typedef struct {
    seg *segs;
    size_t nsegs, cap;
    FT_Vector start, cur;
    int open;
    int records;
    sbuf *out;
    int failed;
} walker;

static void add_seg(walker *w, int n, const FT_Vector *c1, const FT_Vector *c2) {
    seg *s;
    if (w->nsegs == w->cap) {
        size_t cap = w->cap ? w->cap * 2 : 64;
        seg *p = realloc(w->segs, cap * sizeof *p);
        if (p == NULL) {
            w->failed = 1;
            return;
        }
        w->segs = p;
        w->cap = cap;
    }
    s = &w->segs[w->nsegs++];
    s->n = n;
    s->p[0] = w->cur;
    if (n > 1)
        s->p[1] = *c1;
    if (n > 2)
        s->p[2] = *c2;
}

static int same(const FT_Vector *a, const FT_Vector *b) {
    return a->x == b->x && a->y == b->y;
}

/* Writes the open contour as the next record, when it has at least three points. */
static void end_contour(walker *w) {
    static const char *marks[] = {"", "L", "Q", "C"};
    size_t i, npts = 0;
    char key[24];
    if (!w->open)
        return;
    w->open = 0;
    if (!same(&w->cur, &w->start))
        add_seg(w, 1, NULL, NULL);
    for (i = 0; i < w->nsegs; i++)
        npts += (size_t)w->segs[i].n;
    if (npts >= 3 && !w->failed) {
        snprintf(key, sizeof key, "o%d", w->records++);
        sb_str(w->out, key);
        sb_str(w->out, "\tpolysel\tbz");
        for (i = 0; i < w->nsegs; i++) {
            int k;
            sb_str(w->out, "\t");
            sb_str(w->out, marks[w->segs[i].n]);
            for (k = 0; k < w->segs[i].n; k++) {
                sb_str(w->out, "\t");
                sb_pos(w->out, w->segs[i].p[k].x);
                sb_str(w->out, "\t");
                sb_pos(w->out, -w->segs[i].p[k].y);
            }
        }
        sb_str(w->out, "\n");
    }
    w->nsegs = 0;
}

static int move_to(const FT_Vector *to, void *user) {
    walker *w = user;
    end_contour(w);
    w->start = w->cur = *to;
    w->open = 1;
    return 0;
}

/* Zero-length segments are dropped: PolySel's curve sampling stops at one. */
static int line_to(const FT_Vector *to, void *user) {
    walker *w = user;
    if (same(to, &w->cur))
        return 0;
    add_seg(w, 1, NULL, NULL);
    w->cur = *to;
    return 0;
}

static int conic_to(const FT_Vector *control, const FT_Vector *to, void *user) {
    walker *w = user;
    if (same(to, &w->cur) && same(control, &w->cur))
        return 0;
    add_seg(w, 2, control, NULL);
    w->cur = *to;
    return 0;
}

static int cubic_to(const FT_Vector *control1, const FT_Vector *control2, const FT_Vector *to, void *user) {
    walker *w = user;
    if (same(to, &w->cur) && same(control1, &w->cur) && same(control2, &w->cur))
        return 0;
    add_seg(w, 3, control1, control2);
    w->cur = *to;
    return 0;
}

static const FT_Outline_Funcs outline_funcs = {move_to, line_to, conic_to, cubic_to, 0, 0};

/* Opens face 0 of the first path in dir/mttf.idx that FreeType reads. */
static int open_default(FT_Library lib, const char *dir, FT_Face *face) {
    size_t n = strlen(dir) + sizeof "/" INDEX_NAME;
    char *path = malloc(n);
    char *line = NULL;
    size_t cap = 0;
    ssize_t len;
    FILE *in;
    int ok = 0;
    if (path == NULL)
        return 0;
    snprintf(path, n, "%s/%s", dir, INDEX_NAME);
    in = fopen(path, "r");
    free(path);
    if (in == NULL)
        return 0;
    while (!ok && (len = getline(&line, &cap, in)) >= 0) {
        while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
            line[--len] = '\0';
        if (len > 0 && FT_New_Face(lib, line, 0, face) == 0)
            ok = 1;
    }
    free(line);
    fclose(in);
    return ok;
}

/* Lays out the UTF-16 text and writes the contours of its glyphs to w. */
static void outline_text(FT_Face face, const jchar *txt, jsize len, int size, int vertical, walker *w) {
    FT_Pos pen_x = 0, pen_y = 0, line_h;
    jsize i;

    if (FT_Set_Pixel_Sizes(face, 0, (FT_UInt)size) != 0)
        return;
    line_h = face->size->metrics.height;
    if (line_h <= 0)
        line_h = (FT_Pos)size * 64;
    for (i = 0; i < len && !w->failed; i++) {
        FT_ULong cp = txt[i];
        FT_GlyphSlot slot;
        FT_Pos tx, ty;
        if (cp >= 0xd800 && cp <= 0xdbff && i + 1 < len && txt[i + 1] >= 0xdc00 && txt[i + 1] <= 0xdfff) {
            cp = 0x10000 + ((cp - 0xd800) << 10) + (txt[i + 1] - 0xdc00);
            i++;
        }
        if (cp == '\r')
            continue;
        if (cp == '\n') {
            if (vertical) {
                pen_x -= line_h;
                pen_y = 0;
            } else {
                pen_x = 0;
                pen_y -= line_h;
            }
            continue;
        }
        if (FT_Load_Glyph(face, FT_Get_Char_Index(face, cp), FT_LOAD_NO_HINTING | FT_LOAD_NO_BITMAP) != 0)
            continue;
        slot = face->glyph;
        if (vertical) {
            /* The vertical origin is the top centre: move the glyph's box from its horizontal
               place (the Bearing X/Y pair) to its vertical one. FreeType makes up vertical
               metrics for fonts that have none. */
            tx = pen_x + slot->metrics.vertBearingX - slot->metrics.horiBearingX;
            ty = pen_y - slot->metrics.vertBearingY - slot->metrics.horiBearingY;
        } else {
            tx = pen_x;
            ty = pen_y;
        }
        if (slot->format == FT_GLYPH_FORMAT_OUTLINE) {
            FT_Outline_Translate(&slot->outline, tx, ty);
            FT_Outline_Decompose(&slot->outline, &outline_funcs, w);
            end_contour(w);
        }
        if (vertical)
            pen_y -= slot->metrics.vertAdvance > 0 ? slot->metrics.vertAdvance : line_h;
        else
            pen_x += slot->advance.x;
    }
}

JNIEXPORT jstring JNICALL
Java_com_brarinor_andcamera_PolyLib_txtbz(JNIEnv *env, jclass clazz, jstring dir, jstring txt, jint fontSize,
                                          jboolean isVertical, jstring TTF_path) {
    FT_Library lib;
    FT_Face face;
    sbuf out = {NULL, 0, 0, 0};
    walker w;
    jstring res = NULL;
    int opened = 0;
    (void)clazz;

    if (txt == NULL || fontSize <= 0)
        return NULL;
    if (FT_Init_FreeType(&lib) != 0)
        return NULL;
    if (TTF_path != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, TTF_path, NULL);
        if (path != NULL) {
            opened = FT_New_Face(lib, path, 0, &face) == 0;
            (*env)->ReleaseStringUTFChars(env, TTF_path, path);
        }
    } else if (dir != NULL) {
        const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
        if (d != NULL) {
            opened = open_default(lib, d, &face);
            (*env)->ReleaseStringUTFChars(env, dir, d);
        }
    }
    if (opened) {
        const jchar *chars = (*env)->GetStringChars(env, txt, NULL);
        if (chars != NULL) {
            memset(&w, 0, sizeof w);
            w.out = &out;
            outline_text(face, chars, (*env)->GetStringLength(env, txt), fontSize, isVertical, &w);
            (*env)->ReleaseStringChars(env, txt, chars);
            free(w.segs);
            if (!w.failed && !out.failed && w.records > 0)
                res = (*env)->NewStringUTF(env, out.s);
        }
        FT_Done_Face(face);
    }
    FT_Done_FreeType(lib);
    free(out.s);
    return res;
}
