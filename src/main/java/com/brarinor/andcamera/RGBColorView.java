/*
 * Draws a 256 by 256 slice of RGB space: one channel is held at a fixed value while the other two
 * run from 0 to 255, across and upward. set_color chooses the slice and refills the bitmap on a
 * background thread, first waiting for any earlier fill to stop, then posts a redraw to the UI
 * thread. onDraw stretches the bitmap over the whole view, and getPix maps a view coordinate back
 * to a bitmap pixel for color picking.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RGBColorView extends View {
    Bitmap bmp ;
    /**
     * mcolor is one of mR, mG or mB, the held channel; fixedColor is that channel's value, 0..255.
     */
    int  mcolor, fixedColor;
    static final int mR = 0,
              mG = 1,
              mB = 2;
    Context act;
    /**
     * One pixel per channel level, so a pixel's column and flipped row are directly the two free
     * channel values.
     */
    final int CSZ = 256;
    Rect src =  new Rect(0,0,CSZ,CSZ),
         dst =  new Rect();
    Paint paint;
    public RGBColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bmp = Bitmap.createBitmap(CSZ,CSZ,Bitmap.Config.ARGB_8888);
        init();
        act = context;
    }
    void init() {
        paint = new Paint();
        paint.setAntiAlias(false); // one opaque pixel per point: new Paint() smooths since Android 12
        paint.setColor(Color.rgb(255,0,0));
        set_color(mR, 127);

    }
    Thread thread;
    /**
     * Interrupting and joining the earlier fill thread means a new fill does not start while the
     * previous one is still drawing into bmp.
     */
    void set_color(int c, int v) {
        mcolor = c;
        fixedColor = v;
        Thread old = thread; // read once: the fill thread clears the field when it ends
        if (old !=null) {
            old.interrupt();
            try {
                old.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                short x,y;
                int color;
                Canvas cv = new Canvas(bmp);

                // fill the plane of the two free channels, the chosen channel stays at fixedColor
                for (y = 0; y < CSZ; y++) {
                    // Interruption is checked once per row, so a cancelled fill stops within one
                    // row of 256 points.
                    if (thread.isInterrupted()) return;
                    for (x = 0; x < CSZ; x++) {
                        if (mcolor == mR)
                            color = Color.rgb(fixedColor, x, y);
                        else
                        if (mcolor == mG)
                            color = Color.rgb(x, fixedColor, y);
                        else
                            color = Color.rgb(x,y, fixedColor);
                        paint.setColor(color);
                        cv.drawPoint(x, CSZ - 1 - y, paint);

                    }
                }
                // invalidate has to run on the UI thread, so it is posted only when the context is
                // an Activity.
                if (act instanceof Activity) {
                    ((Activity) act).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }
                thread = null;

            }
        });
        thread.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas != null)
            super.onDraw(canvas);
        // dst spans the full view, so the square bitmap is scaled to the view's size, unevenly if
        // the view is not square.
        dst.right = getWidth();
        dst.bottom = getHeight();
        dst.top = dst.left = 0;
        canvas.drawBitmap(bmp, src, dst, paint);
    }

    /**
     * Scales view coordinates to bitmap coordinates; for example, in a 512-wide view, x=300 gives
     * 300*256/512 = 150.
     */
    int getPix(int x, int y) {
        int ex,ey, bx, by;
        ex = getWidth();
        ey = getHeight();
        bx = bmp.getWidth();
        by = bmp.getHeight();
        bx = x * bx / ex;
        by = y * by / ey;
        return bmp.getPixel(bx, by);
    }
}
