/*
 * BlurOut's native effects over the whole image. BlurOut.gen passes its untouched copy of the
 * image first (the parameter named dst/dst_res) and the shown image jpg_bmp second (ba/src_jpg):
 * the effect reads the copy and leaves its result in jpg_bmp, which is what gen shows afterwards.
 * The protected polygons (ArrayList<PolySel>) keep their pixels and, for the min/max filters, do
 * not spread into the surroundings. Split routines do the rows of worker cpu_idx of cpu_cnt.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "andcamera.h"

#define JBO(name) Java_com_brarinor_andcamera_BlurOut_##name

static inline int imin(int a, int b) { return a < b ? a : b; }
static inline int imax(int a, int b) { return a > b ? a : b; }

static px_t px_grey_rgb(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y;
    const float *f = arg;
    return op_grey_rgb(c, f[0], f[1], f[2]);
}

typedef struct {
    float multi;
    int shift;
} IntensityArg;

static px_t px_intensity(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y;
    const IntensityArg *a = arg;
    return ARGB(PA(c), clamp255((int)(PR(c) * a->multi) + a->shift),
                clamp255((int)(PG(c) * a->multi) + a->shift),
                clamp255((int)(PB(c) * a->multi) + a->shift));
}

/* Crayon outside the protected polygons, rows of worker cpu_idx. */
JNIEXPORT jboolean JNICALL JBO(Crayon)(JNIEnv *env, jclass cls, jobject th, jobject dst,
                                       jobject polys, jobject ba, jint width, jint height,
                                       jint cpu_idx, jint cpu_cnt) {
    (void)cls;
    Ctx ctx = {env, th};
    jobject src = dst, out_bmp = ba;
    int w = width, h = height;
    if (!work_size(env, src, out_bmp, &w, &h)) return JNI_FALSE;
    int y0, y1;
    band_rows(h, cpu_idx, cpu_cnt, &y0, &y1);
    if (y0 >= y1) return JNI_TRUE;
    int sy0 = imax(0, y0 - 1), sy1 = imin(h, y1 + 1), ok = 1;
    px_t *s = read_rows(env, src, w, sy0, sy1);
    uint8_t *prot = jb_polys_mask(env, polys, w, y0, y1 - y0);
    px_t *out = malloc(sizeof(px_t) * (size_t)(y1 - y0) * w);
    if (!s || !prot || !out) ok = 0;
    for (int y = y0; ok && y < y1; y++) {
        if (jb_stop(&ctx)) { ok = 0; break; }
        px_t *d = out + (long)(y - y0) * w;
        const uint8_t *p = prot + (long)(y - y0) * w;
        for (int x = 0; x < w; x++)
            d[x] = p[x] ? s[(long)(y - sy0) * w + x] : op_crayon_px(s, sy0, sy1, w, x, y, x, y);
    }
    if (ok) ok = jb_write(env, out_bmp, out, y0, y1 - y0, w);
    free(s);
    free(prot);
    free(out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Sepia "old photo", softened by a box blur of radius R. */
JNIEXPORT jboolean JNICALL JBO(oldPhoto)(JNIEnv *env, jobject self, jobject th, jobject dst,
                                         jobject ba, jint R, jint step) {
    (void)self; (void)step; /* the average is computed exactly */
    Ctx ctx = {env, th};
    int w = 1 << 30, h = 1 << 30, ok = 1;
    if (!work_size(env, dst, ba, &w, &h)) return JNI_FALSE;
    px_t *s = read_rows(env, dst, w, 0, h);
    px_t *out = malloc(sizeof(px_t) * (size_t)w * h);
    if (!s || !out) ok = 0;
    if (ok) ok = op_box_blur(&ctx, s, 0, h, w, h, R, out, 0, h);
    if (ok) {
        for (long i = 0; i < (long)w * h; i++) out[i] = op_sepia(out[i]);
        ok = jb_write(env, ba, out, 0, h, w);
    }
    free(s);
    free(out);
    return ok ? JNI_TRUE : JNI_FALSE;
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
    int w = 1 << 30, h = 1 << 30, ok = 1;
    if (!work_size(env, ba, NULL, &w, &h)) return JNI_FALSE;
    px_t *s = read_rows(env, ba, w, 0, h);
    px_t *bl = malloc(sizeof(px_t) * (size_t)w * h);
    if (!s || !bl) ok = 0;
    if (ok) {
        for (long i = 0; i < (long)w * h; i++) {
            int v = lum(s[i]);
            s[i] = ARGB(PA(s[i]), v, v, v);
        }
        int r = imax(2, imin(w, h) / 150);
        ok = op_box_blur(&ctx, s, 0, h, w, h, r, bl, 0, h);
    }
    if (ok) {
        for (long i = 0; i < (long)w * h; i++) {
            int g = PR(s[i]), b = PR(bl[i]);
            int v = b == 0 ? 255 : imin(255, g * 255 / b);
            v = clamp255f(v * gray_ratio);
            s[i] = ARGB(PA(s[i]), v, v, v);
        }
        ok = jb_write(env, ba, s, 0, h, w);
    }
    free(s);
    free(bl);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Brightness in place: channel * level + shift_bit. */
JNIEXPORT jboolean JNICALL JBO(Intensity)(JNIEnv *env, jclass cls, jobject th, jobject ba,
                                          jint w, jint h, jfloat level, jint shift_bit) {
    (void)cls;
    Ctx ctx = {env, th};
    IntensityArg a = {level, shift_bit};
    return run_point(&ctx, ba, ba, w, 0, h, px_intensity, &a) ? JNI_TRUE : JNI_FALSE;
}

/* Box (average) blur of radius R over the worker's rows. */
JNIEXPORT jboolean JNICALL JBO(fullAverageBlur)(JNIEnv *env, jobject self, jobject th,
                                                jobject dst_res, jobject src_jpg, jint R,
                                                jint step, jint cpu_idx, jint cpu_cnt) {
    (void)self; (void)step;
    Ctx ctx = {env, th};
    int w = 1 << 30, h = 1 << 30, ok = 1;
    if (!work_size(env, dst_res, src_jpg, &w, &h)) return JNI_FALSE;
    int y0, y1;
    band_rows(h, cpu_idx, cpu_cnt, &y0, &y1);
    if (y0 >= y1) return JNI_TRUE;
    int r = R < 0 ? 0 : R;
    int sy0 = imax(0, y0 - r), sy1 = imin(h, y1 + r);
    px_t *s = read_rows(env, dst_res, w, sy0, sy1);
    px_t *out = malloc(sizeof(px_t) * (size_t)(y1 - y0) * w);
    if (!s || !out) ok = 0;
    if (ok) ok = op_box_blur(&ctx, s, sy0, sy1, w, h, r, out, y0, y1);
    if (ok) ok = jb_write(env, src_jpg, out, y0, y1 - y0, w);
    free(s);
    free(out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * Blur that increases with the distance from (center_x, center_y): sharp within range, then a box
 * blur whose radius grows linearly to min(w, h) / 40 (at least 2) at the farthest corner.
 */
#define INC_ROWS 32

JNIEXPORT jboolean JNICALL JBO(fullIncAverageBlur)(JNIEnv *env, jobject self, jobject th,
                                                   jobject dst_res, jobject src_jpg,
                                                   jint center_x, jint center_y, jfloat range,
                                                   jint cpu_idx, jint cpu_cnt) {
    (void)self;
    Ctx ctx = {env, th};
    int w = 1 << 30, h = 1 << 30, ok = 1;
    if (!work_size(env, dst_res, src_jpg, &w, &h)) return JNI_FALSE;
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
        if (!jb_read(env, dst_res, s, sa, sb - sa, w)) { ok = 0; break; }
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
        if (ok) ok = jb_write(env, src_jpg, out, ya, yb - ya, w);
    }
    free(s);
    free(sat);
    free(out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean dark(JNIEnv *env, jobject th, jobject src, jobject dst, int R, int step,
                     int cpu_idx, int cpu_cnt, jobject polys, int is_max) {
    Ctx ctx = {env, th};
    int w = 1 << 30, h = 1 << 30, ok = 1;
    if (!work_size(env, src, dst, &w, &h)) return JNI_FALSE;
    int y0, y1;
    band_rows(h, cpu_idx, cpu_cnt, &y0, &y1);
    if (y0 >= y1) return JNI_TRUE;
    int r = R < 0 ? 0 : R;
    int sy0 = imax(0, y0 - r), sy1 = imin(h, y1 + r);
    px_t *s = read_rows(env, src, w, sy0, sy1);
    uint8_t *prot = polys ? jb_polys_mask(env, polys, w, sy0, sy1 - sy0) : NULL;
    px_t *out = malloc(sizeof(px_t) * (size_t)(y1 - y0) * w);
    if (!s || !out || (polys && !prot)) ok = 0;
    if (ok) ok = op_minmax(&ctx, s, sy0, sy1, w, h, r, step, is_max, prot, out, y0, y1);
    if (ok) ok = jb_write(env, dst, out, y0, y1 - y0, w);
    free(s);
    free(prot);
    free(out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Dark areas grow: per-channel minimum over a square of radius R, sampled every step pixels. */
JNIEXPORT jboolean JNICALL JBO(darkGrow)(JNIEnv *env, jobject self, jobject th, jobject dst_res,
                                         jobject src_jpg, jint R, jint step, jint cpu_idx,
                                         jint cpu_cnt, jobject polys) {
    (void)self;
    return dark(env, th, dst_res, src_jpg, R, step, cpu_idx, cpu_cnt, polys, 0);
}

/* Dark areas shrink: per-channel maximum over a square of radius R, sampled every step pixels. */
JNIEXPORT jboolean JNICALL JBO(darkShrink)(JNIEnv *env, jobject self, jobject th,
                                           jobject dst_res, jobject src_jpg, jint R, jint step,
                                           jint cpu_idx, jint cpu_cnt, jobject polys) {
    (void)self;
    return dark(env, th, dst_res, src_jpg, R, step, cpu_idx, cpu_cnt, polys, 1);
}
