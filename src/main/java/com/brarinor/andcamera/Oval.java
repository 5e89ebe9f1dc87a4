/*
 * Renders an axis-aligned ellipse into an off-screen bitmap on a background thread, and also
 * draws, saves, loads and copies it. gen() stops any running worker and starts gen_(). gen_()
 * samples the ellipse into a polygon and paints the outline color and the inner background or
 * gradient. It can add a freehand edge pass, a distance-based glow and a checkerboard eraser
 * bitmap, then hands the finished bitmaps to the UI thread. Size changes go through set(), which
 * stops the worker before the bounds change. state() and parseState() share one tab-separated
 * field order.
 */
package com.brarinor.andcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayList;

class Oval extends Obj {
    @Override
    void rotate(short deg) {
        rectRotate90( deg);
    }

    /**
     * Freehand edge style; gen_ runs the freehand pass only when this is above 1 and the stroke
     * width is positive.
     */
    byte fhtype;
    /**
     * Glow width in pixels; 0 skips the glow pass, and any other value pads glbbox by this amount
     * on every side.
     */
    byte glowW = 0;
    int   glowColor = 0xFFFF0000;
    int bg;
    float stroke_width;
    /**
     * Bit 1 asks gen_ for the checkerboard eraser bitmap; state() writes the whole value in hex.
     */
    int flags;
    /**
     * Bounds widened by glowW and rounded outward to whole pixels, or null when there is no glow,
     * in which case drawOval uses the snapped size instead.
     */
    RectF glbbox;
    Gradient grad;
    boolean group_assigned_grad;
    /**
     * When set, set_color_bg_stroke casts it to ImageStamp and regenerates it after this oval's
     * settings change.
     */
    Obj obj;
    Thread thread;
    /**
     * Interrupts the worker and blocks until it exits, so an older render cannot keep running
     * alongside the one that replaces it.
     */
    @Override void stop_thread(String msg) {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            try {
                // wait for the worker to finish
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true at once; the rendered bitmap arrives later through the runOnUiThread call at
     * the end of gen_.
     */
    @Override boolean gen(String msg) {
        stop_thread("Oval gen");
        thread = new Thread( new Runnable() {
            @Override public void run() { gen_(); }
        });
        thread.start();
        return true;
    }
    /**
     * Polled between the steps of gen_ and inside ovalPolygon so an interrupted render stops
     * without publishing anything.
     */
    boolean isInterrupted() { return thread != null && thread.isInterrupted(); }

    /**
     * Samples the ellipse at evenly spaced angles, with (w + h) / 8 steps and at least 16.
     * Example: w 200 and h 100 give 37 steps of about 0.17 rad; a 40 by 40 oval gives 10, which is
     * raised to 16.
     */
    ArrayList<PointF> ovalPolygon(double cx, double cy, double rx, double ry) {
        ArrayList<PointF> alptf = new ArrayList<>();
        double theta, step;
        int step_n;
        PointF prev = new PointF(Integer.MAX_VALUE, Integer.MAX_VALUE);

        step_n = (int)(w + h) / 8;
        if (step_n < 16)
            step_n = 16;
        step =  6.283185307179586 / step_n;

        // to remove duplicate points (points near the previous point)
        float sqlen_th = 1;
        if (stroke_width > 0)
            sqlen_th = 9;

        for (theta = 0; theta < 6.283185307179586; theta += step) {
            // Returns null rather than a partial list; gen_ checks for null and stops.
            if (isInterrupted())
                return null;
            PointF curr = new PointF((float)(cx + rx * Math.cos(theta))
                    , (float)(cy + ry * Math.sin(theta)));
            float  px = curr.x - prev.x
                    ,  py = curr.y - prev.y;
            if (px * px  + py * py < sqlen_th) continue;

            alptf.add(curr);
            prev = curr;
        }
        return alptf;
    }
    void gen_glbbox() {
        // Rounds outward so the glow box holds whole pixels: with x0 10.3 and glowW 5, left
        // becomes floor(5.3) = 5.
        glbbox = new RectF((float)Math.floor(x0 - glowW)
                , (float)Math.floor(y0 - glowW)
                , (float)Math.ceil(x1 + glowW)
                , (float)Math.ceil(y1 + glowW)
        );
    }
    Bitmap bmp; // use draw
    Bitmap tbmp; // temp
    Bitmap eraser_bmp, eraser_bmp_tmp;
    String text_ch;
    ArrayList<PointF> pts;
    /**
     * Centre and radii come from the current bounds; the polygon list is also stored in pts, so
     * pts and the returned PolySel share one list.
     */
    PolySel to_ps() {
        double
                cx = (x0 + x1) / 2
                ,  cy = (y0 + y1) / 2
                ,  rx = w / 2
                ,  ry = h / 2
                ;
        PolySel ps = new PolySel(fv);
        pts = ps.pts = ovalPolygon(cx, cy, rx, ry);
        return ps;
    }
    void gen_() {
        if (isInterrupted())  return;
        Paint p;
        PolySel ps = to_ps();
        pts = ps.pts;
        if (ps.pts == null)  return;
        if (isInterrupted())  return;
        ps.gen_bmp();
        if (isInterrupted())  return;
        // Sizes go through PolySel.snap so tbmp matches the mask bitmap and the source rect
        // drawOval uses.
        int bw = PolySel.snap(w), bh = PolySel.snap(h);

        tbmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);

        tbmp.eraseColor(0);
        p = new Paint();
        p.setAntiAlias(false);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        Canvas cv = new Canvas(tbmp);
        String outlines = null;

        // Outlines are only built when the gradient asks for them, in coordinates relative to the
        // oval's top-left corner.
        PolyLib.fv = fv;
        if (grad != null && grad.needOutlines())
            outlines = get_outlines(x0, y0);
        if (isInterrupted())  return;

        if (stroke_width > 0) {
            if (isInterrupted())  return;
            // The polygon inset by the stroke width; null means the stroke covers the whole shape,
            // so only a single fill is drawn.
            ArrayList<PointF> pts_h = PolyLib.shrink(ps.pts, stroke_width);

            if (pts_h == null) { // too thin to fill
                // The whole shape takes the background (or the gradient's background), and the
                // gradient is then drawn through the outer mask.
                p.setColor((grad == null)  ?  bg  :  grad.bg);
                fv.drawPoly(cv, p, ps.pts, ps.x0, ps.y0);

                if (grad != null) {
                    p.setXfermode(null);
                    if (isInterrupted())
                        return;
                    grad.set_bm((int) w, (int) h, outlines);
                    grad.draw(fv.act, cv, ps.bmp, 0, 0);
                }
            } else {

                // The outer polygon is painted in the stroke color first; the inner area painted
                // over it leaves a ring of width stroke_width.
                fv.drawPoly(cv, p, ps.pts, ps.x0, ps.y0);
                // SRC_IN limits the inner fill to pixels the outer polygon already covered.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                p.setColor(bg);
                if (isInterrupted()) {
                    return;
                }
                if (grad != null) {
                    p.setXfermode(null);
                    PolySel ps2 = new PolySel(fv);
                    ps2.pts = pts_h;
                    if (isInterrupted()) {
                        return;
                    }
                    ps2.gen_bmp();
                    // The offsets place the inner mask inside tbmp. Every mask pixel with a
                    // nonzero red channel is first set to the gradient background, and the
                    // gradient is then drawn through the same mask.
                    int w2 = ps2.bmp.getWidth(), h2 = ps2.bmp.getHeight(),
                            x0_2 = (int) (ps2.x0 - ps.x0), y0_2 = (int) (ps2.y0 - ps.y0);
                    for (int y = 0; y < h2; ++y) {
                        if (isInterrupted()) {
                            return;
                        }
                        for (int x = 0; x < w2; ++x) {
                            if (android.graphics.Color.red(ps2.bmp.getPixel(x, y)) != 0)
                                tbmp.setPixel(x0_2 + x, y0_2 + y, grad.bg);
                        }
                    }
                    grad.set_bm(w2, h2, outlines);
                    grad.draw(fv.act, cv, ps2.bmp, (ps2.x0 - ps.x0), (ps2.y0 - ps.y0));
                } else
                    fv.drawPoly(cv, p, pts_h, ps.x0, ps.y0);
            }

            // The freehand pass works on the outer outline with points shifted so they are
            // relative to tbmp's origin.
            if (fhtype > 1) {
                // points relative to the bitmap origin
                ArrayList<PointF> pts = ps.pts;
                ArrayList<PointF> pts_i = new ArrayList<>();

                for (PointF pt: pts)
                    pts_i.add(new PointF(pt.x - x0, pt.y - y0));
                // Edges are bucketed in a grid whose cell size is half the stroke plus one pixel,
                // so a stroke of 6 gives cells of 4.
                GridHash gh = new GridHash(bw, bh, (int)(stroke_width / 2 + 1));
                int n = pts_i.size();

                for (int i = 0; i < n; ++i) {
                    // The modulo closes the ring by joining the last point back to the first.
                    PointF a = pts_i.get(i), b = pts_i.get((i+1) % n);
                    gh.addEdge(a, b, i);
                }

                if (fhtype > 0)
                    FreeHand.proc_lines((short)fhtype, tbmp, gh, pts_i, thread, (byte)stroke_width
                            , (byte)stroke_width, true, bg, text_ch);
            }
        }
        else {
            p.setColor(bg);

            // Without a stroke, the mask pixels get the gradient background and the gradient is
            // drawn over them; without a gradient, the polygon is filled with bg.
            if (grad != null) {
                int w2 = ps.bmp.getWidth(), h2 = ps.bmp.getHeight();
                for (int y = 0; y < h2; ++y) {
                    if (isInterrupted()) return;
                    for (int x = 0; x < w2; ++x) {
                        if (android.graphics.Color.red(ps.bmp.getPixel(x, y)) != 0)
                            tbmp.setPixel(x, y, grad.bg);
                    }
                }
                grad.set_bm(w2, h2, outlines);
                grad.draw(fv.act, cv, ps.bmp, 0, 0);
            } else {
                fv.drawPoly(cv, p, ps.pts, ps.x0, ps.y0);
            }
        }
        if (isInterrupted())  return;
        // Glow pass: each transparent pixel near the outline gets glowColor with an alpha that
        // falls off with its distance to the nearest edge.
        if (glowW != 0) {
            ArrayList<PointF> pts = ps.pts;
            gen_glbbox();
            int glbw = (int)glbbox.width(), glbh = (int)glbbox.height();
            // The cell size equals glowW, the same radius later passed to find().
            GridHash gh = new GridHash(glbw, glbh, glowW);
            Bitmap bmp = Bitmap.createBitmap(glbw, glbh, Bitmap.Config.ARGB_8888);
            Canvas cv2 = new Canvas(bmp);
            // convert points to positions relative to the glow box
            int glbx0 = (int)glbbox.left, glby0 = (int)glbbox.top;
            int i, n = pts.size();
            ArrayList<PointF> pts_i = new ArrayList<>();

            for (PointF pt: pts)
                pts_i.add(new PointF(pt.x - glbx0, pt.y - glby0));
            for (i = 0; i < n; ++i) {
                PointF a = pts_i.get(i), b = pts_i.get((i+1) % n);
                gh.addEdge(a, b, i); // register stroke edge in GridHash
            }
            float xx0 = x0 - glbbox.left, yy0 = y0 - glbbox.top;
            Paint p2 = new Paint();
            p2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            p2.setAntiAlias(false);
            (new Canvas(bmp)).drawBitmap(tbmp, xx0, yy0, p2);
            int cpu_n = fv.act.cpuN;
            Bitmap[] bs = new Bitmap[cpu_n];
            Thread[] thds = new Thread[cpu_n];
            // Squared glow width, compared directly with the squared distances dotLineDist2
            // returns.
            int w2 = glowW * glowW;
            for (i = 0; i < cpu_n; ++i) {
                if (thread.isInterrupted())
                    break;
                // Each worker tests alpha on its own unchanged copy, while it draws glow points
                // onto bmp through cv2. Rows are split by stride, so with 4 workers worker 1 takes
                // rows 1, 5, 9 and so on.
                bs[i] = bmp.copy(bmp.getConfig(), false);
                final Bitmap[] sbmps = bs;
                final int cpu = i;
                final Canvas can = cv2;
                final Thread[] threads = thds;
                final int gW = glbw, gH = glbh, cpuN = cpu_n;
                final GridHash gridHash = gh;
                threads[i] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        double d;
                        Paint p = new Paint();
                        Bitmap bitmap = sbmps[cpu];
                        byte cpu_col = (byte) 3;

                        // each worker handles every cpuN-th row
                        for (int y = cpu; y < gH; y += cpuN) {
                            if (threads[cpu].isInterrupted())
                                return;
                            for (int x = 0; x < gW; ++x) {
                                if (Color.alpha(bitmap.getPixel(x, y)) > 0)
                                    continue;
                                // Starts far above w2 so the first edge found replaces it; if no
                                // edge lies within reach, d stays above w2 and the pixel is
                                // skipped.
                                d = Integer.MAX_VALUE;
                                for (GridHash.Edge e : gridHash.find(x, y, glowW)) {
                                    // Negative results are ignored, and the smallest remaining
                                    // squared distance is kept.
                                    double r = FreeHand.dotLineDist2(e.a.x, e.a.y, e.b.x, e.b.y, x, y, cpu_col);
                                    if (r < 0)  continue;
                                    if (d > r) d = r;
                                }
                                if (d < 0)  continue;
                                if (d > w2)  continue;
                                // Example: glowW 8, a fully opaque glowColor and a distance of 2
                                // give 255 * 0.75 + 0.5 = 191.75, which truncates to alpha 191.
                                double dd = (float)Math.sqrt(d);

                                // alpha fades out linearly with the distance from the outline
                                int a = (int) (Color.alpha(glowColor) * (1.0 - dd / glowW) + 0.5);
                                if (a > 255)  a = 255;
                                if (a < 0)  a = 0;
                                p.setARGB(a, Color.red(glowColor)
                                        , Color.green(glowColor)
                                        , Color.blue(glowColor));
                                can.drawPoint(x, y, p);
                            }
                        }
                    }
                });
                thds[i].start();
            }
            // The main worker waits for every glow worker; if that wait is interrupted, the
            // remaining workers are interrupted and joined below.
            boolean join_failed = false;
            for (i = 0; i < cpu_n; ++i) {
                Thread thread = thds[i];
                if (thread != null && thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (Exception e) {
                        join_failed = true;
                        break;
                    }
                }
            }
            // interrupted while waiting: stop the workers and give up
            if (join_failed) {
                for (i = 0; i < cpu_n; ++i) {
                    Thread thread = thds[i];
                    if (thread != null && thread.isAlive()) {
                        thread.interrupt();
                        try {
                            SystemClock.sleep(10);
                            thread.join();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // Returns without touching bmp or eraser_bmp, so the previous render stays on
                // screen.
                return;
            }
            // From here the published bitmap covers glbbox rather than the snapped bounds, which
            // is why drawOval picks its source rect from glbbox.
            tbmp = bmp;
        }
        else
            glbbox = null;

        // Eraser preview: the checkerboard drawable is scaled to the snapped size and cut to the
        // oval's mask.
        if ((flags & 1) != 0) {
            Bitmap bmp2 = BitmapFactory.decodeResource(fv.act.getResources(), R.drawable.chess_grid);
            int wh = PolySel.snap(w), ht = PolySel.snap(h);
            eraser_bmp_tmp = Bitmap.createScaledBitmap(bmp2, wh, ht, false);
            eraser_bmp_tmp.setHasAlpha(true);
            Canvas cv2 = new Canvas(eraser_bmp_tmp);
            Bitmap filter_bmp = ps.bmp;
            for (int y = 0; y < ht; ++y) {
                if (isInterrupted()) return;
                for (int x = 0; x < wh; ++x)
                    if (android.graphics.Color.red(filter_bmp.getPixel(x, y)) == 0) {
                        eraser_bmp_tmp.setPixel(x, y, android.graphics.Color.TRANSPARENT);
                    } else {
                        p.setColor(bg);
                        cv2.drawPoint(x, y, p);
                    }
            }
        }
        else
            eraser_bmp_tmp = null;

        if (isInterrupted())  return;
        // The new bitmaps are swapped in on the UI thread, where drawing happens. An old bitmap is
        // recycled there only when it is not the one being installed.
        final Bitmap new_bmp = tbmp, new_eraser_bmp = eraser_bmp_tmp;
        fv.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bmp != null && bmp != new_bmp)
                    bmp.recycle();
                bmp = new_bmp;
                // The group is notified only after bmp holds the new bitmap.
                if (group != null)
                    group.checkComplete(Oval.this);
                if (eraser_bmp != null &&
                        eraser_bmp != new_eraser_bmp)
                    eraser_bmp.recycle();
                eraser_bmp = new_eraser_bmp;

                fv.invalidate();
            }
        });
    }
    void set_color_bg_stroke(int color, int bg, short stroke, Gradient grad, byte fhtype, byte glowW
            , int glowColor, int flags) {
        // A negative stroke is clamped to 0, which sends gen_ down the unstroked fill path.
        if (stroke < 0)
            stroke = 0;
        this.color = color;
        stroke_width = stroke;
        this.bg = bg;
        this.grad = grad;
        this.fhtype = fhtype;
        this.glowW = glowW;
        this.glowColor = glowColor;
        this.flags = flags;
        // A gradient with no entries is treated as no gradient at all.
        if (grad == null || grad.arr.size() == 0)
            this.grad = null;
        gen("set_color_bg_stroke");
        if (obj != null)
            ((ImageStamp) obj).gen();
        fv.invalidate();
    }
    /**
     * Draws the rendered bitmap scaled into dst when one exists; otherwise it falls back to vector
     * ovals.
     */
    void drawOval(Canvas canvas, RectF dst, float stroke) {
        Paint p = new Paint();
        if (bmp != null) {
            // The source rect matches what gen_ rendered: the glow box when a glow was built,
            // otherwise the snapped bounds.
            Rect src = (glbbox == null)
                    ? new Rect(0, 0, PolySel.snap(w), PolySel.snap(h))
                    : new Rect(0, 0, PolySel.snap(glbbox.width()), PolySel.snap(glbbox.height()));
            canvas.drawBitmap(bmp, src, dst, p);
            return;
        }
        if (Color.alpha(bg) != 0) {
            p.setColor(bg);
            p.setStyle(Paint.Style.FILL);
            RectF fill;
            if (stroke == 0)
                fill = dst;
            else {
                // When the oval is stroked, the fill is inset by one pixel so it sits under the
                // stroke.
                float inset = 1;
                fill = new RectF(dst.left + inset, dst.top + inset, dst.right - inset, dst.bottom - inset);
            }
            canvas.drawOval(fill, p);
        }
        if (bg != color && stroke > 0) {
            p.setStrokeWidth(stroke);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(color);
            // Inset by half the stroke so the line stays inside dst: a stroke of 4 on dst 0..100
            // puts the path at 2..98.
            float half = stroke / 2;
            canvas.drawOval(new RectF(dst.left + half, dst.top + half, dst.right - half, dst.bottom - half), p);
        }
    }
    Oval(FilterView fv, float x, float y, float width, float height
            , int color, int bg, float stroke_width, short z_order, byte fhtype, byte glow_w, int glowcolor, int flags) {
        super(fv, TypeOval);

        set(x, y, width, height);
        this.color = color;
        this.bg = bg;
        this.stroke_width = stroke_width;
        z = z_order;
        this.fhtype = fhtype;
        glowW = glow_w;
        glowColor = glowcolor;
        this.flags = flags;
    }
    static short toshort(String s) {
        return LoadState.toshort(s);
    }
    static byte tobyte(String s) {
        return LoadState.tobyte(s);
    }

    @Override void set(float x, float y, float width, float height, boolean need_re_gen) {
        // The width and height are clamped to at least 1, so the polygon step count and the bitmap
        // sizes stay positive.
        if (width < 1)
            width = 1;
        if (height < 1)
            height = 1;
        // When the size is unchanged, only the position moves: the existing bitmap is reused and
        // no render starts.
        if  (width == w && height == h)  {
            move(x, y, false);
            return;
        }

        // The worker is stopped before the bounds change, since gen_ reads w, h, x0 and y0 while
        // it runs.
        stop_thread("oval set");
        super.set(x, y, width, height, need_re_gen);
        if (need_re_gen)
            gen("Oval set");
    }

    @Override void move(float x, float y, boolean move_obj) {
        // The bitmap is kept as is; only the glow box is recomputed so it follows the new
        // position.
        super.move(x, y, false);
        if (glbbox != null)
            gen_glbbox();
    }
    /**
     * Reads the tokens in the order state() writes them: bounds, colors, stroke and z in tk[1..8].
     * The fhtype, glow width, glow color and hex flags fields are optional, and each defaults to 0
     * when the record is shorter.
     */
    static Oval parseState(ArrayList<Obj> objs, int idx, FilterView fv, String[] tk, boolean hex) {
        JpgEditActivity act = fv.act;

        return Oval.add(fv, objs, idx
                , LoadState.todim(act, tk[1], hex)
                , LoadState.todim(act, tk[2], hex)
                , LoadState.todim(act, tk[3], hex)
                , LoadState.todim(act, tk[4], hex)
                , LoadState.parseColor(tk[5])
                , LoadState.parseColor(tk[6])
                , LoadState.todim(act, tk[7], hex)  // return float
                , Oval.toshort(tk[8])
                , (tk.length > 9) ? Oval.tobyte(tk[9]) : 0
                , (tk.length > 10) ? Oval.tobyte(tk[10]) : 0
                , tk.length > 11 ? LoadState.parseColor(tk[11]) : 0
                , tk.length > 12 ? LoadState.hexToInt(tk[12]) : 0
        );
    }
    /**
     * Writes the tag "o" and then the fields in the order parseState reads them, with flags
     * written in hex to match hexToInt.
     */
    @Override String state(boolean hex) {
        return String.format("o\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%d\t%d\t%d\t%s\t%x"
                , Obj.fstr(x0, hex)
                , Obj.fstr(y0, hex)
                , Obj.fstr(w, hex)
                , Obj.fstr(h, hex)
                , Text.colorStr(color)
                , Text.colorStr(bg)
                , Obj.fstr(stroke_width, hex)
                , z
                , fhtype
                , glowW
                , Text.colorStr(glowColor)
                , flags
        );
    }

    /**
     * Builds the oval and places it in objs at idx through LoadState.oset.
     */
    static Oval add(FilterView fv, ArrayList<Obj> objs, int idx
            , float x_, float y_, float width_, float height_
            , int col, int bg, float stroke_width_, short z_order
            , byte fh_type, byte glow_w, int glowcolor, int flags
    ) {
        Oval l = new Oval(fv, x_, y_, width_, height_
                , col, bg, stroke_width_, z_order, fh_type, glow_w, glowcolor, flags);
        LoadState.oset(objs, idx, l);
        return l;
    }
    static Oval add(FilterView fv
            , float x_, float y_, float width_, float height_
            , int col, int bg, float stroke_width_, short z_order
            , byte fh_type, byte glow_w, int glowcolor, int flags
    ) {
        return add(fv, fv.objList, -1, x_, y_, width_, height_
                , col, bg, stroke_width_, z_order, fh_type, glow_w, glowcolor, flags);
    }

    /**
     * Samples the ellipse more densely than ovalPolygon, with w + h steps (a 200 by 100 oval gives
     * 300). Each kept point is written as a tab-prefixed hex pair relative to refX and refY.
     */
    @Override String get_outlines(float refX, float refY) {
        PointF curr;
        String outlines = "";
        double theta, step;
        int step_n;
        float cx  = (x0 + x1) / 2;
        float cy  = (y0 + y1) / 2;
        float rx  = w / 2;
        float ry  = h / 2;
        step_n = (int)(w + h);
        step =  6.283185307179586 / step_n;
        float
                px = Integer.MAX_VALUE,
                py =  Integer.MAX_VALUE;
        for (theta = 0; theta < 6.283185307179586; theta += step) {
            curr = new PointF((float)(cx + rx * Math.cos(theta))
                    , (float)(cy + ry * Math.sin(theta)));
            // to remove duplicate points (points near the previous point)
            float dx =  curr.x-px,  dy = curr.y-py;
            // A point closer than 2 px to the last kept one is skipped.
            if (dx*dx  + dy*dy < 4) continue;

            px = curr.x;
            py = curr.y;
            outlines += "\t" + Obj.ftohex(curr.x - refX) + "\t" + Obj.ftohex(curr.y - refY);
        }
        return outlines;
    }
    @Override void onDestory() {
        // The worker is stopped first; the shown bitmap is then recycled and cleared, and the
        // working bitmap reference is dropped.
        stop_thread("onDestroy");
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
        tbmp = null;
    }

    /**
     * Returns a polygon selection moved by dx and dy with its mask generated. The points are
     * shifted in place, and since to_ps shares the list with pts, pts holds the shifted points
     * too.
     */
    @Override Obj copyPS(float dx, float dy) {
        PolySel ps = to_ps();
        for (PointF pt: ps.pts) {
            pt.x += dx;
            pt.y += dy;
        }
        ps.gen_bmp();

        return ps;
    }
}
