/*
 * Opens a dialog listing the filter view's objects, newest first. Each row shows the object's
 * size, a type label and, where the object has one, its bitmap. Tapping a row selects that object
 * in the filter view and closes the dialog. With selectedToo, a selected object is required, and
 * only objects whose bounding box overlaps it are listed, which includes the selected object
 * itself unless it is in a group. Objects inside a group, and types not handled in the switch, are
 * left out.
 */
package com.brarinor.andcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectionOverlap {
    static void showDialog(JpgEditActivity act, boolean selectedToo) {
        FilterView filterView = act.filterView;
        // Without a selection there is nothing to compare against, so only a message is shown and
        // no dialog opens.
        if (selectedToo) {
            if (act.filterView.selected_obj == null) {
                Util.msg(act, R.string.SelectObjectFirst);
                return;
            }
        }
        LayoutInflater layoutInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout llTop = (LinearLayout) layoutInflater.inflate(R.layout.jpg_edit_selection_overlap, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        // The OK listener is empty; the button only closes the dialog.
        builder.setView(llTop)
                .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object
        AlertDialog dialog = builder.create();

        final LinearLayout llList = llTop.findViewById((R.id.llList));

        ArrayList<Obj> objList = filterView.objList;
        // When selectedToo is false, these bounds stay 0 and are never read.
        float sx0 = 0, sx1 = 0, sy0 = 0, sy1 = 0;
        if (selectedToo) {
            sx0 = filterView.selected_obj.x0;
            sy0 = filterView.selected_obj.y0;
            sx1 = filterView.selected_obj.x1;
            sy1 = filterView.selected_obj.y1;
        }
        int i;
        // newest objects first; with selectedToo only those overlapping the selected one
        for (i = objList.size() - 1; i >= 0; i--) {
            Obj obj = objList.get(i);
            // Only boxes lying entirely to one side are rejected, so touching edges count as
            // overlap. With a selection spanning x 10..50, an object spanning 50..80 is kept and
            // one starting at 60 is skipped.
            if (selectedToo && (obj.x0 > sx1 || obj.x1 < sx0 ||
                                obj.y0 > sy1 || obj.y1 < sy0))
                continue;
            // Members of a group are not listed on their own; the group itself appears through the
            // TypeGroup case.
            if (obj.group != null)
                continue;

            String otxt = null;
            Bitmap bmp = null;
            switch (obj.type) {
                case Obj.TypeFreeHand: {
                    otxt = Util.Rstr(act, R.string.Freehand);
                    FreeHand o = (FreeHand) obj;
                    bmp = o.bmp;
                    break;
                }
                case Obj.TypeMRect:
                {
                    otxt = Util.Rstr(act, R.string.Rectangle);
                    MRect o = (MRect) obj;
                    bmp = o.poly_bmp;
                    break;
                }

                case Obj.TypePolySel: {
                    PolySel o = (PolySel) obj;
                    otxt = Util.Rstr(act, R.string.PolySel);
                    if (o.shadows != null)
                        otxt += " " + Util.Rstr(act, R.string.ShadowCopy);
                    bmp = o.bmp;
                    break;
                }
                case Obj.TypeOval: {
                    otxt = Util.Rstr(act, R.string.Oval);
                    Oval o = (Oval) obj;
                    bmp = o.bmp;
                    break;
                }
                case Obj.TypeImageStamp: {
                    ImageStamp o = (ImageStamp) obj;
                    bmp = o.bmp;
                    // The empty label is not null, so image stamps are still listed, showing only
                    // the size and the bitmap.
                    otxt = "";
                    break;
                }
                case Obj.TypeText: {
                    Text o = (Text) obj;
                    otxt = "Text: '" + o.s + "'";
                    bmp = o.bmp;
                    break;
                }
                case Obj.TypeBlur: {
                    Blur o = (Blur) obj;
                    String[] btypes = act.getResources().getStringArray(R.array.BlurTypes);
                    // btype is used as an index into the BlurTypes string array.
                    otxt = btypes[o.btype];
                    PolySel opolySel = obj.opolySel;
                    if (opolySel != null && opolySel.shadows != null)
                        otxt += " " + Util.Rstr(act, R.string.ShadowCopy);
                    bmp = o.bmp;
                    break;
                }
                // Line and mesh objects set no bitmap, so their rows drop the image view.
                case Obj.TypeLine: {
                    otxt = Util.Rstr(act, R.string.Line);
                    Line o = (Line) obj;
                    break;
                }
                case Obj.TypeGroup: {
                    otxt = Util.Rstr(act, R.string.Group);
                    Group o = (Group) obj;
                    bmp = o.bmp;
                    break;
                }
                case Obj.TypeMesh: {
                    otxt = Util.Rstr(act, R.string.GridReshaping);
                    break;
                }
                case Obj.TypeShadow: {
                    otxt = Util.Rstr(act, R.string.Shadow);
                    Shadow o = (Shadow) obj;
                    bmp = o.bmp;
                    break;
                }

            }
            // A null label means the type had no case above, so the object is not listed.
            if (otxt == null)
                continue;

            {
                LinearLayout llSelection = (LinearLayout) layoutInflater.inflate(R.layout.selection_overlap_row, null);
                TextView textView = llSelection.findViewById(R.id.textView);
                ImageView imageView = llSelection.findViewById(R.id.imageView);
                if (bmp == null)
                    llSelection.removeView(imageView);
                else
                    imageView.setImageBitmap(bmp);
                textView.setText("w:" + obj.w + ",h:" + obj.h + " " + otxt);
                llList.addView(llSelection);
                // The same listener goes on the row and on its text, so a tap on either selects
                // the object.
                View.OnClickListener ocl = new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              filterView.select_obj(obj);
                              dialog.dismiss();
                          }
                      };
                      llSelection.setOnClickListener(ocl);
                      textView.setOnClickListener(ocl);
            }
        }

        dialog.show();
    }
}
