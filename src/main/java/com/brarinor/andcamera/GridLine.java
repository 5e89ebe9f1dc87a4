/*
 * Keeps the settings of a grid overlay (on or off, colour, numbers of columns and rows, line
 * width) for one FilterView and draws evenly spaced lines across the full size of the original
 * bitmap through FilterView.drawLine. showDialog edits these settings in an AlertDialog. It
 * creates the FilterView's GridLine first if there is none, and OK writes the values back and
 * redraws. state() and parseState() turn the same five values, in the same order, into a
 * space-separated string and back.
 */
package com.brarinor.andcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class GridLine {

    static String GridLine="GridLine";

	boolean enabled = true;         // whether draw grid line
	int  	color   = Color.WHITE;  // boundary color, need to be saved
	int 	x_N = 4;			    // number of parts in horizontal direction
	int 	y_N = 3;				//						vertical
	int     width = 2;              // line width

    void draw_grid_line(Canvas c, FilterView fv, boolean bmp_coord)
    // draw grid lines
    {
        JpgEditActivity act = fv.act;
        Bitmap bmp = act.getOrigBitmap();
        Paint paint=new Paint();
        TouchImageView tiv = fv.tiv;

        if (enabled){
            float x0=0, x1, y0=0, y1;
            x1 = bmp.getWidth();   // bmp size, not scaled by tiv.scale_bmp_iv()
            y1 = bmp.getHeight();
            // The spacing is the bitmap size divided by the number of parts, so a bitmap 4000 wide
            // with x_N=4 gives dx=1000 and lines at 1000, 2000 and 3000, since the loop stops
            // before x1. An x_N of 0 gives an infinite dx and no lines.
            float dx = x1/x_N;
            float dy = y1/y_N;

            paint.setColor(color);
            float w = width;
            // In bitmap coordinates the width is multiplied by tiv.scale_bmp_iv(), and the stroke
            // never goes below 1, so width 2 with a factor of 0.3 gives 0.6, which is clamped to
            // 1.
            if (bmp_coord)
                w = w*tiv.scale_bmp_iv();
            paint.setStrokeWidth(w<1?1:w);
            paint.setStyle(Paint.Style.FILL);

            // vertical lines
            for (float x=dx; x<x1; x+=dx)
                fv.drawLine(c, x, y0, x, y1-1, bmp_coord); // x1 not visible, show x1-1

            // horizontal lines
            for (float y=dy; y<y1; y+=dy)
                fv.drawLine(c, x0, y, x1-1, y, bmp_coord); // y1 not visible, show y1-1
        }
    }

    static void showDialog(final JpgEditActivity act)
    // show dialog to select grid line
    {
        final FilterView fv = act.filterView;

        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.jpg_edit_grid_line_sel, null);

        final CheckBox checkBoxEnabled = layout.findViewById(R.id.checkBoxEnabled);

        // The GridLine is created with its defaults when missing, so the controls always have
        // values to show and the OK handler finds a non-null fv.gridLine.
        GridLine gl = fv.gridLine;
        if (fv.gridLine==null) {
            gl = new GridLine();
            fv.gridLine = gl;
        }
        checkBoxEnabled.setChecked(gl.enabled);

        final ColorSel color_sel = new ColorSel(act, JpgEditActivity.REQ_COLOR, false);

        final Spinner spinnerLineWidth = layout.findViewById(R.id.spinnerLineWidth);
        Settings.set_spinner_val(act, spinnerLineWidth, R.array.GridLineWidth, gl.width);

        final Spinner spinnerLineXgrid = layout.findViewById(R.id.spinnerLineXgrid);
        Settings.set_spinner_val(act, spinnerLineXgrid, R.array.GridLineQuantiy, gl.x_N);

        final Spinner spinnerLineYgrid = layout.findViewById(R.id.spinnerLineYgrid);
        Settings.set_spinner_val(act, spinnerLineYgrid, R.array.GridLineQuantiy, gl.y_N);

        color_sel.set_current(gl.color);
        // The colour selector goes in as the layout's second child, at index 1.
        layout.addView(color_sel.top, 1);

        new AlertDialog.Builder(act)
                .setMessage(R.string.GridLine)
                .setView(layout)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                // fv.gridLine is read again when OK is pressed, so the values go
                                // to whatever GridLine is attached at that moment.
                                GridLine gl = fv.gridLine;
                                gl.enabled = checkBoxEnabled.isChecked();
                                gl.color = color_sel.get_selected_color();
                                gl.width = Settings.get_spinner_val(spinnerLineWidth);
                                gl.x_N = Settings.get_spinner_val(spinnerLineXgrid);
                                gl.y_N = Settings.get_spinner_val(spinnerLineYgrid);
                                // The view is redrawn so the new settings take effect. Cancel has
                                // no listener and leaves the settings as they were.
                                fv.invalidate();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Writes "x_N y_N width colour flag" in the exact order that parseState reads back.
     */
    String state(){
	    return String.format("%d %d %d %s %s", x_N, y_N, width, Text.colorStr(color), Obj.b2str(enabled));
    }

    static int toint(String s0){
	    return LoadState.toint(s0);
    }

    /**
     * fv.gridLine is replaced by a fresh object before any token is read. With fewer than five
     * tokens the array indexing throws after that replacement, and only the token "t" turns the
     * grid on.
     */
    static void parseState(FilterView fv, String s){
        String ar[] = s.split(" ");
        GridLine p = new GridLine();
        fv.gridLine = p;
        p.x_N = toint(ar[0]);
        p.y_N = toint(ar[1]);
        p.width = toint(ar[2]);
        p.color = LoadState.parseColor(ar[3]);
        p.enabled = ar[4].equals("t");
    }
}
