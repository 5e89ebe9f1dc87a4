/*
 * Shows a bottom panel on JpgEditActivity for setting act.rotate_degrees with a text field and a
 * seek bar. Both controls are kept in step, and act.refresh() is called after each change. The
 * seek bar runs from 0 to 1000 and maps linearly to 0..360 degrees. show() creates the panel and
 * stores it in act.rotateAnyAngle; OK removes the panel, calls act.set_llTB_fit(true), resizes the
 * filter view and clears that field.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class RotateAnyAngle {
    JpgEditActivity act;
    /**
     * The bar has 1000 steps spread over 360 degrees, so it is finer than whole degrees.
     */
    final int SeekMax = 1000;
    final short maxDegrees = 360;
    View top;
    RotateAnyAngle(JpgEditActivity act) {
        this.act = act;
        LinearLayout layout;
        LayoutInflater layoutInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) layoutInflater.inflate(R.layout.rotate_any_angle, null);
        top = layout;
        EditText editText = layout.findViewById(R.id.editText);
        SeekBar seekBar  = layout.findViewById(R.id.seekBar);
        seekBar.setMax(SeekMax);
        act.set_llTB_fit(false);
        act.set_bottomDialog(layout);

        Button b = layout.findViewById(R.id.buttonOK);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.remove_bottomDialog();
                act.set_llTB_fit(true);
                PGcolorAdj.resize_tiv(act.filterView);
                act.rotateAnyAngle = null;
            }
        });

        editText.setText(Short.toString(act.rotate_degrees));
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter applies the typed value, moves the bar to match, and returns true so the
                // key is consumed; other keys go to the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    act.rotate_degrees = ShiftScale.toShort(editText);
                    seekBar.setProgress(degree2seek(act.rotate_degrees));
                    act.refresh();
                    return true;
                }
                return false;
            }
        });

        seekBar.setProgress(degree2seek(act.rotate_degrees));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Integer math truncates: progress 251 gives 251*360/1000 = 90.
                act.rotate_degrees = (short)(seekBar.getProgress() * maxDegrees / SeekMax);
                editText.setText(Short.toString(act.rotate_degrees));
                act.refresh();
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
    }
    /**
     * Inverse of the mapping above; 90 degrees gives 90*1000/360 = 250, and 360 gives 1000, the
     * bar's end.
     */
    short degree2seek(int degrees) {
        return (short)(degrees * SeekMax / maxDegrees);
    }

    static void show(JpgEditActivity act) {
        act.rotateAnyAngle = new RotateAnyAngle(act);
    }
}
