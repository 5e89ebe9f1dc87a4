package com.brarinor.andcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v4.provider.DocumentFile;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The editor's object view. It lies exactly over the TouchImageView and draws the objects of
 * objList, which are kept in bitmap coordinates, through the view's bmp-to-view mapping. Touches
 * that land on no object are refused, so they fall through to the TouchImageView (pan and zoom).
 */
public class FilterView extends View {
	JpgEditActivity act;
	TouchImageView tiv;
	boolean is_xxhdpi;
	/**
	 * Vertex handle radius in view pixels.
	 */
	int polySelR;
	Bitmap jpg_bmp;

	/**
	 * All top-level objects in draw order, index 0 at the bottom. Group members are in it too;
	 * holes and objects embedded in an ImageStamp are not.
	 */
	ArrayList<Obj> objList = new ArrayList<>();
	/**
	 * The single selection, or null. It may be an object that is not in objList (a hole, or the
	 * object embedded in an ImageStamp).
	 */
	Obj selected_obj;
	/**
	 * The multi-selection in selection order, or null.
	 */
	ArrayList<Obj> selected_objs;
	/**
	 * Objects waiting for regeneration; run_pending works through it.
	 */
	ArrayList<Obj> pending_list;
	/**
	 * Selection (output) window in bitmap coordinates. It is shown and can be dragged only while
	 * sel_enabled is true.
	 */
	Obj sel_win;
	boolean sel_enabled;
	GridLine gridLine;
	Headshot headshot;

	/**
	 * Output scaling: 0 none, 1 by width, 2 by height, 3 both. A size of 0 means unset.
	 */
	byte ScalingOption;
	short ScalingWidth, ScalingHeight;

	static final int MODE_NORMAL = 0, MODE_FREEHAND = 1, MODE_MAGIC_WAND = 2, MODE_TRIM = 3;
	/**
	 * The touch tool. NORMAL selects, moves, resizes and rotates; FREEHAND draws a stroke per
	 * drag; MAGIC_WAND makes a colour selection at the touched point; TRIM marks two points of
	 * the selected polygon and deletes those between them.
	 */
	int mode = MODE_NORMAL;
	/**
	 * When true a tap adds the object to selected_objs, or removes it when it is already there.
	 */
	boolean multi_sel;

	/**
	 * The add/delete-point button of point editing: add() when an edge is selected (the button
	 * adds a point), del() when a point is selected (the button deletes it). The activity may
	 * override both to change its button.
	 */
	static class PolyAddDel {
		boolean add;
		void add() { add = true; }
		void del() { add = false; }
	}
	PolyAddDel polyAddDel = new PolyAddDel();

	/**
	 * Maps a point for drawing a polygon. It returns a new point and never changes its argument.
	 */
	interface drawPolySel_pt_bmp_iv {
		PointF pt_bmp_iv(PointF p);
	}

	// touch state
	static final int KNOB_OBJ = 1000, KNOB_ROTATE = 1001, KNOB_A = 1002, KNOB_B = 1003,
			KNOB_PT = 1004, KNOB_EDGE = 1005, KNOB_MESH = 1006;
	/**
	 * -1 when no drag is in progress. 0..7 are the frame knobs: 0-2 the top left, centre and
	 * right, 3 and 4 the left and right middle, 5-7 the bottom row.
	 */
	int current_knob = -1;
	/**
	 * The tool and the knob of the touch going on, as onDown found them.
	 */
	int down_mode, down_knob = -1;
	Obj current_obj;
	boolean changed;
	float start_x, start_y, last_x, last_y, current_X0, current_Y0;
	float rot_cx, rot_cy, rot_x, rot_y;
	PointF dragPt;
	PointF knob[] = new PointF[8];
	FreeHand fh;
	ColorAdjPolySel cps;
	GestureDetector detector;
	Paint paint = new Paint();

	public FilterView(Context context) {
		super(context);
		init(context);
	}
	public FilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		act = (JpgEditActivity) context;
		is_xxhdpi = GalleryActivity.get_xxhdpi(act);
		polySelR = Util.dp2px(act, 4);
		sel_win = new Obj(this, Obj.TypeSelWin);
		paint.setAntiAlias(true);
		for (int i = 0; i < knob.length; i++)
			knob[i] = new PointF();
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return FilterView.this.onDown(e.getX(), e.getY());
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return single_tap(e.getX(), e.getY());
			}
		});
	}

	boolean has_tiv() {
		if (tiv == null && act != null)
			tiv = act.tiv;
		return tiv != null;
	}

	/**
	 * Takes the bitmap shown in tiv as the working image (no copy: effects write into it).
	 */
	Bitmap update_jpg_bmp() {
		if (!has_tiv())
			return null;
		jpg_bmp = tiv.get_bmp();
		return jpg_bmp;
	}

	int[] get_img_wh() {
		update_jpg_bmp();
		return new int[]{jpg_bmp.getWidth(), jpg_bmp.getHeight()};
	}

	/**
	 * True for an unset coordinate: NaN, infinity or Text.INVALD_FLOAT. -1 is valid.
	 */
	static boolean isInvalid(float f) {
		return Float.isNaN(f) || Float.isInfinite(f) || f == Text.INVALD_FLOAT;
	}

	void checkModified() {
		act.checkModified();
	}

	void check_invalidate() {
		act.checkModified();
		invalidate();
	}

	void set_mode(int m) {
		PolySel ps = edit_ps();
		if (mode == MODE_TRIM && ps != null)
			ps.trim_A = ps.trim_B = -1;
		fh = null;
		cps = null;
		current_knob = -1;
		mode = m;
		act.disp_mode();
		invalidate();
	}

	void set_mode_normal() {
		set_mode(MODE_NORMAL);
	}

	///////////////////////////////////////// objects and selection

	PolySel getPolySel(Obj o) {
		return PolySel.get_polysel(o);
	}

	/**
	 * The polygon whose points are edited: the selected PolySel itself or the outline of the
	 * selected object, or null.
	 */
	PolySel edit_ps() {
		Obj s = selected_obj;
		if (s == null)
			return null;
		if (s instanceof PolySel)
			return (PolySel) s;
		return getPolySel(s);
	}

	PolySel getSelectedPurePolySel() {
		// a magic-wand selection (type 8) too: MRect, Blur and BlurOut retype the outline to 7
		if (selected_obj != null && (selected_obj.type == Obj.TypePolySel
				|| selected_obj.type == Obj.TypeColorAdjPolySel))
			return (PolySel) selected_obj;
		return null;
	}

	void add_obj(Obj o) {
		objList.add(o);
	}

	void select_obj(Obj o) {
		// the mesh menu works on the mesh it was opened for
		if (o != selected_obj && act.viewMeshMenu != null)
			act.hideMeshMenu();
		selected_obj = o;
		selected_objs = null;
		if (o != null && o.type == Obj.TypeMesh)
			Mesh.dispMenu(act);
		invalidate();
	}

	void unselect_obj() {
		current_knob = -1;
		selected_obj = null;
		selected_objs = null;
		invalidate();
	}

	void ini_selected_objs() {
		selected_objs = new ArrayList<>();
	}

	void add_selected_objs(Obj o) {
		if (o == null)
			return;
		if (selected_objs == null)
			selected_objs = new ArrayList<>();
		if (!selected_objs.contains(o))
			selected_objs.add(o);
	}

	/**
	 * Sorts objList by z, then by the last raise/lower step, with the selected object last among
	 * equals; raise_lower is reset afterwards. A group is then moved after its members, because
	 * saved group records refer to their members by earlier indices.
	 */
	void sort_by_z() {
		Collections.sort(objList, new Comparator<Obj>() {
			@Override
			public int compare(Obj a, Obj b) {
				int d = a.z - b.z;
				if (d != 0)
					return d;
				d = a.raise_lower - b.raise_lower;
				if (d != 0)
					return d;
				return ((a == selected_obj) ? 1 : 0) - ((b == selected_obj) ? 1 : 0);
			}
		});
		for (Obj o : objList)
			o.raise_lower = 0;
		boolean moved = true;
		while (moved) {
			moved = false;
			for (int i = 0; i < objList.size(); i++) {
				Obj o = objList.get(i);
				if (o.type != Obj.TypeGroup)
					continue;
				int last = i;
				for (Obj m : ((Group) o).objs)
					last = Math.max(last, objList.indexOf(m));
				if (last > i) {
					objList.remove(i);
					objList.add(last, o);
					moved = true;
					break;
				}
			}
		}
	}

	/**
	 * The selected objects: the multi-selection, or the single one, or null.
	 */
	ArrayList<Obj> sel_list() {
		if (selected_objs != null)
			return new ArrayList<>(selected_objs);
		if (selected_obj == null)
			return null;
		ArrayList<Obj> l = new ArrayList<>();
		l.add(selected_obj);
		return l;
	}

	/**
	 * Deletes the selected objects. With ask, a dialog asks first. With add_to_hist, the change
	 * is recorded through checkModified.
	 */
	void del_add_selected(boolean ask, final boolean add_to_hist) {
		ArrayList<Obj> list = sel_list();
		if (list == null)
			return;
		if (ask) {
			new AlertDialog.Builder(act).setMessage(R.string.SureToDelete)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						del_add_selected(false, add_to_hist);
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
			return;
		}
		current_knob = -1;
		for (Obj o : list)
			del_obj(o);
		selected_obj = null;
		selected_objs = null;
		// effects that sampled a deleted effect are rendered again
		ArrayList<Obj> regen = new ArrayList<>();
		for (Obj o : objList)
			if (o.type == Obj.TypeBlur && Blur.set_overlap(list, o))
				regen.add(o);
		if (regen.size() > 0)
			Blur.run_pending(this, regen);
		if (add_to_hist)
			checkModified();
		invalidate();
	}

	/**
	 * A group takes its members with it. A hole is detached from its parent by PolySel.del. An
	 * object embedded in an ImageStamp goes only with its stamp, so it is left alone.
	 */
	void del_obj(Obj o) {
		if (objList.contains(o)) {
			o.stop_thread("delete");
			if (o.type == Obj.TypeGroup)
				for (Obj m : new ArrayList<>(((Group) o).objs))
					del_obj(m);
			// out of the list first: a point colour adjustment's onDelete refreshes without it
			objList.remove(o);
			o.onDelete();
		} else if (o instanceof PolySel && PolySel.is_hole(o) != null)
			((PolySel) o).del();
		else
			return;
		if (pending_list != null)
			pending_list.remove(o);
		o.onDestory();
	}

	/**
	 * Frees the bitmaps and threads of every object, when the activity is destroyed.
	 */
	void onDestroy() {
		for (Obj o : objList)
			if (o != null)
				o.onDestory();
		if (pending_list != null)
			pending_list.clear();
		jpg_bmp = null;
	}

	///////////////////////////////////////// object factories (also used by the loaders)

	Blur addBlur(ArrayList<Obj> list, int idx, int btype, float x, float y, float w, float h, short z,
			float sharp, byte smooth_border, float colorfulness, ColorAdj adj, boolean run) {
		Blur b = new Blur(this, btype, x, y, w, h, z, sharp, smooth_border, colorfulness, null, adj, run);
		LoadState.oset(list, idx, b);
		return b;
	}

	/**
	 * The outline is the PolySel in selected_obj. It leaves objList and its group, and the Blur
	 * takes its place.
	 */
	Blur addBlurPolySel(ArrayList<Obj> list, int idx, int btype, short z, float sharp,
			byte smooth_border, float colorfulness, ColorAdj adj, boolean run) {
		PolySel ps = (PolySel) selected_obj;
		objList.remove(ps);
		Blur b = new Blur(this, btype, ps.x0, ps.y0, ps.w, ps.h, z, sharp, smooth_border,
				colorfulness, ps, adj, run);
		LoadState.oset(list, idx, b);
		if (ps.group != null)
			ps.group.replace(ps, b);
		return b;
	}

	Mesh addMesh(ArrayList<Obj> list, int idx, float x, float y, float w, float h, short z,
			byte rowN, byte colN) {
		return Mesh.addMesh(this, list, idx, x, y, w, h, z, rowN, colN);
	}

	/**
	 * The constructor has already started rendering without the crop, so a crop renders again.
	 */
	ImageStamp addImageStamp(ArrayList<Obj> os, int pos, String suri, float x, float y, float w,
			float h, short z, boolean flipX, boolean flipY, short rotate, short alpha_scale,
			byte smooth_border, float[] crop) {
		ImageStamp is = new ImageStamp(this, suri, ImageStamp.Turi, x, y, w, h, z, flipX, flipY,
				rotate, alpha_scale, smooth_border);
		if (crop != null) {
			is.crop = crop;
			is.gen();
		}
		LoadState.oset(os, pos, is);
		return is;
	}

	/**
	 * The embedded object is the one in selected_obj.
	 */
	ImageStamp addImageStampObj(ArrayList<Obj> os, int pos, byte itype, float x, float y, float w,
			float h, short z, boolean flipX, boolean flipY, short rotate, short alpha_scale,
			byte smooth_border) {
		ImageStamp is = new ImageStamp(this, selected_obj, itype, x, y, w, h, z, flipX, flipY,
				rotate, alpha_scale, smooth_border);
		LoadState.oset(os, pos, is);
		return is;
	}

	ImageStamp addImageStampPS(ArrayList<Obj> os, int pos, float x, float y, float w, float h,
			short z, boolean flipX, boolean flipY, short rotate, short alpha_scale, byte smooth_border) {
		return addImageStampObj(os, pos, ImageStamp.TpolySel, x, y, w, h, z, flipX, flipY, rotate,
				alpha_scale, smooth_border);
	}

	ImageStamp addImageStampText(ArrayList<Obj> os, int pos, float x, float y, float w, float h,
			short z, boolean flipX, boolean flipY, short rotate, short alpha_scale, byte smooth_border) {
		return addImageStampObj(os, pos, ImageStamp.Ttext, x, y, w, h, z, flipX, flipY, rotate,
				alpha_scale, smooth_border);
	}

	ImageStamp addImageStampOval(ArrayList<Obj> os, int pos, float x, float y, float w, float h,
			short z, boolean flipX, boolean flipY, short rotate, short alpha_scale, byte smooth_border) {
		return addImageStampObj(os, pos, ImageStamp.Toval, x, y, w, h, z, flipX, flipY, rotate,
				alpha_scale, smooth_border);
	}

	ImageStamp addImageStampMRect(ArrayList<Obj> os, int pos, float x, float y, float w, float h,
			short z, boolean flipX, boolean flipY, short rotate, short alpha_scale, byte smooth_border) {
		return addImageStampObj(os, pos, ImageStamp.Trect, x, y, w, h, z, flipX, flipY, rotate,
				alpha_scale, smooth_border);
	}

	ImageStamp addImageStampGroup(ArrayList<Obj> os, int pos, float x, float y, float w, float h,
			short z, boolean flipX, boolean flipY, short rotate, short alpha_scale, byte smooth_border) {
		return addImageStampObj(os, pos, ImageStamp.Tgroup, x, y, w, h, z, flipX, flipY, rotate,
				alpha_scale, smooth_border);
	}

	///////////////////////////////////////// regeneration

	/**
	 * The Blur whose worker run_pending waits for, or null.
	 */
	Blur pending_wait;

	/**
	 * Runs on the UI thread. Generates the queued objects one at a time, lowest in objList first,
	 * since each effect samples what is below it. A Blur whose worker is still running is waited
	 * for: its worker calls run_pending again when it ends. Everything else finishes (or runs on
	 * its own thread) without calling back, so the queue goes on at once. A mesh copies the
	 * picture under it again; an ImageStamp renders through its own gen().
	 */
	void run_pending(final String tag) {
		invalidate();
		if (pending_wait != null && pending_wait.thread != null && pending_wait.thread.isAlive()) {
			// A worker posts its call just before it ends, so that call may still find it alive.
			if (tag.equals("blur"))
				postDelayed(new Runnable() {
					@Override
					public void run() {
						run_pending(tag);
					}
				}, 10);
			return;
		}
		pending_wait = null;
		while (pending_list != null && pending_list.size() > 0) {
			Obj o = pending_list.get(0);
			int oi = objList.indexOf(o);
			for (Obj p : pending_list) {
				int pi = objList.indexOf(p);
				if (pi < oi) {
					o = p;
					oi = pi;
				}
			}
			pending_list.remove(o);
			if (o.type == Obj.TypeImageStamp) {
				((ImageStamp) o).gen();
				continue;
			}
			if (o.type == Obj.TypeMesh) {
				((Mesh) o).copy_bmp();
				continue;
			}
			o.stop_thread(tag);
			if (o.gen(tag) && o.type == Obj.TypeBlur) {
				Blur b = (Blur) o;
				if (b.thread != null && b.thread.isAlive()) {
					pending_wait = b;
					return;
				}
			}
		}
	}

	/**
	 * Called from an ImageStamp worker; the stamp is generated again a little later on the UI
	 * thread, after that worker has ended.
	 */
	void regenerate(final ImageStamp is, String tag) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				is.gen();
			}
		}, 100);
	}

	///////////////////////////////////////// drawing helpers

	/**
	 * Fills the closed polygon pts, each point shifted by (-ox, -oy), with p. The caller sets the
	 * style and any transfer mode.
	 */
	static void drawPoly(Canvas c, Paint p, ArrayList<PointF> pts, float ox, float oy) {
		if (pts == null || pts.size() == 0)
			return;
		Path path = new Path();
		PointF pt = pts.get(0);
		path.moveTo(pt.x - ox, pt.y - oy);
		for (int i = 1; i < pts.size(); i++) {
			pt = pts.get(i);
			path.lineTo(pt.x - ox, pt.y - oy);
		}
		path.close();
		c.drawPath(path, p);
	}

	static void drawPoly(Canvas c, Paint p, ArrayList<PointF> pts) {
		drawPoly(c, p, pts, 0, 0);
	}

	/**
	 * A grid line in bitmap coordinates, in the colour and width of gridLine. With bmp_coord
	 * false the canvas is the view's, so the ends are mapped to the view first.
	 */
	void drawLine(Canvas c, float x0, float y0, float x1, float y1, boolean bmp_coord) {
		Paint p = new Paint();
		p.setColor(gridLine.color);
		float w = gridLine.width;
		if (bmp_coord)
			w = w * tiv.scale_bmp_iv();
		p.setStrokeWidth(w < 1 ? 1 : w);
		if (!bmp_coord) {
			PointF a = tiv.pt_bmp_iv(x0, y0);
			PointF b = tiv.pt_bmp_iv(x1, y1);
			x0 = a.x; y0 = a.y; x1 = b.x; y1 = b.y;
		}
		c.drawLine(x0, y0, x1, y1, p);
	}

	/**
	 * Bitmap to view mapping of tiv, for drawing objects with their bitmap coordinates.
	 */
	Matrix bmp_iv_matrix() {
		Matrix m = new Matrix();
		float s = tiv.scale_bmp_iv();
		PointF p0 = tiv.pt_bmp_iv(0, 0);
		m.setScale(s, s);
		m.postTranslate(p0.x, p0.y);
		return m;
	}

	/**
	 * Where a Blur's bitmap goes: the polygon mask's box, or the rectangle clipped to the image as
	 * Blur.gen clips it. A mosaic bitmap is smaller and is stretched over it.
	 */
	RectF blur_dst(Blur b) {
		if (b.opolySel != null)
			return new RectF(b.x0, b.y0, b.x0 + b.bmp.getWidth(), b.y0 + b.bmp.getHeight());
		int l = (int) b.x0, t = (int) b.y0;
		int r = l + PolySel.snap(b.w), btm = t + PolySel.snap(b.h);
		if (l < 0) l = 0;
		if (t < 0) t = 0;
		if (jpg_bmp != null) {
			if (r > jpg_bmp.getWidth()) r = jpg_bmp.getWidth();
			if (btm > jpg_bmp.getHeight()) btm = jpg_bmp.getHeight();
		}
		return new RectF(l, t, r, btm);
	}

	/**
	 * Draws one object on a canvas in bitmap coordinates. On the screen a canvas hole shows its
	 * checker bitmap and PGcolorAdj shows its marker; in the output the hole area is replaced by
	 * the shape's fill colour (transparent for a transparent fill) and markers are left out.
	 * Selections, BlurOut and Mesh (on the screen) draw nothing here.
	 */
	void draw_obj(Canvas c, Obj o, boolean screen) {
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		switch (o.type) {
		case Obj.TypeText: {
			Text t = (Text) o;
			RectF r = new RectF(t.x0, t.y0, t.x1, t.y1);
			if (t.bmp != null)
				c.drawBitmap(t.bmp, null, r, p);
			else
				t.drawText(c, t.font_size, r);
			break;
		}
		case Obj.TypeMRect: {
			MRect r = (MRect) o;
			if ((r.flags & MRect.FLAG_CanvasHole) != 0) {
				if (!screen) {
					Paint hp = new Paint();
					hp.setColor(r.bg);
					hp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
					if (r.opolySel != null)
						drawPoly(c, hp, r.opolySel.pts);
					else
						c.drawRect(r.x0, r.y0, r.x1, r.y1, hp);
					break;
				}
				if (r.eraser_bmp != null) {
					c.drawBitmap(r.eraser_bmp, r.x0, r.y0, p);
					break;
				}
			}
			r.drawRectRaw(c, 0, 0);
			break;
		}
		case Obj.TypeLine: {
			Line l = (Line) o;
			l.drawLine(c, l.a, l.b, l.stroke_width);
			break;
		}
		case Obj.TypeBlur: {
			Blur b = (Blur) o;
			if (b.bmp != null)
				c.drawBitmap(b.bmp, null, blur_dst(b), null);
			break;
		}
		case Obj.TypeImageStamp: {
			ImageStamp is = (ImageStamp) o;
			if (is.bmp != null)
				c.drawBitmap(is.bmp, null, new RectF(is.x0, is.y0, is.x1, is.y1), p);
			break;
		}
		case Obj.TypePGColorAdj:
			if (!screen)
				break;
		case Obj.TypeOval: {
			Oval v = (Oval) o;
			RectF dst = v.glbbox != null ? v.glbbox : new RectF(v.x0, v.y0, v.x1, v.y1);
			if ((v.flags & MRect.FLAG_CanvasHole) != 0) {
				if (!screen) {
					Paint hp = new Paint();
					hp.setColor(v.bg);
					hp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
					c.drawOval(new RectF(v.x0, v.y0, v.x1, v.y1), hp);
					break;
				}
				if (v.eraser_bmp != null) {
					c.drawBitmap(v.eraser_bmp, null, new RectF(v.x0, v.y0, v.x1, v.y1), p);
					break;
				}
			}
			v.drawOval(c, dst, v.stroke_width);
			break;
		}
		case Obj.TypeFreeHand: {
			FreeHand f = (FreeHand) o;
			if (f.bmp != null && f.glbbox != null)
				c.drawBitmap(f.bmp, f.glbbox.left, f.glbbox.top, p);
			else if (f.pts != null)
				f.drawFreeHand(c, f.stroke_width, null);
			break;
		}
		case Obj.TypeMesh:
			if (!screen)
				((Mesh) o).drawBitmapMesh(c);
			break;
		case Obj.TypeShadow: {
			Shadow s = (Shadow) o;
			if (s.bmp != null)
				c.drawBitmap(s.bmp, s.x0, s.y0, p);
			break;
		}
		case MBitmap.type: {
			MBitmap mb = (MBitmap) o;
			c.drawBitmap(mb.bmp, mb.x0, mb.y0, p);
			break;
		}
		}
	}

	/**
	 * Draws onto bmp, which holds the image region from (x, y), every visible object below o in
	 * draw order; o itself is left out. With o null, or o not in objList (an object being made),
	 * every object is drawn. Returns false when drawing fails.
	 */
	boolean output_bmp1(Bitmap bmp, int x, int y, Obj o, boolean disp_err) {
		try {
			Canvas c = new Canvas(bmp);
			c.translate(-x, -y);
			for (Obj ob : new ArrayList<>(objList)) {
				if (ob == o)
					break;
				if (ob == null || ob.hidden)
					continue;
				draw_obj(c, ob, false);
			}
		} catch (Exception e) {
			if (disp_err)
				Util.msg(act, e);
			return false;
		}
		return true;
	}

	/**
	 * The image with every object drawn on it, in bitmap coordinates, with alpha.
	 */
	Bitmap get_bitmap() {
		Bitmap bmp = act.getOrigBitmap().copy(Bitmap.Config.ARGB_8888, true);
		output_bmp1(bmp, 0, 0, null, true);
		return bmp;
	}

	/**
	 * Writes bmp into dir as name: PNG when the name ends in .png, otherwise JPEG at the editor's
	 * quality. Without overwrite an existing name gets a number added ("a_1.jpg"). Returns the new
	 * file, or null on failure.
	 */
	DIF write_to_file(DIF dir, String name, Bitmap bmp, boolean overwrite) {
		boolean png = name.toLowerCase().endsWith(".png");
		if (!overwrite) {
			int pos = name.lastIndexOf('.');
			String base = pos > 0 ? name.substring(0, pos) : name;
			String ext = pos > 0 ? name.substring(pos) : "";
			for (int i = 1; dir.findFile(name) != null; i++)
				name = base + "_" + i + ext;
		} else {
			DIF old = dir.findFile(name);
			if (old != null)
				old.delete();
		}
		DIF dif;
		OutputStream os = null;
		try {
			if (dir.fi != null) {
				File f = new File(dir.fi, name);
				dif = new DIF(f);
				os = new java.io.FileOutputStream(f);
			} else {
				DocumentFile df = dir.f.createFile(png ? "image/png" : "image/jpeg", name);
				dif = new DIF(dir.f, df);
				os = act.getContentResolver().openOutputStream(df.getUri());
			}
			boolean ok = bmp.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
					SettingsJpgEdit.jpg_quality, os);
			os.close();
			if (!ok)
				return null;
		} catch (Exception e) {
			Util.msg(act, e);
			return null;
		}
		DF.add(act, dif);
		return dif;
	}

	///////////////////////////////////////// onDraw

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!has_tiv() || tiv.get_bmp() == null)
			return;
		Matrix m = bmp_iv_matrix();
		for (Obj o : objList) {
			if (o == null || o.hidden)
				continue;
			if (o.type == Obj.TypeMesh) {
				if (((Mesh) o).bmp != null)
					((Mesh) o).bmp2Screen(canvas);
				continue;
			}
			canvas.save();
			canvas.concat(m);
			draw_obj(canvas, o, true);
			canvas.restore();
		}
		if (fh != null) {
			canvas.save();
			canvas.concat(m);
			fh.drawFreeHand(canvas, fh.stroke_width, null);
			canvas.restore();
		}
		draw_selection(canvas);
		if (gridLine != null)
			gridLine.draw_grid_line(canvas, this, false);
	}

	void draw_ps(Canvas c, PolySel ps, boolean sel, drawPolySel_pt_bmp_iv ifs) {
		if (ps.pts == null)
			return;
		ps.drawPolySel_(c, sel, ps.type != Obj.TypeFreeHand, ps, ifs);
		if (ps.holes != null)
			for (PolySel h : ps.holes)
				ps.drawPolySel_(c, sel, true, h, ifs);
	}

	/**
	 * Polygon selections are drawn as outlines, with their points while being edited. The
	 * selected object gets a frame with knobs (end knobs for a line), the other selected objects
	 * a plain frame, and the headshot and selection windows their frames.
	 */
	void draw_selection(Canvas canvas) {
		drawPolySel_pt_bmp_iv ifs = new drawPolySel_pt_bmp_iv() {
			@Override
			public PointF pt_bmp_iv(PointF p) {
				return tiv.pt_bmp_iv(p);
			}
		};
		PolySel sel_ps = edit_ps();
		for (Obj o : objList) {
			if (o == null || o.hidden)
				continue;
			if (o.type == Obj.TypePolySel || o.type == Obj.TypeColorAdjPolySel)
				draw_ps(canvas, (PolySel) o, o == sel_ps, ifs);
		}
		if (sel_ps != null && !(objList.contains(sel_ps)
				&& (sel_ps.type == Obj.TypePolySel || sel_ps.type == Obj.TypeColorAdjPolySel))
				&& (sel_ps.type != Obj.TypeFreeHand || !sel_ps.rect_mode))
			draw_ps(canvas, sel_ps, true, ifs);

		Obj s = selected_obj;
		if (s != null)
			draw_selected(canvas, s);
		if (selected_objs != null)
			for (Obj o : selected_objs)
				draw_frame(canvas, new RectF(o.x0, o.y0, o.x1, o.y1), Color.RED, false, false);
		if (headshot != null && headshot.enabled)
			draw_frame(canvas, new RectF(headshot.x0, headshot.y0, headshot.x1, headshot.y1),
					Color.CYAN, true, false);
		if (sel_enabled)
			draw_frame(canvas, new RectF(sel_win.x0, sel_win.y0, sel_win.x1, sel_win.y1),
					Color.BLUE, true, false);
		if (current_knob == KNOB_ROTATE) {
			PointF c = tiv.pt_bmp_iv(rot_cx, rot_cy);
			PointF f = tiv.pt_bmp_iv(rot_x, rot_y);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(is_xxhdpi ? 2 : 1);
			paint.setColor(Color.RED);
			canvas.drawLine(c.x, c.y, f.x, f.y, paint);
			canvas.drawCircle(f.x, f.y, Util.dp2px(act, 10), paint);
		}
	}

	void draw_selected(Canvas canvas, Obj s) {
		if (s.hidden)
			return;
		if (s.type == Obj.TypeLine) {
			Line l = (Line) s;
			PointF a = tiv.pt_bmp_iv(l.a);
			PointF b = tiv.pt_bmp_iv(l.b);
			float r = Util.dp2px(act, 10);
			paint.setStyle(Paint.Style.STROKE);
			if (SettingsJpgEdit.selectionBorder) {
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(is_xxhdpi ? 6 : 3);
				canvas.drawCircle(a.x, a.y, r, paint);
				canvas.drawCircle(b.x, b.y, r, paint);
			}
			paint.setColor(Color.RED);
			paint.setStrokeWidth(is_xxhdpi ? 2 : 1);
			canvas.drawCircle(a.x, a.y, r, paint);
			canvas.drawCircle(b.x, b.y, r, paint);
			return;
		}
		if (s.type == Obj.TypeMesh && !((Mesh) s).rect_mode)
			return;
		PolySel ps = edit_ps();
		if (ps != null && !ps.rect_mode)
			return;
		draw_frame(canvas, new RectF(s.x0, s.y0, s.x1, s.y1), Color.RED, can_resize(s), can_rotate(s));
	}

	/**
	 * r is in bitmap coordinates. The knobs are 10dp squares at the corners and side middles;
	 * the rotate knob is a circle 30dp above the top middle.
	 */
	void draw_frame(Canvas canvas, RectF r, int color, boolean knobs, boolean rotate) {
		r = tiv.rect_bmp_iv(r);
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.STROKE);
		if (SettingsJpgEdit.selectionBorder) {
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(is_xxhdpi ? 6 : 3);
			canvas.drawRect(r, paint);
		}
		paint.setColor(color);
		paint.setStrokeWidth(is_xxhdpi ? 2 : 1);
		canvas.drawRect(r, paint);
		float cx = (r.left + r.right) / 2;
		if (rotate) {
			float ry = r.top - Util.dp2px(act, 30);
			canvas.drawLine(cx, r.top, cx, ry, paint);
			canvas.drawCircle(cx, ry, Util.dp2px(act, 8), paint);
		}
		if (!knobs)
			return;
		int sz = Util.dp2px(act, 10), sz2 = sz / 2;
		float cy = (r.top + r.bottom) / 2;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(r.left, r.top, r.left + sz, r.top + sz, paint);
		canvas.drawRect(r.right - sz, r.top, r.right, r.top + sz, paint);
		canvas.drawRect(r.left, r.bottom - sz, r.left + sz, r.bottom, paint);
		canvas.drawRect(r.right - sz, r.bottom - sz, r.right, r.bottom, paint);
		canvas.drawRect(r.left, cy - sz2, r.left + sz, cy + sz2, paint);
		canvas.drawRect(r.right - sz, cy - sz2, r.right, cy + sz2, paint);
		canvas.drawRect(cx - sz2, r.top, cx + sz2, r.top + sz, paint);
		canvas.drawRect(cx - sz2, r.bottom - sz, cx + sz2, r.bottom, paint);
	}

	///////////////////////////////////////// what touch may do to an object

	/**
	 * Objects whose own set() resizes them. Text, Shadow, MBitmap and a Blur over a polygon only
	 * move; a line has its end knobs instead.
	 */
	boolean can_resize(Obj o) {
		switch (o.type) {
		case Obj.TypeText:
		case Obj.TypeLine:
		case Obj.TypeShadow:
		case Obj.TypePGColorAdj:
		case MBitmap.type:
			return false;
		case Obj.TypeBlur:
			return o.opolySel == null;
		case Obj.TypePolySel:
		case Obj.TypeColorAdjPolySel:
		case Obj.TypeFreeHand:
			return ((PolySel) o).rect_mode;
		case Obj.TypeMesh:
			return ((Mesh) o).rect_mode;
		}
		return true;
	}

	/**
	 * Objects whose rotate() turns them by any angle.
	 */
	boolean can_rotate(Obj o) {
		switch (o.type) {
		case Obj.TypeMRect:
		case Obj.TypeBlur:
		case Obj.TypeImageStamp:
		case Obj.TypeGroup:
			return true;
		case Obj.TypePolySel:
		case Obj.TypeFreeHand:
			return ((PolySel) o).rect_mode;
		}
		return false;
	}

	/**
	 * The object's own hit test, or its box.
	 */
	boolean inside(Obj o, PointF p) {
		switch (o.type) {
		case Obj.TypePolySel:
		case Obj.TypeColorAdjPolySel:
		case Obj.TypeFreeHand:
			return ((PolySel) o).inside(p);
		case Obj.TypeMesh:
			return ((Mesh) o).inside(p.x, p.y);
		case Obj.TypeImageStamp:
			return ((ImageStamp) o).inside(p);
		case Obj.TypeLine:
			return ((Line) o).point_line_relation(p, false) != 0;
		case Obj.TypeGroup:
		case Obj.TypeSelWin:
		case Obj.TypeBlurOut:
		case Obj.TypeHeadshot:
			return false;
		}
		if (o.opolySel != null)
			return o.opolySel.inside(p);
		return p.x >= o.x0 && p.x <= o.x1 && p.y >= o.y0 && p.y <= o.y1;
	}

	/**
	 * The topmost selectable object at p; a group member stands for its group.
	 */
	Obj hit(PointF p) {
		for (int i = objList.size() - 1; i >= 0; i--) {
			Obj o = objList.get(i);
			if (o == null || o.hidden || !o.selectable)
				continue;
			// a tap inside a hole selects the hole (PolySel.setHole releases it)
			PolySel ps = getPolySel(o);
			if (ps != null && ps.holes != null)
				for (PolySel h : ps.holes)
					if (h.inside(p))
						return h;
			if (!inside(o, p))
				continue;
			while (o.group != null)
				o = o.group;
			return o;
		}
		return null;
	}

	///////////////////////////////////////// touch

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!has_tiv())
			return false;
		boolean b = false;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			b = onMove(e.getX(), e.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			b = onUp();
			break;
		}
		if (b)
			return true;
		return detector.onTouchEvent(e);
	}

	/**
	 * Returns true when the touch is taken: it grabs a knob or the body of the selected object,
	 * the headshot or selection window, or lands on an object (a tap then selects it). Otherwise
	 * the selection is dropped and the touch is left to the TouchImageView.
	 */
	boolean onDown(float x, float y) {
		if (!has_tiv())
			return false;
		PointF p = tiv.pt_iv_bmp(x, y);
		start_x = last_x = p.x;
		start_y = last_y = p.y;
		changed = false;
		current_knob = -1;
		down_knob = -1;
		down_mode = mode;
		switch (mode) {
		case MODE_FREEHAND: {
			JpgEditDef def = act.def;
			fh = new FreeHand(this, def.freehandColor, def.freehandStrokeWidth, def.freeHandArrowFlags,
					def.freeHandGlowPer, def.freeHandGlowColor, def.freeHandType, def.freehand_text_ch);
			fh.pts.add(p);
			return true;
		}
		case MODE_MAGIC_WAND: {
			update_jpg_bmp();
			if (jpg_bmp == null || p.x < 0 || p.y < 0 || p.x >= jpg_bmp.getWidth() || p.y >= jpg_bmp.getHeight())
				return false;
			cps = new ColorAdjPolySel(this, (int) p.x, (int) p.y);
			add_obj(cps);
			select_obj(cps);
			cps.flood();
			watch_flood(cps);
			return true;
		}
		case MODE_TRIM: {
			PolySel ps = edit_ps();
			if (ps == null || ps.rect_mode)
				return false;
			PolySel.polySel_idx_Res r = ps.pt_idx_bz(p.x, p.y, polySelR, false, false);
			if (r.midx >= 0 && r.ps == ps) {
				if (ps.trim_A < 0)
					ps.trim_A = r.midx;
				else {
					ps.trim_B = r.midx;
					ps.exe_trim_AB();
					checkModified();
				}
				invalidate();
			}
			return true;
		}
		}
		if (multi_sel)
			return hit(p) != null;
		if (selected_obj != null && grab_selected(selected_obj, p)
				|| headshot != null && headshot.enabled && grab_frame(headshot, p, true, false)
				|| sel_enabled && grab_frame(sel_win, p, false, false)) {
			down_knob = current_knob;
			return true;
		}
		if (hit(p) != null)
			return true;
		if (selected_obj != null || selected_objs != null)
			unselect_obj();
		return false;
	}

	/**
	 * Redraws until the magic wand's flood thread has ended.
	 */
	void watch_flood(final ColorAdjPolySel c) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (c.flood_thread != null && c.flood_thread.isAlive())
					postDelayed(this, 100);
				else
					invalidate();
			}
		}, 100);
	}

	boolean grab_selected(Obj s, PointF p) {
		if (s.hidden)
			return false;
		if (s.type == Obj.TypeMesh && !((Mesh) s).rect_mode) {
			Mesh m = (Mesh) s;
			short i = m.get_sel_idx(p.x, p.y);
			if (i >= 0) {
				m.set_selected_idx(i);
				current_obj = m;
				current_knob = KNOB_MESH;
				return true;
			}
			return m.inside(p.x, p.y);
		}
		if (s.type == Obj.TypeLine) {
			int r = ((Line) s).point_line_relation(p, true);
			if (r == 0)
				return false;
			current_obj = s;
			current_knob = r == 1 ? KNOB_A : r == 2 ? KNOB_B : KNOB_OBJ;
			current_X0 = s.x0;
			current_Y0 = s.y0;
			return true;
		}
		PolySel ps = edit_ps();
		if (ps != null && !ps.rect_mode)
			return grab_point(ps, p);
		return grab_frame(s, p, true, can_rotate(s));
	}

	/**
	 * Point editing: a vertex (or bz anchor/control point) near p is selected and dragged; else an
	 * edge near p is selected. A touch on neither clears the point selection and is taken only
	 * inside the polygon.
	 */
	boolean grab_point(PolySel ps, PointF p) {
		PolySel.polySel_idx_Res r = ps.pt_idx_bz(p.x, p.y, polySelR, true, true);
		if (r.midx >= 0) {
			ps.c_ps = r.ps;
			ps.sel_edge = false;
			if (r.ps.isbz()) {
				ps.sel_idx = -1;
				ps.set_bzsel_idx(r.midx);
				dragPt = r.pt_bz;
			} else {
				ps.sel_idx = r.midx;
				dragPt = r.pt;
			}
			polyAddDel.del();
			current_obj = ps;
			current_knob = KNOB_PT;
			invalidate();
			return true;
		}
		r = ps.edge_idx(p);
		if (r.midx >= 0) {
			ps.c_ps = r.ps;
			ps.sel_edge = true;
			if (r.ps.isbz())
				ps.set_sel_idx(r.ps, r.midx);
			else
				ps.sel_idx = r.midx;
			polyAddDel.add();
			current_obj = ps;
			current_knob = KNOB_EDGE;
			invalidate();
			return true;
		}
		ps.sel_idx = ps.bzsel_idx = -1;
		ps.sel_edge = false;
		invalidate();
		return ps.inside(p);
	}

	/**
	 * Frame knobs of o at p: the rotate knob, the nearest of the 8 knobs within 20dp when o can be
	 * resized, or, with body, a touch inside the box moves it.
	 */
	boolean grab_frame(Obj o, PointF p, boolean body, boolean rotate) {
		float scale = tiv.scale_iv_bmp();
		float kr = Util.dp2px(act, 20) * scale;
		float kr2 = kr * kr;
		float xc = (o.x0 + o.x1) / 2, yc = (o.y0 + o.y1) / 2;
		current_obj = o;
		current_X0 = o.x0;
		current_Y0 = o.y0;
		if (rotate) {
			float dx = p.x - xc, dy = p.y - (o.y0 - Util.dp2px(act, 30) * scale);
			if (dx * dx + dy * dy <= kr2) {
				rot_cx = xc;
				rot_cy = yc;
				rot_x = p.x;
				rot_y = p.y;
				current_knob = KNOB_ROTATE;
				return true;
			}
		}
		if (o == sel_win || o == headshot || can_resize(o)) {
			knob[0].set(o.x0, o.y0);
			knob[1].set(xc, o.y0);
			knob[2].set(o.x1, o.y0);
			knob[3].set(o.x0, yc);
			knob[4].set(o.x1, yc);
			knob[5].set(o.x0, o.y1);
			knob[6].set(xc, o.y1);
			knob[7].set(o.x1, o.y1);
			float min = Float.MAX_VALUE;
			for (int i = 0; i < knob.length; i++) {
				float dx = knob[i].x - p.x, dy = knob[i].y - p.y;
				float d2 = dx * dx + dy * dy;
				if (d2 <= kr2 && d2 < min) {
					min = d2;
					current_knob = i;
				}
			}
			if (current_knob >= 0)
				return true;
		}
		if (body && p.x >= o.x0 && p.x <= o.x1 && p.y >= o.y0 && p.y <= o.y1) {
			current_knob = KNOB_OBJ;
			return true;
		}
		current_obj = null;
		return false;
	}

	boolean onMove(float x, float y) {
		if (!has_tiv())
			return false;
		PointF p = tiv.pt_iv_bmp(x, y);
		float dx = p.x - last_x, dy = p.y - last_y;
		last_x = p.x;
		last_y = p.y;
		switch (down_mode) {
		case MODE_FREEHAND:
			if (fh == null)
				return false;
			fh.pts.add(p);
			invalidate();
			return true;
		case MODE_MAGIC_WAND:
			if (cps == null)
				return false;
			cps.flood_move((int) p.x, (int) p.y);
			return true;
		case MODE_TRIM:
			return false;
		}
		if (current_knob < 0 || current_obj == null)
			return false;
		Obj o = current_obj;
		switch (current_knob) {
		case KNOB_MESH: {
			Mesh m = (Mesh) o;
			m.move_idx(m.selected_idx, p.x, p.y);
			break;
		}
		case KNOB_A:
			((Line) o).a.set(p.x, p.y);
			((Line) o).update_xy01();
			break;
		case KNOB_B:
			((Line) o).b.set(p.x, p.y);
			((Line) o).update_xy01();
			break;
		case KNOB_PT: {
			PolySel ps = (PolySel) o;
			dragPt.x += dx;
			dragPt.y += dy;
			if (ps.c_ps.isbz())
				BZ.bz2pts(ps.c_ps, false, false);
			break;
		}
		case KNOB_EDGE: {
			PolySel ps = (PolySel) o;
			if (!ps.isbz() || ps.c_ps != ps)
				return true;
			ps.move_bzsel_idx(dx, dy);
			break;
		}
		case KNOB_ROTATE:
			rot_x = p.x;
			rot_y = p.y;
			break;
		case KNOB_OBJ:
			move_obj(o, current_X0 + p.x - start_x, current_Y0 + p.y - start_y);
			break;
		default:
			resize_obj(o, p.x, p.y);
			break;
		}
		changed = true;
		invalidate();
		return true;
	}

	/**
	 * A mesh moves through set(), so its vertices and bitmap follow. The selection window stays
	 * on the image.
	 */
	void move_obj(Obj o, float x, float y) {
		if (o == sel_win) {
			clamp_sel_win(x, y, o.w, o.h);
			return;
		}
		if (o.type == Obj.TypeMesh)
			o.set(x, y, o.w, o.h, false);
		else
			o.move(x, y, false);
	}

	/**
	 * Corner knobs move two edges, side knobs one; the opposite edges stay.
	 */
	void resize_obj(Obj o, float x, float y) {
		float nx = o.x0, ny = o.y0, nx1 = o.x1, ny1 = o.y1;
		switch (current_knob) {
		case 0: nx = x; ny = y; break;
		case 1: ny = y; break;
		case 2: nx1 = x; ny = y; break;
		case 3: nx = x; break;
		case 4: nx1 = x; break;
		case 5: nx = x; ny1 = y; break;
		case 6: ny1 = y; break;
		case 7: nx1 = x; ny1 = y; break;
		}
		float w = nx1 - nx, h = ny1 - ny;
		if (w < 1) w = 1;
		if (h < 1) h = 1;
		if (o == sel_win)
			clamp_sel_win(nx, ny, w, h);
		else if (o.type == Obj.TypeHeadshot)
			o.set(nx, ny, w, h);
		else if (o.type == Obj.TypeImageStamp)
			((ImageStamp) o).set_(nx, ny, w, h);
		else
			o.set(nx, ny, w, h, false);
	}

	void clamp_sel_win(float x, float y, float w, float h) {
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		if (jpg_bmp != null) {
			if (x + w > jpg_bmp.getWidth()) w = jpg_bmp.getWidth() - x;
			if (y + h > jpg_bmp.getHeight()) h = jpg_bmp.getHeight() - y;
		}
		sel_win.set(x, y, w, h, false);
	}

	/**
	 * Ends a drag and renders what the drag changed: a rotation is applied, an edited polygon
	 * rebuilds its mask (and its owner), a moved or resized effect is queued with the effects over
	 * it, and a resized shape or stamp renders again. Returns false after a plain tap, so that the
	 * tap is still seen.
	 */
	boolean onUp() {
		switch (down_mode) {
		case MODE_FREEHAND: {
			FreeHand f = fh;
			fh = null;
			if (f == null)
				return false;
			if (f.pts.size() >= 2) {
				f.smooth_pts();
				f.gen_bmp();
				objList.add(f);
				checkModified();
			}
			invalidate();
			return true;
		}
		case MODE_MAGIC_WAND: {
			ColorAdjPolySel c = cps;
			cps = null;
			if (c == null)
				return false;
			if (c.changed) {
				c.flood();
				watch_flood(c);
			}
			set_mode_normal();
			checkModified();
			return true;
		}
		case MODE_TRIM:
			return true;
		}
		int k = current_knob;
		Obj o = current_obj;
		current_knob = -1;
		current_obj = null;
		if (k < 0 || o == null || !changed)
			return false;
		changed = false;
		switch (k) {
		case KNOB_ROTATE: {
			double a = Math.toDegrees(Math.atan2(rot_y - rot_cy, rot_x - rot_cx)
					- Math.atan2(start_y - rot_cy, start_x - rot_cx));
			while (a > 180) a -= 360;
			while (a <= -180) a += 360;
			short deg = (short) Math.round(a);
			if (deg != 0)
				o.rotate(deg);
			break;
		}
		case KNOB_PT:
			((PolySel) o).gen_bmp();
			break;
		case KNOB_MESH:
		case KNOB_EDGE:
		case KNOB_A:
		case KNOB_B:
			break;
		default:
			regen_obj(o, k != KNOB_OBJ);
			break;
		}
		checkModified();
		invalidate();
		return true;
	}

	void regen_obj(Obj o, boolean resized) {
		if (o == sel_win || o == headshot)
			return;
		if (o.type == Obj.TypePGColorAdj) {
			act.refresh();
			return;
		}
		if (o.type == Obj.TypeBlur || o.type == Obj.TypeMesh) {
			ArrayList<Obj> l = new ArrayList<>();
			l.add(o);
			Blur.run_pending(this, l);
			return;
		}
		if (!resized)
			return;
		if (o.type == Obj.TypeImageStamp)
			((ImageStamp) o).gen();
		else if (o.type == Obj.TypeMRect || o.type == Obj.TypeOval || o.type == Obj.TypeGroup)
			o.gen("FilterView resize");
	}

	/**
	 * Selects the object under the tap, or in multi_sel adds it to or removes it from
	 * selected_objs. A tap on nothing drops the selection.
	 */
	boolean single_tap(float x, float y) {
		if (!has_tiv() || mode != MODE_NORMAL)
			return false;
		PointF p = tiv.pt_iv_bmp(x, y);
		Obj o = hit(p);
		if (multi_sel) {
			if (o == null)
				return false;
			if (selected_objs == null) {
				selected_objs = new ArrayList<>();
				if (selected_obj != null)
					selected_objs.add(selected_obj);
			}
			selected_obj = null;
			if (selected_objs.contains(o))
				selected_objs.remove(o);
			else
				selected_objs.add(o);
			invalidate();
			return true;
		}
		// a tap on a knob, point or edge of the selection keeps it
		if (down_knob >= 0 && down_knob != KNOB_OBJ)
			return true;
		if (o == null) {
			if (down_knob == KNOB_OBJ)
				return true;
			unselect_obj();
			return false;
		}
		if (o != selected_obj)
			select_obj(o);
		return true;
	}
}
