/*
 * Stamps an image onto the picture being edited. The image comes from one of three sources: a URI
 * string, a polygon selection cut from the original bitmap, or a text, oval, rectangle or group
 * object held in obj, which is pointed back at its stamp. Changes to flip, rotation, transparency,
 * border smoothing or size call gen. gen stops any running worker, including the embedded
 * object's, and starts a thread running gen_, which builds tbmp step by step and checks for
 * interruption between steps. The finished bitmap goes to the UI thread, which swaps it into bmp,
 * may recenter and resize the stamp, and redraws. dispMenu and onClickImageStampMenu connect the
 * edit menu to these setters, and state and parseState turn a stamp into a tab-separated line and
 * back.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

class ImageStamp extends Obj {
    /**
     * Opacity on a scale of 0 to 1000, where 1000 leaves alpha untouched; it becomes a 0 to 255
     * alpha as alpha_scale * 255 / 1000, so 500 gives 127.
     */
    short alpha_scale = 1000;
    /**
     * Border smoothing level passed to Blur.drawSmoothBorder; 0 skips smoothing, and alpha is then
     * scaled by update_alpha alone.
     */
    byte smooth_border = 0;
    /**
     * Set when no URI source could be decoded and the gallery icon stands in; onDestory then
     * leaves bmp unrecycled.
     */
    boolean invalidUri;
    /**
     * Width divided by height of tbmp before flips and rotation, taken by get_origRatio; set_ uses
     * it to hold the aspect ratio.
     */
    float origRatio;
    boolean keepAspectRatio;
    /**
     * Crop box as fractions of the source size: left, top, width, height; null means the whole
     * image. For example, {0.25, 0, 0.5, 1} on an 800x600 image cuts x=200, y=0, 400x600.
     */
    float[] crop;
    Gradient grad;

    /**
     * Tells what obj holds: Turi a String URI, TpolySel a PolySel, and the rest a Text, Oval,
     * MRect or Group, cast by that code everywhere.
     */
    static final byte
        Turi = (byte) 0, TpolySel = (byte) 1,
        Ttext = (byte) 2, Toval = (byte) 3, Trect = (byte) 4, Tgrad = (byte) 5,
        Tgroup = (byte) 6;
    /**
     * First field of a saved state line, one tag per itype; parseState picks the decoding branch
     * by it.
     */
    static final String I = "i", IPS = "ips", ITXT = "itxt", IOV = "iov",
                        IRE = "ire", IGR = "igr";
    Object obj;
    byte itype;
    boolean flipX, flipY;
    short rotate;
    /**
     * bmp is the displayed bitmap and is replaced only on the UI thread; tbmp is the work bitmap
     * that gen_ builds on the worker thread.
     */
    Bitmap bmp, tbmp;
    /**
     * Current gen_ worker; isInterrupted reads this field, so it reflects the worker started last.
     */
    Thread thread;
    /**
     * Invalid x and y fall back to 0, and invalid width and height to the full picture size. The
     * embedded object gets a back-reference to this stamp, and a polygon selection also copies its
     * snapped bounds here. set regenerates only when the size changed, and the later gen call
     * starts a worker in any case, stopping the one set may have started.
     */
    ImageStamp(FilterView fv, Object obj, byte itype,
               float x, float y, float width, float height,
               short zOrder, boolean flipX, boolean flipY, short rotate,
               short alpha_scale, byte smooth_border) {
        super(fv, Obj.TypeImageStamp);
        if (isInvalid(x)) x = 0;
        if (isInvalid(y)) y = 0;

        if (isInvalid(width))
            width = this.fv.jpg_bmp.getWidth();
        if (isInvalid(height))
            height = this.fv.jpg_bmp.getHeight();

        this.obj = obj; this.itype = itype;
        this.flipX = flipX; this.flipY = flipY;
        this.rotate = rotate;

        this.alpha_scale = alpha_scale;
        this.smooth_border = smooth_border;
        
        this.z = zOrder;
        this.fv = fv;
        if (this.itype == TpolySel) {
            setPolySel();
        } else if (this.itype == Ttext) {
            ((Text) this.obj).obj = this;
        } else if (this.itype == Toval) {
            ((Oval) this.obj).obj = this;
        } else if (this.itype == Trect) {
            ((MRect) this.obj).obj = this;
        } else if (this.itype == Tgroup) {
            ((Group) this.obj).obj = this;
        }
        set(x, y, width, height);
        if (this.fv != null)
            gen();
    }

    /**
     * Fills in a missing size from the bitmap. Both sides negative take the bitmap's size. A
     * positive w with a negative h derives h from the bitmap's ratio, so w=300 with a 600x400
     * bitmap gives h=200. Any other case keeps w and h.
     */
    void bmp_wh(Bitmap bmp) {
        if (bmp == null) return;
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        if (w < 0 && h < 0) {
            w = bw;
            h = bh;
        } else if (w > 0 && h < 0) {
            h = w * bh / bw;
        }
    }

    boolean isInvalid(float x) {
        return FilterView.isInvalid(x);
    }

    /**
     * Maps the point into bitmap pixels by scaling its offset from x0,y0 by bitmap size over stamp
     * size; with w=200 and a 400-wide bitmap, 50 units right of x0 is pixel 100. A hit needs the
     * pixel inside the bitmap and not fully transparent, so taps on transparent areas miss the
     * stamp.
     */
    boolean inside(PointF p) {
        if (bmp == null) return false;
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        int xi = (int) ((p.x - x0) * bw / w);
        int yi = (int) ((p.y - y0) * bh / h);
        if (xi >= 0 && yi >= 0 &&
                xi < bw && yi < bh &&
                Color.alpha(bmp.getPixel(xi, yi)) != 0)
            return true;
        else
            return false;
    }

    /**
     * Returns at once when no worker runs. Otherwise it stops the alpha workers, interrupts the
     * gen_ worker and waits for it, so a new worker never writes tbmp alongside an old one.
     */
    @Override
    void stop_thread(String purpose) {
        if (thread == null) return;
        if (!thread.isAlive()) return;
        stop_alphaScale();
        thread.interrupt();
        try {
            Thread t = thread; if (t != null) t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * For non-URI stamps the embedded object renders on its own thread, so that thread is stopped
     * before this stamp's.
     */
    void stop_thread_all(String purpose) {
        if (obj != null && this.itype != Turi)
            ((Obj) obj).stop_thread(purpose);
        stop_thread(purpose);
    }

    /**
     * resize true lets the UI step recenter the stamp and give it the new bitmap's size; flips and
     * rotations use it because they change the bitmap's shape.
     */
    void gen(boolean resize) {
        stop_thread_all("ImageStamp gen " + resize);
        thread = new Thread(() -> gen_(resize));
        thread.start();
    }
    /**
     * Always returns true after starting regeneration with resize off.
     */
    boolean gen() {
        gen(false);
        return true;
    }

    /**
     * Polled by every gen_ step so an outdated regeneration stops early without publishing its
     * bitmap.
     */
    boolean isInterrupted() {
        return thread != null && thread.isInterrupted();
    }

    boolean hasEmbededObj() {
        if (obj != null && this.itype != Turi) return true;
        return false;
    }

    /**
     * A string without "/" and with JpgEditActivity.acedit_f set is taken as a file name in that
     * file's parent folder and resolved to a full URI string; otherwise the string is used as
     * given. Decoding is capped at maxb.
     */
    static Bitmap get_cur_bmp(Activity act, String suri, int maxb) {
        int pi = suri.indexOf("/");
        if (pi < 0 && JpgEditActivity.acedit_f != null) {
            if (JpgEditActivity.acedit_f == null)
                return null;
            suri = JpgEditActivity.acedit_f
                .getParentFile().findFile(suri).Uri().toString();
        } else
            Uri.parse(suri);

        return get_uri_bitmap(act, suri, maxb);
    }

    void get_origRatio() {
        if (tbmp == null) return;
        origRatio = (float) tbmp.getWidth() / tbmp.getHeight();
    }
    /**
     * Runs on the worker thread. It builds tbmp for the itype, records origRatio, applies border
     * smoothing or alpha, flips, then rotation, and checks for interruption between steps; an
     * unknown itype returns without change.
     */
    void gen_(boolean resize) {
        if (this.itype == TpolySel) {
            if (!copy_opolySel_jpg())
                return;
        } else if (this.itype == Turi) {
            String suri = (String) obj;
            DIF fe = new DIF(fv.act, suri);
            Uri uri = fe.Uri();
            // The cap is the smaller of 1024*1024*maxImageStampPixN and w*4*h, so a 200x100 stamp
            // caps decoding at 80000.
            int mw = 1024 * 1024 * SettingsJpgEdit.maxImageStampPixN;
            int destW = (int) (w * 4 * h);
            if (mw > destW)
                mw = destW;

            // Decoding tries the stored string, then the string of the Uri built from it, and
            // finally uses the gallery icon and marks invalidUri so the stamp still shows.
            tbmp = get_uri_bitmap(fv.act, suri, mw);
            if (tbmp == null) {
                tbmp = get_cur_bmp(fv.act, uri.toString(), mw);
            }
            if (tbmp == null) {
                tbmp = BitmapFactory.decodeResource(fv.act.getResources(),
                        android.R.drawable.ic_menu_gallery);
                invalidUri = true;
            }
            // If createBitmap rejects the crop box, the uncropped image is kept.
            if (crop != null) {
                int w = tbmp.getWidth(), h = tbmp.getHeight();
                int x = (int) (crop[0] * w), y = (int) (crop[1] * h);
                int cw = (int) (crop[2] * w), ch = (int) (crop[3] * h);
                Bitmap cropped = null;
                try {
                    cropped = Bitmap.createBitmap(tbmp, x, y, cw, ch);
                } catch (Exception e) {
                }
                if (cropped != null)
                    tbmp = cropped;
            }
        } else if (this.itype == Ttext) {
            tbmp = gen_text_bmp();
        } else if (this.itype == Toval) {
            tbmp = gen_oval_bmp();
        } else if (this.itype == Trect) {
            tbmp = gen_rect_bmp();
        } else if (this.itype == Tgroup) {
            tbmp = gen_group_bmp(thread);
            if (tbmp == null) return;
        } else
            return;
        // Taken before flips and rotation, so origRatio describes the unrotated image; set_
        // inverts it for quarter turns.
        get_origRatio();
        if (isInterrupted()) return;
        // Polygon stamps use their own selection mask as the border mask; other stamps build one
        // from tbmp's alpha in uri_draw_smooth_boder.
        if (smooth_border > 0) {
            if (this.itype == TpolySel) {
                if (!draw_smooth_border(((PolySel) obj).bmp))
                    return;
            } else {
                if (!uri_draw_smooth_boder())
                    return;
            }
        } else {
            if (alpha_scale != 1000) {
                update_alpha();
            }
        }
        if (isInterrupted()) return;
        // Flips come before rotation; a failed rotation keeps the unrotated bitmap.
        if (flipX) tbmp = flipLeftRight_(tbmp);
        if (isInterrupted()) return;
        if (flipY) tbmp = flipUpDown_(tbmp);
        if (isInterrupted()) return;
        if (rotate != 0) {
            Bitmap rotated = rotate_(tbmp, rotate);
            if (rotated != null) tbmp = rotated;
        }
        if (isInterrupted()) return;
        final Bitmap new_bmp = tbmp;
        // The swap happens on the UI thread because onDraw reads bmp there. For URI stamps,
        // stretch keeps on-screen scale: a stamp 400 units wide showing an 800x600 bitmap gives
        // 0.5, so a rotated 600x800 result becomes 300x400, centered on the old center.
        fv.act.runOnUiThread(() -> {
            bmp_wh(new_bmp);
            float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
            float maxwh = Math.max(w, h);
            float stretch = 1;
            if (bmp != null && this.itype == Turi)
                stretch = maxwh / Math.max(bmp.getWidth(), bmp.getHeight());
            // The old bitmap is recycled only when it is a different object from new_bmp, so the
            // bitmap just handed over is never recycled.
            if (bmp != null && bmp != new_bmp)
                bmp.recycle();
            bmp = new_bmp;

            if (bmp == null) return;
            // The open stamp menu previews the picture, so it is given the new bitmap too.
            if (fv.act.viewImageStampMenu != null && fv.selected_obj == this && itype == Turi)
                ((ImageView) fv.act.viewImageStampMenu.findViewById(R.id.imageViewUri)).setImageBitmap(bmp);

            // Position and size change only with resize; otherwise only the bitmap changes and the
            // view redraws.
            float nw = bmp.getWidth() * stretch, nh = bmp.getHeight() * stretch;
            if (resize)
                set_(cx - nw / 2.0f, cy - nh / 2.0f, nw, nh);
            fv.invalidate();
        });
    }

    /**
     * Builds an RGB_565 mask, white where tbmp has any alpha and black where it is fully
     * transparent, then smooths the border with it. Alpha is scaled first when alpha_scale is not
     * 1000.
     */
    boolean uri_draw_smooth_boder() {
        int w = tbmp.getWidth(), h = tbmp.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h,
            Bitmap.Config.RGB_565);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = 0;
                if (Color.alpha(tbmp.getPixel(x, y)) != 0)
                    v = 255;
                bmp.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        if (alpha_scale == 1000)
            return draw_smooth_border(bmp);
        else {
            update_alpha();
            return draw_smooth_border(bmp);
        }
    }

    /**
     * Rotates by deg degrees with filtering into a new bitmap sized by Bitmap.createBitmap for the
     * turned image; returns null when that throws, and callers keep the old bitmap.
     */
    static Bitmap rotate_(Bitmap bmp, float deg) {
        Matrix matrix = new Matrix();

        matrix.postRotate(deg);
        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap =
                Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), matrix, true);
        } catch (Exception e) {
        }

        return rotatedBitmap;
    }

    /**
     * Sets an absolute angle, then regenerates with resize because the bounding size changes.
     */
    void set_rotate(short r) {
        rotate = r;
        gen(true);
    }

    @Override
    void rotate(short deg) {
        // Adds deg and wraps into 0 to 359; the +360 keeps a step of -90 from 0 at 270 instead of
        // -90.
        rotate = (short) ((rotate + deg + 360) % 360);

        gen(true);
    }

    /**
     * A scale of -1 on an axis mirrors along it; returns null when memory runs out.
     */
    static Bitmap flipxy(Bitmap bmp, int x, int y) {
        Bitmap fbmp = null;
        Matrix flip = new Matrix();
        flip.preScale(x, y);
        try {
            fbmp = Bitmap.createBitmap(
                    bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), flip, false);
        } catch (OutOfMemoryError e) {
        }
        if (fbmp == null) return null;
        return fbmp;
    }

    static Bitmap flipLeftRight_(Bitmap bmp) {
        return flipxy(bmp, -1, 1);
    }

    @Override
    void flipLeftRight() {
        flipX = !flipX;

        gen(true);
    }

    static Bitmap flipUpDown_(Bitmap bmp) {
        return flipxy(bmp, 1, -1);
    }

    /**
     * True for 0, 90, 180 and 270; the menu shows the free-angle seek bar only for other angles.
     */
    boolean isOrth() { // is multiple of 90?
        return rotate % 90 == 0;
    }

    @Override
    void flipUpDown() {
        flipY = !flipY;

        gen(true);
    }

    /**
     * Waits for the text's own rendering thread, then returns a mutable copy, so the later alpha,
     * border, flip and rotate steps never touch the Text's bitmap. Returns null when the text has
     * no bitmap yet.
     */
    Bitmap gen_text_bmp() {
        Text t = (Text) obj;
        if (t.thread != null && t.thread.isAlive())
            try {
                t.thread.join();
            } catch (InterruptedException e) { }
        if (t.bmp == null) return null;
        return t.bmp.copy(t.bmp.getConfig(), true);
    }

    /**
     * Draws the oval into a transparent ARGB_8888 bitmap of the snapped oval size, after waiting
     * for the oval's own thread.
     */
    Bitmap gen_oval_bmp() {
        Oval oval = (Oval) obj;
        int w0 = PolySel.snap(oval.w);
        int h0 = PolySel.snap(oval.h);
        Bitmap bmp = Bitmap.createBitmap(w0, h0, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(android.graphics.Color.TRANSPARENT);
        Canvas canvas = new Canvas(bmp);
        RectF rect = new RectF(0, 0, w0, h0);
        if (oval.thread != null && oval.thread.isAlive())
            try {
                oval.thread.join();
            } catch (InterruptedException e) {}
        oval.drawOval(canvas, rect, oval.stroke_width);
        return bmp;
    }

    /**
     * Takes its size from glbbox when that is set, else from the rectangle's w and h. It hands
     * drawRectRaw the matching top-left corner and waits for the rectangle's thread first.
     */
    Bitmap gen_rect_bmp() {
        MRect rect = (MRect) obj;
        int w0, h0;
        if (rect.glbbox == null) {
            w0 = PolySel.snap(rect.w);
            h0 = PolySel.snap(rect.h);
        } else {
            w0 = PolySel.snap(rect.glbbox.width());
            h0 = PolySel.snap(rect.glbbox.height());
        }
        Bitmap bmp = Bitmap.createBitmap(w0, h0, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(android.graphics.Color.TRANSPARENT);
        Canvas canvas = new Canvas(bmp);

        if (rect.thread != null && rect.thread.isAlive())
            try {
                rect.thread.join();
            } catch (InterruptedException e) {}

        if (rect.glbbox == null)
            rect.drawRectRaw(canvas, rect.x0, rect.y0);
        else
            rect.drawRectRaw(canvas, rect.glbbox.left, rect.glbbox.top);
        return bmp;
    }
    /**
     * The worker thread is passed to drawGroup; a false return gives null, and gen_ then stops
     * without replacing bmp.
     */
    Bitmap gen_group_bmp(Thread thread) {
        Group gr = (Group) obj;
        int w0 = PolySel.snap(gr.w);
        int h0 = PolySel.snap(gr.h);
        Bitmap bmp = Bitmap.createBitmap(w0, h0, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(android.graphics.Color.TRANSPARENT);
        Canvas canvas = new Canvas(bmp);
        if (!gr.drawGroup(thread, canvas, gr.x0, gr.y0)) {
            return null;
        }
        return bmp;
    }

    /**
     * Returns null on any failure to open the stream, showing the error to the user only when
     * showErrMsg is set.
     */
    static InputStream open_uri(Activity act, Uri uri, boolean showErrMsg) {
        InputStream is = null;
        try {
            is =
                act.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            if (showErrMsg)
                Util.msg(act, e);
            e.printStackTrace();
        }
        return is;
    }
    /**
     * inJustDecodeBounds reads only the image header, so the size is known without decoding
     * pixels; returns null when the stream can't be opened or closed.
     */
    static Rect get_uri_wh(Activity act, Uri uri) {
        InputStream is = open_uri(act, uri, false);
        if (is == null)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (IOException e) {
            return null;
        }
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }
    static Rect get_uri_wh(Activity act, String suri) {
        Uri uri = Uri.parse(suri);
        return get_uri_wh(act, uri);
    }
    /**
     * Decodes through TouchImageView.get_bitmap with the maxb cap, then applies the EXIF rotation
     * so the image stands upright.
     */
    static Bitmap get_uri_bitmap(Activity act, String suri, int maxb) {
        Bitmap bitmap = null;
        DIF fe = new DIF(act, suri);
        bitmap = TouchImageView.get_bitmap(
                    act, fe, false, maxb);
        bitmap = TouchImageView.rotate_exif(act, bitmap, fe);
        return bitmap;
    }

    /**
     * One slot per processor, allocated on the first update_alpha and reused afterwards.
     */
    Thread[] threads_alpha;
    /**
     * Interrupts each running alpha worker and waits for it, so tbmp is no longer written once
     * this returns.
     */
    void stop_alphaScale() {
        if (threads_alpha == null) return;
        for (int t = 0; t < threads_alpha.length; t++) {
            Thread t2 = threads_alpha[t];
            if (t2 != null && t2.isAlive()) {
                threads_alpha[t].interrupt();
                try {
                    threads_alpha[t].join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Splits the alpha scaling of tbmp across one thread per processor, each given its index and
     * the processor count, with the ratio alpha_scale/1000. It joins them all before returning, so
     * the next gen_ step sees finished pixels. setHasAlpha(true) makes the new alpha take effect
     * on bitmaps decoded as opaque.
     */
    void update_alpha() {
        if (tbmp == null) return;
        tbmp.setHasAlpha(true);
        int ncpu = Runtime.getRuntime().availableProcessors();
        if (threads_alpha == null)
            threads_alpha = new Thread[ncpu];

        for (int t = 0; t < ncpu; t++) {
            final int cpu = t;
            threads_alpha[t] = new Thread(new Runnable() {
                public void run() {
                    alphaScale(threads_alpha[cpu], tbmp, cpu, ncpu,
                        alpha_scale, 1000);
                }});
            threads_alpha[t].start();
        }

        for (int t = 0; t < ncpu; t++) {
            if (threads_alpha[t] != null) {
                try {
                    threads_alpha[t].join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pauses for up to ten 10 ms sleeps and returns true as soon as the worker is interrupted, so
     * copy_opolySel_jpg can give up between its slow steps.
     */
    boolean msleep() {
        for (int i = 0; i < 10; i++)
            try {
                Thread.sleep(10);
                if (isInterrupted()) {
                    return true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return true;
            }
        return isInterrupted();
    }

    /**
     * Clamps the right and bottom edges to the original bitmap, so x=900 with w=200 on a 1000-wide
     * image keeps 100 columns; a zero clamped size returns null. The copy is taken under the lock
     * on fv.jpg_bmp and converted to a mutable ARGB_8888 bitmap so alpha can be written. Errors
     * are shown and give null.
     */
    static Blur.FBMP copy_origBitmap(FilterView fv, int x, int y, int w, int h) {
        int xe = x + w, ye = y + h;
        Bitmap orig = fv.act.getOrigBitmap();
        int iw = orig.getWidth(), ih = orig.getHeight();
        Blur.FBMP fb = null;
        fb = new Blur.FBMP();
        if (xe > iw) xe = iw;
        if (ye > ih) ye = ih;
        w = xe - x; h = ye - y;
        if (w == 0 || h == 0)
            return null;
         fb.x = x; fb.y = y; fb.w = w; fb.h = h;
         try {
             synchronized (fv.jpg_bmp) {
                 fb.bmp = Bitmap.createBitmap(
                         orig, x, y, w, h, null, false);
             }
             if (fb.bmp != null)
                 fb.bmp = fb.bmp.copy(Bitmap.Config.ARGB_8888, true);
         } catch (Exception e) {
             Util.msg(fv.act, e);
             return null;
         }
        return fb;
    }
    /**
     * Cuts the selection's snapped bounding box from the original bitmap. If that fails, it
     * retries directly after pauses and asks fv to regenerate. It then turns the selection mask
     * into alpha and clears holes. Returns false when interrupted or when the stamp's origin lies
     * outside the picture.
     */
    boolean copy_opolySel_jpg() {
        if (isInterrupted()) return false;
        PolySel s = (PolySel) obj;
        int w = PolySel.snap(s.w);
        int h = PolySel.snap(s.h);
        int xi = (int) s.x0, yi = (int) s.y0;
        if (this.x0 >= this.fv.jpg_bmp.getWidth() ||
                this.y0 >= this.fv.jpg_bmp.getHeight())
            return false;

        Blur.FBMP fb = copy_origBitmap(fv, xi, yi, w, h);
        if (fb != null && fb.bmp != null)
            this.tbmp = fb.bmp;
        else {
            if (msleep())
                return false;
            synchronized (this.fv.jpg_bmp) {
                this.tbmp = Bitmap.createBitmap(this.fv.act.getOrigBitmap(),
                        xi, yi, w, h,
                        null, true);
            }
            if (msleep())
                return false;
            this.fv.regenerate(this, "copy_opolySel_jpg()");
        }
        if (isInterrupted()) return false;

        this.tbmp.setHasAlpha(true);
        if (!opolySel_to_alpha())
            return false;

        // trans out holes
        if (s.holes != null) {
            for (PolySel hole: s.holes) {
                Bitmap bhole = hole.bmp;
                for (int hy = 0; hy < hole.h; hy++) {
                    if (isInterrupted())
                        return false;
                    for (int hx = 0; hx < hole.w; hx++) {
                        int color = bhole.getPixel(hx, hy);
                        if (Color.red(color) != 0)
                            tbmp.setPixel((int) (hx + hole.x0 - xi),
                                    (int) (hy + hole.y0 - yi), 0);
                    }
                }
            }
        }
        return true;
    }

    void setPolySel() { // set object's x0 y0 width height
        // copy coordinates to ImageStamp
        // this uses x0, y0 width height at the time of calling this
        PolySel s = (PolySel) obj;
        int w0 = PolySel.snap(s.w);
        int h0 = PolySel.snap(s.h);
        set((int) s.x0, (int) s.y0, w0, h0);
        // The back-reference lets the selection reach its stamp.
        s.obj = this;
    }

    /**
     * Pixels where the selection mask has nonzero red get alpha alpha_scale*255/1000, so 1000
     * gives 255 and 400 gives 102. All other pixels become fully transparent, and colors are kept.
     * Stops with false on interruption or if tbmp is gone.
     */
    boolean opolySel_to_alpha() {
        PolySel s = (PolySel) obj;
        Bitmap bmp = s.bmp;
        int a = alpha_scale * 0xff / 1000;
        int w0 = PolySel.snap(s.w);
        int h0 = PolySel.snap(s.h);
        for (int yPS = 0; yPS < h0; yPS++) {
            if (isInterrupted()) return false;
            if (this.tbmp == null) return false;
            for (int xPS = 0; xPS < w0; xPS++) {
                int alpha = 0;
                int color = bmp.getPixel(xPS, yPS);
                if (Color.red(color) != 0)
                    alpha = a;
                else
                    alpha = 0;
                int pix = this.tbmp.getPixel(xPS, yPS);
                int r = Color.red(pix);
                int g = Color.green(pix);
                int b = Color.blue(pix);
                this.tbmp.setPixel(xPS, yPS, Color.argb(alpha, r, g, b));
            }
        }

        return true;
    }

    /**
     * Uses the same 0 to 255 alpha as opolySel_to_alpha and passes the worker thread along with
     * the mask and border level.
     */
    boolean draw_smooth_border(Bitmap bmp) {
        int a = alpha_scale * 0xff / 1000;
        return Blur.drawSmoothBorder(thread, tbmp, bmp, smooth_border, a);
    }

    /**
     * Opens only while the toolbar llTB is visible, a stamp is selected and no stamp menu is
     * already open. Storing the view in act.viewImageStampMenu makes later calls return early and
     * lets gen_ refresh the preview.
     */
    static void dispMenu(JpgEditActivity act) {
        FilterView fv = act.filterView;
        if (act.llTB.getVisibility() == View.GONE)
            return;
        if (fv.selected_obj == null || fv.selected_obj.type != Obj.TypeImageStamp)
            return;
        if (act.viewImageStampMenu != null) return;
        ImageStamp is = (ImageStamp) fv.selected_obj;

        act.set_llTB(false);
        LayoutInflater inflater = (LayoutInflater)
            act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout v =
            (LinearLayout)
                inflater.inflate(R.layout.jpg_edit_image_stamp_menu, null);

        act.viewImageStampMenu = v;
        act.llTop.addView(act.viewImageStampMenu);

        Spinner spinnerSmoothBorder =
                v.findViewById(R.id.spinnerSmoothBorder);
        Settings.set_spinner_val(act, spinnerSmoothBorder,
            R.array.SmoothBorder, is.smooth_border);
        spinnerSmoothBorder.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                byte n = (byte) Settings.get_spinner_val(spinnerSmoothBorder);
                // Returning when the level is unchanged keeps the callback fired when the spinner
                // is first set from regenerating the stamp.
                if (n == is.smooth_border) return;
                is.smooth_border = n;
                is.gen();
            }
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        SeekBar s = v.findViewById(R.id.seekBarAlphaScale);
        s.setMax(1000);
        s.setProgress(is.alpha_scale);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        { public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) { }
          public void onStartTrackingTouch(SeekBar seekBar) { }
          // Opacity is applied only when the finger lifts, so dragging does not start a
          // regeneration for each step.
          public void onStopTrackingTouch(SeekBar seekBar) {
              is.alpha_scale = (short) seekBar.getProgress();
              is.gen();
          } });

        SeekBar sbarRotate = v.findViewById(R.id.seekBarRotate);
        CheckBox checkBoxAny = v.findViewById(R.id.checkBoxAny);
        ImageButton imageButtonPoly = v.findViewById(R.id.imageButtonPoly);
        ImageButton imageButtonOval = v.findViewById(R.id.imageButtonOval);
        ImageButton imageButtonRect = v.findViewById(R.id.imageButtonRect);
        final CheckBox checkBoxAspectRatio = v.findViewById(R.id.checkBoxAspectRatio);
        checkBoxAspectRatio.setChecked(is.keepAspectRatio);
        Button buttonGroup = v.findViewById(R.id.buttonGroup);
        Button buttonText = v.findViewById(R.id.buttonText);
        Button buttonCropImage = v.findViewById(R.id.buttonCropImage);
        ImageView imageViewUri = v.findViewById(R.id.imageViewUri);

        boolean isOrth = is.isOrth();
        // The free-angle seek bar shows only for angles that are not multiples of 90.
        JpgEditActivity.set_vi(sbarRotate, !isOrth);
        checkBoxAny.setChecked(!isOrth);

        // Each edit button is shown only for its matching itype, because its handler casts is.obj
        // to that type.
        JpgEditActivity.set_vi(imageButtonPoly, is.itype == TpolySel);
        JpgEditActivity.set_vi(imageButtonOval, is.itype == Toval);
        JpgEditActivity.set_vi(buttonText, is.itype == Ttext);
        JpgEditActivity.set_vi(imageButtonRect, is.itype == Trect);
        JpgEditActivity.set_vi(buttonCropImage, is.itype == Turi);
        JpgEditActivity.set_vi(imageViewUri, is.itype == Turi);
        JpgEditActivity.set_vi(buttonGroup, is.itype == Tgroup);
        if (is.itype == Turi && is.bmp != null)
            imageViewUri.setImageBitmap(is.bmp);

        sbarRotate.setMax(1000);
        // The 0 to 1000 bar maps to 0 to 360 degrees with integer division: 45 degrees gives 125,
        // and 125 maps back to 45. The progress is set before the listener is attached, so this
        // does not regenerate.
        sbarRotate.setProgress(is.rotate * 1000 / 360);
        sbarRotate.setOnSeekBarChangeListener( new
              SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    short deg = (short) (progress * 360 / 1000);
                    is.set_rotate(deg);
                }
                public void onStartTrackingTouch(SeekBar seekBar) { }
                public void onStopTrackingTouch(SeekBar seekBar) {
                    short deg = (short) (seekBar.getProgress() * 360 / 1000);
                    is.set_rotate(deg);
                } });
        imageButtonPoly.setOnClickListener(v2 -> {
            PolySel o = (PolySel) is.obj;
            o.rect_mode = false;
            act.filterView.select_obj(o);
        });
        buttonText.setOnClickListener(v2 -> {
            Text o = (Text) is.obj;
            act.filterView.select_obj(o);
        });
        imageButtonOval.setOnClickListener(v2 -> {
            Oval o = (Oval) is.obj;
            act.filterView.select_obj(o);
        });
        imageButtonRect.setOnClickListener(v2 -> {
            MRect o = (MRect) is.obj;
            act.filterView.select_obj(o);
        });
        buttonGroup.setOnClickListener(v2 -> {
            Group o = (Group) is.obj;
            act.filterView.select_obj(o);
        });
        // A missing crop box is first stored as the full image, so the crop screen always gets
        // four fractions.
        buttonCropImage.setOnClickListener(v2 -> {
            Intent i = new Intent(act, JpgEditCropActivity.class);
            i.putExtra("f", (String) is.obj);
            if (is.crop == null)
                is.crop = new float[] {0, 0, 1, 1};
            i.putExtra("bb", is.crop);
            act.startActivityForResult(i, JpgEditActivity.REQ_CROP);
        });
        // Tapping the preview picks a replacement image under REQ_STAMP_IMAGE.
        imageViewUri.setOnClickListener(v2 -> {
            act.choose_image(JpgEditActivity.REQ_STAMP_IMAGE);
        });
        checkBoxAspectRatio.setOnClickListener(v2-> {
            is.keepAspectRatio = checkBoxAspectRatio.isChecked();
        });
        act.llTop.requestLayout();
    }

    /**
     * Closes the menu when no stamp is selected. Otherwise it applies flips and quarter turns, or
     * shows and syncs the free-angle bar, and always redraws.
     */
    public static void onClickImageStampMenu(JpgEditActivity act, View v) {
        int id = v.getId();
        FilterView fv = act.filterView;
        ImageStamp is = act.selected_imageStamp();
        if (is == null) {
            act.hideImageStampMenu();
            return;
        }
        switch (id) {
        case R.id.buttonFlipLeftRight:
            is.flipLeftRight();
            break;
        case R.id.buttonFlipUpDown:
            is.flipUpDown();
            break;
        case R.id.buttonOK:
            act.hideImageStampMenu();
            act.check_invalidate();
            break;
        case R.id.buttonRotate90:
            is.rotate((short) 90);
            break;
        case R.id.buttonRotateM90:
            is.rotate((short) -90);
            break;
        case R.id.checkBoxAny:
            CheckBox checkBoxAny = (CheckBox) v;
            SeekBar sbarRotate = act.viewImageStampMenu.findViewById(R.id.seekBarRotate);
            boolean anyAngle = checkBoxAny.isChecked();
            if (anyAngle) {
                sbarRotate.setMax(1000);
                sbarRotate.setProgress(is.rotate * 1000 / 360);
            }
            sbarRotate.setVisibility(anyAngle ? View.VISIBLE : View.GONE);
            break;
        }
        fv.invalidate();
    }

    /**
     * Offsets the copy diagonally by 30 times fv.tiv.scale_iv_bmp(). The copy shares obj, and its
     * constructor points the embedded object's back-reference at the copy.
     */
    ImageStamp mclone() {
        float delta = fv.tiv.scale_iv_bmp() * 30;
        ImageStamp nis = new ImageStamp(fv, obj, itype, x0 + delta, y0 + delta,
                w, h, z, flipX, flipY,
                rotate, alpha_scale, smooth_border);
        nis.opolySel = opolySel;
        nis.gen();
        return nis;
    }
    /**
     * Ignores results meant for another stamp or URI. A box within 0.001 of the full image, such
     * as {0.0005, 0, 0.9995, 1}, clears crop so gen_ skips cropping.
     */
    static void setImageCropByUrl(JpgEditActivity act, Obj obj, String suri, float[] bb) {
        if (obj.type != Obj.TypeImageStamp) {
            Util.msg(act, "obj.type!=Obj.TypeImageStamp");
            return;
        }
        ImageStamp is = (ImageStamp) obj;
        if (is.itype != Turi) {
            Util.msg(act, "is.itype != Turi");
            return;
        }
        String csuri = (String) is.obj;
        if (csuri == null || !csuri.equals(suri))
            return;
        if (bb[0] < 0.001 && bb[1] < 0.001 &&
            bb[2] > 0.999 && bb[3] > 0.999)
            is.crop = null;
        else
            is.crop = bb;
        is.gen();
    }


    static byte tobyte(String v) { return LoadState.tobyte(v); }
    static short toshort(String v) { return LoadState.toshort(v); }
    static int toint(String v) { return LoadState.toint(v); }
    static float tofloat(String v) { return LoadState.tofloat(v); }
    static boolean toboolean(String v) { return LoadState.toboolean(v); }
    /**
     * Writes the eleven common fields in order: type tag, x0, y0, w, h, z, flipX, flipY, rotate,
     * alpha_scale, smooth_border. Coordinates use fstr with the hex flag.
     */
    String _state(String type, boolean hex) {
        return String.format("%s\t%s\t%s\t%s\t%s\t%d\t%s\t%s\t%d\t%d\t%d",
            type, fstr(x0, hex), fstr(y0, hex),
            fstr(w, hex), fstr(h, hex), z,
            b2str(flipX), b2str(flipY), rotate, alpha_scale, smooth_border);
    }

    /**
     * A URI line puts the URI in field 1, shifting the rest by one, and ends with four crop
     * fractions, full when crop is null. Other types append the embedded object's state after the
     * eleven common fields, which is why parseState decodes embedded objects from index 11.
     */
    @Override
    String state(boolean hex) {
        if (itype == TpolySel) {
            String  s = _state(IPS, hex);
            s += ((PolySel) obj).gen_Poly_str(hex);
            return s;
        } else if (itype == Turi) {
            String suri = (String) obj;
            float[] bb = crop;
            if (bb == null)
                bb = new float[] {0, 0, 1, 1};
            return String.format("%s\t%s\t%s\t%s\t%s\t%s\t%d\t%s\t%s\t%d\t%d\t%d\t%f\t%f\t%f\t%f", 
                I, suri, fstr(x0, hex), fstr(y0, hex),
                fstr(w, hex), fstr(h, hex), z,
                b2str(flipX), b2str(flipY), rotate, alpha_scale, smooth_border,
                bb[0], bb[1], bb[2], bb[3]);
        } else if (itype == Ttext) {
            Text t = (Text) obj;
            return _state(ITXT, hex) + "\t" +
                t.state(hex);
        } else if (itype == Toval) {
            Oval o = (Oval) obj;
            return _state(IOV, hex) + "\t" +
                o.state(hex);
        } else if (itype == Trect) {
            MRect r = (MRect) obj;
            return _state(IRE, hex) + "\t" +
                r.state(hex);
        } else if (itype == Tgroup) {
            Group gr = (Group) obj;
            return _state(IGR, hex) + "\t" +
                gr.state(hex);
        }
        else
            return null;
    }
    /**
     * For embedded types, the object is parsed first from fields 11 onward and kept in
     * fv.selected_obj while the matching fv.addImageStamp call runs, then cleared. URI lines may
     * be shorter: fields past 7 give flips and rotation, past 10 alpha, past 11 smoothing and past
     * 12 a crop box from fields 12 to 15. An unknown tag returns null.
     */
    static ImageStamp parseState(
            ArrayList<Obj> os, int pos,
            FilterView fv, String s[], boolean hex) {
        ImageStamp is = null; 
        String type = s[0];
        JpgEditActivity act = fv.act;
        if (type.equals(I)) {
            float[] bb = null;
            String suri = s[1];
            float x = LoadState.todim(act, s[2], hex);
            float y = LoadState.todim(act, s[3], hex);
            float width = LoadState.todim(act, s[4], hex);
            float height = LoadState.todim(act, s[5], hex);
            short zOrder = toshort(s[6]);
            boolean flipX = false, flipY = false;
            short rotate = 0; 
            if (s.length > 7) {
                flipX = toboolean(s[7]);
                flipY = toboolean(s[8]);
                rotate = toshort(s[9]);
            }
            short alpha_scale = 1000;
            if (s.length > 10) {
                alpha_scale = toshort(s[10]);
            }
            byte smooth_border = 0;
            if (s.length > 11) {
                smooth_border = tobyte(s[11]);
            }
            if (s.length > 12) {
                bb = new float[4];
                for (int j = 0; j < 4; j++)
                    bb[j] = tofloat(s[j + 12]);
            }
            is = fv.addImageStamp(os, pos, suri, x, y, width, height, zOrder,
                flipX, flipY, rotate, alpha_scale, smooth_border, bb);
        } else if (type.equals(IPS)) {
            PolySel o = new PolySel(fv);
            PolySel.add_Poly_str(fv, o, s, 11, hex);
            fv.selected_obj = o;
            float x = LoadState.todim(act, s[1], hex);
            float y = LoadState.todim(act, s[2], hex);
            float width = LoadState.todim(act, s[3], hex);
            float height = LoadState.todim(act, s[4], hex);
            short zOrder = toshort(s[5]);
            boolean flipX = toboolean(s[6]), flipY = toboolean(s[7]);
            short rotate = toshort(s[8]);
            short alpha_scale = toshort(s[9]);
            byte smooth_border = tobyte(s[10]);
            is = fv.addImageStampPS(os, pos, x, y, width, height, zOrder,
                flipX, flipY, rotate, alpha_scale, smooth_border);
            fv.selected_obj = null;
        } else if (type.equals(ITXT)) {
            fv.selected_obj = Text.parseState(os, -1, fv,
                    Arrays.copyOfRange(s, 11, s.length), hex);
            float x = LoadState.todim(act, s[1], hex);
            float y = LoadState.todim(act, s[2], hex);
            float width = LoadState.todim(act, s[3], hex);
            float height = LoadState.todim(act, s[4], hex);
            short zOrder = toshort(s[5]);
            boolean flipX = toboolean(s[6]), flipY = toboolean(s[7]);
            short rotate = toshort(s[8]);
            short alpha_scale = toshort(s[9]);
            byte smooth_border = tobyte(s[10]);
            is = fv.addImageStampText(os, pos, x, y, width, height, zOrder,
                flipX, flipY, rotate, alpha_scale, smooth_border);
            fv.selected_obj = null;

        } else if (type.equals(IOV)) {
            fv.selected_obj = Oval.parseState(os, -1, fv,
                    Arrays.copyOfRange(s, 11, s.length), hex);
            float x = LoadState.todim(act, s[1], hex);
            float y = LoadState.todim(act, s[2], hex);
            float width = LoadState.todim(act, s[3], hex);
            float height = LoadState.todim(act, s[4], hex);
            short zOrder = toshort(s[5]);
            boolean flipX = toboolean(s[6]), flipY = toboolean(s[7]);
            short rotate = toshort(s[8]);
            short alpha_scale = toshort(s[9]);
            byte smooth_border = tobyte(s[10]);
            is = fv.addImageStampOval(os, pos, x, y, width, height, zOrder,
                flipX, flipY, rotate, alpha_scale, smooth_border);
            fv.selected_obj = null;

        } else if (type.equals(IRE)) {
            fv.selected_obj = MRect.parseState(os, -1, fv,
                    Arrays.copyOfRange(s, 11, s.length), false, hex);
            float x = LoadState.todim(act, s[1], hex);
            float y = LoadState.todim(act, s[2], hex);
            float width = LoadState.todim(act, s[3], hex);
            float height = LoadState.todim(act, s[4], hex);
            short zOrder = toshort(s[5]);
            boolean flipX = toboolean(s[6]), flipY = toboolean(s[7]);
            short rotate = toshort(s[8]);
            short alpha_scale = toshort(s[9]);
            byte smooth_border = tobyte(s[10]);
            is = fv.addImageStampMRect(os, pos, x, y, width, height, zOrder,
                flipX, flipY, rotate, alpha_scale, smooth_border);
            fv.selected_obj = null;

        } else if (type.equals(IGR)) {
            fv.selected_obj = Group.parseState(os, -1, fv,
                    Arrays.copyOfRange(s, 11, s.length));
            float x = LoadState.todim(act, s[1], hex);
            float y = LoadState.todim(act, s[2], hex);
            float width = LoadState.todim(act, s[3], hex);
            float height = LoadState.todim(act, s[4], hex);
            short zOrder = toshort(s[5]);
            boolean flipX = toboolean(s[6]), flipY = toboolean(s[7]);
            short rotate = toshort(s[8]);
            short alpha_scale = toshort(s[9]);
            byte smooth_border = tobyte(s[10]);
            is = fv.addImageStampGroup(os, pos, x, y, width, height, zOrder,
                flipX, flipY, rotate, alpha_scale, smooth_border);
            fv.selected_obj = null;
        }
        return is;
    }
    /**
     * On a size change with keepAspectRatio, a known ratio and a rotation of 0, 90, 180 or 270,
     * one side shrinks to fit the ratio, inverted for quarter turns. With origRatio 2, a 300x100
     * request at 0 degrees has ratio 3, so width drops to 200; at 90 degrees the ratio is 0.5, so
     * width drops to 50. With an unchanged size it only moves and returns false.
     */
    boolean set_(float x0, float y0, float width, float height) {
            if (width != this.w || height != this.h) {
                int r45 = rotate % 180;
                if (keepAspectRatio && origRatio > 0 &&
                    (r45 == 0 || r45 == 90)) {
                    float myr = origRatio;
                    if (r45 != 0) myr = 1 / myr;
                    float cratio = width / height;
                    if (cratio < myr) {
                        height = width / myr;
                    } else if (cratio > myr) {
                        width = height * myr;
                    }
                }
                this.x0 = x0; this.y0 = y0;
                this.w = width; this.h = height;
                this.x1 = this.x0 + this.w;
                this.y1 = this.y0 + this.h;
                return true;
            }

            move(x0, y0, false);
            return false;
    }
    /**
     * Regenerates only when the size changed, since a move alone leaves the bitmap valid.
     */
    @Override
    void set(float x0, float y0, float width, float height) {
        boolean changed = set_(x0, y0, width, height);
        if (fv != null && changed)
            gen();
    }
    /**
     * URI stamps have no outline; others take the embedded object's.
     */
    @Override
    String get_outlines(float l, float t) {
        return itype == Turi ? "" :
            ((Obj) obj).get_outlines(l, t);
    }

    /**
     * Stops all workers, then recycles tbmp unless it is the same bitmap as bmp, so nothing is
     * recycled twice. bmp is kept when it is the fallback icon. The embedded object is destroyed
     * last.
     */
    @Override
    void onDestory() {
        stop_thread_all("onDestroy imagestamp");
        if (tbmp == bmp)
            tbmp = null;
        else if (tbmp != null) {
            tbmp.recycle();
            tbmp = null;
        }
        if (bmp != null && !invalidUri) {
            bmp.recycle();
            bmp = null;
        }
        if (obj instanceof Obj)
            ((Obj) obj).onDestory();
    }
    /**
     * Ignored for non-URI stamps; the new source is loaded by regeneration.
     */
    void setUri(String suri) {
        if (this.itype != Turi) return;
        this.obj = suri;
        gen();
    }
    void setUri(Uri uri) {
        setUri(uri.toString());
    }
    /**
     * Copies the embedded object shifted by dx, dy; URI stamps give null.
     */
    @Override
    Obj copyPS(float dx, float dy) {
        if (this.obj != null && this.itype != Turi)
            return ((Obj) this.obj).copyPS(dx, dy);
        return null;
    }

    /**
     * Called once per alpha worker with that worker's index cpun among ncpu, and the ratio
     * scale_n/scale_d taken from alpha_scale/1000.
     */
    private native void alphaScale(Thread thread, Bitmap bmp,
            int cpun, int ncpu, int scale_n, int scale_d);
}
