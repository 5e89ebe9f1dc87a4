/*
 * The image operations themselves, on ARGB buffers. A source buffer holds image rows
 * sy0 .. sy1-1 (stride w) of an image w x h; callers read enough rows around the rows they write.
 */
#include <stdlib.h>
#include <string.h>
#include <math.h>

#include "andcamera.h"

/* Sums of each channel over the horizontal window of radius r, for every x of one row. */
static void row_sums(const px_t *s, int w, int r, int32_t *o) {
    int32_t sr = 0, sg = 0, sb = 0;
    for (int x = 0; x <= imin(w - 1, r); x++) { sr += PR(s[x]); sg += PG(s[x]); sb += PB(s[x]); }
    for (int x = 0; x < w; x++) {
        o[3 * x] = sr; o[3 * x + 1] = sg; o[3 * x + 2] = sb;
        int xa = x + r + 1, xr = x - r;
        if (xa < w) { sr += PR(s[xa]); sg += PG(s[xa]); sb += PB(s[xa]); }
        if (xr >= 0) { sr -= PR(s[xr]); sg -= PG(s[xr]); sb -= PB(s[xr]); }
    }
}

int op_box_blur(Ctx *ctx, const px_t *src, int sy0, int sy1, int w, int h, int r,
                px_t *out, int y0, int y1) {
    (void)sy1;
    if (y1 <= y0) return 1;
    if (r <= 0) {
        memcpy(out, src + (long)(y0 - sy0) * w, sizeof(px_t) * (size_t)(y1 - y0) * w);
        return 1;
    }
    /* column sums of the row sums over the vertical window, moved one row at a time */
    int32_t *rs = malloc(sizeof(int32_t) * 3 * (size_t)w);
    int64_t *cs = calloc(3 * (size_t)w, sizeof(int64_t));
    if (!rs || !cs) { free(rs); free(cs); return 0; }
    for (int yy = imax(0, y0 - r); yy <= imin(h - 1, y0 + r); yy++) {
        row_sums(src + (long)(yy - sy0) * w, w, r, rs);
        for (int i = 0; i < 3 * w; i++) cs[i] += rs[i];
    }
    int ok = 1;
    for (int y = y0; y < y1; y++) {
        if (jb_stop(ctx)) { ok = 0; break; }
        int cy = imin(h - 1, y + r) - imax(0, y - r) + 1;
        const px_t *s = src + (long)(y - sy0) * w;
        px_t *d = out + (long)(y - y0) * w;
        for (int x = 0; x < w; x++) {
            int64_t n = (int64_t)(imin(w - 1, x + r) - imax(0, x - r) + 1) * cy;
            d[x] = ARGB(PA(s[x]), (cs[3 * x] + n / 2) / n, (cs[3 * x + 1] + n / 2) / n,
                        (cs[3 * x + 2] + n / 2) / n);
        }
        if (y + 1 == y1) break;
        int yr = y - r, ya = y + r + 1;
        if (yr >= 0) {
            row_sums(src + (long)(yr - sy0) * w, w, r, rs);
            for (int i = 0; i < 3 * w; i++) cs[i] -= rs[i];
        }
        if (ya < h) {
            row_sums(src + (long)(ya - sy0) * w, w, r, rs);
            for (int i = 0; i < 3 * w; i++) cs[i] += rs[i];
        }
    }
    free(rs);
    free(cs);
    return ok;
}

#define NONE 256 /* no unprotected sample in the window */

/* Per-channel min or max over the horizontal samples of row yy, NONE where all are protected. */
static void row_minmax(const px_t *s, const uint8_t *p, int w, int kn, int step, int is_max,
                       uint16_t *o) {
    int start = is_max ? -1 : NONE;
    for (int x = 0; x < w; x++) {
        int vr = start, vg = start, vb = start, found = 0;
        for (int k = -kn; k <= kn; k++) {
            int xx = x + k * step;
            if (xx < 0 || xx >= w || (p && p[xx])) continue;
            px_t c = s[xx];
            found = 1;
            if (is_max) {
                if (PR(c) > vr) vr = PR(c);
                if (PG(c) > vg) vg = PG(c);
                if (PB(c) > vb) vb = PB(c);
            } else {
                if (PR(c) < vr) vr = PR(c);
                if (PG(c) < vg) vg = PG(c);
                if (PB(c) < vb) vb = PB(c);
            }
        }
        if (!found) vr = vg = vb = NONE;
        o[3 * x] = (uint16_t)vr; o[3 * x + 1] = (uint16_t)vg; o[3 * x + 2] = (uint16_t)vb;
    }
}

int op_minmax(Ctx *ctx, const px_t *src, int sy0, int sy1, int w, int h, int r, int step,
              int is_max, const uint8_t *prot, px_t *out, int y0, int y1) {
    (void)sy1;
    if (y1 <= y0) return 1;
    if (step < 1) step = 1;
    if (r < 0) r = 0;
    int kn = r / step; /* offsets -kn*step .. kn*step */
    int ring = 2 * r + 1; /* row yy's horizontal result lives in slot yy % ring */
    uint16_t *hm = malloc(sizeof(uint16_t) * 3 * (size_t)ring * w);
    if (!hm) return 0;
#define ROW(yy) row_minmax(src + (long)((yy) - sy0) * w, prot ? prot + (long)((yy) - sy0) * w : NULL, \
                           w, kn, step, is_max, hm + 3L * ((yy) % ring) * w)
    for (int yy = imax(0, y0 - r); yy <= imin(h - 1, y0 + r); yy++) ROW(yy);
    int start = is_max ? -1 : NONE, ok = 1;
    for (int y = y0; y < y1; y++) {
        if (jb_stop(ctx)) { ok = 0; break; }
        const px_t *s = src + (long)(y - sy0) * w;
        const uint8_t *p = prot ? prot + (long)(y - sy0) * w : NULL;
        px_t *d = out + (long)(y - y0) * w;
        for (int x = 0; x < w; x++) {
            if (p && p[x]) { d[x] = s[x]; continue; }
            int vr = start, vg = start, vb = start, found = 0;
            for (int k = -kn; k <= kn; k++) {
                int yy = y + k * step;
                if (yy < 0 || yy >= h) continue;
                const uint16_t *o = hm + 3L * ((long)(yy % ring) * w + x);
                if (o[0] == NONE) continue;
                found = 1;
                if (is_max) {
                    if (o[0] > vr) vr = o[0];
                    if (o[1] > vg) vg = o[1];
                    if (o[2] > vb) vb = o[2];
                } else {
                    if (o[0] < vr) vr = o[0];
                    if (o[1] < vg) vg = o[1];
                    if (o[2] < vb) vb = o[2];
                }
            }
            d[x] = found ? ARGB(PA(s[x]), vr, vg, vb) : s[x];
        }
        /* the slot of row y - r takes row y + r + 1 */
        if (y + 1 < y1 && y + r + 1 < h) ROW(y + r + 1);
    }
#undef ROW
    free(hm);
    return ok;
}

/* Largest sum of channel differences that still counts as the same surface. */
#define SMOOTH_TOLERANCE 72

px_t op_smooth_px(const px_t *src, int sy0, int sy1, int w, int x, int y, int r, int step) {
    px_t c = src[(long)(y - sy0) * w + x];
    if (step < 1) step = 1;
    int kn = r / step;
    int cr = PR(c), cg = PG(c), cb = PB(c);
    int sr = 0, sg = 0, sb = 0, n = 0;
    for (int j = -kn; j <= kn; j++) {
        int yy = y + j * step;
        if (yy < sy0 || yy >= sy1) continue;
        const px_t *s = src + (long)(yy - sy0) * w;
        for (int i = -kn; i <= kn; i++) {
            int xx = x + i * step;
            if (xx < 0 || xx >= w) continue;
            px_t q = s[xx];
            int d = abs(PR(q) - cr) + abs(PG(q) - cg) + abs(PB(q) - cb);
            if (d > SMOOTH_TOLERANCE) continue;
            sr += PR(q); sg += PG(q); sb += PB(q);
            n++;
        }
    }
    if (n == 0) return c;
    return ARGB(PA(c), (sr + n / 2) / n, (sg + n / 2) / n, (sb + n / 2) / n);
}

/* |gx| + |gy| of the luminance (Sobel), neighbours clamped to the rows and columns held. */
static int sobel(const px_t *src, int sy0, int sy1, int w, int x, int y) {
    int l[3][3];
    for (int j = -1; j <= 1; j++) {
        int yy = y + j;
        if (yy < sy0) yy = sy0;
        if (yy >= sy1) yy = sy1 - 1;
        const px_t *s = src + (long)(yy - sy0) * w;
        for (int i = -1; i <= 1; i++) {
            int xx = x + i;
            if (xx < 0) xx = 0;
            if (xx >= w) xx = w - 1;
            l[j + 1][i + 1] = lum(s[xx]);
        }
    }
    int gx = (l[0][2] + 2 * l[1][2] + l[2][2]) - (l[0][0] + 2 * l[1][0] + l[2][0]);
    int gy = (l[2][0] + 2 * l[2][1] + l[2][2]) - (l[0][0] + 2 * l[0][1] + l[0][2]);
    return abs(gx) + abs(gy);
}

px_t op_cartoon_px(const px_t *src, int sy0, int sy1, int w, int x, int y) {
    px_t c = src[(long)(y - sy0) * w + x];
    int s = sobel(src, sy0, sy1, w, x, y);
    /* no line below 64, full black from 192, a soft edge between */
    if (s <= 64) return c;
    if (s >= 192) return ARGB(PA(c), 0, 0, 0);
    int f = 192 - s; /* 0 .. 127 of 128 */
    return ARGB(PA(c), PR(c) * f / 128, PG(c) * f / 128, PB(c) * f / 128);
}

static inline uint32_t hash2(uint32_t x, uint32_t y) {
    uint32_t v = x * 0x8da6b343u ^ y * 0xd8163841u;
    v ^= v >> 13;
    v *= 0x85ebca6bu;
    v ^= v >> 16;
    return v;
}

px_t op_crayon_px(const px_t *src, int sy0, int sy1, int w, int x, int y, int ax, int ay) {
    px_t c = src[(long)(y - sy0) * w + x];
    /*
     * Strokes run along the anti-diagonal: every line ax + ay has its own grain, changing every
     * 16 pixels along the line, with some fine grain on top. Where the grain is high the wax
     * misses and the white paper shows.
     */
    uint32_t line = (uint32_t)(ax + ay);
    uint32_t seg = (uint32_t)((ax - ay + (1 << 20)) >> 4);
    int t = (int)((hash2(line, seg) & 255) * 3 + (hash2((uint32_t)ax, (uint32_t)ay) & 255)) / 4;
    int paper = t > 128 ? (t - 128) * 2 : 0; /* 0 .. 254 */
    int r = PR(c), g = PG(c), b = PB(c);
    r += (255 - r) * paper * 6 / (10 * 255);
    g += (255 - g) * paper * 6 / (10 * 255);
    b += (255 - b) * paper * 6 / (10 * 255);
    /* outlines pressed harder */
    int s = sobel(src, sy0, sy1, w, x, y);
    if (s > 410) s = 410; /* at most 80 % darker */
    int f = 512 - s;
    return ARGB(PA(c), r * f / 512, g * f / 512, b * f / 512);
}

/* Halftone screen: an 8 pixel cell on the diagonals, dots growing from the cell centres. */
#define SCREEN 8

px_t op_bwprint_px(px_t c, int x, int y) {
    int u = ((x + y) % SCREEN + SCREEN) % SCREEN;
    int v = ((x - y) % SCREEN + SCREEN) % SCREEN;
    float fu = (u + 0.5f) * 2.0f / SCREEN - 1.0f;
    float fv = (v + 0.5f) * 2.0f / SCREEN - 1.0f;
    float spot = (fu * fu + fv * fv) * 0.5f; /* 0 at the centre .. 1 at the corners */
    float dark = 1.0f - lum(c) / 255.0f;
    return spot < dark ? ARGB(PA(c), 0, 0, 0) : ARGB(PA(c), 255, 255, 255);
}

int op_old_photo(Ctx *ctx, const px_t *src, int w, int h, int r, px_t *out) {
    if (!op_box_blur(ctx, src, 0, h, w, h, r, out, 0, h)) return 0;
    for (long i = 0; i < (long)w * h; i++) {
        px_t c = out[i];
        int cr = PR(c), cg = PG(c), cb = PB(c);
        int nr = (cr * 393 + cg * 769 + cb * 189) / 1000;
        int ng = (cr * 349 + cg * 686 + cb * 168) / 1000;
        int nb = (cr * 272 + cg * 534 + cb * 131) / 1000;
        out[i] = ARGB(PA(c), clamp255(nr), clamp255(ng), clamp255(nb));
    }
    return 1;
}

px_t px_grey_rgb(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y;
    const float *f = arg;
    int v = lum(c);
    return ARGB(PA(c), trim255(v, f[0]), trim255(v, f[1]), trim255(v, f[2]));
}

px_t px_intensity(px_t c, int x, int y, const void *arg) {
    (void)x; (void)y;
    const IntensityArg *a = arg;
    return ARGB(PA(c), clamp255((int)(PR(c) * a->multi) + a->shift),
                clamp255((int)(PG(c) * a->multi) + a->shift),
                clamp255((int)(PB(c) * a->multi) + a->shift));
}

/* ---------------- median cut ---------------- */

#define QB 5                 /* bits kept per channel */
#define QN (1 << QB)         /* 32 levels */
#define QIDX(r, g, b) (((r) << (2 * QB)) | ((g) << QB) | (b))
#define QKEY(c) QIDX(PR(c) >> (8 - QB), PG(c) >> (8 - QB), PB(c) >> (8 - QB)) /* c's bin */

typedef struct {
    int lo[3], hi[3];   /* inclusive bin ranges of r, g, b */
    uint64_t count;
} Box;

typedef struct {
    uint32_t count[QN * QN * QN];
    uint64_t sum[QN * QN * QN][3];
} Hist;

/* Shrinks the box to its occupied bins and counts its pixels. */
static void box_fit(const Hist *hs, Box *bx) {
    int lo[3] = {QN, QN, QN}, hi[3] = {-1, -1, -1};
    uint64_t n = 0;
    for (int r = bx->lo[0]; r <= bx->hi[0]; r++)
        for (int g = bx->lo[1]; g <= bx->hi[1]; g++)
            for (int b = bx->lo[2]; b <= bx->hi[2]; b++) {
                uint32_t k = hs->count[QIDX(r, g, b)];
                if (!k) continue;
                n += k;
                if (r < lo[0]) lo[0] = r;
                if (r > hi[0]) hi[0] = r;
                if (g < lo[1]) lo[1] = g;
                if (g > hi[1]) hi[1] = g;
                if (b < lo[2]) lo[2] = b;
                if (b > hi[2]) hi[2] = b;
            }
    bx->count = n;
    if (n) memcpy(bx->lo, lo, sizeof lo), memcpy(bx->hi, hi, sizeof hi);
}

static uint64_t slab_count(const Hist *hs, const Box *bx, int axis, int v) {
    int lo[3], hi[3];
    memcpy(lo, bx->lo, sizeof lo);
    memcpy(hi, bx->hi, sizeof hi);
    lo[axis] = hi[axis] = v;
    uint64_t n = 0;
    for (int r = lo[0]; r <= hi[0]; r++)
        for (int g = lo[1]; g <= hi[1]; g++)
            for (int b = lo[2]; b <= hi[2]; b++) n += hs->count[QIDX(r, g, b)];
    return n;
}

/* Splits the box at the median of its longest side; 0 when it cannot be split. */
static int box_split(const Hist *hs, Box *bx, Box *nb) {
    int axis = 0;
    for (int i = 1; i < 3; i++)
        if (bx->hi[i] - bx->lo[i] > bx->hi[axis] - bx->lo[axis]) axis = i;
    if (bx->hi[axis] == bx->lo[axis]) return 0;
    uint64_t acc = 0;
    int cut = bx->lo[axis];
    for (int v = bx->lo[axis]; v < bx->hi[axis]; v++) {
        acc += slab_count(hs, bx, axis, v);
        cut = v;
        if (acc * 2 >= bx->count) break;
    }
    *nb = *bx;
    bx->hi[axis] = cut;
    nb->lo[axis] = cut + 1;
    box_fit(hs, bx);
    box_fit(hs, nb);
    return 1;
}

int op_color_reduction(Ctx *ctx, jobject bmp, int w, int h, int colors) {
    JNIEnv *env = ctx->env;
    int bw, bh;
    if (!jb_size(env, bmp, &bw, &bh)) return 0;
    if (w > bw) w = bw;
    if (h > bh) h = bh;
    if (w <= 0 || h <= 0) return 1;
    if (colors < 2) colors = 2;
    int chunk = imax(1, (1 << 16) / w);
    if (chunk > h) chunk = h;
    px_t *buf = malloc(sizeof(px_t) * (size_t)chunk * w);
    Hist *hs = calloc(1, sizeof(Hist));
    Box *boxes = malloc(sizeof(Box) * (size_t)colors);
    uint16_t *map = calloc(QN * QN * QN, sizeof(uint16_t));
    px_t *pal = malloc(sizeof(px_t) * (size_t)colors);
    int ok = buf && hs && boxes && map && pal;
    /* histogram */
    for (int y = 0; ok && y < h; y += chunk) {
        int n = imin(chunk, h - y);
        if (jb_stop(ctx) || !jb_read(env, bmp, buf, y, n, w)) { ok = 0; break; }
        for (long i = 0; i < (long)n * w; i++) {
            px_t c = buf[i];
            int k = QKEY(c);
            hs->count[k]++;
            hs->sum[k][0] += PR(c);
            hs->sum[k][1] += PG(c);
            hs->sum[k][2] += PB(c);
        }
    }
    int nbox = 0;
    if (ok) {
        Box all = {{0, 0, 0}, {QN - 1, QN - 1, QN - 1}, 0};
        box_fit(hs, &all);
        boxes[nbox++] = all;
        /* split the most populous splittable box until there are enough colours */
        while (nbox < colors) {
            if (nbox % 64 == 0 && jb_stop(ctx)) { ok = 0; break; }
            int best = -1;
            for (int i = 0; i < nbox; i++) {
                Box *bx = &boxes[i];
                if (bx->lo[0] == bx->hi[0] && bx->lo[1] == bx->hi[1] && bx->lo[2] == bx->hi[2])
                    continue;
                if (best < 0 || bx->count > boxes[best].count) best = i;
            }
            if (best < 0) break;
            if (!box_split(hs, &boxes[best], &boxes[nbox])) break;
            nbox++;
        }
    }
    if (ok) {
        /* each box's colour is the mean of its pixels */
        for (int i = 0; i < nbox; i++) {
            Box *bx = &boxes[i];
            uint64_t s[3] = {0, 0, 0}, n = 0;
            for (int r = bx->lo[0]; r <= bx->hi[0]; r++)
                for (int g = bx->lo[1]; g <= bx->hi[1]; g++)
                    for (int b = bx->lo[2]; b <= bx->hi[2]; b++) {
                        int k = QIDX(r, g, b);
                        map[k] = (uint16_t)i;
                        n += hs->count[k];
                        s[0] += hs->sum[k][0];
                        s[1] += hs->sum[k][1];
                        s[2] += hs->sum[k][2];
                    }
            if (!n) n = 1;
            pal[i] = ARGB(0, (s[0] + n / 2) / n, (s[1] + n / 2) / n, (s[2] + n / 2) / n);
        }
        for (int y = 0; y < h; y += chunk) {
            int n = imin(chunk, h - y);
            if (jb_stop(ctx) || !jb_read(env, bmp, buf, y, n, w)) { ok = 0; break; }
            for (long i = 0; i < (long)n * w; i++) {
                px_t c = buf[i];
                buf[i] = (c & 0xff000000u) | pal[map[QKEY(c)]];
            }
            if (!jb_write(env, bmp, buf, y, n, w)) { ok = 0; break; }
        }
    }
    free(buf);
    free(hs);
    free(boxes);
    free(map);
    free(pal);
    return ok;
}

/* ---------------- helpers for the JNI entry points ---------------- */

int work_size(JNIEnv *env, jobject a, jobject b, int *w, int *h) {
    int aw, ah;
    if (!jb_size(env, a, &aw, &ah)) return 0;
    if (*w > aw) *w = aw;
    if (*h > ah) *h = ah;
    if (b) {
        int bw, bh;
        if (!jb_size(env, b, &bw, &bh)) return 0;
        if (*w > bw) *w = bw;
        if (*h > bh) *h = bh;
    }
    return *w > 0 && *h > 0;
}

px_t *read_rows(JNIEnv *env, jobject bmp, int w, int y0, int y1) {
    px_t *buf = malloc(sizeof(px_t) * (size_t)(y1 > y0 ? y1 - y0 : 1) * w);
    if (!buf) return NULL;
    if (!jb_read(env, bmp, buf, y0, y1 - y0, w)) { free(buf); return NULL; }
    return buf;
}

int run_point(Ctx *ctx, jobject src, jobject dst, int w, int y0, int y1, PxFn fn, const void *arg) {
    JNIEnv *env = ctx->env;
    int h = y1;
    if (!work_size(env, src, dst, &w, &h)) return 0;
    if (y1 > h) y1 = h;
    if (y0 < 0) y0 = 0;
    if (y0 >= y1) return 1;
    int chunk = imax(1, imin(32, (1 << 16) / w));
    px_t *buf = malloc(sizeof(px_t) * (size_t)chunk * w);
    if (!buf) return 0;
    int ok = 1;
    for (int y = y0; y < y1 && ok; y += chunk) {
        int n = imin(chunk, y1 - y);
        if (!jb_read(env, src, buf, y, n, w)) { ok = 0; break; }
        for (int j = 0; j < n; j++) {
            if (jb_stop(ctx)) { ok = 0; break; }
            px_t *row = buf + (long)j * w;
            for (int x = 0; x < w; x++) row[x] = fn(row[x], x, y + j, arg);
        }
        if (ok && !jb_write(env, dst, buf, y, n, w)) ok = 0;
    }
    free(buf);
    return ok;
}

int run_band(Ctx *ctx, jobject src, jobject dst, int w, int h, int cpu, int cpun, PxFn fn,
             const void *arg) {
    int y0, y1;
    if (!work_size(ctx->env, src, dst, &w, &h)) return 0;
    band_rows(h, cpu, cpun, &y0, &y1);
    return run_point(ctx, src, dst, w, y0, y1, fn, arg);
}

int band_open(JNIEnv *env, jobject src, jobject dst, jobject mask, int w, int h, int cpu,
              int cpun, int margin, Band *b) {
    memset(b, 0, sizeof *b);
    b->w = w;
    b->h = h;
    if (!work_size(env, src, dst, &b->w, &b->h)) return 0;
    band_rows(b->h, cpu, cpun, &b->y0, &b->y1);
    if (b->y0 >= b->y1) return -1;
    b->sy0 = imax(0, b->y0 - margin);
    b->sy1 = imin(b->h, b->y1 + margin);
    b->src = read_rows(env, src, b->w, b->sy0, b->sy1);
    b->out = malloc(sizeof(px_t) * (size_t)(b->y1 - b->y0) * b->w);
    b->mask = jb_mask(env, mask, &b->mw, &b->mh);
    return b->src && b->out && b->mw >= 0;
}

jboolean band_close(JNIEnv *env, jobject dst, Band *b, int ok) {
    if (ok > 0) ok = jb_write(env, dst, b->out, b->y0, b->y1 - b->y0, b->w);
    free(b->src);
    free(b->out);
    free(b->mask);
    return ok ? JNI_TRUE : JNI_FALSE;
}
