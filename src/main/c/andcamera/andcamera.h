/*
 * The editor's native image library (libandcamera.so): the `native` methods of Blur, BlurOut,
 * Contrast, Intensity, EraseBack, ImageStamp and PGcolorAdj.
 *
 * Pixels go through the Java Bitmap API (getPixels/setPixels, ARGB ints, not premultiplied), so
 * the same code runs on a device and on a desktop JVM. Every routine copies the rows it needs into
 * a C buffer, works there and writes its rows back.
 */
#ifndef ANDCAMERA_H
#define ANDCAMERA_H

#include <jni.h>
#include <stdint.h>

typedef uint32_t px_t; /* one ARGB pixel */

#define PA(c) ((int)(((c) >> 24) & 0xff))
#define PR(c) ((int)(((c) >> 16) & 0xff))
#define PG(c) ((int)(((c) >> 8) & 0xff))
#define PB(c) ((int)((c) & 0xff))
#define ARGB(a, r, g, b) \
    (((px_t)(a) << 24) | ((px_t)(r) << 16) | ((px_t)(g) << 8) | (px_t)(b))

static inline int imin(int a, int b) { return a < b ? a : b; }
static inline int imax(int a, int b) { return a > b ? a : b; }
static inline int clamp255(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

static inline int clamp255f(float v) {
    return v <= 0.0f ? 0 : v >= 255.0f ? 255 : (int)(v + 0.5f);
}

/* Luminance 0..255 (weights 0.30, 0.59, 0.11, summing to 256/256). */
static inline int lum(px_t c) { return (PR(c) * 77 + PG(c) * 150 + PB(c) * 29) >> 8; }

/* Channel c times factor f, truncated and clamped like JpgEditActivity.trim255. */
static inline int trim255(int c, float f) {
    float v = c * f;
    return v <= 0.0f ? 0 : v >= 255.0f ? 255 : (int)v;
}

/* The Java thread that a routine runs on; a null thread never counts as interrupted. */
typedef struct {
    JNIEnv *env;
    jobject thread;
} Ctx;

/* ---- jni_util.c ---- */

/* True when a Java exception is pending; it is printed and cleared. */
int jb_failed(JNIEnv *env);
/* True when ctx->thread.isInterrupted(). */
int jb_stop(Ctx *ctx);
/* Width and height of a bitmap; 0 for a null bitmap or on failure. */
int jb_size(JNIEnv *env, jobject bmp, int *w, int *h);
/* Rows y0 .. y0+n-1, columns 0 .. w-1, to or from buf (stride w). 0 on failure. */
int jb_read(JNIEnv *env, jobject bmp, px_t *buf, int y0, int n, int w);
int jb_write(JNIEnv *env, jobject bmp, const px_t *buf, int y0, int n, int w);
/* bmp.getPixel(x, y); 0 on failure. */
int jb_pixel(JNIEnv *env, jobject bmp, int x, int y, px_t *out);
void jb_set_has_alpha(JNIEnv *env, jobject bmp);

/*
 * A selection mask (PolySel.bmp, RGB_565): 1 where red > 0, as PolySel.inside reads it. Returns
 * NULL for a null mask (*mw = *mh = 0) or on failure (*mw = -1).
 */
uint8_t *jb_mask(JNIEnv *env, jobject mask, int *mw, int *mh);

/* Mask lookup: no mask selects everything; off the mask is outside. */
static inline int mask_in(const uint8_t *m, int mw, int mh, int x, int y) {
    if (!m) return 1;
    if (x < 0 || y < 0 || x >= mw || y >= mh) return 0;
    return m[(long)y * mw + x];
}

/*
 * The protected area of an ArrayList<PolySel> for image rows y0 .. y0+n-1 and columns 0 .. w-1:
 * 1 inside any polygon's pts (non-zero winding at pixel centres, like Path) and not inside one of
 * its holes. All zero for a null list; NULL on failure.
 */
uint8_t *jb_polys_mask(JNIEnv *env, jobject polys, int w, int y0, int n);

/* Rows [*y0, *y1) of h that worker cpu of cpun handles. */
void band_rows(int h, int cpu, int cpun, int *y0, int *y1);

/* ---- pixel_ops.c ---- (src holds image rows sy0 .. sy1-1 of an image w x h) */

/* Box (average) blur of radius r for rows [y0, y1) into out (row 0 = y0). */
int op_box_blur(Ctx *ctx, const px_t *src, int sy0, int sy1, int w, int h, int r,
                px_t *out, int y0, int y1);
/*
 * Per-channel minimum (is_max 0) or maximum filter over a square of radius r, sampled every step
 * pixels, for rows [y0, y1) into out. Pixels with prot[] set (rows sy0 ..) neither take part nor
 * change; prot may be NULL.
 */
int op_minmax(Ctx *ctx, const px_t *src, int sy0, int sy1, int w, int h, int r, int step,
              int is_max, const uint8_t *prot, px_t *out, int y0, int y1);
/* Edge-preserving smoothing: average of the window samples close in colour to the centre. */
px_t op_smooth_px(const px_t *src, int sy0, int sy1, int w, int x, int y, int r, int step);
/* Cartoon: frm's colour, darkened to black where frm has an edge. */
px_t op_cartoon_px(const px_t *src, int sy0, int sy1, int w, int x, int y);
/* Crayon: stroke texture on paper, edges darkened; ax, ay give the texture position. */
px_t op_crayon_px(const px_t *src, int sy0, int sy1, int w, int x, int y, int ax, int ay);
/* Black-and-white halftone print (clustered dots on a 45 degree screen). */
px_t op_bwprint_px(px_t c, int x, int y);
/* Sepia "old photo": src (w x h) softened by a box blur of radius r, then sepia toned, into out. */
int op_old_photo(Ctx *ctx, const px_t *src, int w, int h, int r, px_t *out);
/* Median-cut colour reduction of a whole bitmap in place. */
int op_color_reduction(Ctx *ctx, jobject bmp, int w, int h, int colors);

/* A per-pixel operation; x, y are image coordinates. */
typedef px_t (*PxFn)(px_t c, int x, int y, const void *arg);
/*
 * dst rows [y0, y1) = fn(src rows [y0, y1)), columns 0 .. w-1; w and y1 are cut to both bitmaps.
 * src may be dst. Returns 0 when interrupted or on failure.
 */
int run_point(Ctx *ctx, jobject src, jobject dst, int w, int y0, int y1, PxFn fn, const void *arg);
/* run_point over the rows of worker cpu of cpun of the work w x h (cut to both bitmaps). */
int run_band(Ctx *ctx, jobject src, jobject dst, int w, int h, int cpu, int cpun, PxFn fn,
             const void *arg);
/* Grey, then each channel times its factor (arg: float[3]). */
px_t px_grey_rgb(px_t c, int x, int y, const void *arg);
/* Brightness: each channel times multi, plus shift (arg: IntensityArg). */
typedef struct {
    float multi;
    int shift;
} IntensityArg;
px_t px_intensity(px_t c, int x, int y, const void *arg);
/* The smaller of w x h and the sizes of both bitmaps (b may be NULL). 0 when empty or failed. */
int work_size(JNIEnv *env, jobject a, jobject b, int *w, int *h);
/* A new buffer with rows [y0, y1) of bmp, columns 0 .. w-1; NULL on failure. */
px_t *read_rows(JNIEnv *env, jobject bmp, int w, int y0, int y1);

/*
 * The rows [y0, y1) of worker cpu of cpun of the work w x h (cut to both bitmaps): src holds them
 * with margin rows either side (rows sy0 .. sy1-1), out is for rows y0 .. y1-1 and mask is the
 * selection mask (jb_mask, NULL without one).
 */
typedef struct {
    int w, h, y0, y1, sy0, sy1;
    px_t *src, *out;
    uint8_t *mask;
    int mw, mh;
} Band;
/* 1 when opened, -1 when the worker has no rows, 0 on failure; band_close frees it in any case. */
int band_open(JNIEnv *env, jobject src, jobject dst, jobject mask, int w, int h, int cpu,
              int cpun, int margin, Band *b);
/* Writes out to dst's rows when ok > 0 and frees the buffers; true unless ok is 0. */
jboolean band_close(JNIEnv *env, jobject dst, Band *b, int ok);
/* The whole work (w x h cut to both bitmaps) as one band: worker 0 of 1, no margin. */
static inline int region_open(JNIEnv *env, jobject src, jobject dst, jobject mask, int w, int h,
                              Band *g) {
    return band_open(env, src, dst, mask, w, h, 0, 1, 0, g);
}

#endif
