/*
 * Blur's native effects. Each works on the region bitmap that Blur.gen copied from the image
 * (bmp/frm, w x h) and writes dst/to; a selection mask (the PolySel's bmp, red > 0 = selected)
 * limits the work to the selected pixels, the others are copied unchanged. They return false when
 * their thread is interrupted or a bitmap cannot be read or written.
 */
#include <stdlib.h>
#include <string.h>

#include "andcamera.h"

#define JB(name) Java_com_brarinor_andcamera_Blur_##name

/* ---------------- per-pixel effects ---------------- */

static px_t px_grey(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y; (void)arg;
    int v = lum(c);
    return ARGB(PA(c), v, v, v);
}

static px_t px_color_adj(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y;
    const float *f = arg;
    return ARGB(PA(c), trim255(PR(c), f[0]), trim255(PG(c), f[1]), trim255(PB(c), f[2]));
}

/* Saturation: each channel moved away from (or towards) the pixel's grey by the factor. */
static px_t saturate(px_t c, float k) {
    int v = lum(c);
    return ARGB(PA(c), clamp255f(v + (PR(c) - v) * k), clamp255f(v + (PG(c) - v) * k),
                clamp255f(v + (PB(c) - v) * k));
}

static px_t px_colorfulness(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y;
    return saturate(c, *(const float *)arg);
}

static px_t px_black_white(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y; (void)arg;
    return lum(c) >= 128 ? ARGB(PA(c), 255, 255, 255) : ARGB(PA(c), 0, 0, 0);
}

static px_t px_negative(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y; (void)arg;
    return ARGB(PA(c), 255 - PR(c), 255 - PG(c), 255 - PB(c));
}

static px_t px_bwprint(px_t c, int x, int y, const void *arg) {
    (void)arg;
    return op_bwprint_px(c, x, y);
}

/* ---------------- region helpers ---------------- */

/* Pixels outside the mask (mask position x + mx, y + my) take the source pixel back. */
static void region_unmask(Band *g, int mx, int my) {
    if (!g->mask) return;
    for (int y = 0; y < g->h; y++)
        for (int x = 0; x < g->w; x++)
            if (!mask_in(g->mask, g->mw, g->mh, x + mx, y + my))
                g->out[(long)y * g->w + x] = g->src[(long)y * g->w + x];
}

/* ---------------- split over cpuN workers ---------------- */

/*
 * The selected pixels of worker cpu's rows: edge-preserving smoothing of radius r sampled every
 * step pixels (cartoon 0), or the cartoon's colours with black outlines (cartoon 1).
 */
static jboolean masked_band(JNIEnv *env, jobject thread, jobject bmp, jobject mask, jobject dst,
                            int w, int h, int cpu, int cpuN, int r, int step, int cartoon) {
    Ctx ctx = {env, thread};
    Band b;
    int ok = band_open(env, bmp, dst, mask, w, h, cpu, cpuN, cartoon ? 1 : r, &b);
    for (int y = b.y0; ok > 0 && y < b.y1; y++) {
        if (jb_stop(&ctx)) { ok = 0; break; }
        px_t *d = b.out + (long)(y - b.y0) * b.w;
        for (int x = 0; x < b.w; x++)
            d[x] = !mask_in(b.mask, b.mw, b.mh, x, y) ? b.src[(long)(y - b.sy0) * b.w + x]
                   : cartoon ? op_cartoon_px(b.src, b.sy0, b.sy1, b.w, x, y)
                             : op_smooth_px(b.src, b.sy0, b.sy1, b.w, x, y, r, step);
    }
    return band_close(env, dst, &b, ok);
}

/* Edge-preserving smoothing of radius level, sampled every step pixels; rows of worker cpu. */
JNIEXPORT jboolean JNICALL JB(smooth)(JNIEnv *env, jclass cls, jobject thread, jobject bmp,
                                      jobject mask, jobject dst, jint width, jint height,
                                      jint level, jint step, jint cpu, jint cpuN) {
    (void)cls;
    return masked_band(env, thread, bmp, mask, dst, width, height, cpu, cpuN,
                       level < 0 ? 0 : level, step, 0);
}

/* Cartoon from the smoothed, colour-reduced bmp: its colours with black outlines. */
JNIEXPORT jboolean JNICALL JB(cartoon)(JNIEnv *env, jclass cls, jobject thread, jobject bmp,
                                       jobject mask, jobject dst, jint width, jint height,
                                       jint cpu, jint cpuN) {
    (void)cls;
    return masked_band(env, thread, bmp, mask, dst, width, height, cpu, cpuN, 0, 0, 1);
}

/* Black-and-white halftone print; frm may be to. */
JNIEXPORT jboolean JNICALL JB(bwprint)(JNIEnv *env, jclass cls, jobject thread, jobject frm,
                                       jobject to, jint width, jint height, jint cpu,
                                       jint cpuN) {
    (void)cls;
    Ctx ctx = {env, thread};
    int ok = run_band(&ctx, frm, to, width, height, cpu, cpuN, px_bwprint, NULL);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------- per-pixel effects over the whole region ---------------- */

/* Each channel times its factor. */
JNIEXPORT jboolean JNICALL JB(colorAdj)(JNIEnv *env, jobject self, jobject thread, jobject bmp,
                                        jobject dst, jint w, jint h, jfloat r, jfloat g,
                                        jfloat b) {
    (void)self;
    Ctx ctx = {env, thread};
    float f[3] = {r, g, b};
    return run_point(&ctx, bmp, dst, w, 0, h, px_color_adj, f) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JB(Grey)(JNIEnv *env, jclass cls, jobject thread, jobject bmp,
                                    jobject dst, jint w, jint h) {
    (void)cls;
    Ctx ctx = {env, thread};
    return run_point(&ctx, bmp, dst, w, 0, h, px_grey, NULL) ? JNI_TRUE : JNI_FALSE;
}

/* Grey toned by the factors: each channel is the grey times its factor. */
JNIEXPORT jboolean JNICALL JB(GreyRGB)(JNIEnv *env, jclass cls, jobject thread, jobject bmp,
                                       jobject dst, jint w, jint h, jfloat r, jfloat g,
                                       jfloat b) {
    (void)cls;
    Ctx ctx = {env, thread};
    float f[3] = {r, g, b};
    return run_point(&ctx, bmp, dst, w, 0, h, px_grey_rgb, f) ? JNI_TRUE : JNI_FALSE;
}

/* Saturation times colorfulness (1 keeps the colours, 0 gives grey). */
JNIEXPORT jboolean JNICALL JB(colorfulness)(JNIEnv *env, jobject self, jobject thread,
                                            jobject bmp, jobject dst, jint w, jint h,
                                            jfloat colorfulness) {
    (void)self;
    Ctx ctx = {env, thread};
    float k = colorfulness;
    return run_point(&ctx, bmp, dst, w, 0, h, px_colorfulness, &k) ? JNI_TRUE : JNI_FALSE;
}

/* Threshold at mid grey. */
JNIEXPORT jboolean JNICALL JB(BlackWhite)(JNIEnv *env, jclass cls, jobject thread, jobject bmp,
                                          jobject dst, jint w, jint h) {
    (void)cls;
    Ctx ctx = {env, thread};
    return run_point(&ctx, bmp, dst, w, 0, h, px_black_white, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JB(Negative)(JNIEnv *env, jclass cls, jobject thread, jobject bmp,
                                        jobject dst, jint w, jint h) {
    (void)cls;
    Ctx ctx = {env, thread};
    return run_point(&ctx, bmp, dst, w, 0, h, px_negative, NULL) ? JNI_TRUE : JNI_FALSE;
}

/* Channel * colorfulness (the multiplier) + level (the shift). */
JNIEXPORT jboolean JNICALL JB(Intensity)(JNIEnv *env, jclass cls, jobject thread, jobject bmp,
                                         jobject dst, jint w, jint h, jfloat colorfulness,
                                         jint level) {
    (void)cls;
    Ctx ctx = {env, thread};
    IntensityArg a = {colorfulness, level};
    return run_point(&ctx, bmp, dst, w, 0, h, px_intensity, &a) ? JNI_TRUE : JNI_FALSE;
}

/* ---------------- neighbourhood effects over the whole region ---------------- */

/* Box (average) blur of radius level. */
JNIEXPORT jboolean JNICALL JB(averageBlur)(JNIEnv *env, jobject self, jobject thread,
                                           jobject bmp, jobject mask, jobject dst, jint w,
                                           jint h, jint level, jint step) {
    (void)self; (void)step; /* the average is computed exactly, without skipping samples */
    Ctx ctx = {env, thread};
    Band g;
    int ok = region_open(env, bmp, dst, mask, w, h, &g);
    if (ok) ok = op_box_blur(&ctx, g.src, 0, g.h, g.w, g.h, level, g.out, 0, g.h);
    if (ok) region_unmask(&g, 0, 0);
    return band_close(env, dst, &g, ok);
}

/* Sepia "old photo": the region softened by a box blur of radius level, then sepia toned. */
JNIEXPORT jboolean JNICALL JB(oldPhoto)(JNIEnv *env, jobject self, jobject thread, jobject bmp,
                                        jobject mask, jobject dst, jint offsx, jint offsy,
                                        jint w, jint h, jint level, jint step, jint rect_offsx,
                                        jint rect_offsy) {
    (void)self; (void)step;
    Ctx ctx = {env, thread};
    Band g;
    int ok = region_open(env, bmp, dst, mask, w, h, &g);
    if (ok) ok = op_old_photo(&ctx, g.src, g.w, g.h, level, g.out);
    if (ok) region_unmask(&g, rect_offsx - offsx, rect_offsy - offsy);
    return band_close(env, dst, &g, ok);
}

/* Unsharp masking: each channel pushed away from its 3x3 mean by sharp_level. */
JNIEXPORT jboolean JNICALL JB(sharpening)(JNIEnv *env, jobject self, jobject thread,
                                          jobject bmp, jobject dst, jint offsx, jint offsy,
                                          jint w, jint h, jint rect_offsx, jint rect_offsy,
                                          jfloat sharp_level) {
    (void)self; (void)offsx; (void)offsy; (void)rect_offsx; (void)rect_offsy;
    Ctx ctx = {env, thread};
    Band g;
    int ok = region_open(env, bmp, dst, NULL, w, h, &g);
    if (ok) ok = op_box_blur(&ctx, g.src, 0, g.h, g.w, g.h, 1, g.out, 0, g.h);
    if (ok)
        for (long i = 0; i < (long)g.w * g.h; i++) {
            px_t c = g.src[i], m = g.out[i];
            g.out[i] = ARGB(PA(c), clamp255f(PR(c) + sharp_level * (PR(c) - PR(m))),
                            clamp255f(PG(c) + sharp_level * (PG(c) - PG(m))),
                            clamp255f(PB(c) + sharp_level * (PB(c) - PB(m))));
        }
    return band_close(env, dst, &g, ok);
}

static jboolean dark(JNIEnv *env, jobject thread, jobject bmp, jobject mask, jobject dst,
                     int offsx, int offsy, int w, int h, int level, int step, int rect_offsx,
                     int rect_offsy, int is_max) {
    Ctx ctx = {env, thread};
    Band g;
    int ok = region_open(env, bmp, dst, mask, w, h, &g);
    if (ok) ok = op_minmax(&ctx, g.src, 0, g.h, g.w, g.h, level, step, is_max, NULL, g.out, 0, g.h);
    if (ok) region_unmask(&g, rect_offsx - offsx, rect_offsy - offsy);
    return band_close(env, dst, &g, ok);
}

/* Dark areas grow: per-channel minimum over a square of radius level, sampled every step. */
JNIEXPORT jboolean JNICALL JB(darkGrow)(JNIEnv *env, jobject self, jobject thread, jobject bmp,
                                        jobject mask, jobject dst, jint offsx, jint offsy,
                                        jint w, jint h, jint level, jint step, jint rect_offsx,
                                        jint rect_offsy) {
    (void)self;
    return dark(env, thread, bmp, mask, dst, offsx, offsy, w, h, level, step, rect_offsx,
                rect_offsy, 0);
}

/* Dark areas shrink: per-channel maximum over a square of radius level, sampled every step. */
JNIEXPORT jboolean JNICALL JB(darkShrink)(JNIEnv *env, jobject self, jobject thread,
                                          jobject bmp, jobject mask, jobject dst, jint offsx,
                                          jint offsy, jint w, jint h, jint level, jint step,
                                          jint rect_offsx, jint rect_offsy) {
    (void)self;
    return dark(env, thread, bmp, mask, dst, offsx, offsy, w, h, level, step, rect_offsx,
                rect_offsy, 1);
}

/* Crayon strokes on paper with darkened outlines. */
JNIEXPORT jboolean JNICALL JB(Crayon)(JNIEnv *env, jclass cls, jobject thread, jobject bmp,
                                      jobject mask, jobject dst, jint w, jint h) {
    (void)cls;
    Ctx ctx = {env, thread};
    Band g;
    int ok = region_open(env, bmp, dst, mask, w, h, &g);
    for (int y = 0; ok && y < g.h; y++) {
        if (jb_stop(&ctx)) { ok = 0; break; }
        for (int x = 0; x < g.w; x++)
            g.out[(long)y * g.w + x] = op_crayon_px(g.src, 0, g.h, g.w, x, y, x, y);
    }
    if (ok) region_unmask(&g, 0, 0);
    return band_close(env, dst, &g, ok);
}

/* Motion blur along the 45 degree diagonal, 15 pixels long. */
#define DIAGONAL_R 7

JNIEXPORT jboolean JNICALL JB(Diagonal)(JNIEnv *env, jclass cls, jobject thread, jobject bmp,
                                        jobject dst, jint w, jint h) {
    (void)cls;
    Ctx ctx = {env, thread};
    Band g;
    int ok = region_open(env, bmp, dst, NULL, w, h, &g);
    for (int y = 0; ok && y < g.h; y++) {
        if (jb_stop(&ctx)) { ok = 0; break; }
        for (int x = 0; x < g.w; x++) {
            int sr = 0, sg = 0, sb = 0, n = 0;
            for (int k = -DIAGONAL_R; k <= DIAGONAL_R; k++) {
                int xx = x + k, yy = y + k;
                if (xx < 0 || yy < 0 || xx >= g.w || yy >= g.h) continue;
                px_t c = g.src[(long)yy * g.w + xx];
                sr += PR(c); sg += PG(c); sb += PB(c);
                n++;
            }
            px_t c = g.src[(long)y * g.w + x];
            g.out[(long)y * g.w + x] = ARGB(PA(c), (sr + n / 2) / n, (sg + n / 2) / n, (sb + n / 2) / n);
        }
    }
    return band_close(env, dst, &g, ok);
}

/* Floyd-Steinberg dithering of the grey to black and white. */
JNIEXPORT jboolean JNICALL JB(blackWhiteDithering)(JNIEnv *env, jclass cls, jobject thread,
                                                   jobject bmp, jobject dst, jint w, jint h) {
    (void)cls;
    Ctx ctx = {env, thread};
    Band g;
    int ok = region_open(env, bmp, dst, NULL, w, h, &g);
    /* error rows, 16 x the grey, one spare column at each end */
    int *cur = ok ? calloc(g.w + 2, sizeof(int)) : NULL;
    int *next = ok ? calloc(g.w + 2, sizeof(int)) : NULL;
    if (!cur || !next) ok = 0;
    for (int y = 0; ok && y < g.h; y++) {
        if (jb_stop(&ctx)) { ok = 0; break; }
        memset(next, 0, sizeof(int) * (g.w + 2));
        for (int x = 0; x < g.w; x++) {
            px_t c = g.src[(long)y * g.w + x];
            int v = lum(c) * 16 + cur[x + 1];
            int o = v >= 128 * 16 ? 255 : 0;
            int e = v - o * 16;
            cur[x + 2] += e * 7 / 16;
            next[x] += e * 3 / 16;
            next[x + 1] += e * 5 / 16;
            next[x + 2] += e / 16;
            g.out[(long)y * g.w + x] = ARGB(PA(c), o, o, o);
        }
        int *t = cur; cur = next; next = t;
    }
    free(cur);
    free(next);
    return band_close(env, dst, &g, ok);
}

/* Pointillism: dots of radius 2 on a 3 pixel jittered grid over white canvas, in the colour under
 * each dot with its saturation times colorfulness. */
#define DOT_STEP 3
#define DOT_R 2

JNIEXPORT jboolean JNICALL JB(pointillism)(JNIEnv *env, jclass cls, jobject thread,
                                           jobject bitmap, jobject dest, jint w, jint h,
                                           jfloat colorfulness) {
    (void)cls;
    Ctx ctx = {env, thread};
    Band g;
    int ok = region_open(env, bitmap, dest, NULL, w, h, &g);
    if (ok)
        for (long i = 0; i < (long)g.w * g.h; i++) g.out[i] = 0xffffffffu;
    uint32_t seed = 0x2545f491u; /* fixed: the same dots on every regeneration */
    for (int gy = 0; ok && gy < g.h; gy += DOT_STEP) {
        if (jb_stop(&ctx)) { ok = 0; break; }
        for (int gx = 0; gx < g.w; gx += DOT_STEP) {
            seed = seed * 1664525u + 1013904223u;
            int cx = imin(g.w - 1, gx + (int)((seed >> 16) % DOT_STEP));
            int cy = imin(g.h - 1, gy + (int)((seed >> 24) % DOT_STEP));
            px_t c = saturate(g.src[(long)cy * g.w + cx], colorfulness);
            for (int dy = -DOT_R; dy <= DOT_R; dy++) {
                int y = cy + dy;
                if (y < 0 || y >= g.h) continue;
                for (int dx = -DOT_R; dx <= DOT_R; dx++) {
                    int x = cx + dx;
                    if (x < 0 || x >= g.w || dx * dx + dy * dy > DOT_R * DOT_R + 1) continue;
                    g.out[(long)y * g.w + x] = c;
                }
            }
        }
    }
    return band_close(env, dest, &g, ok);
}

/*
 * Fades the alpha over borderSize pixels inside the edge of the selection (mask red > 0; without
 * a mask, the bitmap's edge): a pixel d pixels in gets at most max_mask_val * d / (borderSize+1),
 * pixels further in at most max_mask_val, and pixels outside the mask become transparent.
 */
JNIEXPORT jboolean JNICALL JB(drawSmoothBorder)(JNIEnv *env, jclass cls, jobject thread,
                                                jobject bmp, jobject maskBmp, jbyte borderSize,
                                                jint max_mask_val) {
    (void)cls;
    Ctx ctx = {env, thread};
    int border = (unsigned char)borderSize;
    int maxa = clamp255(max_mask_val);
    int w = 1 << 30, h = 1 << 30;
    if (!work_size(env, bmp, NULL, &w, &h)) return JNI_FALSE;
    int mw, mh, ok = 1;
    uint8_t *m = jb_mask(env, maskBmp, &mw, &mh);
    px_t *px = read_rows(env, bmp, w, 0, h);
    int *d = malloc(sizeof(int) * (size_t)w * h);
    if (!px || !d || mw < 0) ok = 0;
    /* chamfer distance (3 per step, 4 per diagonal step) to the nearest outside pixel; the
     * outside of the bitmap counts as outside */
    const int INF = 1 << 28;
#define D(x, y) (((x) < 0 || (y) < 0 || (x) >= w || (y) >= h) ? 0 : d[(long)(y) * w + (x)])
    for (int y = 0; ok && y < h; y++) {
        if (jb_stop(&ctx)) { ok = 0; break; }
        for (int x = 0; x < w; x++) {
            long i = (long)y * w + x;
            if (!mask_in(m, mw, mh, x, y)) { d[i] = 0; continue; }
            int v = INF;
            v = imin(v, D(x - 1, y) + 3);
            v = imin(v, D(x - 1, y - 1) + 4);
            v = imin(v, D(x, y - 1) + 3);
            v = imin(v, D(x + 1, y - 1) + 4);
            d[i] = v;
        }
    }
    for (int y = h - 1; ok && y >= 0; y--) {
        if (jb_stop(&ctx)) { ok = 0; break; }
        for (int x = w - 1; x >= 0; x--) {
            long i = (long)y * w + x;
            int v = d[i];
            if (v == 0) continue;
            v = imin(v, D(x + 1, y) + 3);
            v = imin(v, D(x + 1, y + 1) + 4);
            v = imin(v, D(x, y + 1) + 3);
            v = imin(v, D(x - 1, y + 1) + 4);
            d[i] = v;
        }
    }
#undef D
    if (ok)
        for (long i = 0; i < (long)w * h; i++) {
            px_t c = px[i];
            int a;
            if (d[i] == 0) a = 0;
            else {
                int dist = (d[i] + 1) / 3; /* pixels in, from 1 */
                a = dist <= border ? maxa * dist / (border + 1) : maxa;
                if (PA(c) < a) a = PA(c);
            }
            px[i] = (c & 0x00ffffffu) | ((px_t)a << 24);
        }
    if (ok) {
        jb_set_has_alpha(env, bmp);
        ok = jb_write(env, bmp, px, 0, h, w);
    }
    free(m);
    free(px);
    free(d);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Median-cut reduction of the bitmap to c colours, in place. */
JNIEXPORT jboolean JNICALL JB(ColorReduction)(JNIEnv *env, jclass cls, jobject thread,
                                              jobject bmp, jint w, jint h, jint c) {
    (void)cls;
    Ctx ctx = {env, thread};
    return op_color_reduction(&ctx, bmp, w, h, c) ? JNI_TRUE : JNI_FALSE;
}
