/*
 * Opens bottom panels on the Obj's JpgEditActivity for changing its rectangle. editPosWH shows x,
 * y, width and height in text fields with Update and OK buttons, plus, when asked, a button that
 * trims the selection window to the bitmap's non-transparent pixels; editBoundary offers eight
 * buttons that push one edge out or in by one unit. Edits are followed by fv.check_invalidate, and
 * a panel opens with set_bottomDialog and set_llTB_fit(false, false) and closes with
 * remove_bottomDialog and set_llTB_fit(true, false).
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class EditPos {

  static void editPosWH(Obj o, boolean skip_trans) {
    FilterView fv = o.fv;
    JpgEditActivity act = fv.act;
    LayoutInflater layoutInflater =
      (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final LinearLayout dia = (LinearLayout) layoutInflater.
      inflate(R.layout.pos_xywh, null);
    act.set_bottomDialog(dia);
    act.set_llTB_fit(false, false);
    EditText editTextX = dia.findViewById(R.id.editTextX);
    editTextX.setText(Float.toString(o.x0));
    EditText editTextY = dia.findViewById(R.id.editTextY);
    editTextY.setText(Float.toString(o.y0));
    EditText editTextW = dia.findViewById(R.id.editTextW);
    editTextW.setText(Float.toString(o.w));
    EditText editTextH = dia.findViewById(R.id.editTextH);
    editTextH.setText(Float.toString(o.h));
    Button bt_update = dia.findViewById(R.id.buttonUpdate);
    Button bt_ok = dia.findViewById(R.id.buttonOK);
    Button bt_skip_trans = dia.findViewById(R.id.buttonSkipTrans);
    if(skip_trans == false) {
      Util.set_vi(bt_skip_trans, false);
    } else {
      bt_skip_trans.setOnClickListener(vv -> {
        // shrink the selection window to the non-transparent area of the bitmap
        Bitmap bitmap = fv.get_bitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Scans every pixel for the bounding box of those with non-zero alpha, x0 and y0 starting
        // above any index; x1 and y1 are then made exclusive, so opaque columns 10 to 19 give x0
        // 10 and x1 20.
        int x0 = 0x3fffffff, y0 = 0x3fffffff;
        int x1 = 0, y1 = 0;
        for(int y=0; y<height; y++) {
          for(int x=0; x<width; x++) {
            if(Color.alpha(bitmap.getPixel(x, y)) == 0)
              continue;
            if(x0 > x) x0 = x;
            if(y0 > y) y0 = y;
            if(x1 < x) x1 = x;
            if(y1 < y) y1 = y;
          }
        }
        x1++;
        y1++;
        // Changes fv.sel_win directly rather than o, and only moves edges inward: an edge already
        // inside the opaque box stays where it is.
        Obj sel = fv.sel_win;
        if(sel.x0 < x0) {
          sel.x0 = x0;
          editTextX.setText(Float.toString(sel.x0));
        }
        if(sel.y0 < y0) {
          sel.y0 = y0;
          editTextY.setText(Float.toString(sel.y0));
        }
        // Width and height follow any edge that moved.
        if(sel.x1 > x1)
          sel.x1 = x1;
        sel.w = sel.x1 - sel.x0;
        editTextW.setText(Float.toString(sel.w));
        if(sel.y1 > y1)
          sel.y1 = y1;
        sel.h = sel.y1 - sel.y0;
        editTextH.setText(Float.toString(sel.h));
        fv.check_invalidate();
      });
    }
    // Update applies the fields and leaves the panel open; OK does the same and then closes it.
    // Any field that fails to parse cancels the change with a message.
    bt_update.setOnClickListener(vv -> {
      float x0 = Text.toFloat(editTextX);
      float y0 = Text.toFloat(editTextY);
      float w = Text.toFloat(editTextW);
      float h = Text.toFloat(editTextH);
      // Text.toFloat gives Text.INVALD_FLOAT for text it cannot parse.
      if(x0 == Text.INVALD_FLOAT || y0 == Text.INVALD_FLOAT || w == Text.INVALD_FLOAT || h == Text.INVALD_FLOAT) {
        Util.msg(act, R.string.InvalidFloat);
        return;
      }
      o.set(x0,y0,w,h);
      fv.check_invalidate();
    });
    bt_ok.setOnClickListener(vv -> {
      float x0 = Text.toFloat(editTextX);
      float y0 = Text.toFloat(editTextY);
      float w = Text.toFloat(editTextW);
      float h = Text.toFloat(editTextH);
      if(x0 == Text.INVALD_FLOAT || y0 == Text.INVALD_FLOAT || w == Text.INVALD_FLOAT || h == Text.INVALD_FLOAT) {
        Util.msg(act, R.string.InvalidFloat);
        return;
      }
      o.set(x0,y0,w,h);
      fv.check_invalidate();
      act.remove_bottomDialog();
      act.set_llTB_fit(true, false);
    });
  }
  static void editPosWH(Obj o) {
    editPosWH(o, false);
  }
  /**
   * Left and top edges move by changing x0 or y0 together with w or h, so the opposite edge stays
   * put: with x0 10 and w 5, the LL button gives x0 9 and w 6, right edge still at 15.
   */
  static void editBoundary(Obj o) {
      FilterView fv = o.fv;
      JpgEditActivity act = fv.act;
      LayoutInflater layoutInflater =
        (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      LinearLayout dia = (LinearLayout) layoutInflater.
        inflate(R.layout.edit_boundary, null);
      act.set_bottomDialog(dia);
      act.set_llTB_fit(false, false);

      Button bt_ok = dia.findViewById(R.id.buttonOK);
      Button bt_ll = dia.findViewById(R.id.buttonLL);
      Button bt_lr = dia.findViewById(R.id.buttonLR);
      Button bt_rl = dia.findViewById(R.id.buttonRL);
      Button bt_rr = dia.findViewById(R.id.buttonRR);
      Button bt_tu = dia.findViewById(R.id.buttonTU);
      Button bt_td = dia.findViewById(R.id.buttonTD);
      Button bt_bu = dia.findViewById(R.id.buttonBU);
      Button bt_bd = dia.findViewById(R.id.buttonBD);

      bt_ok.setOnClickListener(vv -> {
        fv.check_invalidate();
        act.remove_bottomDialog();
        act.set_llTB_fit(true, false);
      });
      bt_ll.setOnClickListener(vv -> {
        o.set(o.x0 - 1, o.y0,
          o.w+1, o.h);
        fv.check_invalidate();
      });
      bt_lr.setOnClickListener(vv -> {
        // Shrinking buttons do nothing once the width or height is 1 or less.
        if(o.w <= 1) return;
        o.set(o.x0 + 1, o.y0,
          o.w-1, o.h);
        fv.check_invalidate();
      });
      bt_rl.setOnClickListener(vv -> {
        if(o.w <= 1) return;
        o.set(o.x0, o.y0,
          o.w-1, o.h);
        fv.check_invalidate();
      });
      bt_rr.setOnClickListener(vv -> {
        o.set(o.x0, o.y0,
          o.w+1, o.h);
        fv.check_invalidate();
      });
      bt_tu.setOnClickListener(vv -> {
        o.set(o.x0, o.y0 - 1,
          o.w, o.h+1);
        fv.check_invalidate();
      });
      bt_td.setOnClickListener(vv -> {
        if(o.h <= 1) return;
        o.set(o.x0, o.y0 + 1,
          o.w, o.h-1);
        fv.check_invalidate();
      });
      bt_bu.setOnClickListener(vv -> {
        if(o.h <= 1) return;
        o.set(o.x0, o.y0,
          o.w, o.h - 1);
        fv.check_invalidate();
      });
      bt_bd.setOnClickListener(vv -> {
        o.set(o.x0, o.y0,
          o.w, o.h+1);
        fv.check_invalidate();
      });
  }
}
