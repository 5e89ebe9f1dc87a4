/*
 * Holds a brightness and contrast setting as a multiplier and an offset, and applies it to
 * act.jpg_bmp through a native routine. gen starts a coordinating thread, which runs one worker
 * per act.cpuN and waits for all of them. Unless that thread was interrupted, it then posts an
 * "Intensity" cascade on the UI thread. stop_thread interrupts and joins the workers first, then
 * the coordinator. The static helpers build a seek-bar panel that reports each change through
 * ChangeCB.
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

import java.util.ArrayList;

// brightness and contrast
public class Intensity { 
	static final String INTENSITY_KEY = "intensity";

	/**
	 * The panel keeps multi within 0..3 and shift within -255..255.
	 */
	float multi = 1.0f;
	int shift = 0;
	JpgEditActivity act;
	/**
	 * Coordinating thread; non-null only from gen until stop_thread finishes.
	 */
	Thread thread;
    Thread[] threads;

	interface ChangeCB{
        void cb_multi(float val);
        void cb_shift(int val);
    }
	Intensity(JpgEditActivity act){
		this.act = act;
	}
	/**
	 * Text is the multiplier, then an optional offset; without a second field the current shift
	 * stays.
	 */
	void parse(String iline){
		String sa[] = iline.split("\t");
		multi = Float.parseFloat(sa[0]);
		if (sa.length > 1)
			shift = Integer.parseInt(sa[1]);
	}
	String state(){
		return multi + "\t" + shift;
	}
	/**
	 * Each worker passes its own Thread, its index and the worker count to the native routine.
	 */
	private native void genSub(Thread thread, Bitmap jpg_bmp, int cpu, int cpuN, float multi, int shift);
	void run_thread(){
        byte cpuN = act.cpuN;
        for(int i = 0; i < cpuN; i++){
            final int cpu = i;
            threads[i]=new Thread(new Runnable(){
                @Override
                public void run(){
                    // Reads multi and shift when the worker starts, not when gen was called.
                    genSub(threads[cpu], act.jpg_bmp, cpu, cpuN, multi, shift);
                }
            });
            threads[i].start();
        }
        for(int i = 0; i < cpuN; i++){
            if (threads[i] == null)
                continue;
            try {
                threads[i].join();
            }catch (Exception e){
                // the join cleared the interrupt, which gen's worker reads to drop the result
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        }
    }
    void stop_thread() {
        // With no running coordinator there is nothing to stop.
        if (thread == null || thread.isAlive() == false)
            return;
        for(int i = 0; i < threads.length; i++){
            if (threads[i] == null || threads[i].isAlive() == false)
                continue;
            threads[i].interrupt();
            try{
                threads[i].join();
            }catch(Exception e){}
        }
        thread.interrupt();
        try {
            thread.join();
        } catch (Exception e) {
        }
        // Clearing the field makes the next gen allocate a fresh worker array.
        thread = null;
    }
    void gen() {
        // The worker array is sized only when no coordinator is recorded; otherwise the old array
        // is reused.
        if (thread == null){
            threads = new Thread[act.cpuN];
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                run_thread();
                // An interrupt from stop_thread means the result is dropped and no cascade is
                // posted.
                if (thread != null){
                    if (thread.isInterrupted())
                        return;
                }
                act.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        act.post_cascade("Intensity");
                    }
                });
            }
        });
        thread.start();
    }
	static void dispInteShift(TextView tv, int shift){
		tv.setText(Integer.toString(shift));
	}
	static void dispInteMulti(TextView tv, float multi){
		// Two decimals, so 1.5 shows as "1.50".
		tv.setText(String.format("%.2f", multi));
	}

	/**
	 * Copies sharp_level and colorfulness from blur to every selected Blur of the same btype, then
	 * runs the pending blurs over the whole selection.
	 */
	static void run_list(final JpgEditActivity act, final Blur blur){
		ArrayList<Obj> objList = act.get_sel_list();
		if (objList == null)
            return;
	    for(Obj obj: objList){
            if (obj.type != Obj.TypeBlur)
                continue;
            Blur b = (Blur)obj;
            if (b.btype != blur.btype)
                continue;
            b.sharp_level = blur.sharp_level;
            b.colorfulness = blur.colorfulness;
        }
		Blur.run_pending(act.filterView, objList);
	}
	static void showIntensitySeekBar(final JpgEditActivity act, float multi, int shift, final ChangeCB cb, final boolean cancel){
		// Nothing is shown while the toolbar is hidden.
		if (act.llTB.getVisibility() == View.GONE)
			return;
		act.set_llTB_fit(false, cancel);
        LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout view_color_adj = (LinearLayout)inflater.inflate(R.layout.jpg_edit_intensity, null);
		act.llTop.addView(view_color_adj);

		SeekBar sb_shift = view_color_adj.findViewById(R.id.seekBarPlus);
        // Offset maps to progress 0..510 by adding 255, so -20 sits at 235.
        sb_shift.setMax((255+0)*2);
        sb_shift.setProgress(shift+255);
		final TextView textViewPlusVal = view_color_adj.findViewById(R.id.textViewPlusVal);
		dispInteShift(textViewPlusVal, shift);

		final SeekBar sb_multi = view_color_adj.findViewById(R.id.seekBarMulti);
		sb_multi.setMax(1000);
		// Multiplier maps to 0..1000 over 0..3: 1.0 gives 333, which reads back as 0.999 and shows
		// "1.00".
		sb_multi.setProgress((int)(multi / 3.0f * 1000.0f));
		final TextView textViewMutliVal = view_color_adj.findViewById(R.id.textViewMultiVal);
		dispInteMulti(textViewMutliVal, multi);
		Button buttonCancel = view_color_adj.findViewById(R.id.buttonCancel);
        Util.set_vi(buttonCancel, cancel);
        // The initial progress is set before the listeners are attached, so opening the panel
        // fires no callbacks.
        sb_shift.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int shift = seekBar.getProgress() - 255;
                dispInteShift(textViewPlusVal, shift);
                cb.cb_shift(shift);
            }

            @Override
			public void onStartTrackingTouch(SeekBar p1) {
            }

             @Override
			public void onStopTrackingTouch(SeekBar p1) {
            }
        });
		sb_multi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float multi = seekBar.getProgress() * 3.0f / 1000.0f;
				dispInteMulti(textViewMutliVal, multi);
                cb.cb_multi(multi);
            }

            @Override
			public void onStartTrackingTouch(SeekBar p1) {
            }

            @Override
			public void onStopTrackingTouch(SeekBar p1) {
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				// Cancel drops the whole intensity setting, not just the latest change, then
				// removes the panel and refreshes.
				act.intensity = null;
				act.llTop.removeView(view_color_adj);
                act.set_llTB_fit(true, cancel);
				act.refresh();
            }
        });
		Button buttonOK = view_color_adj.findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(new View.OnClickListener() {
              @Override
			  public void onClick(View v) {
                // OK only closes the panel; the values were already applied as the bars moved.
                act.llTop.removeView(view_color_adj);
                act.set_llTB_fit(true, cancel);
            }
        });
	}
	static void showIntensitySeekBar(final JpgEditActivity act, final Intensity inte){
		// Writes each change into inte and refreshes; the cancel button is offered.
		showIntensitySeekBar(act, inte.multi, inte.shift, new ChangeCB(){
			@Override
			public void cb_multi(float multi) {
				inte.multi = multi;
				act.refresh();
			}

			@Override
			public void cb_shift(int shift) {
				inte.shift = shift;
				act.refresh();
			}
		}, true);
	}

}
