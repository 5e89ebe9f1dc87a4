/*
 * BlurOut's native effects over the whole image. BlurOut.gen passes its untouched copy of the
 * image first (src) and the shown image jpg_bmp second (dst): the effect reads the copy and
 * leaves its result in jpg_bmp, which is what gen shows afterwards.
 * The protected polygons (ArrayList<PolySel>) keep their pixels and, for the min/max filters, do
 * not spread into the surroundings. Split routines do the rows of worker cpu_idx of cpu_cnt.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "andcamera.h"

#define JBO(name) Java_com_brarinor_andcamera_BlurOut_##name

/* Crayon outside the protected polygons, rows of worker cpu_idx. */
JNIEXPORT jboolean JNICALL JBO(Crayon)(JNIEnv *env, jclass cls, jobject th, jobject src,
                                       jobject polys, jobject dst, jint width, jint height,
                                       jint cpu_idx, jint cpu_cnt) {
    (void)cls;
    Ctx ctx = {env, th};
    Band b;
    int ok = band_open(env, src, dst, NULL, width, height, cpu_idx, cpu_cnt, 1, &b);
    if (ok <= 0) return band_close(env, dst, &b, ok);
    uint8_t *prot = jb_polys_mask(env, polys, b.w, b.y0, b.y1 - b.y0);
    if (!prot) ok = 0;
    for (int y = b.y0; ok && y < b.y1; y++) {
        if (jb_stop(&ctx)) { ok = 0; break; }
        px_t *d = b.out + (long)(y - b.y0) * b.w;
        const uint8_t *p = prot + (long)(y - b.y0) * b.w;
        for (int x = 0; x < b.w; x++)
            d[x] = p[x] ? b.src[(long)(y - b.sy0) * b.w + x]
                        : op_crayon_px(b.src, b.sy0, b.sy1, b.w, x, y, x, y);
    }
    free(prot);
    return band_close(env, dst, &b, ok);
}

/* Sepia "old photo", softened by a box blur of radius R. */
JNIEXPORT jboolean JNICALL JBO(oldPhoto)(JNIEnv *env, jobject self, jobject th, jobject src,
                                         jobject dst, jint R, jint step) {
    (void)self; (void)step; /* the average is computed exactly */
    Ctx ctx = {env, th};
    Band g;
    int ok = region_open(env, src, dst, NULL, 1 << 30, 1 << 30, &g);
    if (ok) ok = op_old_photo(&ctx, g.src, g.w, g.h, R, g.out);
    return band_close(env, dst, &g, ok);
}

/* Grey in place, each channel then times its factor (all 1: plain grey). */
JNIEXPORT jboolean JNICALL JBO(greyProc)(JNIEnv *env, jobject self, jobject th, jobject ba,
                                         jfloat r, jfloat g, jfloat b) {
    (void)self;
    Ctx ctx = {env, th};
    float f[3] = {r, g, b};
    return run_point(&ctx, ba, ba, 1 << 30, 0, 1 << 30, px_grey_rgb, f) ? JNI_TRUE : JNI_FALSE;
}

/*
 * Pencil sketch in place: the grey colour-dodged with its blurred negative (edges stay as grey
 * strokes, flat areas turn to paper white), then scaled by gray_ratio.
 */
JNIEXPORT jboolean JNICALL JBO(pencilSketchProc)(JNIEnv *env, jobject self, jobject th,
                                                 jobject ba, jfloat gray_ratio) {
    (void)self;
    Ctx ctx = {env, th};
    Band g; /* src: the grey, out: its blur, then the result */
    int ok = region_open(env, ba, NULL, NULL, 1 << 30, 1 << 30, &g);
    if (ok) {
        for (long i = 0; i < (long)g.w * g.h; i++) {
            int v = lum(g.src[i]);
            g.src[i] = ARGB(PA(g.src[i]), v, v, v);
        }
        int r = imax(2, imin(g.w, g.h) / 150);
        ok = op_box_blur(&ctx, g.src, 0, g.h, g.w, g.h, r, g.out, 0, g.h);
    }
    if (ok)
        for (long i = 0; i < (long)g.w * g.h; i++) {
            int gr = PR(g.src[i]), b = PR(g.out[i]);
            int v = b == 0 ? 255 : imin(255, gr * 255 / b);
            v = clamp255f(v * gray_ratio);
            g.out[i] = ARGB(PA(g.src[i]), v, v, v);
        }
    return band_close(env, ba, &g, ok);
}

/* Brightness in place: channel * multi + shift. */
JNIEXPORT jboolean JNICALL JBO(Intensity)(JNIEnv *env, jclass cls, jobject th, jobject ba,
                                          jint w, jint h, jfloat multi, jint shift) {
    (void)cls;
    Ctx ctx = {env, th};
    IntensityArg a = {multi, shift};
    return run_point(&ctx, ba, ba, w, 0, h, px_intensity, &a) ? JNI_TRUE : JNI_FALSE;
}

/* Box (average) blur of radius R over the worker's rows. */
JNIEXPORT jboolean JNICALL JBO(fullAverageBlur)(JNIEnv *env, jobject self, jobject th,
                                                jobject src, jobject dst, jint R,
                                                jint step, jint cpu_idx, jint cpu_cnt) {
    (void)self; (void)step;
    Ctx ctx = {env, th};
    int r = R < 0 ? 0 : R;
    Band b;
    int ok = band_open(env, src, dst, NULL, 1 << 30, 1 << 30, cpu_idx, cpu_cnt, r, &b);
    if (ok > 0) ok = op_box_blur(&ctx, b.src, b.sy0, b.sy1, b.w, b.h, r, b.out, b.y0, b.y1);
    return band_close(env, dst, &b, ok);
}

/*
 * Blur that increases with the distance from (center_x, center_y): sharp within range, then a box
 * blur whose radius grows linearly to min(w, h) / 40 (at least 2) at the farthest corner.
 */
#define INC_ROWS 32

JNIEXPORT jboolean JNICALL JBO(fullIncAverageBlur)(JNIEnv *env, jobject self, jobject th,
                                                   jobject src, jobject dst,
                                                   jint center_x, jint center_y, jfloat range,
                                                   jint cpu_idx, jint cpu_cnt) {
    (void)self;
    Ctx ctx = {env, th};
    int w = 1 << 30, h = 1 << 30, ok = 1;
    if (!work_size(env, src, dst, &w, &h)) return JNI_FALSE;
    int y0, y1;
    band_rows(h, cpu_idx, cpu_cnt, &y0, &y1);
    if (y0 >= y1) return JNI_TRUE;
    int rmax = imax(2, imin(w, h) / 40);
    double dmax = 0;
    int cxs[2] = {0, w - 1}, cys[2] = {0, h - 1};
    for (int i = 0; i < 2; i++)
        for (int j = 0; j < 2; j++) {
            double d = hypot(cxs[i] - center_x, cys[j] - center_y);
            if (d > dmax) dmax = d;
        }
    int maxrows = INC_ROWS + 2 * rmax;
    px_t *s = malloc(sizeof(px_t) * (size_t)maxrows * w);
    uint32_t *sat = malloc(sizeof(uint32_t) * 3 * (size_t)(maxrows + 1) * (w + 1));
    px_t *out = malloc(sizeof(px_t) * (size_t)INC_ROWS * w);
    if (!s || !sat || !out) ok = 0;
    for (int ya = y0; ok && ya < y1; ya += INC_ROWS) {
        int yb = imin(y1, ya + INC_ROWS);
        int sa = imax(0, ya - rmax), sb = imin(h, yb + rmax);
        if (!jb_read(env, src, s, sa, sb - sa, w)) { ok = 0; break; }
        /* summed-area table of rows sa .. sb-1; unsigned wrap-around keeps box sums exact */
        memset(sat, 0, sizeof(uint32_t) * 3 * (w + 1));
        for (int i = 0; i < sb - sa; i++) {
            uint32_t *prev = sat + 3L * i * (w + 1), *cur = prev + 3L * (w + 1);
            uint32_t rr = 0, gg = 0, bb = 0;
            cur[0] = cur[1] = cur[2] = 0;
            for (int x = 0; x < w; x++) {
                px_t c = s[(long)i * w + x];
                rr += PR(c); gg += PG(c); bb += PB(c);
                cur[3 * (x + 1)] = prev[3 * (x + 1)] + rr;
                cur[3 * (x + 1) + 1] = prev[3 * (x + 1) + 1] + gg;
                cur[3 * (x + 1) + 2] = prev[3 * (x + 1) + 2] + bb;
            }
        }
        for (int y = ya; y < yb; y++) {
            if (jb_stop(&ctx)) { ok = 0; break; }
            px_t *d = out + (long)(y - ya) * w;
            for (int x = 0; x < w; x++) {
                px_t c = s[(long)(y - sa) * w + x];
                double dist = hypot(x - center_x, y - center_y);
                int r = 0;
                if (dist > range && dmax > range)
                    r = (int)((dist - range) / (dmax - range) * rmax + 0.5);
                if (r > rmax) r = rmax;
                if (r <= 0) { d[x] = c; continue; }
                int x0 = imax(0, x - r), x1 = imin(w - 1, x + r) + 1;
                int t = imax(0, y - r) - sa, b = imin(h - 1, y + r) + 1 - sa;
                const uint32_t *top = sat + 3L * t * (w + 1), *bot = sat + 3L * b * (w + 1);
                uint32_t n = (uint32_t)(x1 - x0) * (uint32_t)(b - t);
                uint32_t v[3];
                for (int k = 0; k < 3; k++)
                    v[k] = bot[3 * x1 + k] - bot[3 * x0 + k] - top[3 * x1 + k] + top[3 * x0 + k];
                d[x] = ARGB(PA(c), (v[0] + n / 2) / n, (v[1] + n / 2) / n, (v[2] + n / 2) / n);
            }
        }
        if (ok) ok = jb_write(env, dst, out, ya, yb - ya, w);
    }
    free(s);
    free(sat);
    free(out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean dark(JNIEnv *env, jobject th, jobject src, jobject dst, int R, int step,
                     int cpu_idx, int cpu_cnt, jobject polys, int is_max) {
    Ctx ctx = {env, th};
    int r = R < 0 ? 0 : R;
    Band b;
    int ok = band_open(env, src, dst, NULL, 1 << 30, 1 << 30, cpu_idx, cpu_cnt, r, &b);
    if (ok <= 0) return band_close(env, dst, &b, ok);
    uint8_t *prot = polys ? jb_polys_mask(env, polys, b.w, b.sy0, b.sy1 - b.sy0) : NULL;
    if (polys && !prot) ok = 0;
    if (ok) ok = op_minmax(&ctx, b.src, b.sy0, b.sy1, b.w, b.h, r, step, is_max, prot, b.out,
                           b.y0, b.y1);
    free(prot);
    return band_close(env, dst, &b, ok);
}

/* Dark areas grow: per-channel minimum over a square of radius R, sampled every step pixels. */
JNIEXPORT jboolean JNICALL JBO(darkGrow)(JNIEnv *env, jobject self, jobject th, jobject src,
                                         jobject dst, jint R, jint step, jint cpu_idx,
                                         jint cpu_cnt, jobject polys) {
    (void)self;
    return dark(env, th, src, dst, R, step, cpu_idx, cpu_cnt, polys, 0);
}

/* Dark areas shrink: per-channel maximum over a square of radius R, sampled every step pixels. */
JNIEXPORT jboolean JNICALL JBO(darkShrink)(JNIEnv *env, jobject self, jobject th,
                                           jobject src, jobject dst, jint R, jint step,
                                           jint cpu_idx, jint cpu_cnt, jobject polys) {
    (void)self;
    return dark(env, th, src, dst, R, step, cpu_idx, cpu_cnt, polys, 1);
}
