/*
 * Implements the blur and artistic-filter object of a photo editor, which renders one of
 * thirty-one effects over a rectangle or polygon of the original image. gen crops the region
 * through flatten_bmp into a working bitmap tbmp. It runs the chosen effect, mostly on a worker
 * thread held in thread and often through native kernels split across fv.act.cpuN helper threads.
 * mask_poly_to_bmp then cuts the polygon and its holes out of the result to give bmp. Settings
 * panels write new levels or colour factors into every selected blur of the same kind and queue
 * them, with any overlapping blur or mesh objects, through run_pending. Every geometry change and
 * every regeneration stops a running worker first through stop_thread.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Random;

/**
 * An Obj of type Obj.TypeBlur whose effect is chosen by btype. The Type constants below are the
 * possible btype values.
 */
class Blur extends Obj {
    /**
     * The type values are also indices into has_settings, and Mosaic, Fog and PencilSketch index
     * bm_pixMap.
     */
    static final byte TypeMosaic = 0;
    static final byte TypeFog = 1;
    static final byte TypeSharpening = 2;
    static final byte TypePencilSketch = 3;
    static final byte TypeColorAdj = 4;
    static final byte TypeGrey = 5;
    static final byte TypeAverage = 6;
    static final byte TypeColorfulness = 7;
    static final byte TypeWave = 8;
    static final byte TypeIncAverage = 9;
    static final byte TypePointillism = 10;
    static final byte TypeBlackWhite = 11;
    static final byte TypeOilPainting = 12;
    static final byte TypeBlackWhiteDithering = 13;
    static final byte TypeDiagonal = 14;
    static final byte TypeOldPhoto = 15;
    static final byte TypeNegative = 16;
    static final byte TypeIntensity = 17;
    static final byte TypeDarkGrow = 18;
    static final byte TypeDarkShrink = 19;
    static final byte TypeCrayon = 20;
    static final byte TypeSmooth = 21;
    static final byte TypeWatercolor = 22;
    static final byte TypeCartoon = 23;
    static final byte TypeLine = 24;
    static final byte TypeHeart = 25;
    static final byte TypeStar = 26;
    static final byte TypeTriangle = 27;
    static final byte TypeHexagon = 28;
    static final byte TypeBWPrint = 29;
    static final byte TypeColorReduction = 30;
    /**
     * Target pixel counts for the kinds that gen downscales, indexed by btype. Fog (1) aims at
     * 128*128 pixels and PencilSketch (3) at 1024*1024. Index 0 is not read because Mosaic
     * computes its own target, and gen never reaches this table for index 2.
     */
    private int[] bm_pixMap = new int[]{256, 128 * 128, 0, 1024 * 1024};
    /**
     * One flag per type constant, 31 in all, indexed by btype (0..30). For example, TypeWave (8)
     * and TypeBlackWhite (11) are false.
     */
    static boolean[] has_settings = new boolean[]{true, true, true, true, true, true,
            true, true, false, true, true, false,
            false, false, false, false, false, true,
            true, true, false, true, false, false,
            false, false, false, false, true, false, true};

    /**
     * A crop of the original image together with its clipped origin (x, y) and size (w, h) in
     * image coordinates.
     */
    static class FBMP {
        Bitmap bmp;
        int x, y;
        int w, h;
    }

    /**
     * Clips the requested rectangle to the original bitmap and returns a mutable ARGB_8888 copy of
     * that area. It returns null when the clipped area is empty, when cropping throws (reported
     * through Util.msg), or when fv.output_bmp1 rejects the crop. For example, x=-10, w=100 on a
     * 50-pixel-wide image gives xw=90, clipped to 50, then x=0 and w=50.
     */
    static FBMP flatten_bmp(Obj o, boolean disp_err, FilterView fv, int x, int y, int w, int h) {
        FBMP ret = new FBMP();
        // The far edges are computed before x and y are clamped to zero, so a negative origin
        // shortens the width and height instead of shifting the rectangle.
        int xw = x + w;
        int yh = y + h;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        Bitmap jpg_bmp = fv.act.getOrigBitmap();
        int widthMax = jpg_bmp.getWidth();
        int heightMax = jpg_bmp.getHeight();
        if (xw > widthMax) xw = widthMax;
        if (yh > heightMax) yh = heightMax;
        w = xw - x;
        h = yh - y;
        // Only exact zero is caught here. A rectangle lying wholly outside the image gives a
        // negative size, which makes createBitmap throw into the catch below.
        if (w == 0 || h == 0) return null;
        ret.x = x;
        ret.y = y;
        ret.w = w;
        ret.h = h;
        try {
            // The crop is taken from getOrigBitmap, but the lock is fv.jpg_bmp, so this code is
            // serialized with any other code that synchronizes on that object.
            synchronized (fv.jpg_bmp) {
                ret.bmp = Bitmap.createBitmap(jpg_bmp, x, y, w, h, null, false);
            }
            if (ret.bmp != null) {
                // The copy makes the crop mutable and ARGB_8888, so the filters and setPixel calls
                // can write into it.
                ret.bmp = ret.bmp.copy(Bitmap.Config.ARGB_8888, true);
            }
        } catch (Exception e) {
            Util.msg(fv.act, e);
            return null;
        }
        // The crop and its position go to fv.output_bmp1 with this object, and a false answer
        // discards the crop.
        if (!fv.output_bmp1(ret.bmp, x, y, o, disp_err)) return null;
        return ret;
    }

    /**
     * Convenience overload that passes disp_err as false.
     */
    static FBMP flatten_bmp(Obj o, FilterView fv, int x, int y, int w, int h) {
        return flatten_bmp(o, false, fv, x, y, w, h);
    }

    /**
     * Crops for this object using its own FilterView.
     */
    FBMP flatten_bmp(int x, int y, int w, int h) {
        return flatten_bmp(this, fv, x, y, w, h);
    }

    /**
     * Selected effect, one of the Type constants.
     */
    byte btype;
    /**
     * tbmp is the working output that gen and its worker fill. bmp is the finished result that
     * mask_poly_to_bmp produces from tbmp.
     */
    Bitmap bmp, tbmp;
    /**
     * A per-effect level. It serves as the averaging radius for the Average group, the swap count
     * for Fog, the colour count for ColorReduction, the hexagon radius and the extra Mosaic pixel
     * count.
     */
    float sharp_level;
    ColorAdj colorAdj;
    /**
     * Border width passed to drawSmoothBorder after the Average group, where 0 means no border.
     */
    byte smooth_border;
    /**
     * Factor used by PencilSketch, Colorfulness, Pointillism and Intensity. colorfulnessNone (1.0)
     * is the neutral value.
     */
    float colorfulness;
    static final float colorfulnessNone = 1.0f;
    /**
     * Worker started by gen. Smooth and Cartoon check its interrupt flag, so they must run only
     * while it is set.
     */
    Thread thread;

    /**
     * Builds the object and generates it at once unless run is false. A polygon selection is
     * instead given rect_mode and asked to build its own mask bitmap through gen_bmp.
     */
    Blur(FilterView fv, int btype,
         float x, float y, float w, float h, short zOrder,
         float sharp_level, byte smooth_border, float colorfulness,
         PolySel ps,
         ColorAdj colorAdj, boolean run) {
        super(fv, Obj.TypeBlur);
        this.btype = (byte) btype;
        this.sharp_level = sharp_level;
        this.smooth_border = smooth_border;
        this.colorfulness = colorfulness;
        move_gen = true;
        if (ps != null) {
            this.opolySel = ps;
            // Back-link so the polygon knows its owning blur, and its type is forced to
            // TypePolySel.
            this.opolySel.obj = this;
            this.opolySel.type = Obj.TypePolySel;
        }
        this.colorAdj = colorAdj;
        fv.update_jpg_bmp();
        int jw = fv.jpg_bmp.getWidth();
        int jh = fv.jpg_bmp.getHeight();
        // Width and height are trimmed so the rectangle ends inside the current jpg_bmp. The
        // origin itself is not clamped here.
        if (x + w > jw) w = jw - x;
        if (y + h > jh) h = jh - y;
        this.z = zOrder;
        set(x, y, w, h, true);
        if (opolySel != null) {
            opolySel.rect_mode = true;
            opolySel.gen_bmp();
        } else {
            if (run) gen("Blur d");
        }
    }

    /**
     * Interrupts the worker and blocks until it ends, so no worker is still writing tbmp when the
     * caller continues. The tag is not used.
     */
    @Override
    void stop_thread(String tag) {
        if (thread == null || !thread.isAlive()) return;
        thread.interrupt();
        try {
            // The worker may have cleared thread only through another path, so the null test
            // guards the join. An interrupt of the calling thread is only printed.
            if (thread != null)
                thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } // wait for thread end
    }

    /**
     * Runs the native smooth kernel on cpuN threads that share jbmp, the polygon mask and tbmp.
     * Each thread receives its cpu index and cpuN, so the native code can take its own share of
     * the rows. The kernels' return values are ignored. The method returns false when the worker
     * is interrupted while waiting, after recycling tbmp.
     */
    boolean Smooth(final Bitmap jbmp, final int W, final int H,
                   final int R, final int step) {
        int cpuN = fv.act.cpuN;
        final Thread[] threads = new Thread[cpuN];
        // This reads the field thread, so the method must be called from gen's worker, or from
        // some other code that has set that field.
        if (thread.isInterrupted()) return false;
        for (int i = 0; i < cpuN; i++) {
            // An interrupt during start-up leaves the later slots null. The join loop below skips
            // those slots.
            if (thread.isInterrupted()) break;
            final int cpu = i;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // tbmp and opolySel are read when each helper runs, not when it is created.
                    smooth(threads[cpu], jbmp, opolySel != null ? opolySel.bmp : null,
                            tbmp, W, H, R, step, cpu, cpuN);
                }
            };
            threads[i] = new Thread(r);
            threads[i].start();
        }
        boolean broken = false;
        for (int i = 0; i < cpuN; i++) {
            if (threads[i] == null || !threads[i].isAlive()) continue;
            try {
                threads[i].join();
            } catch (Exception e) {
                broken = true;
                break;
            }
        }
        if (broken) {
            // Each helper still alive is interrupted and then joined after a 10 ms pause, so none
            // of them outlives this call or keeps writing into tbmp.
            for (int i = 0; i < cpuN; i++) {
                if (threads[i] != null && threads[i].isAlive()) {
                    threads[i].interrupt();
                    try {
                        SystemClock.sleep(10);
                        threads[i].join();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // A partly smoothed tbmp is recycled and cleared, so a later mask_poly_to_bmp cannot
            // pick it up.
            if (tbmp != null) {
                tbmp.recycle();
                tbmp = null;
            }
            return false;
        }
        return true;
    }

    /**
     * Same split as Smooth, but runs the native cartoon kernel from frm into to with the polygon
     * mask. It does not recycle anything on interruption and simply returns false.
     */
    boolean Cartoon(final Bitmap frm, final Bitmap to, final int W, final int H) {
        int cpuN = fv.act.cpuN;
        final Thread[] threads = new Thread[cpuN];
        if (thread.isInterrupted()) return false;
        for (int i = 0; i < cpuN; i++) {
            if (thread.isInterrupted()) break;
            final int cpu = i;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    cartoon(threads[cpu], frm, opolySel != null ? opolySel.bmp : null, to, W, H, cpu, cpuN);
                }
            };
            threads[i] = new Thread(r);
            threads[i].start();
        }
        boolean broken = false;
        for (int i = 0; i < cpuN; i++) {
            if (threads[i] == null || !threads[i].isAlive()) continue;
            try {
                threads[i].join();
            } catch (Exception e) {
                broken = true;
                break;
            }
        }
        if (broken) {
            for (int i = 0; i < cpuN; i++) {
                if (threads[i] != null && threads[i].isAlive()) {
                    threads[i].interrupt();
                    try {
                        SystemClock.sleep(10);
                        threads[i].join();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Static form of the split used by Smooth and Cartoon. It takes the controlling thread and
     * activity as parameters, so it does not need a Blur instance. The native bwprint helpers
     * receive no mask.
     */
    static boolean BWprint(Thread thread, final JpgEditActivity act, final Bitmap frm, final Bitmap to, final int W, final int H) {
        int cpuN = act.cpuN;
        final Thread[] threads = new Thread[cpuN];
        if (thread.isInterrupted()) return false;
        for (int i = 0; i < cpuN; i++) {
            if (thread.isInterrupted()) break;
            final int cpu = i;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    bwprint(threads[cpu], frm, to, W, H, cpu, cpuN);
                }
            };
            threads[i] = new Thread(r);
            threads[i].start();
        }
        boolean broken = false;
        for (int i = 0; i < cpuN; i++) {
            if (threads[i] == null || !threads[i].isAlive()) continue;
            try {
                threads[i].join();
            } catch (Exception e) {
                broken = true;
                break;
            }
        }
        if (broken) {
            for (int i = 0; i < cpuN; i++) {
                if (threads[i] != null && threads[i].isAlive()) {
                    threads[i].interrupt();
                    try {
                        SystemClock.sleep(10);
                        threads[i].join();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Regenerates the effect for the current geometry. It stops any worker, crops the region and
     * prepares tbmp. Mosaic finishes synchronously; every other kind starts a new worker, which
     * runs the effect, masks the result and posts fv.run_pending on the UI thread. The method
     * returns false when there is no jpg_bmp or no crop and when copying the crop fails. It
     * returns true when the worker starts, after Mosaic, and when allocating the output bitmap
     * throws.
     */
    @Override
    boolean gen(final String tag) {
        stop_thread("Blur gen");
        if (tbmp != null) tbmp = null;
        Bitmap jpg_bmp = fv.update_jpg_bmp();
        // Size is snapped by PolySel.snap and then clipped against the image. For example, x0=-5
        // with w=100 gives w=95 and x0i=0, and anything past the right edge is cut to wx-x0i.
        final int wi = PolySel.snap(this.w);
        final int hi = PolySel.snap(this.h);
        if (jpg_bmp == null) return false;
        int wx = jpg_bmp.getWidth();
        int hx = jpg_bmp.getHeight();
        int w = wi, h = hi;
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        int x0i = (int) x0, y0i = (int) y0;
        if (x0i < 0) {
            w = w + x0i;
            x0i = 0;
        }
        if (y0i < 0) {
            h = h + y0i;
            y0i = 0;
        }
        if (x0i + w > wx) w = wx - x0i;
        if (y0i + h > hx) h = hx - y0i;
        Bitmap jbmp;
        int jx0 = 0, jy0 = 0;
        // This list contains every kind except Mosaic, Fog and PencilSketch. These kinds work on a
        // full-resolution crop held in jbmp, with tbmp as a same-sized output.
        if (btype == TypeSharpening || btype == TypeColorAdj
                || btype == TypeGrey
                || btype == TypeAverage || btype == TypeColorfulness || btype == TypeIncAverage
                || btype == TypeWave || btype == TypePointillism
                || btype == TypeBlackWhite || btype == TypeOilPainting
                || btype == TypeBlackWhiteDithering
                || btype == TypeDiagonal || btype == TypeOldPhoto
                || btype == TypeNegative || btype == TypeIntensity
                || btype == TypeDarkGrow || btype == TypeDarkShrink
                || btype == TypeCrayon || btype == TypeSmooth || btype == TypeWatercolor
                || btype == TypeCartoon || btype == TypeLine || btype == TypeHeart
                || btype == TypeStar || btype == TypeTriangle || btype == TypeHexagon
                || btype == TypeBWPrint || btype == TypeColorReduction) {
            // The previous result is recycled before a new crop is taken, because the worker will
            // build a new one.
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }
            FBMP flbmp = flatten_bmp(x0i, y0i, w, h);
            if (flbmp == null) return false;
            jx0 = flbmp.x;
            jy0 = flbmp.y;
            jbmp = flbmp.bmp;
            // These kinds draw shapes over the source or reduce it in place, so their output
            // starts as a copy of the crop instead of an empty bitmap.
            if (btype == TypeLine || btype == TypeHeart || btype == TypeStar
                    || btype == TypeHexagon || btype == TypeColorReduction) {
                try {
                    tbmp = jbmp.copy(jbmp.getConfig(), true);
                } catch (Exception e) {
                    Util.msg(fv.act, e);
                    return false;
                }
            } else {
                try {
                    tbmp = Bitmap.createBitmap(w, h, jpg_bmp.getConfig());
                } catch (Exception e) {
                    Util.msg(fv.act, e);
                    return true;
                }
            }
            tbmp.setHasAlpha(true);
        } else {
            // Mosaic, Fog and PencilSketch work on a downscaled crop, and there is no jbmp. The
            // scale is sqrt(target pixels / area). For example, Fog on 512x512 gives
            // sqrt(16384/262144) = 0.25, so the crop is 128x128. Mosaic with sharp_level 4 targets
            // only 20 pixels, about 4x4.
            float sz = this.w * this.h; // rect size
            float f_scale;
            if (btype == TypeMosaic) {
                f_scale = 16.0f + sharp_level;
                if (f_scale > sz) f_scale = sz;
            } else {
                f_scale = bm_pixMap[btype];
                // Regions already smaller than the target are kept at their full size, which gives
                // a scale of 1.
                if (!(sz > f_scale)) f_scale = sz; // need not small it
            }
            float s = (float) Math.sqrt(f_scale / sz);
            Matrix m0 = new Matrix();
            m0.setScale(s, s);
            tbmp = null;
            FBMP flbmp = flatten_bmp(x0i, y0i, w, h);
            if (flbmp == null) return false;
            try {
                tbmp = Bitmap.createBitmap(flbmp.bmp, 0, 0, w, h, m0, true);
                tbmp.setHasAlpha(true);
            } catch (Exception e) {
                Util.msg(fv.act, e);
                return true;
            }
            // Only the scaled copy in tbmp is needed from here on, so the full crop is recycled.
            flbmp.bmp.recycle();
            jbmp = null;
        }
        // Mosaic needs nothing beyond the downscale, so it is masked right away and no worker is
        // started.
        if (btype == TypeMosaic) {
            mask_poly_to_bmp();
            return true;
        }
        // Locals are copied into finals for the worker. btype0 also fixes the effect against later
        // changes to btype.
        final Bitmap jbmp1 = jbmp;
        final int btype0 = btype;
        final int x0i1 = x0i, y0i1 = y0i, w1 = w, h1 = h, x = jx0, y = jy0;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (thread.isInterrupted()) return;
                switch (btype0) {
                    // Fog on the downscaled bitmap uses level = sharp_level. Each interior pixel
                    // gets level swaps of two random pixels within off of it. For example, level 3
                    // gives off=2 and range=5, so the offsets run from -2 to +2. Levels below 2
                    // are raised to off=1 and range=3.
                    case TypeFog: {
                        Random rnd = new Random();
                        int wt = tbmp.getWidth();
                        int ht = tbmp.getHeight();
                        byte level = (byte) sharp_level;
                        int off = level - 1;
                        if (off < 1) off = 1;
                        int range = level * 2 - 1;
                        if (range < 3) range = 3;
                        // swap pairs of random nearby pixels around each point
                        for (int yi = 1; yi < ht - 1; yi++) {
                            if (thread.isInterrupted()) return;
                            for (int xi = 1; xi < wt - 1; xi++) {
                                for (byte k = 0; k < level; k++) {
                                    int xa = rnd.nextInt(range) + xi - off;
                                    int ya = rnd.nextInt(range) + yi - off;
                                    int xb = rnd.nextInt(range) + xi - off;
                                    int yb = yi + rnd.nextInt(range) - off;
                                    if (xa >= wt) xa = wt - 1;
                                    else if (xa < 0) xa = 0;
                                    if (ya >= ht) ya = ht - 1;
                                    else if (ya < 0) ya = 0;
                                    if (xb >= wt) xb = wt - 1;
                                    else if (xb < 0) xb = 0;
                                    if (yb >= ht) yb = ht - 1;
                                    else if (yb < 0) yb = 0;
                                    int ca = tbmp.getPixel(xa, ya);
                                    int cb = tbmp.getPixel(xb, yb);
                                    tbmp.setPixel(xa, ya, cb);
                                    tbmp.setPixel(xb, yb, ca);
                                }
                            }
                        }
                        if (thread.isInterrupted()) return;
                    }
                    break;
                    case TypeSharpening:
                        // Sharpening receives both the clipped region origin and the crop origin.
                        if (!sharpening(thread, jbmp1, tbmp, x0i1, y0i1, w1, h1, x, y, sharp_level))
                            return;
                        jbmp1.recycle();
                        break;
                    // Pencil sketch runs on the downscaled bitmap.
                    case TypePencilSketch: {
                        Random rnd = new Random();
                        int wt = tbmp.getWidth();
                        int ht = tbmp.getHeight();
                        for (int yi = 0; yi < ht; yi++) {
                            if (thread.isInterrupted()) return;
                            for (int xi = 0; xi < wt; xi++) {
                                int c0 = tbmp.getPixel(xi, yi);
                                int r0 = Color.red(c0);
                                int g0 = Color.green(c0);
                                int b0 = Color.blue(c0);
                                // grey level scaled by colorfulness, randomized, then quantized to steps of 64
                                int grey = (int) ((int) Math.round(Math.sqrt((r0 * r0 + g0 * g0 + b0 * b0) / 3))
                                        * colorfulness);
                                // Grey is scaled by a random factor from 0.5 to 2.0, then rounded
                                // up to a step of 64 and capped at 255. For example, grey 100 with
                                // rd=0.5 gives 125, then 156, then 128.
                                double rd = rnd.nextFloat();
                                int v = ((int) (grey * (rd * 1.5 + 0.5)) + 31) & ~0x3f;
                                if (v > 255) v = 255;
                                tbmp.setPixel(xi, yi, Color.rgb(v, v, v));
                            }
                        }
                    }
                    break;
                    case TypeColorAdj:
                        colorAdj(thread, jbmp1, tbmp, w1, h1, colorAdj.r, colorAdj.g, colorAdj.b);
                        jbmp1.recycle();
                        break;
                    case TypeGrey:
                        // A null colorAdj, the -1 placeholder that state writes, or all factors at
                        // 1.0 selects plain Grey. Any other factors select GreyRGB with those
                        // channel weights.
                        if (colorAdj == null || colorAdj.r < 0 || colorAdj.r == 1.0f && colorAdj.g == 1.0f && colorAdj.b == 1.0f) {
                            if (!Grey(thread, jbmp1, tbmp, w1, h1)) return;
                        } else if (!GreyRGB(thread, jbmp1, tbmp, w1, h1,
                                colorAdj.r, colorAdj.g, colorAdj.b)) return;
                        jbmp1.recycle();
                        break;
                    case TypeAverage:
                    case TypeOldPhoto:
                    case TypeDarkGrow:
                    case TypeDarkShrink:
                    case TypeCrayon:
                    case TypeSmooth:
                        // The averaging radius comes from sharp_level. Regions larger than 50x50
                        // with a radius above 8 sample every second pixel. For example, radius 10
                        // on 200x200 gives step 2.
                        int r = (int) sharp_level;
                        int step = 1;
                        if (w1 > 50 && h1 > 50 && r > 8) step = 2;
                        if (btype0 == TypeSmooth) {
                            if (!Smooth(jbmp1, w1, h1, r, step)) return;
                        } else if (btype0 == TypeCrayon) {
                            if (!Crayon(thread, jbmp1, opolySel != null ? opolySel.bmp : null,
                                    tbmp, w1, h1)) return;
                        } else if (btype0 == TypeDarkGrow) {
                            if (!darkGrow(thread, jbmp1, opolySel != null ? opolySel.bmp : null,
                                    tbmp, x0i1, y0i1, w1, h1, r, step, x, y)) return;
                        } else if (btype0 == TypeDarkShrink) {
                            if (!darkShrink(thread, jbmp1, opolySel != null ? opolySel.bmp : null,
                                    tbmp, x0i1, y0i1, w1, h1, r, step, x, y)) return;
                        } else if (btype0 == TypeAverage) {
                            if (!averageBlur(thread, jbmp1, opolySel != null ? opolySel.bmp : null,
                                    tbmp, w1, h1, r, step)) return;
                        } else {
                            if (!oldPhoto(thread, jbmp1, opolySel != null ? opolySel.bmp : null,
                                    tbmp, x0i1, y0i1, w1, h1, r, step, x, y)) return;
                        }
                        // After the filter, non-neutral colour factors are applied to each pixel
                        // of tbmp through JpgEditActivity.trim255 for each channel.
                        if (colorAdj != null && (colorAdj.r != 1.0 || colorAdj.g != 1.0 || colorAdj.b != 1.0)) {
                            for (int yi = 0; yi < h1; yi++) {
                                if (thread.isInterrupted()) return;
                                for (int xi = 0; xi < w1; xi++) {
                                    int c0 = tbmp.getPixel(xi, yi);
                                    int r0 = Color.red(c0);
                                    int g0 = Color.green(c0);
                                    int b0 = Color.blue(c0);
                                    tbmp.setPixel(xi, yi,
                                            Color.rgb(
                                                    JpgEditActivity.trim255(r0, colorAdj.r),
                                                    JpgEditActivity.trim255(g0, colorAdj.g),
                                                    JpgEditActivity.trim255(b0, colorAdj.b)));
                                }
                            }
                        }
                        // A positive smooth_border is drawn after the colour step, using the
                        // polygon mask when there is one, with a mask maximum of 0xff.
                        if (smooth_border > 0 && !drawSmoothBorder(thread, tbmp,
                                opolySel != null ? opolySel.bmp : null, smooth_border, 0xff))
                            return;
                        jbmp1.recycle();
                        break;
                    case TypeColorfulness:
                        colorfulness(thread, jbmp1, tbmp, w1, h1, colorfulness);
                        jbmp1.recycle();
                        break;
                    case TypeWave: {
                        // The mesh has xd rows and yd columns, about one per 50 pixels and at
                        // least 2. Cell size is x0 by y0, so w1=400 and h1=300 give 8 columns and
                        // 6 rows of 50x50 cells and 126 floats. Integer division can leave the
                        // mesh a few pixels short of the right or bottom edge.
                        int xd = h1 / 50;
                        if (xd < 2) xd = 2;
                        int yd = w1 / 50;
                        if (yd < 2) yd = 2;

                        int x0 = w1 / yd;
                        int y0 = h1 / xd;

                        float[] m_verts = new float[(xd + 1) * (yd + 1) * 2];
                        int y, x;
                        int index = 0;

                        // pseudo-random
                        int rndSeed = 1;
                        // A fixed seed gives the same wave every time the effect is regenerated.
                        Random rnd = new Random(rndSeed);
                        float RND_SCALE = 0.5f;

                        // Generate m_verts
                        y = 0;
                        for (int iy = 0; iy <= xd; iy++) {
                            x = 0;
                            for (int ix = 0; ix <= yd; ix++) {
                                float sx = x, sy = y;

                                // randomize
                                if (ix > 0 && ix < yd)
                                    sx += (rnd.nextFloat() - RND_SCALE) * x0;
                                if (iy > 0 && iy < xd)
                                    sy += (rnd.nextFloat() - RND_SCALE) * y0;

                                m_verts[index++] = sx;
                                m_verts[index++] = sy;

                                x += x0;
                            }
                            y += y0;
                        }
                        Canvas canvas = new Canvas(tbmp);
                        canvas.drawBitmapMesh(jbmp1, yd, xd, m_verts, 0, null, 0, null);
                    }
                    break;
                    case TypePointillism: {
                        // Pointillism works at half size, at least 1x1, and scales the result back
                        // to the crop size as the new tbmp. The tbmp made by gen is recycled
                        // first.
                        tbmp.recycle();
                        int wj = jbmp1.getWidth();
                        int hj = jbmp1.getHeight();
                        int wp = wj / 2;
                        int hp = hj / 2;
                        if (wp == 0) wp = 1;
                        if (hp == 0) hp = 1;
                        Bitmap jbmp2 = Bitmap.createScaledBitmap(jbmp1, wp, hp, false);
                        jbmp1.recycle();
                        Bitmap tbmp2 = Bitmap.createBitmap(wp, hp, Bitmap.Config.ARGB_8888);
                        if (!pointillism(thread, jbmp2, tbmp2, wp, hp, colorfulness)) return;
                        tbmp = Bitmap.createScaledBitmap(tbmp2, wj, hj, false);
                        jbmp2.recycle();
                        tbmp2.recycle();
                    }
                    break;
                    case TypeBlackWhite:
                        if (!BlackWhite(thread, jbmp1, tbmp, w1, h1)) return;
                        jbmp1.recycle();
                        break;
                    case TypeOilPainting: {
                        tbmp.recycle();
                        // oilPainting returns a half-size result, which is scaled back to w1 x h1.
                        // A null result means it stopped on interrupt, and tbmp becomes a plain
                        // copy of the source.
                        Bitmap newBmp = oilPainting(jbmp1, null, thread);
                        if (newBmp == null) { // exit of thread forced
                            tbmp = Bitmap.createBitmap(jbmp1);
                        } else {
                            tbmp = Bitmap.createScaledBitmap(newBmp, w1, h1, false);
                        }
                        jbmp1.recycle();
                    }
                    break;
                    case TypeIncAverage:
                        break;
                    case TypeDiagonal:
                        if (!Diagonal(thread, jbmp1, tbmp, w1, h1)) return;
                        jbmp1.recycle();
                        break;
                    case TypeBlackWhiteDithering:
                        if (!blackWhiteDithering(thread, jbmp1, tbmp, w1, h1)) return;
                        jbmp1.recycle();
                        break;
                    case TypeNegative:
                        if (!Negative(thread, jbmp1, tbmp, w1, h1)) return;
                        jbmp1.recycle();
                        break;
                    case TypeIntensity:
                        if (!Intensity(thread, jbmp1, tbmp, w1, h1, colorfulness, (int) sharp_level))
                            return;
                        jbmp1.recycle();
                        break;
                    case TypeWatercolor:
                        // Watercolor smooths with radius 20 and step 2 into tbmp, then reduces
                        // tbmp in place to 512 colours.
                        if (!Smooth(jbmp1, w1, h1, 20, 2)) return;
                        if (!ColorReduction(thread, tbmp, w1, h1, 512)) return;
                        break;
                    case TypeCartoon:
                        if (!Smooth(jbmp1, w1, h1, 20, 2))
                            return; // exit for thread requires to exit
                        if (!ColorReduction(thread, tbmp, w1, h1, 256)) return;
                        // Cartoon writes its result back into the source crop, so that bitmap
                        // becomes tbmp and the smoothed bitmap is recycled.
                        if (!Cartoon(tbmp, jbmp1, w1, h1)) return;
                        tbmp.recycle();
                        tbmp = jbmp1;
                        break;
                    case TypeLine:
                        if (!Line(jbmp1, tbmp, thread)) return;
                        jbmp1.recycle();
                        break;
                    case TypeHeart:
                    case TypeStar:
                        // Heart and Star share one routine and differ only in the glyph drawn.
                        if (!Heart(jbmp1, tbmp, thread, btype0 == TypeHeart ? "♥" : "★")) return;
                        jbmp1.recycle();
                        break;
                    case TypeTriangle:
                        if (!Triangle(jbmp1, tbmp, thread)) return;
                        jbmp1.recycle();
                        break;
                    case TypeHexagon:
                        if (!Hexagon(jbmp1, tbmp, thread, (int) sharp_level)) return;
                        jbmp1.recycle();
                        break;
                    case TypeBWPrint:
                        // fv.act supplies cpuN for the helper threads.
                        if (!BWprint(thread, fv.act, jbmp1, tbmp, w1, h1)) return;
                        jbmp1.recycle();
                        break;
                    case TypeColorReduction:
                        // sharp_level holds the colour count for this kind, which
                        // showColorReductionSel sets.
                        if (!ColorReduction(thread, tbmp, w1, h1, (int) sharp_level)) return;
                        jbmp1.recycle();
                        break;
                }
                // An interrupted run never reaches masking or the UI callback. The finished path
                // masks tbmp into bmp, then asks the view on the UI thread to run its pending
                // list.
                if (thread.isInterrupted()) return;
                mask_poly_to_bmp();
                fv.act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fv.run_pending("blur");
                    }
                });
            }
        });
        thread.start();
        return true;
    }

    /**
     * Tiles to with diagonal strokes every 7 pixels, each 50 pixels long and 6 wide in the colour
     * sampled at the grid point. A 1-pixel line in 70% of that colour is shifted left by about
     * 4.24 pixels. For example, rgb(200,100,50) gives an edge of (140,70,35). It returns false on
     * interrupt.
     */
    static boolean Line(Bitmap frm, Bitmap to, Thread thread) {
        int y, x, w, x0, y0;
        int h = frm.getHeight();
        w = frm.getWidth();
        Canvas canvas = new Canvas(to);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        Random rnd = new Random();
        float xoff = (float) (6 / Math.sqrt(2));
        int step = 7;
        for (y = 0; y < h; y += step) {
            if (thread.isInterrupted()) return false;
            for (x = 0; x < w; x += step) {
                // nextInt()%5 keeps the sign of the random int, so the start jitters by -4 to +4
                // on both axes.
                int r = rnd.nextInt() % 5;
                x0 = x + r;
                y0 = y + r;
                int c = frm.getPixel(x, y);
                paint.setColor(c);
                paint.setStrokeWidth(6);
                canvas.drawLine(x0, y0, x0 + 50, y0 + 50, paint);
                paint.setColor(Color.rgb(Color.red(c) * 7 / 10, Color.green(c) * 7 / 10,
                        Color.blue(c) * 7 / 10));
                paint.setStrokeWidth(1);
                canvas.drawLine(x0 - xoff, y0, x0 + 50 - xoff, y0 + 50, paint);
            }
        }
        return true;
    }

    /**
     * Fills to with copies of the glyph s in a grid sized by its measured bounds plus 3 pixels.
     * Each glyph is drawn as an outline in 70% of the sampled colour and then filled with the
     * colour itself.
     */
    static boolean Heart(Bitmap frm, Bitmap to, Thread thread, String s) {
        int y, x, w, x0, y0, h;
        h = frm.getHeight();
        w = frm.getWidth();
        Canvas canvas = new Canvas(to);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStrokeWidth(3);
        paint.setTextSize(20);
        paint.setStyle(Paint.Style.STROKE);
        Text.TM tm = Text.myMeasure_(paint, s);
        int xstep = 3 + (int) (tm.w + 0.9999);
        int ystep = (int) (tm.h + 0.9999 + 3.0);
        for (y = 0; y < h; y += ystep) {
            if (thread.isInterrupted()) return false;
            // Text is drawn with y as the baseline, so colour is sampled one row step above it, at
            // the cell's horizontal centre, clamped to the bitmap.
            y0 = y - ystep;
            if (y0 < 0) y0 = 0;
            for (x = 0; x < w; x += xstep) {
                int x1 = x + xstep / 2;
                if (x1 >= w) x1 = w - 1;
                paint.setStyle(Paint.Style.STROKE);
                int c = frm.getPixel(x1, y0);
                paint.setColor(Color.rgb(Color.red(c) * 7 / 10, Color.green(c) * 7 / 10,
                        Color.blue(c) * 7 / 10));
                canvas.drawText(s, x, y, paint);
                paint.setColor(c);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(s, x, y, paint);
            }
        }
        return true;
    }

    /**
     * Tiles to with alternating up and down equilateral triangles of side 20. Up triangles take
     * colour two-thirds down the row and down triangles one-third down.
     */
    static boolean Triangle(Bitmap frm, Bitmap to, Thread thread) {
        int y, x, w, h;
        h = frm.getHeight();
        w = frm.getWidth();
        Canvas canvas = new Canvas(to);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStrokeWidth(3);
        int step = 10;
        float dy = (float) (step * Math.sqrt(3));
        paint.setStyle(Paint.Style.FILL);
        // y is an int, so y += dy truncates 17.32 each time, and rows start at 0, 17, 34, 51
        // instead of exact multiples.
        for (y = 0; y < h; y += dy) {
            if (thread.isInterrupted()) return false;
            int y1, y2;
            y1 = (int) (y + 2 * dy / 3);
            if (y1 >= h) y1 = h - 1;
            y2 = (int) (y + dy / 3);
            if (y2 >= h) y2 = h - 1;
            for (x = 0; x < w; x += 2 * step) {
                int x1, x2;
                x1 = x + step;
                if (x1 >= w) x1 = w - 1;
                paint.setColor(frm.getPixel(x1, y1));
                drawTriangle(canvas, paint, x, y + dy, x + 2 * step, y + dy, x + step, y);
                x2 = x + 2 * step;
                if (x2 >= w) x2 = w - 1;
                paint.setColor(frm.getPixel(x2, y2));
                drawTriangle(canvas, paint, x + step, y, x + 3 * step, y, x + 2 * step, y + dy);
            }
        }
        return true;
    }

    /**
     * Fills the closed triangle through the three points with the paint's style and colour.
     */
    static void drawTriangle(Canvas canvas, Paint paint, float x0, float y0,
                             float x1, float y1, float x2, float y2) {
        Path path = new Path();
        path.moveTo(x0, y0);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x0, y0);
        canvas.drawPath(path, paint);
    }

    /**
     * Tiles to with hexagons of circumradius arg, limited to half the width and height and at
     * least 2, each filled with the colour at its centre. Centres are √3·r apart across a row.
     * Rows are 1.5·r apart, and every other row shifts by half a step. For example, r=10 gives
     * about 17.32 across, 15 down and an 8.66 shift.
     */
    static boolean Hexagon(Bitmap frm, Bitmap to, Thread thread, int arg) {
        int y, w, h;
        h = frm.getHeight();
        w = frm.getWidth();
        Canvas canvas = new Canvas(to);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        int x0, y0;
        x0 = w / 2;
        if (arg > x0) arg = x0;
        y0 = h / 2;
        if (arg > y0) arg = y0;
        x0 = arg;
        if (x0 < 2) x0 = 2;
        float dy = (float) (Math.sqrt(3) * x0);
        // x0*3/2 is integer arithmetic, so an odd radius rounds the row spacing down. For example,
        // r=5 gives 7.
        float dx = x0 * 3 / 2;
        float x1 = dy / 2;
        paint.setStyle(Paint.Style.FILL);
        int state = 0;
        for (y = 0; y < h; y += dx) {
            if (thread.isInterrupted()) return false;
            float xi = 0;
            if (state != 0) xi = x1;
            for (; xi < w; xi += dy) {
                int c = frm.getPixel((int) xi, (int) y);
                paint.setColor(c);
                drawHexagon(canvas, paint, xi, y, x0);
            }
            state ^= 1;
        }
        return true;
    }

    /**
     * Fills a hexagon of circumradius r centred on (x1, y1), with vertices every 60° starting at
     * 30°. Point i=6 wraps to vertex 0 to close the outline.
     */
    static void drawHexagon(Canvas canvas, Paint paint, float x1, float y1, float r) {
        Path p = new Path();
        for (int i = 0; i <= 6; i++) {
            int a = i % 6;
            double deg = a * Math.PI / 3 + Math.PI / 6;
            float x = (float) (x1 + r * Math.cos(deg));
            float y = (float) (y1 + r * Math.sin(deg));
            if (i == 0) p.moveTo(x, y);
            else p.lineTo(x, y);
        }
        canvas.drawPath(p, paint);
    }

    /**
     * Halves the bitmap, reduces it to 64 colours and warps it through a jittered mesh of roughly
     * 5-pixel cells. It returns the half-size result, or null when interrupted; the caller must
     * rescale it. Mesh vertices near any polygon in holesIgnore are left in place.
     */
    static Bitmap oilPainting(Bitmap bmp, ArrayList<PolySel> holesIgnore, Thread thread) {
        int w, h;
        w = bmp.getWidth();
        h = bmp.getHeight();
        w /= 2;
        h /= 2;
        Bitmap jbmp1 = Bitmap.createScaledBitmap(bmp, w, h, false);
        // ColorReduction works in place on the half-size copy. If it is interrupted, that copy is
        // abandoned and null is returned.
        if (!ColorReduction(thread, jbmp1, w, h, 64)) return null;
        int xd = h / 5;
        if (xd < 2) xd = 2;
        int yd = w / 5;
        if (yd < 2) yd = 2;

        int x0 = w / yd;
        int y0 = h / xd;

        float[] m_verts = new float[(xd + 1) * (yd + 1) * 2];
        int y, x;
        int index = 0;

        // pseudo-random
        int rndSeed = 1;
        Random rnd = new Random(rndSeed);
        float RND_SCALE = 0.2f;

        // Generate m_verts
        if (holesIgnore != null) {
            index = 0;
            y = 0;
            for (int iy = 0; iy <= xd; iy++) {
                if (thread.isInterrupted()) return null;
                x = 0;
                for (int ix = 0; ix <= yd; ix++) {
                    float sx = x, sy = y;
                    // A vertex moves only when it and its eight neighbours one cell away all lie
                    // outside every hole polygon according to BlurOut.inside_polys. That keeps the
                    // warp from reaching into excluded areas.
                    if (!BlurOut.inside_polys(holesIgnore, sx, sy)) {
                        float xl = sx - x0, xr = sx + x0, yu = sy - y0, yb = sy + y0;
                        if (!BlurOut.inside_polys(holesIgnore, xl, yu) &&
                                !BlurOut.inside_polys(holesIgnore, xr, yu) &&
                                !BlurOut.inside_polys(holesIgnore, xl, yb) &&
                                !BlurOut.inside_polys(holesIgnore, xr, yb) &&
                                !BlurOut.inside_polys(holesIgnore, sx, yu) &&
                                !BlurOut.inside_polys(holesIgnore, sx, yb) &&
                                !BlurOut.inside_polys(holesIgnore, xr, sy) &&
                                !BlurOut.inside_polys(holesIgnore, xl, sy)) {
                            // randomize
                            if (ix > 0 && ix < yd)
                                sx += (Math.random() - 0.5) * x0;
                            if (iy > 0 && iy < xd)
                                sy += (Math.random() - 0.5) * y0;
                        }
                    }
                    m_verts[index++] = sx;
                    m_verts[index++] = sy;
                    x += x0;
                }
                y += y0;
            }
        } else {
            index = 0;
            y = 0;
            for (int iy = 0; iy <= xd; iy++) {
                if (thread.isInterrupted()) return null;
                x = 0;
                for (int ix = 0; ix <= yd; ix++) {
                    // This branch uses a seeded Random with an offset of nextFloat()-0.2, so
                    // interior vertices move between -0.2 and +0.8 of a cell. The holes branch
                    // uses Math.random()-0.5 instead.
                    float sx = x, sy = y;

                    // randomize
                    if (ix > 0 && ix < yd)
                        sx += (rnd.nextFloat() - RND_SCALE) * x0;
                    if (iy > 0 && iy < xd)
                        sy += (rnd.nextFloat() - RND_SCALE) * y0;

                    m_verts[index++] = sx;
                    m_verts[index++] = sy;

                    x += x0;
                }
                y += y0;
            }
        }
        Bitmap tbmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tbmp);
        canvas.drawBitmapMesh(jbmp1, yd, xd, m_verts, 0, null, 0, null);
        jbmp1.recycle();
        return tbmp;
    }

    /**
     * Sets the alpha of each tbmp pixel whose partner, offset by (xoff, yoff), falls outside the
     * bitmap. With a polygon, it also does so where the mask's red channel at the partner is 0.
     * For example, xoff=2 on a width of 100 changes columns 98 and 99. The mask must be at least
     * as large as tbmp.
     */
    void drawSmoothAlpha(int xoff, int yoff, int alpha) {
        int w = tbmp.getWidth();
        int h = tbmp.getHeight();
        if (opolySel == null) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int x0 = x + xoff;
                    int y0 = y + yoff;
                    if (x0 < 0 || y0 < 0 || x0 >= w || y0 >= h) {
                        int c = tbmp.getPixel(x, y);
                        int r = Color.red(c);
                        int g = Color.green(c);
                        int b = Color.blue(c);
                        tbmp.setPixel(x, y, Color.argb(alpha, r, g, b));
                    }
                }
            }
            return;
        }
        Bitmap bmp = opolySel.bmp;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int x0 = x + xoff;
                int y0 = y + yoff;
                if (x0 < 0 || y0 < 0 || x0 >= w || y0 >= h || Color.red(bmp.getPixel(x0, y0)) <= 0) {
                    int c = tbmp.getPixel(x, y);
                    int r = Color.red(c);
                    int g = Color.green(c);
                    int b = Color.blue(c);
                    tbmp.setPixel(x, y, Color.argb(alpha, r, g, b));
                }
            }
        }
    }

    boolean empty_bmp(int x, int y, int w, int h) {
        return true;
    }

    /**
     * Produces bmp from tbmp. Without a polygon the bitmap is simply handed over. With one, pixels
     * where the mask's red channel is 0 become transparent, and pixels inside each hole's own mask
     * are cleared too. A polygon without points leaves bmp and tbmp untouched.
     */
    void mask_poly_to_bmp() {
        if (opolySel == null) {
            bmp = tbmp;
            tbmp = null;
            return;
        }
        if (opolySel.pts == null) return;
        int w = tbmp.getWidth();
        int h = tbmp.getHeight();
        Bitmap bmp = opolySel.bmp;
        // Effects that change size, such as Pointillism, are scaled back to the mask size here, so
        // the per-pixel masking below lines up.
        if (w != bmp.getWidth() || h != bmp.getHeight()) {
            Bitmap nbmp = null;
            try {
                nbmp = Bitmap.createScaledBitmap(tbmp, bmp.getWidth(), bmp.getHeight(), false);
            } catch (Exception e) {
                Util.msg(fv.act, e);
                return;
            }
            if (nbmp != null) {
                tbmp = nbmp;
            }
            w = bmp.getWidth();
            h = bmp.getHeight();
        }
        tbmp.setHasAlpha(true);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Color.red(bmp.getPixel(x, y)) == 0) tbmp.setPixel(x, y, Color.TRANSPARENT);
            }
        }
        if (opolySel.holes != null) {
            // Each hole bitmap is placed at the hole's origin relative to this object's origin, x0
            // and y0. It is clipped on the right and bottom against the result size.
            for (PolySel hole : opolySel.holes) {
                int wh = PolySel.snap(hole.w);
                float xh = hole.x0;
                if (xh + wh > w) wh = (int) (w - xh);
                int hh = PolySel.snap(hole.h);
                float yh = hole.y0;
                if (yh + hh > h) hh = (int) (h - yh);
                Bitmap hbmp = hole.bmp;
                for (int y = 0; y < hh; y++) {
                    for (int x = 0; x < wh; x++) {
                        if (Color.red(hbmp.getPixel(x, y)) != 0)
                            tbmp.setPixel((int) (x + xh - x0), (int) (y + yh - y0), Color.TRANSPARENT);
                    }
                }
            }
        }
        // bmp and tbmp now refer to the same bitmap.
        this.bmp = tbmp;
    }

    /**
     * Serialises the object as tab-separated text. A polygon blur writes "bps2" with type, z,
     * level, colour factors, border and colorfulness, followed by the polygon string. A
     * rectangular blur writes "b" with the rectangle through fstr in between. A missing colorAdj
     * is written as three -1 values.
     */
    @Override
    String state(boolean hex) {
        String ret = "";
        if (opolySel != null) {
            ret = String.format("bps2\t%d\t%d\t%f\t%s\t%d\t%f",
                    btype, z, sharp_level,
                    (colorAdj != null ? colorAdj.state() : "-1\t-1\t-1"),
                    smooth_border, colorfulness);
            ret += opolySel.gen_Poly_str(hex);
        } else {
            ret = String.format("b\t%d\t%s\t%s\t%s\t%s\t%d\t%f\t%s\t%d\t%f",
                    btype, fstr(x0, hex), fstr(y0, hex),
                    fstr(w, hex), fstr(h, hex),
                    z,
                    sharp_level,
                    (colorAdj != null ? colorAdj.state() : "-1\t-1\t-1"),
                    smooth_border, colorfulness);
        }
        return ret;
    }

    /**
     * Returns true when any Blur or Mesh object in objList strictly overlaps obj's rectangle and
     * lies at the same or a lower z. Rectangles that only touch at an edge do not count. For
     * example, a blur at z 2 covering obj at z 3 returns true.
     */
    static boolean set_overlap(ArrayList<Obj> objList, Obj obj) {
        for (Obj o : objList) {
            if (o.type != Obj.TypeBlur && o.type != Obj.TypeMesh) continue;
            if (o.x0 < obj.x1 && o.y0 < obj.y1 && o.x1 > obj.x0 && o.y1 > obj.y0) {
                if (o.z <= obj.z) return true;
            }
        }
        return false;
    }

    /**
     * Extends objList with every other object of the view that overlaps a member of the list from
     * at or below. Objects added earlier in the pass count as members for later checks. The whole
     * list is then appended to fv.pending_list without duplicates, and the view is asked to run
     * the pending work.
     */
    static void run_pending(FilterView fv, ArrayList<Obj> objList) {
        if (fv.pending_list == null) fv.pending_list = new ArrayList<Obj>();
        for (Obj o : fv.objList) {
            if (objList.contains(o)) continue;
            if (set_overlap(objList, o)) objList.add(o);
        }
        for (Obj o : objList) {
            if (!fv.pending_list.contains(o)) fv.pending_list.add(o);
        }
        fv.run_pending("Blur static");
    }

    /**
     * Opens the settings panel under llTop for a blur, or for plain colour adjustment when blur is
     * null. It does nothing while llTB is hidden, and it hides the toolbar through
     * set_llTB(false). Every change is copied to all selected blurs of the same btype and queued
     * through run_pending.
     */
    static void dispColorAdj(final JpgEditActivity act, final ColorAdj colorAdj, final Blur blur) {
        final FilterView fv = act.filterView;
        if (act.llTB != null && act.llTB.getVisibility() == View.GONE) return;
        act.set_llTB(false);
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The RGB layout is used when blur is null and for ColorAdj and Grey. Average and Smooth
        // get the layout with the border spinner, and every other kind gets the dark layout.
        int color_adj_res = R.layout.jpg_edit_color_adj_rgb;
        if (blur != null) {
            if (blur.btype == Blur.TypeAverage || blur.btype == Blur.TypeSmooth) {
                color_adj_res = R.layout.jpg_edit_blur_average;
            } else if (blur.btype != TypeColorAdj && blur.btype != TypeGrey) {
                color_adj_res = R.layout.jpg_edit_blur_dark;
            }
        }
        LinearLayout linearLayout =
                (LinearLayout) inflater.inflate(color_adj_res, null);
        act.view_color_adj = linearLayout;
        act.llTop.addView(linearLayout);
        int[] ids = {R.id.seekBarR, R.id.seekBarG, R.id.seekBarB};
        if (blur != null && (blur.btype == Blur.TypeAverage || blur.btype == Blur.TypeSmooth)) {
            final Spinner spinnerSmoothBorder = act.view_color_adj.findViewById(R.id.spinnerSmoothBorder);
            Settings.set_spinner_val(act, spinnerSmoothBorder, R.array.SmoothBorder, blur.smooth_border);
            spinnerSmoothBorder.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                                   long arg3) {
                            byte val = (byte) Settings.get_spinner_val(spinnerSmoothBorder);
                            // A callback reporting the value already stored is ignored, so only a
                            // real change regenerates the selection.
                            if (val == blur.smooth_border) return;
                            ArrayList<Obj> s_list = act.get_sel_list();
                            if (s_list == null) return;
                            for (Obj o0 : s_list) {
                                if (o0.type != Obj.TypeBlur) continue;
                                Blur o1 = (Blur) o0;
                                if (o1.btype != blur.btype) continue;
                                o1.smooth_border = val;
                            }
                            run_pending(fv, s_list);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
        }
        // pencil sketch, colourfulness and pointillism read colorfulness, the others sharp_level
        final boolean byColorfulness = blur != null && (blur.btype == TypePencilSketch
                || blur.btype == TypeColorfulness || blur.btype == TypePointillism);
        if (blur != null && (blur.btype == TypeAverage || blur.btype == TypeDarkGrow || blur.btype == TypeDarkShrink
                || blur.btype == TypeSmooth || blur.btype == TypeFog || blur.btype == TypeMosaic
                || blur.btype == TypeSharpening || blur.btype == TypeHexagon || byColorfulness)) {
            // sharp_level 1..11 maps to progress 0..10, colorfulness 0..5 to 0..2000.
            int r = byColorfulness ? (int) (blur.colorfulness * 2000 / 5.0f) : (int) blur.sharp_level - 1;
            final SeekBar seekBar = linearLayout.findViewById(R.id.seekBar);
            seekBar.setMax(byColorfulness ? 2000 : 10);
            seekBar.setProgress(r);
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            float val = byColorfulness ? seekBar.getProgress() * 5.0f / 2000
                                    : seekBar.getProgress() + 1;
                            // The new value is compared only with the blur that opened the panel,
                            // though it is written to every matching selected blur.
                            if (val == (byColorfulness ? blur.colorfulness : blur.sharp_level)) return;
                            ArrayList<Obj> s_list = act.get_sel_list();
                            if (s_list == null) return;
                            for (Obj o0 : s_list) {
                                if (o0.type != Obj.TypeBlur) continue;
                                Blur o1 = (Blur) o0;
                                if (o1.btype != blur.btype) continue;
                                if (byColorfulness) o1.colorfulness = val;
                                else o1.sharp_level = val;
                            }
                            run_pending(fv, s_list);
                        }

                    });
        }
        if (blur != null && (blur.btype == TypeColorAdj || blur.btype == TypeGrey)) {
            Button buttonCancel = linearLayout.findViewById(R.id.buttonCancel);
            buttonCancel.setVisibility(View.GONE);
        }
        if (colorAdj != null) {
            // The three seek bars map to red, green and blue by their ids. Values pass through
            // JpgEditActivity.adj2seek and seek2adj on a 0..2000 scale.
            for (int i = 0; i < 3; i++) {
                final int id = ids[i];
                SeekBar seekBar = linearLayout.findViewById(ids[i]);
                float c0;
                if (id == R.id.seekBarR) c0 = colorAdj.r;
                else if (id == R.id.seekBarG) c0 = colorAdj.g;
                else c0 = colorAdj.b;
                seekBar.setMax(2000);
                seekBar.setProgress(JpgEditActivity.adj2seek(c0));
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                float c = JpgEditActivity.seek2adj(seekBar.getProgress());
                                if (id == R.id.seekBarR) colorAdj.r = c;
                                else if (id == R.id.seekBarG) colorAdj.g = c;
                                else colorAdj.b = c;
                                if (blur != null) {
                                    ArrayList<Obj> s_list = act.get_sel_list();
                                    if (s_list == null) return;
                                    for (Obj o0 : s_list) {
                                        if (o0.type != Obj.TypeBlur) continue;
                                        Blur o1 = (Blur) o0;
                                        if (o1.btype != blur.btype) continue;
                                        // Each matching selected blur is assumed to hold its own
                                        // non-null colorAdj, which receives the panel's three
                                        // factors.
                                        o1.colorAdj.r = colorAdj.r;
                                        o1.colorAdj.g = colorAdj.g;
                                        o1.colorAdj.b = colorAdj.b;
                                    }
                                    run_pending(fv, s_list);
                                } else {
                                    if (id == R.id.seekBarR) colorAdj.r = c;
                                    else if (id == R.id.seekBarG) colorAdj.g = c;
                                    else colorAdj.b = c;
                                    // Without a blur the factors belong to the activity's own
                                    // colorAdj, so only a refresh is needed.
                                    act.refresh();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Receives the colour count chosen in the colour-reduction panel.
     */
    static interface ColorReductionSelCB {
        void colorChange(int colorChange);
    }

    /**
     * Shows the colour-count spinner under llTop and sends every selection to callback. It does
     * nothing while llTB is hidden, so llTB must be non-null here. OK removes the panel and shows
     * the toolbar again.
     */
    static void showColorReductionSelDialog(final JpgEditActivity act,
                                            final ColorReductionSelCB callback, int cur_colors) {
        if (act.llTB.getVisibility() == View.GONE) return;
        act.set_llTB(false);
        LayoutInflater layoutInflater =
                (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.color_reduction, null);
        act.llTop.addView(view);
        Button okButton = view.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.llTop.removeView(view);
                act.set_llTB(true);
            }
        });
        final Spinner spinner = view.findViewById(R.id.spinner);
        Settings.set_spinner_val(act, spinner, R.array.colorReduction, cur_colors);
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                               long arg3) {
                        int color_reduction = Settings.get_spinner_val(spinner);
                        callback.colorChange(color_reduction);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    /**
     * Uses sharp_level as the colour count and regenerates only when the chosen count differs.
     */
    void showColorReductionSel() {
        showColorReductionSelDialog(fv.act,
                new ColorReductionSelCB() {
                    @Override
                    public void colorChange(int color_reduction) {
                        if (sharp_level == color_reduction) return;
                        sharp_level = color_reduction;
                        gen("Blur e");
                    }
                },
                (int) sharp_level);
    }

    /**
     * Flipping applies only to a polygon selection, mirroring its shape before regenerating. A
     * rectangular blur is left unchanged.
     */
    @Override
    void flipLeftRight() {
        if (opolySel == null) return;
        opolySel.flipLeftRight();
        gen("Blur e");
    }

    @Override
    void flipUpDown() {
        if (opolySel == null) return;
        opolySel.flipUpDown();
        gen("Blur f");
    }

    @Override
    void rotate(short deg) {
        rectObjRotate(deg);
    }

    /**
     * The worker is stopped before the object moves, so it cannot finish for the old place. The
     * call to super always passes true for disp_mode.
     */
    @Override
    void move(float sx, float sy, boolean disp_mode) {
        if (sx == x0 && sy == y0) return;
        stop_thread("Blur move");
        super.move(sx, sy, true);
    }

    @Override
    void onDestory() {
        stop_thread("onDestory");
        super.onDestory();
        tbmp = null;
    }

    @Override
    void set(float x, float y, float w, float h, boolean disp_mode) {
        // The worker is stopped even when the geometry is unchanged and the method returns without
        // calling super.
        stop_thread("Blur");
        if (x == x0 && y == y0 && w == this.w && h == this.h) return;
        super.set(x, y, w, h, disp_mode);
    }

    // opolySel.onDelete called by onDelete()
    @Override
    void onDelete() {
        // Only the polygon's own onDelete is called, and super.onDelete is not.
        if (opolySel != null) {
            opolySel.onDelete();
        }
    }

    /**
     * The methods below are native kernels. Most take the controlling thread first and write into
     * a separate destination bitmap. Where gen checks a result, false ends the worker before
     * masking and the UI callback.
     */
    static native boolean smooth(Thread thread, Bitmap bmp, Bitmap mask,
                                 Bitmap dst, int width, int height, int level,
                                 int step, int cpu, int cpuN);

    static native boolean cartoon(Thread thread, Bitmap bmp, Bitmap mask,
                                  Bitmap dst, int width, int height, int cpu, int cpuN);

    static native boolean bwprint(Thread thread, Bitmap frm, Bitmap to,
                                  int width, int height, int cpu, int cpuN);

    private native boolean colorAdj(Thread thread, Bitmap bmp, Bitmap dst, int w, int h,
                                    float r, float g, float b);

    public static native boolean Grey(Thread thread, Bitmap bmp, Bitmap dst, int w, int h);

    public static native boolean GreyRGB(Thread thread, Bitmap bmp, Bitmap dst, int w, int h,
                                         float r, float g, float b);

    private native boolean averageBlur(Thread thread, Bitmap bmp, Bitmap mask, Bitmap dst, int w, int h,
                                       int level, int step);

    private native boolean colorfulness(Thread thread, Bitmap bmp, Bitmap dst, int w, int h,
                                        float colorfulness);

    public static native boolean pointillism(Thread thread, Bitmap bitmap,
                                             Bitmap dest, int w, int h,
                                             float colorfulness);

    public static native boolean BlackWhite(Thread thread, Bitmap bmp, Bitmap dst, int w, int h);

    public static native boolean blackWhiteDithering(Thread thread, Bitmap bmp, Bitmap dst, int w, int h);

    public static native boolean Diagonal(Thread thread, Bitmap bmp, Bitmap dst, int w, int h);

    /**
     * Called after the Average group with the polygon mask or null and a mask maximum of 0xff.
     */
    public static native boolean drawSmoothBorder(Thread thread, Bitmap bmp, Bitmap maskBmp,
                                                  byte borderSize, int max_mask_val);

    private native boolean oldPhoto(Thread thread, Bitmap bmp, Bitmap mask,
                                    Bitmap dst, int offsx, int offsy, int w, int h,
                                    int level, int step, int rect_offsx, int rect_offsy);

    private native boolean sharpening(Thread thread, Bitmap bmp, Bitmap dst, int offsx, int offsy,
                                      int w, int h, int rect_offsx, int rect_offsy, float sharp_level);

    public static native boolean Negative(Thread thread, Bitmap bmp, Bitmap dst, int w, int h);

    public static native boolean Intensity(Thread thread, Bitmap bmp, Bitmap dst, int w, int h,
                                           float colorfulness, int level);

    public static native boolean Crayon(Thread thread, Bitmap bmp, Bitmap mask,
                                        Bitmap dst, int w, int h);

    private native boolean darkGrow(Thread thread, Bitmap bmp, Bitmap mask, Bitmap dst,
                                    int offsx, int offsy, int w, int h,
                                    int level, int step, int rect_offsx, int rect_offsy);

    private native boolean darkShrink(Thread thread, Bitmap bmp, Bitmap mask, Bitmap dst,
                                      int offsx, int offsy, int w, int h,
                                      int level, int step, int rect_offsx, int rect_offsy);

    /**
     * Reduces bmp in place to at most c colours. Watercolor, Cartoon, ColorReduction and
     * oilPainting use it with 512, 256, sharp_level and 64.
     */
    public static native boolean ColorReduction(Thread thread, Bitmap bmp, int w, int h, int c);
}
