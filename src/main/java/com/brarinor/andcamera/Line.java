/*
 * A line drawable defined by end points a and b, with a stroke width, arrow flags, a shadow
 * strength and a z order. gen_point builds the outline for one end, either flat or as an arrow
 * head, and gen_pts joins both ends into one closed polygon. drawLine fills that polygon through
 * fv.drawPoly, first stacking faded grey copies when shadow is set. update_xy01 widens the
 * inherited x0..y1 box to cover arrow heads and runs after move, set_color_stroke and editPos
 * change the geometry. point_line_relation_ classifies a touch as near an end knob or on the
 * segment.
 */
package com.brarinor.andcamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

class Line extends Obj {
	PointF a = new PointF();
	PointF b = new PointF();
	/**
	 * Also used as the full outline thickness in gen_point.
	 */
	byte stroke_width;
	/**
	 * Bit LineArrowA puts an arrow head on end a, and bit LineArrowB puts one on end b.
	 */
	byte arrow_flags;
	/**
	 * Shadow offset as a percentage of stroke_width, where 0 turns the shadow off.
	 */
	byte shadow = 0;
	/**
	 * Distance from the tip to where the arrow wings meet the shaft, in units of stroke width.
	 */
	final static float WING_H0 = 2.5f;
	/**
	 * Distance from the tip to the wing tips along the line, in units of stroke width. The wings
	 * also spread sideways by WING_H times half the width.
	 */
	final static float WING_H = 4.0f;
	static int LineArrowA = 1;
	static int LineArrowB = 2;

	Line(FilterView _fv, float startX, float startY, float endX, float endY, int _color, byte _stroke_width,
			byte _arrow_flags, short _zOrder, byte _shadow) {
		super(_fv, TypeLine);
		a.x = startX;
		a.y = startY;
		b.x = endX;
		b.y = endY;
		color = _color;
		arrow_flags = _arrow_flags;
		z = _zOrder;
		shadow = _shadow;
		stroke_width = _stroke_width;
		update_xy01();
	}
	
	/**
	 * Rotates vector (x0, y0) by the angle whose cosine is co and sine is si. For example,
	 * rotate(co, si, 0, 1) returns the perpendicular (-si, co).
	 */
	static PointF rotate(double x0, double y0, double co, double si) {
		return new PointF((float)(co * x0 - si * y0), (float)(si * x0 + co * y0));
	}

	/**
	 * Appends to res the outline points for the end at startPt of a line heading toward endPt,
	 * where (co, si) is the unit direction. A flat end gives two points at ±r across the line. For
	 * example, start (0,0), end (10,0) and width 4 give (0,2) and (0,-2). Calling it again for the
	 * far end with the arguments swapped continues the same outline, so the two results form a
	 * closed polygon.
	 */
	static void gen_point(ArrayList<PointF> res, PointF startPt, PointF endPt, float stroke_width,
			boolean arrowA, boolean segment_pts) {
		float r = stroke_width / 2.0f;
		double len = endPt.x - startPt.x;
		double len2 = endPt.y - startPt.y;
		len = Math.sqrt(len * len + len2 * len2);
		double co = (endPt.x - startPt.x) / len;
		double si = (endPt.y - startPt.y) / len;
		PointF pts[] = null;
		if (arrowA)
			segment_pts = false;
		if (!segment_pts) {
			int sz = arrowA ? 5 : 2;
			pts = new PointF[sz];
			for (int i = 0; i < sz; i++)
				res.add(pts[i] = new PointF());
		}
		if (!arrowA) {
			PointF ep;
			if (segment_pts) {
				// round cap made of a half circle of points
				double sangle = Math.PI / stroke_width;
				for (double ang = -Math.PI/2.0; ang <= Math.PI/2.0; ang += sangle) {
					ep = rotate(-co, -si, Math.cos(ang), Math.sin(ang));
					res.add(new PointF(startPt.x + r * ep.x, startPt.y + r * ep.y));
				}
			} else {
				ep = rotate(co, si, 0, 1);
				pts[0].x = startPt.x + r * ep.x;
				pts[0].y = startPt.y + r * ep.y;
				pts[1].x = startPt.x - r * ep.x;
				pts[1].y = startPt.y - r * ep.y;
			}
			return;
		}

		// arrow head: two shaft points, two wing tips and the tip itself
		double wing_w = WING_H0 * stroke_width;
		double wlen = Math.sqrt(wing_w * wing_w + r * r);
		double ne = wing_w / wlen;
		double se = r / wlen;

		// Shaft corners sit at wing_w along the line and r across it. With width 4 from (0,0)
		// toward (10,0) they land at (10,2) and (10,-2).
		PointF ep = rotate(co, si, ne, se);
		pts[0].x = (float)(wlen * ep.x + startPt.x);
		pts[0].y = (float)(wlen * ep.y + startPt.y);
		ep = rotate(co, si, ne, -se);
		pts[4].x = (float)(wlen * ep.x + startPt.x);
		pts[4].y = (float)(wlen * ep.y + startPt.y);

		// Wing tips sit farther back than the shaft corners, giving a barbed head. With width 4
		// the order is (10,2), (16,8), tip (0,0), (16,-8), (10,-2).
		double wing_w1 = WING_H * stroke_width;
		double wing_h1 = WING_H * r;
		wlen = Math.sqrt(wing_w1 * wing_w1 + wing_h1 * wing_h1);
		ne = wing_w1 / wlen;
		se = wing_h1 / wlen;

		ep = rotate(co, si, ne, se);
		pts[1].x = (float)(wlen * ep.x + startPt.x);
		pts[1].y = (float)(wlen * ep.y + startPt.y);
		pts[2].x = startPt.x;
		pts[2].y = startPt.y;
		ep = rotate(co, si, ne, -se);
		pts[3].x = (float)(wlen * ep.x + startPt.x);
		pts[3].y = (float)(wlen * ep.y + startPt.y);
	}
	
	/**
	 * w and h are taken from the end points only, and are not updated after x0..y1 are widened.
	 */
	void update_xy01() {
		x0 = Math.min(a.x, b.x);
		y0 = Math.min(a.y, b.y);
		x1 = Math.max(a.x, b.x);
		y1 = Math.max(a.y, b.y);
		w = x1 - x0;
		h = y1 - y0;
		ArrayList<PointF> pts = new ArrayList<PointF>();
		pts.clear();
		// Arrows are forced on for both ends, so the box fits the largest possible outline
		// whatever arrow_flags holds.
		gen_point(pts, a, b, stroke_width, true, false);
		gen_point(pts, b, a, stroke_width, true, false);
		float x0 = pts.get(0).x, y0 = pts.get(0).y, x1 = x0, y1 = y0;
		for (int i = 1; i < pts.size(); i++) {
			PointF pt = pts.get(i);
			if (x0 > pt.x)
				x0 = pt.x;
			if (x1 < pt.x)
				x1 = pt.x;
			if (y0 > pt.y)
				y0 = pt.y;
			if (y1 < pt.y)
				y1 = pt.y;
		}
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
			
	}

	@Override
	void move(float _x0, float _y0, boolean finished) {
		float x = (_x0 - x0);
		float y = (_y0 - y0);
		a.x += x;
		a.y += y;
		b.x += x;
		b.y += y;
		super.move(_x0, _y0, false);
		update_xy01();
	}


	@Override
	void set(float sx0, float sy0, float swidth, float sheight, boolean finished) {
		if (swidth != w || sheight != h) {
			// If both new sizes are zero nothing changes. A level or upright line has no extent to
			// scale on its zero side, so that side keeps scale 1.
			if (swidth != 0.0f || sheight != 0.0f) {
				// Example: w = 10 and swidth = 20 give sc_x = 2, so an end 3 right of x0 lands 6
				// right of sx0.
				float sc_x = w == 0 ? 1 : swidth / w;
				float sc_y = h == 0 ? 1 : sheight / h;
				a.x = (a.x - x0) * sc_x + sx0;
				a.y = (a.y - y0) * sc_y + sy0;
				b.x = (b.x - x0) * sc_x + sx0;
				b.y = (b.y - y0) * sc_y + sy0;
				// The box is set straight to the requested rectangle, without arrow padding from
				// update_xy01.
				x0 = sx0;
				y0 = sy0;
				w = swidth;
				h = sheight;
				x1 = x0 + w;
				y1 = y0 + h;
			}
		}
		else {
			// An unchanged size is treated as a plain move.
			move(sx0, sy0, false);
		}
	}
	
	void set_color_stroke(int _color, byte strokeWidth, byte _arrow_flags, byte _shadow) {
		// Zero or negative widths become 1.
		if (strokeWidth < 1)
			strokeWidth = 1;
		color = _color;
		stroke_width = strokeWidth;
		arrow_flags = _arrow_flags;
		shadow = _shadow;
		// Arrow head size depends on stroke width, so the box must be rebuilt before the redraw.
		update_xy01();
		fv.invalidate();
	}
	
	ArrayList<PointF> gen_pts(PointF startPt, PointF endPt, float stroke_width) {
		ArrayList<PointF> pts = new ArrayList<PointF>();

		gen_point(pts, startPt, endPt, stroke_width, (arrow_flags & LineArrowA) > 0, false);
		gen_point(pts, endPt, startPt, stroke_width, (arrow_flags & LineArrowB) > 0, false);
		return pts;
	}

	void drawLine(Canvas canvas, PointF startPt, PointF endPt, float stroke_width) {
		Paint paint = new Paint();
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL);
		
		ArrayList<PointF> pts = gen_pts(startPt, endPt, stroke_width);
		
		if (shadow > 0) {
			// Example: stroke 20 and shadow 30 give d = 6 and step 1, so 36 copies are drawn at
			// offsets 0..5. Alpha runs from 30 at (0,0) down to 5 at (5,5).
			float d = (stroke_width * shadow) / 100.0f;
			ArrayList<PointF> _pts = new ArrayList<PointF>();
			for (PointF pt : pts)
				_pts.add(new PointF());
			float sz = d / 6.0f;
			// A step of at least 1 keeps the loop count finite for small d.
			if (sz < 1.0f)
				sz = 1.0f;
			for (float y = 0; y < d; y += sz)
				for (float x = 0; x < d; x += sz) {
					for (int i = 0; i < pts.size(); i++) {
						PointF pt = pts.get(i);
						PointF _pt = _pts.get(i);
						_pt.x = pt.x + x;
						_pt.y = pt.y + y;
					}
					double alpha = (30 * (1.0 - (x + y) / (2.0f * d)));
					paint.setColor(Color.argb((int)(float)alpha, 0x4f, 0x4f, 0x4f));
					fv.drawPoly(canvas, paint, _pts);
				}
		}
		// The line is filled after its shadow, so it covers the shadow.
		paint.setColor(color);
		fv.drawPoly(canvas, paint, pts);
	}	
	
	// res: 1 near start knob, 2 near end knob, 3 on the line
	static class PLR {
		int res;
		float dist;
		PLR(int _res, double dist2) {
			res = _res;
			dist = (float) Math.sqrt(dist2);
		}
	}
	
	PLR point_line_relation_(PointF pt, boolean allow_extend) {
		float strokeExtSize = getStrokeExtSize();
		float knobExtSize = getKnobExtSize();
		return point_line_relation_(a, b, strokeExtSize, knobExtSize, pt, allow_extend);
	}
	
	/**
	 * Returns the PLR code, or 0 when the point is not near the line.
	 */
	int point_line_relation(PointF pt, boolean allow_extend) {
		PLR l = point_line_relation_(pt, allow_extend);
		return l == null ? 0 : l.res;
	}
	
	float getStrokeExtSize() {
		// The hit band is the stroke width, but never narrower than what dp2bmp returns for 20.
		float rmin = fv.tiv.dp2bmp(fv.act, 20);
		return rmin < stroke_width ? stroke_width : rmin;
	}
	
	float getKnobExtSize() {
		// End knobs are hit in a zone 20% wider than the stroke band.
		return (float)(getStrokeExtSize() * 1.2);
	}
	
	static int point_line_relation(PointF startPt, PointF endPt, float strokeExtSize, float knobExtSize, PointF pt,
			boolean allow_extend) {
		PLR l = point_line_relation_(startPt, endPt, strokeExtSize, knobExtSize , pt, allow_extend);
		return l == null ? 0 : l.res;
	}

	static PLR point_line_relation_(PointF startPt, PointF endPt, float strokeExtSize, float knobExtSize, PointF pt,
			boolean allow_extend) {
		// Half-widths are compared squared, so no square root is taken until a PLR is built.
		float thr = strokeExtSize / 2;
		float thr2 = thr * thr;
		float kthr = knobExtSize / 2;
		float kthr2 = kthr * kthr;
		float dx0 = pt.x - startPt.x, dy0 = pt.y - startPt.y;
		float dx1 = pt.x - endPt.x, dy1 = pt.y - endPt.y;
		double l02 = dx0 * dx0 + dy0 * dy0;
		double l12 = dx1 * dx1 + dy1 * dy1;
		// Knobs are only checked with allow_extend. The start knob wins only when it is strictly
		// closer than the end knob.
		if (allow_extend && l02 < kthr2 && (l02 < l12))
			return new PLR(1, l02);
		if (allow_extend && l12 < kthr2)
			return new PLR(2, l12);
		float dx = endPt.x - startPt.x;
		float dy = endPt.y - startPt.y;
		double prj = (dx0 * dx) + (dy0 * dy);
		// A negative projection on the direction means the point lies behind the start.
		if (prj < 0.0) {
			return null;
		}
		double prj1 = (dx1 * dx) + (dy1 * dy);
		// A positive projection from the end means the point lies past the end, so only points
		// beside the segment go on.
		if (prj1 > 0.0f) {
			return null;
		}
		// squared distance from the point to the line
		double l2 = dx * dx + dy * dy;
		// Pythagoras gives the perpendicular squared distance. For a = (0,0), b = (10,0) and pt =
		// (4,3): 25 - 1600/100 = 9, a distance of 3. When both ends coincide, 0/0 gives NaN, the
		// comparison fails and null is returned.
		double l = l02 - (prj * prj) / l2;
		if (l < thr2)
			return new PLR(3, l);
		return null;
	}
	
	@Override
	String state(boolean hex) {
		// Tab-separated record tagged "l": end coordinates formatted by fstr, then color, stroke
		// width, arrow flags, z and shadow.
		return String.format("l\t%s\t%s\t%s\t%s\t%s\t%d\t%d\t%d\t%d", fstr(a.x, hex), fstr(a.y, hex),
				fstr(b.x, hex), fstr(b.y, hex), Text.colorStr(color), stroke_width, arrow_flags, z, shadow);
	}
	
	/**
	 * Stretches the dialog window to full width, sizes it to its content, pins it bottom-left and
	 * removes its background drawable.
	 */
	static void dialogMaxBottom(Dialog dialog) {
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT; 
		dialogWindow.setBackgroundDrawable(null);
		lp.x = 0;
		lp.y = 0;
		dialogWindow.setAttributes(lp);
	}
	
	static void showDialog(final JpgEditActivity act, int dialog_color, byte dialog_stroke_width,
			byte dialog_arrow_flags, int shadow) {
		// Stores the starting choices on the activity, where its handlers can read and update
		// them.
		act.dialog_color = dialog_color;
		act.dialog_stroke_width = dialog_stroke_width;
		act.dialog_arrow_flags = dialog_arrow_flags;
		act.color_sel = new ColorSel(act, JpgEditActivity.REQ_COLOR, false);
		act.dialog = new Dialog(act, android.R.style.Theme_Holo_Dialog);
		act.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout popup = (LinearLayout) ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.line_sel, null);
		// The color selector view goes in at child index 1 of the inflated layout.
		popup.addView(act.color_sel.top, 1);
		act.dialog.setContentView(popup);
		act.disp_stroke_selection();
		Spinner spinnerShadow = popup.findViewById(R.id.spinnerShadow);
		Settings.set_spinner_val(act, spinnerShadow, R.array.lineShadow, shadow);
		act.dialog.show();
		dialogMaxBottom(act.dialog);
		act.color_sel.set_current(act.dialog_color);
		// Redraws the popup once, one second after showing.
		act.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				popup.invalidate();
			}
		}, 1000);
	}

	@Override
	void flipLeftRight() {
		// Swapping the x values keeps their min and max, so the box stays valid without
		// recomputation.
		float x = a.x;
		a.x = b.x;
		b.x = x;
	}

	@Override
	void flipUpDown() {
		float y = a.y;
		a.y = b.y;
		b.y = y;
	}

	@Override
	void rotate(short _angle) {
		float cx = (x0 + x1) / 2;
		float cy = (y0 + y1) / 2;
		// The list holds the a and b objects themselves, not copies.
		ArrayList<PointF> pts = new ArrayList<PointF>();
		pts.add(a);
		pts.add(b);
		PolySel.ptsRotate(pts, cx, cy, _angle);
		// The box is the tight rectangle of the two rotated ends. moveCenter then puts the line
		// back on the old center.
		RectF r = PolySel.gen_rect(pts);
		x0 = r.left;
		x1 = r.right;
		y0 = r.top;
		y1 = r.bottom;
		w = r.width();
		h = r.height();
		moveCenter(cx, cy, false);
	}
	
	static void add(FilterView fv, ArrayList<Obj> objList, int pos, float startX, float startY,
			float endX, float endY, int _color, byte strokeWidth, byte arrow_flags, short zOrder, byte shadow) {
		Line line = new Line(fv, startX, startY, endX, endY, _color, strokeWidth, arrow_flags, zOrder, shadow);
		line.arrow_flags = arrow_flags;
		// The instance overload below passes -1 as pos and uses fv.objList.
		LoadState.oset(objList, pos, line);
	}
	
	static void add(FilterView fv, float startX, float startY, float endX, float endY, int _color,
			byte strokeWidth, byte arrow_flags, short zOrder, byte shadow) {
		add(fv, fv.objList, -1, startX, startY, endX, endY, _color, strokeWidth, arrow_flags, zOrder, shadow);
	}

	@Override
	Obj copyPS(float dx, float dy) {
		// Turns the line into a PolySel polygon with the same outline, shifted by (dx, dy). The
		// bitmap is built only after the points are set.
		PolySel ps = new PolySel(fv);
		ps.pts = gen_pts(a, b, stroke_width);
		for (PointF pt: ps.pts) {
			pt.x += dx;
			pt.y += dy;
		}
		ps.gen_bmp();
		return ps;
	}
	
	@Override
	void editPos() {
		final JpgEditActivity act = fv.act;
		LinearLayout popup = (LinearLayout) ((LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pos_line, null);
		final EditText editTextaX = popup.findViewById(R.id.editTextaX);
		editTextaX.setText(Float.toString(a.x));
		final EditText editTextaY = popup.findViewById(R.id.editTextaY);
		editTextaY.setText(Float.toString(a.y));
		final EditText editTextbX = popup.findViewById(R.id.editTextbX);
		editTextbX.setText(Float.toString(b.x));
		final EditText editTextbY = popup.findViewById(R.id.editTextbY);
		editTextbY.setText(Float.toString(b.y));
		AlertDialog.Builder ab = new AlertDialog.Builder(fv.act);
		// Empty placeholder. The real handler is attached after show, because getButton returns
		// the button only once the dialog is shown.
		ab.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setNegativeButton(android.R.string.cancel, null).setView(popup);
		final AlertDialog dialog = ab.create();
		dialog.show();
		// replaces the default click handler so the dialog stays open on invalid input
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				float ax = Text.toFloat(editTextaX);
				float ay = Text.toFloat(editTextaY);
				float bx = Text.toFloat(editTextbX);
				float by = Text.toFloat(editTextbY);
				// Any field reading as Text.INVALD_FLOAT is rejected and the dialog stays open.
				if (ax == Text.INVALD_FLOAT || ay == Text.INVALD_FLOAT  ||
				    bx == Text.INVALD_FLOAT || by == Text.INVALD_FLOAT) {
					Util.msg(act, R.string.InvalidFloat);
					return;
				}
				a.x = ax;
				a.y = ay;
				b.x = bx;
				b.y = by;
				// The box is rebuilt from the new ends before the view is checked for redraw.
				update_xy01();
				fv.check_invalidate();
				dialog.dismiss();
			}
		});
	}
}
