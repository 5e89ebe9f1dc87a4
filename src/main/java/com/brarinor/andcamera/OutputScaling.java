/*
 * Shows a dialog that chooses how the output image is scaled: no scaling, by width, by height, or
 * by both. It writes the chosen option and any positive width and height into the FilterView only
 * when OK is pressed. While it is open, width-only and height-only modes fill the other field from
 * the image's aspect ratio when a field loses focus. A canvas-size preset fills both fields and
 * selects the both mode, and the no-scaling button resets them to the image size.
 */
package com.brarinor.andcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

// 按输出大小缩放
public class OutputScaling {
    /**
     * The index in this array is the value stored in ScalingOption and used to check the starting
     * button, so the order must stay fixed.
     */
    static int scaling_radios[] = new int[] {R.id.radioButtonNoScaling, R.id.radioButtonW, R.id.radioButtonH, R.id.radioButtonWH};

    /**
     * An empty field gives 0, which the OK handler rejects as not positive.
     */
    static short to_short(EditText ew) {
        String a = ew.getText().toString();
        short sw = 0;
        if (a != null && a.length() != 0)
            sw = LoadState.toshort(a);
        return sw;
    }

    static void open_scaling_dialog(final JpgEditActivity act) {
        final FilterView fv = act.filterView;
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout top_view = (LinearLayout) inflater.inflate(R.layout.edit_output_scale, null);

        final EditText editTextW = top_view.findViewById(R.id.editTextW);
        final EditText editTextH = top_view.findViewById(R.id.editTextH);
        int[] img_wh = fv.get_img_wh();
        final int bm_w = img_wh[0];
        final int bm_h = img_wh[1];

        final AlertDialog.Builder builder= new AlertDialog.Builder(act);
        builder.setMessage(R.string.ImageOutputScaling)
            .setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
            // scaling_radios
            byte option = 0;
            // If no button is found checked, the option falls back to 0, no scaling.
            for (byte i=0; i<scaling_radios.length; i++) {
                RadioButton rb = top_view.findViewById(scaling_radios[i]);
                if (rb.isChecked()) {
                    option = i;
                    break;
                }
            }
            // A value that is not positive keeps the previous width and shows a message; the
            // option is still saved below.
            short sw = to_short(editTextW);
            if (sw>0)
                fv.ScalingWidth = sw;
            else
                Util.msg(act, Util.Rstr(act,R.string.MustBeGT0) + ": " + editTextW.getText().toString());

            short sh = to_short(editTextH);
            if (sh>0)
                fv.ScalingHeight = sh;
            else
                Util.msg(act, Util.Rstr(act,R.string.MustBeGT0) + ": " + editTextH.getText().toString());
            fv.ScalingOption=option;
                       }
                    
                    });
        builder.setNegativeButton(android.R.string.cancel, null);
        
        // Example: for a 4000x3000 image, leaving width 800 gives height 800*3000/4000 = 600.
        // Integer division truncates, and a result of 0 is not written.
        editTextW.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                RadioButton rb_w =top_view.findViewById(R.id.radioButtonW);
                if (hasFocus) return;
                if (!rb_w.isChecked()) return;
                int neww=to_short(editTextW);
                int newh=neww*bm_h/bm_w;
                if (newh>0)
                    editTextH.setText(Integer.toString(newh));
            }
        });
        
        editTextH.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                RadioButton rb_h =top_view.findViewById(R.id.radioButtonH);
                if (hasFocus) return;
                if (!rb_h.isChecked()) return;
                int newh=to_short(editTextH);
                // Same proportion in the other direction: height 600 on a 4000x3000 image gives
                // width 600*4000/3000 = 800.
                int neww=newh*bm_w/bm_h;
                if (neww>0)
                    editTextW.setText(Integer.toString(neww));
            }
        });
        final Spinner spinnerCanvasSize=top_view.findViewById(R.id.spinnerCanvasSize);
        builder.setView(top_view);       
        // ScalingOption must be a valid index into scaling_radios, 0 to 3.
        RadioButton rb_checked = top_view.findViewById(scaling_radios[fv.ScalingOption]);
        rb_checked.setChecked(true);
        
        // An unset (0) width or height starts from the image's own size.
        int wi=(fv.ScalingWidth>0)? fv.ScalingWidth: bm_w;
        editTextW.setText(Integer.toString(wi));
        int hi=(fv.ScalingHeight>0)? fv.ScalingHeight: bm_h;
        editTextH.setText(Integer.toString(hi));
        
        final RadioButton radioButtonNoScaling=top_view.findViewById(R.id.radioButtonNoScaling);
        radioButtonNoScaling.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (radioButtonNoScaling.isChecked()) {
                    editTextW.setText(Integer.toString(bm_w));
                    editTextH.setText(Integer.toString(bm_h));
                }
            }
        });
        builder.show();
        
        spinnerCanvasSize.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> list, View view, int pos, long id) {
                // Position 0 is skipped as a non-preset entry; other items are split on 'x', so
                // "1920x1080" fills 1920 and 1080.
                if (pos==0) return;
                String select=spinnerCanvasSize.getSelectedItem().toString();
                String[] wh=select.split("x");
                editTextW.setText(wh[0]);
                editTextH.setText(wh[1]);
                RadioButton rb_wh = top_view.findViewById(R.id.radioButtonWH);
                rb_wh.setChecked(true);
            }
            public void onNothingSelected(AdapterView<?> arg0) {    }
        });
    }
    
}
