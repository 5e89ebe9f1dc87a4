/*
 * Builds a blurred shadow bitmap from a polygon selection and links it into the editor's object
 * list. Construction copies the polygon's bounds and calls gen, which stops any running worker and
 * starts a new one. The worker's gen_ fills the polygon, clears its holes, blurs the border and
 * posts the bitmap to the UI thread, which swaps it into bmp. add turns a selected polygon, or
 * each polygon in a selected group, into a shadow, and state and parseState write and read a
 * tab-separated record.
 */
package com.brarinor.andcamera;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////////
// shadow is generated only from polygon selections
//////////////////////////////////////////////////////////////////////////////

public class Shadow extends Obj {
	static final String SHADOW = "sh";

	/**
	 * The worker writes tbmp, and tbmp becomes bmp only when a run completes.
	 */
	Bitmap bmp, tbmp;   // tbmp for thread bmp

	int blurPercent;
	int color;
	Thread thread;

	Shadow(FilterView _fv, byte _type, PolySel _poly, int _color, int _blurPercent, short _zOrder) {
		super(_fv, _type);
		opolySel = _poly;
		color = _color;
		blurPercent = _blurPercent;
		z = _zOrder;

		set(opolySel.x0, opolySel.y0, opolySel.w, opolySel.h, false);
		gen("Shadow f");
	}
	
	/**
	 * Reads the interrupt flag without clearing it, so every later check in the same run also sees
	 * it.
	 */
	boolean isInterrupted() {
		if (thread != null && thread.isInterrupted()) return true;   // stop_thread() when process is still in
		return false;
	}

	boolean draw_smooth_border(Bitmap obmp) {
		int opacity = Color.alpha(color);
		return Blur.drawSmoothBorder(thread, tbmp, obmp, (byte) blurPercent, opacity);
	}

	// gen_() runs in the worker thread
	boolean gen_() {
		// draw inside polygon & delete the holes
		tbmp = Bitmap.createBitmap(opolySel.snap(w), opolySel.snap(h), Bitmap.Config.ARGB_8888);
		tbmp.eraseColor(0x00000000);
		Paint pnt = new Paint();
		pnt.setColor(color);
		pnt.setStyle(Paint.Style.FILL);

		Canvas cvs = new Canvas(tbmp);
		fv.drawPoly(cvs, pnt, opolySel.pts, opolySel.x0, opolySel.y0);

		if (opolySel.holes != null) {
			for (PolySel p : opolySel.holes) {
				int w_ = p.snap(p.w);
				int h_ = p.snap(p.h);
				Bitmap hbmp = p.bmp;
				for (int y = 0; y < h_ ; ++y) {
					if (isInterrupted()) return false; // stop_thread() called when process is still in
					for (int x = 0; x < w_; ++x) {
						// A hole pixel with non-zero mask red is mapped by the hole's origin minus
						// this shadow's, e.g. hole x0 120, shadow x0 100 and x 5 clear column 25.
						if (Color.red(hbmp.getPixel(x, y)) != 0)
							tbmp.setPixel((int) (p.x0 + x - x0), (int) (p.y0 + y - y0), Color.TRANSPARENT);
					}
				}
			}
		}

		if (!draw_smooth_border(opolySel.bmp)) return false;

		if (isInterrupted()) return false; // stop_thread() called when process is still in

		// update bmp
		final Bitmap new_bmp = tbmp;
		// new_bmp fixes the reference, so a later run reassigning tbmp cannot change what this
		// post publishes.
		fv.act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bmp != null && bmp != new_bmp) bmp.recycle();
				bmp = new_bmp;
				fv.invalidate();
			}
		});

		return true;
	}

	@Override
	void stop_thread(String source) {
		if (thread == null) return;

		if (thread.isAlive() == false) return;

		// The worker checks its flag in the hole loop and after the blur, so join waits until it
		// returns; an InterruptedException from join is printed and ignored.
		thread.interrupt();

		try {
			if (thread != null) thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	boolean gen(String source) {
		// gen_ runs on a new thread and gen returns at once, so true only means the work started.
		stop_thread("Shadow gen");

		thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A run that stops early publishes nothing, so its own bitmap is released.
					if (!gen_() && tbmp != null) tbmp.recycle();
				} });
		thread.start();

		return true;
	}
	
	static void add(FilterView fv) {
		// Only a polygon or a group is accepted; anything else shows a message and changes
		// nothing.
		if (fv.selected_obj == null || !( fv.selected_obj.type == TypePolySel || fv.selected_obj.type == TypeGroup)) {
			Util.msg(fv.act, R.string.SelectPS);
			return; 
		}
		
		if (fv.selected_obj.type == TypeGroup) {
			Group group = ((Group) fv.selected_obj);
			ArrayList<Obj> polys4shadow = new ArrayList<Obj>();    // avoid direct iteration
			ArrayList<Obj> shapes = new ArrayList<Obj>();

			// Non-polygon members stay untouched. Each polygon gets a shadow with the default
			// color and blur and z 0.
			for (Obj obj : group.objs) {
				if (obj.type != TypePolySel) continue;
				PolySel poly = (PolySel) obj;
				Shadow shadow = new Shadow(fv, TypeShadow, poly, fv.act.def.shadowColor, fv.act.def.shadowBlurPercent, (short)0);
				shadow.group = group;
				poly.obj = shadow;
				polys4shadow.add(shadow);

				// Each shadow replaces its polygon in objList, in its place (before the group, whose
				// saved record refers to its members by earlier indices). The polygon stays
				// reachable through shadow.opolySel, and poly.obj points back to the shadow.
				fv.objList.set(fv.objList.indexOf(poly), shadow);

				shapes.add(obj);
			}

			for (Obj obj : shapes) {
				group.objs.remove(obj);
			}

			// Appended after the loop, so the group ends with its other members first, then the
			// shadows in their original order.
			group.objs.addAll(polys4shadow);
		} else {
			PolySel poly = ((PolySel) fv.selected_obj);

			Shadow shadow = new Shadow(fv, TypeShadow, poly, fv.act.def.shadowColor, fv.act.def.shadowBlurPercent, (short)0);
			poly.obj = shadow;
			// A lone polygon's shadow goes to the end of objList, not the polygon's place, and is
			// then selected.
			fv.objList.add(shadow);
			fv.objList.remove(fv.selected_obj);
			fv.selected_obj = null;
			fv.select_obj(shadow);
		}
		
		fv.check_invalidate();
	}
	
	static void showDialog(JpgEditActivity act) {
		Shadow shadow = act.selected_shadow();
		if (shadow == null) return;

		act.dialog_color = shadow.color;
		act.color_sel = new ColorSel(act, JpgEditActivity.REQ_COLOR, false, "shadow_colors");

		act.dialog = new Dialog(act, android.R.style.Theme_Holo_Dialog);
		act.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater)act.getSystemService(act.LAYOUT_INFLATER_SERVICE);
		LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.jpg_edit_shadow, null); 
		linear.addView(act.color_sel.top, 0);
		act.dialog.setContentView(linear);
		
		Spinner dialogBorderBlur = linear.findViewById(R.id.spinnerBorderBlur);
		Settings.set_spinner_val(act, dialogBorderBlur, R.array.ShadowBorderBlur, shadow.blurPercent);
	
		act.dialog.show();
		act.color_sel.set_current(act.dialog_color);
		Line.dialogMaxBottom(act.dialog);
	}

	@Override
	String state(boolean hex) {
		// Fields are in the order parseState reads them: elems[0] is the tag, then color, blur
		// percent and z order, and the polygon string starts at index 4.
		return String.format("sh\t%s\t%d\t%d", Text.colorStr(color), blurPercent, z)
				+ opolySel.gen_Poly_str(hex);
	}

	static short toshort(String str) {  return LoadState.toshort(str);}
	static float tofloat(String str) {   return LoadState.tofloat(str); }

	static Shadow parseState(ArrayList<Obj> objList, int pos, FilterView _fv, String[] elems, boolean hex) {
        PolySel poly = new PolySel(_fv);
        poly.add_Poly_str(_fv, poly, elems, 4, hex);

        Shadow shadow = new Shadow(_fv, TypeShadow, poly, LoadState.parseColor(elems[1]), LoadState.toint(elems[2]), toshort(elems[3]) );
        poly.obj = shadow;

        LoadState.oset(objList, pos, shadow);
        return shadow;
    }

	@Override
	void onDestory() {
		// tbmp is only dropped, not recycled, because after a completed run it is the same bitmap
		// as bmp.
		if (bmp != null) { bmp.recycle(); bmp = null; }
		tbmp = null;
	}
}
