/*
 * Lets the user pick an ARGB color and hands it back to the activity that started this one. The
 * color starts from the COLOR extra, or opaque black if there are no extras. set_current_color is
 * the only code that writes current_color; it pushes the four channels into the text fields, the
 * seek bars and the preview view. The user can type a channel and press Enter, release a seek bar,
 * or tap the RGBColorView plane, where a confirmed tap becomes a pixel lookup. OK puts
 * current_color into the launching intent, and the value survives activity recreation through
 * onSaveInstanceState.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

public class RGBColorActivity extends Activity {
    /**
     * current_color is the value OK returns; old_color is the incoming color and is only read
     * during onCreate.
     */
    int current_color, old_color;
    static String COLOR = "COLOR";

    RGBColorView rgbColorView;
    SeekBar seekBarA, seekBarR, seekBarG, seekBarB;
    EditText editTextA, editTextR, editTextG, editTextB;
    View viewColorCurrent;
    GestureDetector mDetector;

    /**
     * Hex output is unpadded lowercase, so 10 becomes "a" and 255 becomes "ff"; readValue parses
     * the same base back.
     */
    String v2s(int v) {

        return SettingsJpgEdit.colorSelHex ?  Integer.toHexString(v) : Integer.toString(v); // hex or decimal, depending on SettingsJpgEdit.colorSelHex
    }
    /**
     * Only hex mode switches the field to plain text input, so that the letters a to f can be
     * typed; in decimal mode the layout's own input type stays.
     */
    void setType(EditText e) {
        if (SettingsJpgEdit.colorSelHex)
            e.setInputType(InputType.TYPE_CLASS_TEXT);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();

        setContentView(R.layout.color_sel_rgb);
        // If extras exist but lack COLOR, getInt yields 0, which is fully transparent black.
        if (b != null)
            old_color = b.getInt(COLOR);
        else
            old_color = Color.argb(255,0,0,0);

        mDetector = new GestureDetector(this, new MyGestureListener());

        rgbColorView = findViewById(R.id.rgbColorView);

        seekBarA = findViewById(R.id.seekBarA);
        seekBarR = findViewById(R.id.seekBarR);
        seekBarG = findViewById(R.id.seekBarG);
        seekBarB = findViewById(R.id.seekBarB);
        editTextA = findViewById(R.id.editTextA); setType(editTextA);
        editTextR = findViewById(R.id.editTextR); setType(editTextR);
        editTextG = findViewById(R.id.editTextG); setType(editTextG);
        editTextB = findViewById(R.id.editTextB); setType(editTextB);


        // On Enter in any channel field, the seek bars and preview are first synced from all four
        // fields. For R, G or B the plane is then refilled with that channel fixed at the typed
        // value, and set_current_color rewrites every field with clamped values, so typing 300
        // shows 255. Enter in the alpha field does not redraw the plane.
        View.OnKeyListener okl = (view, keyCode, event) -> {

            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                editTextARGB_to_color();
                EditText et = (EditText) view;
                int v = readValue(et);

                if (view == editTextR)
                    rgbColorView.set_color(RGBColorView.mR, v);
                else
                if (view == editTextG)
                    rgbColorView.set_color(RGBColorView.mG, v);
                else
                if (view == editTextB)
                    rgbColorView.set_color(RGBColorView.mB, v);
                set_current_color(editTextARGB_to_color());
            }
            // Returning false leaves the key event to the EditText's own handling.
            return false;
        };
        editTextA.setOnKeyListener(okl);
        editTextR.setOnKeyListener(okl);
        editTextG.setOnKeyListener(okl);
        editTextB.setOnKeyListener(okl);

        viewColorCurrent = findViewById(R.id.viewColorCurrent);

        rgbColorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The switch has no effect; the listener's return value comes only from the
                // gesture detector.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                }

                // be sure to call the gestureDetector
                return mDetector.onTouchEvent(event);
            }});


        seekBarA.setMax(255);
        seekBarA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The alpha bar is the only seek bar whose release updates current_color; it combines
            // its own value with the current R, G and B bar positions.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int v = seekBar.getProgress();
                editTextA.setText(v2s(v));
                int color = Color.argb(v, seekBarR.getProgress(), seekBarG.getProgress(), seekBarB.getProgress());
                set_current_color(color);
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }});

        seekBarR.setMax(255);
        seekBarR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Releasing R only redraws the plane with red fixed and updates the text.
            // current_color and the preview keep their old value until another path calls
            // set_current_color; the same holds for G and B below.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int v = seekBar.getProgress();
                rgbColorView.set_color(RGBColorView.mR, v);
                editTextR.setText(v2s(v));
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }});

        seekBarG.setMax(255);
        seekBarG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int v = seekBar.getProgress();
                rgbColorView.set_color(RGBColorView.mG, v);
                editTextG.setText(v2s(v));
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }});

        seekBarB.setMax(255);
        seekBarB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int v = seekBar.getProgress();
                rgbColorView.set_color(RGBColorView.mB, v);
                editTextB.setText(v2s(v));
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }});

        // The plane always starts as the red plane at the incoming color's red value.
        rgbColorView.set_color(RGBColorView.mR, Color.red(old_color));
        set_current_color(old_color);

        // After recreation the saved color replaces the incoming one. A saved 0 (transparent
        // black) counts as nothing saved, so the incoming color stays.
        if (savedInstanceState != null) {
            int c = savedInstanceState.getInt(CCOLOR);
            if (c != 0)
                set_current_color(c);
        }
    }

    /**
     * Empty or unparseable text gives 0, and every result is clamped to 0..255. For example, hex
     * "1ff" is 511 and becomes 255, while "-5" becomes 0.
     */
    int readValue(EditText et) {
        String s = et.getText().toString();
        int v = 0;
        try {
            if (SettingsJpgEdit.colorSelHex)
                v = Integer.parseInt(s, 16);
            else
                v = Integer.parseInt(s);
        } catch (Exception e) {
        }
        if (v > 255)
            v = 255;
        if (v < 0)
            v = 0;
        return v;
    }

    /**
     * Reads all four fields, moves the preview and seek bars to match, and returns the packed
     * color. It touches neither current_color nor the text fields.
     */
    int editTextARGB_to_color() {
        int a = readValue(editTextA);
        int r = readValue(editTextR);
        int g = readValue(editTextG);
        int b = readValue(editTextB);

        viewColorCurrent.setBackgroundColor(Color.argb(a, r,g,b));
        seekBarA.setProgress(a);
        seekBarR.setProgress(r);
        seekBarG.setProgress(g);
        seekBarB.setProgress(b);
        return Color.argb(a, r,g,b);
    }

    /**
     * OK returns current_color in the COLOR extra of the same intent that started the activity, so
     * the caller reads it under the key it sent. Cancel returns no data.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonOK:
                Intent intent = getIntent();
                intent.putExtra(COLOR, current_color);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.buttonCancel:
                setResult(RESULT_CANCELED, null);
                finish();
                break;
        }
    }

    static final String CCOLOR = "ccolor";

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CCOLOR, current_color);
    }
    /**
     * Each channel goes both into its text field, through v2s, and into its seek bar, so the two
     * controls agree.
     */
    void set_current_color(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        current_color = color;
        editTextA.setText(v2s(a));
        seekBarA.setProgress(a);
        editTextR.setText(v2s(r));
        seekBarR.setProgress(r);
        editTextG.setText(v2s(g));
        seekBarG.setProgress(g);
        editTextB.setText(v2s(b));
        seekBarB.setProgress(b);
        viewColorCurrent.setBackgroundColor(color);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                               final float velocityY) {

            return super.onFling(e1, e2, velocityX, velocityY);

        }

        @Override
        public boolean onDown(MotionEvent event) {
            event.getX();
            event.getY();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();


            return super.onSingleTapUp(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            int color = rgbColorView.getPix((int)x, (int)y);
            int a = seekBarA.getProgress();
            set_current_color(Color.argb(a, Color.red(color), Color.green(color), Color.blue(color)));
            return true;
        }
    }
}
