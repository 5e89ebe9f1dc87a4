/*
 * Whole-image adjustments working in place: Contrast, Intensity (brightness), EraseBack,
 * ImageStamp's alpha scaling and PGcolorAdj's point colour adjustment. The ones that take a
 * worker index and count do that worker's share of rows.
 */
#include <pthread.h>
#include <stdlib.h>

#include "andcamera.h"

/* ---------------- Contrast ---------------- */

typedef struct {
    float mean, k;
} ContrastArg;

static px_t px_contrast(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y;
    const ContrastArg *a = arg;
    return ARGB(PA(c), clamp255f(a->mean + (PR(c) - a->mean) * a->k),
                clamp255f(a->mean + (PG(c) - a->mean) * a->k),
                clamp255f(a->mean + (PB(c) - a->mean) * a->k));
}

/* Contrast around the image's mean grey: channel = mean + (channel - mean) * contrast. */
JNIEXPORT void JNICALL Java_com_brarinor_andcamera_Contrast_contrastProc(
        JNIEnv *env, jobject self, jobject thread, jobject bmp, jfloat contrast) {
    (void)self;
    Ctx ctx = {env, thread};
    int w = 1 << 30, h = 1 << 30;
    if (!work_size(env, bmp, NULL, &w, &h)) return;
    int chunk = imax(1, imin(h, (1 << 16) / w));
    px_t *buf = malloc(sizeof(px_t) * (size_t)chunk * w);
    if (!buf) return;
    double sum = 0;
    for (int y = 0; y < h; y += chunk) {
        int n = imin(chunk, h - y);
        if (jb_stop(&ctx) || !jb_read(env, bmp, buf, y, n, w)) { free(buf); return; }
        for (long i = 0; i < (long)n * w; i++) sum += lum(buf[i]);
    }
    free(buf);
    ContrastArg a = {(float)(sum / ((double)w * h)), contrast};
    run_point(&ctx, bmp, bmp, w, 0, h, px_contrast, &a);
}

/* ---------------- Intensity ---------------- */

/* Brightness on worker cpu's rows: channel * multi + shift. */
JNIEXPORT void JNICALL Java_com_brarinor_andcamera_Intensity_genSub(
        JNIEnv *env, jobject self, jobject thread, jobject jpg_bmp, jint cpu, jint cpuN,
        jfloat multi, jint shift) {
    (void)self;
    Ctx ctx = {env, thread};
    IntensityArg a = {multi, shift};
    run_band(&ctx, jpg_bmp, jpg_bmp, 1 << 30, 1 << 30, cpu, cpuN, px_intensity, &a);
}

/* ---------------- EraseBack ---------------- */

/* Largest RGB distance from the corner colour that counts as background. */
#define ERASE_TOLERANCE 40

typedef struct {
    int r, g, b;
    px_t color;
} EraseArg;

static px_t px_erase(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y;
    const EraseArg *a = arg;
    int dr = PR(c) - a->r, dg = PG(c) - a->g, db = PB(c) - a->b;
    return dr * dr + dg * dg + db * db <= ERASE_TOLERANCE * ERASE_TOLERANCE ? a->color : c;
}

/* Worker id of total: pixels close in colour to bg become color (0 = transparent). */
JNIEXPORT void JNICALL Java_com_brarinor_andcamera_EraseBack_eraseBack(
        JNIEnv *env, jobject self, jobject th, jobject bmp, jint id, jint total, jint bg,
        jint color) {
    (void)self;
    Ctx ctx = {env, th};
    EraseArg a = {PR((px_t)bg), PG((px_t)bg), PB((px_t)bg), (px_t)color};
    run_band(&ctx, bmp, bmp, 1 << 30, 1 << 30, id, total, px_erase, &a);
}

/* ---------------- ImageStamp ---------------- */

static px_t px_alpha_scale(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y;
    const int *f = arg;
    int a = (int)((long long)PA(c) * f[0] / f[1]);
    return (c & 0x00ffffffu) | ((px_t)clamp255(a) << 24);
}

/* Worker cpun of ncpu: alpha times scale_n / scale_d. */
JNIEXPORT void JNICALL Java_com_brarinor_andcamera_ImageStamp_alphaScale(
        JNIEnv *env, jobject self, jobject thread, jobject bmp, jint cpun, jint ncpu,
        jint scale_n, jint scale_d) {
    (void)self;
    Ctx ctx = {env, thread};
    if (scale_d == 0) return;
    int f[2] = {scale_n, scale_d};
    run_band(&ctx, bmp, bmp, 1 << 30, 1 << 30, cpun, ncpu, px_alpha_scale, f);
}

/* ---------------- PGcolorAdj ---------------- */

/*
 * The reference colour is read before any worker of a run changes the bitmap: the first worker
 * of a run reads it and leaves it here for the other cpun-1 workers.
 */
#define REF_SLOTS 16

static pthread_mutex_t ref_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    jweak bmp;
    int x, y, left;
    px_t c;
} refs[REF_SLOTS];
static int ref_next;

static int ref_color(JNIEnv *env, jobject bmp, int x, int y, int cpun, px_t *c) {
    int ok = 1;
    pthread_mutex_lock(&ref_lock);
    for (int i = 0; i < REF_SLOTS; i++) {
        if (!refs[i].bmp || refs[i].left <= 0 || refs[i].x != x || refs[i].y != y) continue;
        if (!(*env)->IsSameObject(env, refs[i].bmp, bmp)) continue;
        *c = refs[i].c;
        if (--refs[i].left == 0) {
            (*env)->DeleteWeakGlobalRef(env, refs[i].bmp);
            refs[i].bmp = NULL;
        }
        pthread_mutex_unlock(&ref_lock);
        return 1;
    }
    if (!jb_pixel(env, bmp, x, y, c)) ok = 0;
    if (ok && cpun > 1) {
        int s = -1;
        for (int i = 0; i < REF_SLOTS && s < 0; i++)
            if (!refs[i].bmp) s = i;
        if (s < 0) {
            s = ref_next;
            ref_next = (ref_next + 1) % REF_SLOTS;
            (*env)->DeleteWeakGlobalRef(env, refs[s].bmp);
        }
        refs[s].bmp = (*env)->NewWeakGlobalRef(env, bmp);
        refs[s].x = x;
        refs[s].y = y;
        refs[s].left = cpun - 1;
        refs[s].c = *c;
    }
    pthread_mutex_unlock(&ref_lock);
    return ok;
}

typedef struct {
    int r0, g0, b0, tr, tg, tb, alpha;
    float r, g, b;
    const uint8_t *mask;
    int mw, mh, mx, my;
} PgArg;

static px_t px_pgca(px_t c, int x, int y, const void *arg) {
    const PgArg *a = arg;
    if (a->mask && !mask_in(a->mask, a->mw, a->mh, x - a->mx, y - a->my)) return c;
    if (abs(PR(c) - a->r0) > a->tr || abs(PG(c) - a->g0) > a->tg || abs(PB(c) - a->b0) > a->tb)
        return c;
    return ARGB(PA(c) * a->alpha / 255, trim255(PR(c), a->r), trim255(PG(c), a->g),
                trim255(PB(c), a->b));
}

/*
 * Pixels within the per-channel tolerances of the colour at (refx, refy), and inside the
 * selection mask when there is one (mask pixel (x - mx, y - my)), get their channels times the
 * factors and their alpha times alpha / 255. Rows of worker cpuid of cpun.
 */
static void pgca(JNIEnv *env, jobject bmp, jobject mask, int cpuid, int cpun, int refx, int refy,
                 float r, float g, float b, int tr, int tg, int tb, int mx, int my, int alpha) {
    Ctx ctx = {env, NULL};
    int w = 1 << 30, h = 1 << 30, y0, y1;
    if (!work_size(env, bmp, NULL, &w, &h)) return;
    if (refx < 0 || refy < 0 || refx >= w || refy >= h) return;
    band_rows(h, cpuid, cpun, &y0, &y1);
    px_t ref;
    if (!ref_color(env, bmp, refx, refy, cpun, &ref)) return;
    PgArg a = {PR(ref), PG(ref), PB(ref), tr, tg, tb, clamp255(alpha), r, g, b, NULL, 0, 0, mx, my};
    uint8_t *m = NULL;
    if (mask) {
        m = jb_mask(env, mask, &a.mw, &a.mh);
        if (!m) return;
        a.mask = m;
        y0 = imax(y0, my);
        y1 = imin(y1, my + a.mh);
    }
    if (a.alpha < 255) jb_set_has_alpha(env, bmp);
    if (y0 < y1) run_point(&ctx, bmp, bmp, w, y0, y1, px_pgca, &a);
    free(m);
}

JNIEXPORT void JNICALL Java_com_brarinor_andcamera_PGcolorAdj_PGcolorAdjJni(
        JNIEnv *env, jobject self, jobject bitmap, jint cpuid, jint cpun, jint refx, jint refy,
        jfloat r, jfloat g, jfloat b, jshort tr, jshort tg, jshort tb, jint alpha) {
    (void)self;
    pgca(env, bitmap, NULL, cpuid, cpun, refx, refy, r, g, b, tr, tg, tb, 0, 0, alpha);
}

JNIEXPORT void JNICALL Java_com_brarinor_andcamera_PGcolorAdj_PGcolorAdjPS(
        JNIEnv *env, jobject self, jobject img, jobject mask, jint cpuid, jint cpun, jint refx,
        jint refy, jfloat r, jfloat g, jfloat b, jshort tr, jshort tg, jshort tb,
        jint snap_psx, jint snap_psy, jint alpha) {
    (void)self;
    if (!mask) return; /* no polygon bitmap yet: nothing is selected */
    pgca(env, img, mask, cpuid, cpun, refx, refy, r, g, b, tr, tg, tb, snap_psx, snap_psy, alpha);
}
