/*
 * ttf-gen: the font index behind the font list.
 *
 * CopyFiles.ttfgen(ttf_dir) reads ttf_dir/mttf.ls (one font path a line, as TTFMenuActivity
 * writes it) and rewrites ttf_dir/mttf.idx: the paths whose first face FreeType opens as a
 * scalable (outline) font, one a line, in list order. Missing files, files FreeType cannot read
 * and bitmap-only fonts are left out. libsvgaf takes its default font from this index.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <ft2build.h>
#include FT_FREETYPE_H

#define LIST_NAME "mttf.ls"
#define INDEX_NAME "mttf.idx"

/* dir + "/" + name in a new buffer, or NULL. */
static char *join_path(const char *dir, const char *name) {
    size_t n = strlen(dir) + 1 + strlen(name) + 1;
    char *p = malloc(n);
    if (p != NULL)
        snprintf(p, n, "%s/%s", dir, name);
    return p;
}

/* 1 when face 0 of path opens and has outlines. */
static int usable_font(FT_Library lib, const char *path) {
    FT_Face face;
    int ok;
    if (FT_New_Face(lib, path, 0, &face) != 0)
        return 0;
    ok = FT_IS_SCALABLE(face) ? 1 : 0;
    FT_Done_Face(face);
    return ok;
}

/*
 * Returns the number of fonts written to mttf.idx, or -1 when mttf.ls cannot be read, mttf.idx
 * cannot be written or FreeType does not start.
 */
static int gen_index(const char *dir) {
    char *list_path = join_path(dir, LIST_NAME);
    char *index_path = join_path(dir, INDEX_NAME);
    FILE *in = NULL, *out = NULL;
    FT_Library lib = NULL;
    char *line = NULL;
    size_t cap = 0;
    ssize_t len;
    int count = -1;

    if (list_path == NULL || index_path == NULL)
        goto done;
    in = fopen(list_path, "r");
    if (in == NULL)
        goto done;
    if (FT_Init_FreeType(&lib) != 0) {
        lib = NULL;
        goto done;
    }
    out = fopen(index_path, "w");
    if (out == NULL)
        goto done;
    count = 0;
    while ((len = getline(&line, &cap, in)) >= 0) {
        while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
            line[--len] = '\0';
        if (len == 0)
            continue;
        if (usable_font(lib, line)) {
            fprintf(out, "%s\n", line);
            count++;
        }
    }
    if (fclose(out) != 0)
        count = -1;
    out = NULL;
done:
    free(line);
    if (out != NULL)
        fclose(out);
    if (in != NULL)
        fclose(in);
    if (lib != NULL)
        FT_Done_FreeType(lib);
    free(list_path);
    free(index_path);
    return count;
}

JNIEXPORT jint JNICALL
Java_com_brarinor_andcamera_CopyFiles_ttfgen(JNIEnv *env, jclass clazz, jstring ttf_dir) {
    const char *dir;
    int count;
    (void)clazz;
    if (ttf_dir == NULL)
        return -1;
    dir = (*env)->GetStringUTFChars(env, ttf_dir, NULL);
    if (dir == NULL)
        return -1;
    count = gen_index(dir);
    (*env)->ReleaseStringUTFChars(env, ttf_dir, dir);
    return count;
}
