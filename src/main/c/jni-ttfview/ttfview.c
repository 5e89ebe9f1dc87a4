/*
 * jni-ttfview: the sample text that each row of the font list shows.
 *
 * TTFView.sampleText(ttf) returns a short string that the font at path ttf can draw; TTFView
 * draws it with that font (Typeface.createFromFile) in red at 30dp. The Latin sample is used when
 * the font maps all of its characters; otherwise the first characters the font's charmap maps,
 * control and space characters left out. A font FreeType cannot open gives "".
 */
#include <jni.h>
#include <stddef.h>

#include <ft2build.h>
#include FT_FREETYPE_H

#define MAX_SAMPLE 6

static const char LATIN_SAMPLE[] = "AaBbCc123";

static int has_all(FT_Face face, const char *s) {
    for (; *s != '\0'; s++)
        if (FT_Get_Char_Index(face, (FT_ULong)(unsigned char)*s) == 0)
            return 0;
    return 1;
}

/* Characters worth showing: no controls, no spaces, no surrogates. */
static int is_graphic(FT_ULong cp) {
    if (cp <= 0x20 || (cp >= 0x7f && cp <= 0xa0))
        return 0;
    if ((cp >= 0x2000 && cp <= 0x200f) || (cp >= 0x2028 && cp <= 0x202f) || cp == 0x3000 || cp == 0xfeff)
        return 0;
    if (cp >= 0xd800 && cp <= 0xdfff)
        return 0;
    return cp <= 0x10ffff;
}

/* Writes the UTF-16 sample into buf (room for 2*MAX_SAMPLE units) and returns its length. */
static int make_sample(FT_Face face, jchar *buf) {
    FT_ULong cp;
    FT_UInt gi;
    int n = 0, count = 0;

    if (face->charmap == NULL && face->num_charmaps > 0)
        FT_Set_Charmap(face, face->charmaps[0]);
    if (face->charmap == NULL)
        return 0;
    if (face->charmap->encoding == FT_ENCODING_UNICODE && has_all(face, LATIN_SAMPLE)) {
        const char *s;
        for (s = LATIN_SAMPLE; *s != '\0'; s++)
            buf[n++] = (jchar)(unsigned char)*s;
        return n;
    }
    for (cp = FT_Get_First_Char(face, &gi); gi != 0 && count < MAX_SAMPLE; cp = FT_Get_Next_Char(face, cp, &gi)) {
        if (!is_graphic(cp))
            continue;
        if (cp >= 0x10000) {
            FT_ULong v = cp - 0x10000;
            buf[n++] = (jchar)(0xd800 + (v >> 10));
            buf[n++] = (jchar)(0xdc00 + (v & 0x3ff));
        } else {
            buf[n++] = (jchar)cp;
        }
        count++;
    }
    return n;
}

JNIEXPORT jstring JNICALL
Java_com_brarinor_andcamera_TTFView_sampleText(JNIEnv *env, jobject thiz, jstring ttf) {
    jchar buf[2 * MAX_SAMPLE + sizeof LATIN_SAMPLE] = {0};
    const char *path;
    FT_Library lib;
    FT_Face face;
    int n = 0;
    (void)thiz;

    if (ttf == NULL)
        return (*env)->NewString(env, buf, 0);
    path = (*env)->GetStringUTFChars(env, ttf, NULL);
    if (path == NULL)
        return NULL;
    if (FT_Init_FreeType(&lib) == 0) {
        if (FT_New_Face(lib, path, 0, &face) == 0) {
            n = make_sample(face, buf);
            FT_Done_Face(face);
        }
        FT_Done_FreeType(lib);
    }
    (*env)->ReleaseStringUTFChars(env, ttf, path);
    return (*env)->NewString(env, buf, n);
}
