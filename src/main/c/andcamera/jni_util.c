/*
 * JNI access: Bitmap pixels through getPixels/setPixels, Thread.isInterrupted, and the points of
 * PolySel objects. Method and field ids are looked up once and cached.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

#include "andcamera.h"

static pthread_mutex_t ids_lock = PTHREAD_MUTEX_INITIALIZER;

static jmethodID m_getPixels, m_setPixels, m_getWidth, m_getHeight, m_getPixel, m_setHasAlpha;
static jmethodID m_isInterrupted;
static jmethodID m_size, m_get;           /* java.util.List */
static jfieldID f_pts, f_holes;           /* PolySel */
static jfieldID f_x, f_y;                 /* android.graphics.PointF */

int jb_failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static int bitmap_ids(JNIEnv *env, jobject bmp) {
    if (m_setHasAlpha) return 1;
    pthread_mutex_lock(&ids_lock);
    if (!m_setHasAlpha) {
        jclass c = (*env)->GetObjectClass(env, bmp);
        m_getPixels = (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V");
        if (m_getPixels) m_setPixels = (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V");
        if (m_setPixels) m_getWidth = (*env)->GetMethodID(env, c, "getWidth", "()I");
        if (m_getWidth) m_getHeight = (*env)->GetMethodID(env, c, "getHeight", "()I");
        if (m_getHeight) m_getPixel = (*env)->GetMethodID(env, c, "getPixel", "(II)I");
        jmethodID has_alpha = NULL;
        if (m_getPixel) has_alpha = (*env)->GetMethodID(env, c, "setHasAlpha", "(Z)V");
        (*env)->DeleteLocalRef(env, c);
        jb_failed(env);
        m_setHasAlpha = has_alpha; /* set last: it marks the set complete */
    }
    pthread_mutex_unlock(&ids_lock);
    return m_setHasAlpha != NULL;
}

int jb_stop(Ctx *ctx) {
    JNIEnv *env = ctx->env;
    if (!ctx->thread) return 0;
    if (!m_isInterrupted) {
        pthread_mutex_lock(&ids_lock);
        if (!m_isInterrupted) {
            jclass c = (*env)->FindClass(env, "java/lang/Thread");
            if (c) {
                m_isInterrupted = (*env)->GetMethodID(env, c, "isInterrupted", "()Z");
                (*env)->DeleteLocalRef(env, c);
            }
            jb_failed(env);
        }
        pthread_mutex_unlock(&ids_lock);
        if (!m_isInterrupted) return 0;
    }
    jboolean r = (*env)->CallBooleanMethod(env, ctx->thread, m_isInterrupted);
    if (jb_failed(env)) return 1;
    return r ? 1 : 0;
}

int jb_size(JNIEnv *env, jobject bmp, int *w, int *h) {
    *w = *h = 0;
    if (!bmp || !bitmap_ids(env, bmp)) return 0;
    *w = (*env)->CallIntMethod(env, bmp, m_getWidth);
    if (jb_failed(env)) return 0;
    *h = (*env)->CallIntMethod(env, bmp, m_getHeight);
    if (jb_failed(env)) return 0;
    return *w > 0 && *h > 0;
}

/*
 * Rows are moved in chunks of about 256 K pixels through one Java int array: getPixels, then
 * into buf (write 0), or out of buf, then setPixels (write 1).
 */
static int move_rows(JNIEnv *env, jobject bmp, px_t *buf, int y0, int n, int w, int write) {
    if (n <= 0 || w <= 0) return 1;
    if (!bitmap_ids(env, bmp)) return 0;
    int rc = (1 << 18) / w;
    if (rc < 1) rc = 1;
    if (rc > n) rc = n;
    jintArray arr = (*env)->NewIntArray(env, (jsize)rc * w);
    if (!arr || jb_failed(env)) return 0;
    int ok = 1;
    for (int y = 0; y < n; y += rc) {
        int k = n - y < rc ? n - y : rc;
        jint *rows = (jint *)(buf + (long)y * w);
        if (write) (*env)->SetIntArrayRegion(env, arr, 0, (jsize)k * w, rows);
        if (jb_failed(env)) { ok = 0; break; }
        (*env)->CallVoidMethod(env, bmp, write ? m_setPixels : m_getPixels, arr, 0, w, 0,
                               y0 + y, w, k);
        if (jb_failed(env)) { ok = 0; break; }
        if (!write) (*env)->GetIntArrayRegion(env, arr, 0, (jsize)k * w, rows);
        if (jb_failed(env)) { ok = 0; break; }
    }
    (*env)->DeleteLocalRef(env, arr);
    return ok;
}

int jb_read(JNIEnv *env, jobject bmp, px_t *buf, int y0, int n, int w) {
    return move_rows(env, bmp, buf, y0, n, w, 0);
}

int jb_write(JNIEnv *env, jobject bmp, const px_t *buf, int y0, int n, int w) {
    return move_rows(env, bmp, (px_t *)buf, y0, n, w, 1); /* buf is only read */
}

int jb_pixel(JNIEnv *env, jobject bmp, int x, int y, px_t *out) {
    if (!bmp || !bitmap_ids(env, bmp)) return 0;
    jint c = (*env)->CallIntMethod(env, bmp, m_getPixel, x, y);
    if (jb_failed(env)) return 0;
    *out = (px_t)c;
    return 1;
}

void jb_set_has_alpha(JNIEnv *env, jobject bmp) {
    if (!bmp || !bitmap_ids(env, bmp)) return;
    (*env)->CallVoidMethod(env, bmp, m_setHasAlpha, JNI_TRUE);
    jb_failed(env);
}

uint8_t *jb_mask(JNIEnv *env, jobject mask, int *mw, int *mh) {
    *mw = *mh = 0;
    if (!mask) return NULL;
    int w, h;
    if (!jb_size(env, mask, &w, &h)) { *mw = -1; return NULL; }
    px_t *row = malloc(sizeof(px_t) * (size_t)w);
    uint8_t *m = malloc((size_t)w * h);
    if (!row || !m) { free(row); free(m); *mw = -1; return NULL; }
    for (int y = 0; y < h; y++) {
        if (!jb_read(env, mask, row, y, 1, w)) { free(row); free(m); *mw = -1; return NULL; }
        for (int x = 0; x < w; x++) m[(long)y * w + x] = PR(row[x]) > 0;
    }
    free(row);
    *mw = w;
    *mh = h;
    return m;
}

void band_rows(int h, int cpu, int cpun, int *y0, int *y1) {
    if (cpun < 1) cpun = 1;
    if (cpu < 0 || cpu >= cpun) { *y0 = *y1 = 0; return; }
    *y0 = (int)((long)h * cpu / cpun);
    *y1 = (int)((long)h * (cpu + 1) / cpun);
}

/* ---------------- polygons ---------------- */

typedef struct {
    int n;
    float *x, *y;
} Poly;

static int list_ids(JNIEnv *env) {
    if (m_get) return 1;
    pthread_mutex_lock(&ids_lock);
    if (!m_get) {
        jclass c = (*env)->FindClass(env, "java/util/List");
        if (c) {
            m_size = (*env)->GetMethodID(env, c, "size", "()I");
            jmethodID get = m_size ? (*env)->GetMethodID(env, c, "get", "(I)Ljava/lang/Object;") : NULL;
            (*env)->DeleteLocalRef(env, c);
            m_get = get;
        }
        jb_failed(env);
    }
    pthread_mutex_unlock(&ids_lock);
    return m_get != NULL;
}

/* Ids of obj's fields a and b, both of type sig; *fb is set last: it marks the pair complete. */
static int field_ids(JNIEnv *env, jobject obj, const char *a, const char *b, const char *sig,
                     jfieldID *fa, jfieldID *fb) {
    if (*fb) return 1;
    pthread_mutex_lock(&ids_lock);
    if (!*fb) {
        jclass c = (*env)->GetObjectClass(env, obj);
        *fa = (*env)->GetFieldID(env, c, a, sig);
        jfieldID second = *fa ? (*env)->GetFieldID(env, c, b, sig) : NULL;
        (*env)->DeleteLocalRef(env, c);
        jb_failed(env);
        *fb = second;
    }
    pthread_mutex_unlock(&ids_lock);
    return *fb != NULL;
}

static int polysel_ids(JNIEnv *env, jobject ps) {
    return field_ids(env, ps, "pts", "holes", "Ljava/util/ArrayList;", &f_pts, &f_holes);
}

static int pointf_ids(JNIEnv *env, jobject pt) {
    return field_ids(env, pt, "x", "y", "F", &f_x, &f_y);
}

static int list_size(JNIEnv *env, jobject list) {
    if (!list || !list_ids(env)) return 0;
    int n = (*env)->CallIntMethod(env, list, m_size);
    if (jb_failed(env)) return -1;
    return n;
}

static jobject list_get(JNIEnv *env, jobject list, int i) {
    jobject o = (*env)->CallObjectMethod(env, list, m_get, i);
    if (jb_failed(env)) return NULL;
    return o;
}

/* Reads a PolySel's pts (image coordinates). p->n = 0 for a null or empty list; 0 on failure. */
static int read_pts(JNIEnv *env, jobject ps, Poly *p) {
    p->n = 0;
    p->x = p->y = NULL;
    if (!polysel_ids(env, ps)) return 0;
    jobject pts = (*env)->GetObjectField(env, ps, f_pts);
    if (!pts) return 1;
    int n = list_size(env, pts);
    if (n <= 0) { (*env)->DeleteLocalRef(env, pts); return n == 0; }
    p->x = malloc(sizeof(float) * n);
    p->y = malloc(sizeof(float) * n);
    if (!p->x || !p->y) { (*env)->DeleteLocalRef(env, pts); return 0; }
    for (int i = 0; i < n; i++) {
        jobject pt = list_get(env, pts, i);
        if (!pt) continue; /* a null point is skipped */
        if (!pointf_ids(env, pt)) { (*env)->DeleteLocalRef(env, pt); break; }
        p->x[p->n] = (*env)->GetFloatField(env, pt, f_x);
        p->y[p->n] = (*env)->GetFloatField(env, pt, f_y);
        p->n++;
        (*env)->DeleteLocalRef(env, pt);
    }
    (*env)->DeleteLocalRef(env, pts);
    return 1;
}

static void free_poly(Poly *p) {
    free(p->x);
    free(p->y);
    p->x = p->y = NULL;
    p->n = 0;
}

static int cmp_cross(const void *a, const void *b) {
    float fa = ((const float *)a)[0], fb = ((const float *)b)[0];
    return fa < fb ? -1 : fa > fb ? 1 : 0;
}

/*
 * Sets row[x] = val for the pixels of image row y whose centres the polygon covers (non-zero
 * winding). cross is scratch space for 2*n floats.
 */
static void fill_row(const Poly *p, int y, int w, uint8_t *row, uint8_t val, float *cross) {
    float yc = y + 0.5f;
    int k = 0;
    for (int i = 0; i < p->n; i++) {
        int j = i + 1 == p->n ? 0 : i + 1;
        float y1 = p->y[i], y2 = p->y[j];
        int dir;
        if (y1 <= yc && yc < y2) dir = 1;
        else if (y2 <= yc && yc < y1) dir = -1;
        else continue;
        float t = (yc - y1) / (y2 - y1);
        cross[2 * k] = p->x[i] + t * (p->x[j] - p->x[i]);
        cross[2 * k + 1] = (float)dir;
        k++;
    }
    if (k < 2) return;
    qsort(cross, k, 2 * sizeof(float), cmp_cross);
    int wind = 0;
    for (int i = 0; i < k - 1; i++) {
        wind += (int)cross[2 * i + 1];
        if (wind == 0) continue;
        /* pixel x is inside when its centre x + 0.5 lies in [xa, xb) */
        int xa = (int)ceilf(cross[2 * i] - 0.5f);
        int xb = (int)ceilf(cross[2 * i + 2] - 0.5f);
        if (xa < 0) xa = 0;
        if (xb > w) xb = w;
        for (int x = xa; x < xb; x++) row[x] = val;
    }
}

uint8_t *jb_polys_mask(JNIEnv *env, jobject polys, int w, int y0, int n) {
    uint8_t *m = calloc((size_t)(n > 0 ? n : 1) * (w > 0 ? w : 1), 1);
    if (!m) return NULL;
    int np = list_size(env, polys);
    if (np < 0) { free(m); return NULL; }
    uint8_t *tmp = malloc((size_t)(w > 0 ? w : 1));
    if (!tmp) { free(m); return NULL; }
    for (int i = 0; i < np; i++) {
        jobject ps = list_get(env, polys, i);
        if (!ps) continue;
        Poly outer;
        if (!read_pts(env, ps, &outer)) { (*env)->DeleteLocalRef(env, ps); break; }
        /* holes of this polygon */
        int nh = 0;
        Poly *holes = NULL;
        jobject hl = (*env)->GetObjectField(env, ps, f_holes);
        if (hl) {
            nh = list_size(env, hl);
            if (nh > 0) holes = calloc(nh, sizeof(Poly));
            if (!holes) nh = 0;
            for (int j = 0; j < nh; j++) {
                jobject hole = list_get(env, hl, j);
                if (!hole) continue;
                read_pts(env, hole, &holes[j]);
                (*env)->DeleteLocalRef(env, hole);
            }
            (*env)->DeleteLocalRef(env, hl);
        }
        (*env)->DeleteLocalRef(env, ps);
        int maxn = outer.n;
        for (int j = 0; j < nh; j++) if (holes[j].n > maxn) maxn = holes[j].n;
        float *cross = malloc(sizeof(float) * 2 * (maxn > 0 ? maxn : 1));
        if (cross && outer.n >= 3) {
            float ymin = outer.y[0], ymax = outer.y[0];
            for (int j = 1; j < outer.n; j++) {
                if (outer.y[j] < ymin) ymin = outer.y[j];
                if (outer.y[j] > ymax) ymax = outer.y[j];
            }
            int ya = (int)floorf(ymin) - 1, yb = (int)ceilf(ymax) + 1;
            if (ya < y0) ya = y0;
            if (yb > y0 + n) yb = y0 + n;
            for (int y = ya; y < yb; y++) {
                memset(tmp, 0, w);
                fill_row(&outer, y, w, tmp, 1, cross);
                for (int j = 0; j < nh; j++)
                    if (holes[j].n >= 3) fill_row(&holes[j], y, w, tmp, 0, cross);
                uint8_t *mr = m + (long)(y - y0) * w;
                for (int x = 0; x < w; x++) mr[x] |= tmp[x];
            }
        }
        free(cross);
        free_poly(&outer);
        for (int j = 0; j < nh; j++) free_poly(&holes[j]);
        free(holes);
    }
    free(tmp);
    return m;
}
