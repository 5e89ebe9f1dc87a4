/*
 * Builds a panel of four text-field and seek-bar pairs that edit JpgEditActivity's horizontal and
 * vertical scale (inScaleW, inScaleH) and shift (inShiftX, inShiftY), and attaches it to
 * act.llTop. Each pair mirrors one activity field. Pressing Enter in the text field, or releasing
 * the bar, writes the value to the activity, updates the other control through the conversion
 * helpers and calls act.refresh(). Shift bars are offset by origW or origH so that negative shifts
 * fit on a non-negative bar. Scale bars use a split mapping centred on 1. The panel stays until OK
 * removes it and sets act.shiftScale back to null.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

public class ShiftScale {
	JpgEditActivity act;
	View top;
	/**
	 * Range of both scale bars. The midpoint ScaleSeekMax2 (500) stands for scale 1.
	 */
	final int ScaleSeekMax=1000;
	final int ScaleSeekMax2=ScaleSeekMax/2;
	/**
	 * Each half of a scale bar spans maxScale: the right end gives 1+10 = 11 and the left end
	 * gives 1/11.
	 */
	final float maxScale=10;

	/**
	 * A shift bar runs from 0 to 2*origW, so shift -origW sits at 0 and shift 0 sits at the
	 * middle. For example, with origW=4000 a shift of -250 gives progress 3750.
	 */
	int shiftToSeekH(int v){
		return v + act.origW;
	}
	/**
	 * Inverse of shiftToSeekH. Progress 0..2*origW becomes -origW..origW before the cast to short.
	 */
	short seekToShiftH(int v){
		return (short)(v - act.origW);
	}
	int shiftToSeekV(int v){
		return v + act.origH;
	}
	short seekToShiftV(int v){
		return (short)(v - act.origH);
	}
	/**
	 * Returns 0 for empty text, non-integer text or values outside the short range, since
	 * parseShort throws in each case.
	 */
	static short toShort(EditText editText){
		String text = editText.getText().toString();
		try {
			return Short.parseShort(text);
		}catch (Exception e){
			return 0;
		}
	}
	/**
	 * The constructor adds the panel to act.llTop. The OK button clears act.shiftScale again.
	 */
	static void show(JpgEditActivity act) {
		act.shiftScale = new ShiftScale(act);
	}
	/**
	 * Values below 1 are mapped through their reciprocal, so halving and doubling get equal travel
	 * on either side of centre. For v=0.5: 1/v-1 = 1, and (1-0.1)*500 = 450. For v=2: (1+0.1)*500
	 * = 550. For v=1: 500.
	 */
	int scaleToSeek(float v){
		if(v<1){
			return (int)((1-((1/v)-1)/maxScale)*ScaleSeekMax2);
		}else{
			return (int)((1+(v-1)/maxScale)*ScaleSeekMax2);
		}
	}
	/**
	 * Inverse of scaleToSeek. Seek 450 gives 1/(1+0.1*10) = 0.5, seek 0 gives 1/11 and seek 1000
	 * gives 11, so the result stays positive for every seek in 0..1000.
	 */
	float seekToScale(int seek){
		if(seek<ScaleSeekMax2){
			return 1/(1+(1-(float)seek/ScaleSeekMax2)*maxScale);
		}else{
			return 1+((float)seek/ScaleSeekMax2-1)*maxScale;
		}
	}
	ShiftScale(final JpgEditActivity act) {
		this.act=act;
		LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		top = inflater.inflate(R.layout.shift_scale ,null);
		final EditText editTextHScale = top.findViewById(R.id.editTextHScale);
		final EditText editTextVScale = top.findViewById(R.id.editTextVScale);
		final EditText editTextHShift = top.findViewById(R.id.editTextHShift);
		final EditText editTextVShift = top.findViewById(R.id.editTextVShift);
		final SeekBar seekBarHScale = top.findViewById(R.id.seekBarHScale);
		final SeekBar seekBarVScale = top.findViewById(R.id.seekBarVScale);
		final SeekBar seekBarHShift = top.findViewById(R.id.seekBarHShift);
		final SeekBar seekBarVShift = top.findViewById(R.id.seekBarVShift);
		// All four maximums are set before any setProgress call below, because progress is held to
		// the bar's current max and the shift ranges depend on the image size.
		seekBarHScale.setMax(ScaleSeekMax);
		seekBarVScale.setMax(ScaleSeekMax);
		seekBarVShift.setMax(act.origH*2);
		seekBarHShift.setMax(act.origW*2);
		// Paired with set_llTB_fit(true) in the OK handler, which also removes the panel again.
		act.set_llTB_fit(false);
		act.llTop.addView(top);
		Button buttonOK=top.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Undoes the constructor's additions, reruns sizing of act.filterView and drops
				// the activity's reference, so the next show() builds a fresh panel.
				act.llTop.removeView(top);
				act.set_llTB_fit(true);

				PGcolorAdj.resize_tiv(act.filterView);

				act.shiftScale =null;
			}
		});
		editTextHScale.setText(String.format("%.3f",act.inScaleW));
		editTextHScale.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				// Only Enter's key-down is consumed. Every other key returns false so that
				// ordinary typing still reaches the field.
				if(keyEvent.getAction()== KeyEvent.ACTION_DOWN){
					if (i ==KeyEvent.KEYCODE_ENTER) {
						act.inScaleW = Text.toFloat(editTextHScale);
						// Keeps the bar in step with the typed value before the image is
						// refreshed.
						seekBarHScale.setProgress(scaleToSeek(act.inScaleW));
						act.refresh();
						return true;
					}else {
						return false;
					}
				}else {
					return false;
				}
			}
		});
		seekBarHScale.setProgress(scaleToSeek(act.inScaleW));
		seekBarHScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Only the release is handled, so dragging changes nothing in the activity and
			// refresh() runs once per gesture.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				act.inScaleW =seekToScale(seekBar.getProgress());
				editTextHScale.setText(String.format("%.3f",act.inScaleW));
				act.refresh();
			}
		});
		editTextVScale.setText(String.format("%.3f", act.inScaleH));
		editTextVScale.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if(keyEvent.getAction()== KeyEvent.ACTION_DOWN){
					if (i ==KeyEvent.KEYCODE_ENTER) {
						act.inScaleH = Text.toFloat(editTextVScale);
						seekBarVScale.setProgress(scaleToSeek(act.inScaleH));
						act.refresh();
						return true;
					}else {
						return false;
					}
				}else {
					return false;
				}
			}
		});
		seekBarVScale.setProgress(scaleToSeek(act.inScaleH));
		seekBarVScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				act.inScaleH =seekToScale(seekBar.getProgress());
				editTextVScale.setText(String.format("%.3f", act.inScaleH));
				act.refresh();
			}
		});
		editTextHShift.setText(Short.toString(act.inShiftX));
		editTextHShift.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if(keyEvent.getAction()== KeyEvent.ACTION_DOWN){
					if (i ==KeyEvent.KEYCODE_ENTER) {
						// Text that toShort cannot parse becomes a shift of 0, and the bar moves
						// to its middle.
						act.inShiftX = toShort(editTextHShift);
						seekBarHShift.setProgress(shiftToSeekH(act.inShiftX));
						act.refresh();
						return true;
					}else {
						return false;
					}
				}else {
					return false;
				}
			}
		});
		// Initial progress comes from the current activity shift; this runs after setMax(origW*2)
		// above.
		seekBarHShift.setProgress(shiftToSeekH(act.inShiftX));
		seekBarHShift.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				act.inShiftX =seekToShiftH(seekBar.getProgress());
				editTextHShift.setText(Short.toString(act.inShiftX));
				act.refresh();
			}
		});
		editTextVShift.setText(Short.toString(act.inShiftY));
		editTextVShift.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if(keyEvent.getAction()== KeyEvent.ACTION_DOWN){
					if (i ==KeyEvent.KEYCODE_ENTER) {
						act.inShiftY = toShort(editTextVShift);
						seekBarVShift.setProgress(shiftToSeekV(act.inShiftY));
						act.refresh();
						return true;
					}else {
						return false;
					}
				}else {
					return false;
				}
			}
		});
		seekBarVShift.setProgress(shiftToSeekV(act.inShiftY));
		seekBarVShift.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The converted value is written back to the text field so both controls show the
				// same shift.
				act.inShiftY =seekToShiftV(seekBar.getProgress());
				editTextVShift.setText(Short.toString(act.inShiftY));
				act.refresh();
			}
		});
	}
}
