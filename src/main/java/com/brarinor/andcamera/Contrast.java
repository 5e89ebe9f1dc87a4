/*
 * Keeps a contrast factor for the JPEG editor and applies it to the activity's bitmap with a
 * native pass run on a background thread. When the pass returns, a UI-thread task calls
 * post_cascade on the activity, unless stop_run_contrast_bg has cleared the thread first. The
 * seek-bar panel maps slider progress 0..1000 to factors exp(-3)..exp(3) and hands each new value
 * to a ChangeCB. The default callback stores the value, stops any running pass and refreshes the
 * activity.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class Contrast {
    JpgEditActivity act;
    float contrast;
    Thread thread;
    static final String CONTRAST_KEY = "contrast";
    Contrast(JpgEditActivity act, float contrast) {
        this.act = act;
        this.contrast = contrast;
    }
    Contrast(JpgEditActivity act) {
        // A factor of 1.0 is the value that run_contrast treats as needing no native pass.
        contrast = 1.0f; this.act = act;
    }
    private native void contrastProc(Thread thread, Bitmap bmp, float contrast);
    //
    // in background
    void run_contrast() {
        // Returns before calling native code when the factor is exactly 1.0, so the bitmap is left
        // as it is.
        if(contrast == 1.0f) return;
        contrastProc(thread, act.jpg_bmp, contrast);
    }
    void run_contrast_bg() {
        // The field is assigned before start(), so the UI task below and stop_run_contrast_bg both
        // see this thread.
        thread = (new Thread(new Runnable() {
            public void run() {
                run_contrast();
                act.runOnUiThread(new Runnable() { 
                    public void run() {
                        // A null field means stop_run_contrast_bg already joined and cleared the
                        // thread, so the cascade is not posted for a cancelled run.
                        if(thread == null) return;
                        act.post_cascade("run_contrast_bg");
                        thread = null;
                    }
                }); 
            }
        })); thread.start();
    }
    void stop_run_contrast_bg() {
        // Does nothing when no pass was started or the thread has already finished.
        if(thread == null || !thread.isAlive()) return;
        thread.interrupt();
        // Interrupts and then blocks until the native pass returns; an interrupt of this waiting
        // thread is only printed.
        try { thread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
        // Clearing the field makes any UI task still queued by the stopped thread return without
        // posting the cascade.
        thread = null;
    }
    //
    static void dispInteMulti(TextView tv, float val) { tv.setText(String.format("%.2f", val)); }
    /**
     * Receives each new contrast factor produced by the slider.
     */
    interface ChangeCB { void cb(float inte); }
    // show_contrast_seekbar
    static void showContrastSeekBar(final JpgEditActivity act, final Contrast contrast, final ChangeCB cb, boolean disp_cancel) {
        // No panel is shown while the toolbar layout is gone.
        if(act.llTB.getVisibility()==View.GONE) return;
        // Both buttons undo this by calling set_llTB_fit with true after removing the panel.
        act.set_llTB_fit(false, disp_cancel);
        //
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout view_color_adj = (LinearLayout) inflater.inflate(R.layout.jpg_edit_contrast, null);
        act.llTop.addView(view_color_adj);
        //
        final float inte = contrast.contrast;
        //
        SeekBar seekBarMulti = view_color_adj.findViewById(R.id.seekBarMulti);
        seekBarMulti.setMax(1000);
        // Inverse of the listener's mapping: p = (ln(inte) + 3) / 6 * 1000, so 1.0 gives 500 and
        // exp(3) (about 20.09) gives 1000; the SeekBar keeps progress within 0..max.
        int p = (int)((Math.log(inte)-(-3.0))/(3.0+3.0)*1000.0);
        seekBarMulti.setProgress(p);
        //
        final TextView textViewMutliVal = view_color_adj.findViewById(R.id.textViewMultiVal);
        dispInteMulti(textViewMutliVal, inte);
        //
        Button buttonCancel = view_color_adj.findViewById(R.id.buttonCancel);
        Util.set_vi(buttonCancel, disp_cancel);
        // set listeners
        seekBarMulti.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStopTrackingTouch(SeekBar arg0) {  }
            @Override public void onStartTrackingTouch(SeekBar arg0) {  }
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                // Progress 500 gives exp(0) = 1.0, 250 gives exp(-1.5) (about 0.22), 1000 gives
                // exp(3) (about 20.09).
                float i = (float)Math.exp(-3.0f + (6.0f*arg0.getProgress())/1000.0f);
                dispInteMulti(textViewMutliVal, i);
                cb.cb(i);
            }
        });
        //
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                // Cancel drops the activity's Contrast object altogether, not just the slider
                // value, then redraws.
                act.contrast = null;
                act.llTop.removeView(view_color_adj);
                act.set_llTB_fit(true, disp_cancel);
                act.refresh();
            }
        });
        view_color_adj.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                // OK keeps the last factor passed to the callback and only removes the panel.
                act.llTop.removeView(view_color_adj); act.set_llTB_fit(true, disp_cancel);
            }
        });
    }
    static void showContrastSeekBar(final JpgEditActivity act) {
        showContrastSeekBar(act, act.contrast, new ChangeCB() {
            @Override	public void cb(float inte) {
                // Stops any running pass before the refresh, so the stopped thread's cascade is
                // skipped.
                act.contrast.contrast = inte; act.contrast.stop_run_contrast_bg(); act.refresh(); }
        }, true);
    }
}
