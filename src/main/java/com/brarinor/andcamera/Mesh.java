/*
 * Mesh lays a grid of (colN+1)×(rowN+1) vertices over a rectangle of the image, captures the
 * pixels under that rectangle into bmp, and draws that bitmap warped through the current vertex
 * positions. Moving or resizing the bounds scales every vertex with the rectangle and recaptures
 * bmp. When rect_mode is off, one vertex can be selected by touch, moved, typed in, or aligned to
 * a neighbour from the inflated mesh menu. selected_idx and rect_mode are shared by drawing, the
 * menu buttons and the saved selection state.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Locale;

public class Mesh extends Obj {
	/**
	 * Pixels captured from the bounds by copy_bmp; null when capture fails, and every draw path
	 * skips it then.
	 */
	Bitmap	bmp;
	/**
	 * Row-major, x then y per vertex, so vertex (col,row) starts at 2*(row*(colN+1)+col).
	 */
	float	verts[];	// x,y
	byte	rowN;
	byte	colN;

	/**
	 * Index of the selected vertex's x entry in verts, always even, or -1 for none.
	 */
	short	selected_idx = -1;
	byte	selected_type;
	boolean rect_mode = true;

	Mesh(FilterView view, float x, float y, float width, float height, short zOrder, byte _rowN, byte _colN) {
		super(view, TypeMesh);
		super.set(x, y, width, height, false);
		set_row_col(_rowN, _colN);
		this.z = zOrder;
		copy_bmp();
	}

	/**
	 * Rebuilds an even grid over the bounds and drops any moved vertices and the selected one. Each
	 * cell is w / colN by h / rowN, so both counts need to be at least 1.
	 */
	void set_row_col(byte _rowN, byte _colN) {
		selected_idx = -1;
		rowN = _rowN;
		colN = _colN;
		// Example: w=300, h=200, colN=3, rowN=2 gives 100×100 cells and 2*4*3=24 floats.
		final float w = this.w / colN;
		final float h = this.h / rowN;

		verts = new float[2 * (colN + 1) * (rowN + 1)];

		int idx = 0;
		float y = y0;
		for(int row = 0; row <= rowN; row ++) {
			float x = x0;
			for(int col = 0; col <= colN; col ++) {
				verts[idx ++] = x;
				verts[idx ++] = y;
				x += w;
			}
			y += h;
		}
	}

	/**
	 * Bounds are snapped to whole pixels before flattening the image region at (x0,y0); returns
	 * false and keeps the old bmp if that yields null.
	 */
	boolean copy_bmp() {
		int w = PolySel.snap(this.w);
		int h = PolySel.snap(this.h);
		Blur.FBMP fb = Blur.flatten_bmp(this, fv, (int) x0, (int) y0, w, h);
		if (fb == null) {
			return false;
		}
		bmp = fb.bmp;
		return true;
	}

	@Override
	void set(float x, float y, float width, float height, boolean flag) {
		// transform verts
		final float rw = width / this.w;
		final float rh = height / this.h;

		for(int i = 0; i < verts.length; ) {
			final float vx0 = verts[i];
			verts[i++] = (vx0 - x0) * rw + x;
			final float vy0 = verts[i];
			verts[i++] = (vy0 - y0) * rh + y;
		}

		super.set(x, y, width, height, flag);
		copy_bmp();
	}

	/**
	 * Vertices are stored in image coordinates, so each is mapped to view coordinates before the
	 * warped bitmap is drawn.
	 */
	void bmp2Screen(Canvas canvas) {
		float verts2[] = new float[verts.length];
		TouchImageView tiv = fv.act.tiv;

		int idx = 0;
		while(idx < verts.length) {
			PointF p = tiv.pt_bmp_iv(verts[idx], verts[idx + 1]);
			verts2[idx] = p.x;
			idx ++;
			verts2[idx] = p.y;
			idx ++;
		}

		if (bmp != null)
			canvas.drawBitmapMesh(bmp, colN, rowN, verts2, 0, null, 0, null);
		// Only the selected mesh gets the grid overlay and vertex handles.
		if (fv.selected_obj != this) return;

		Paint paint = new Paint();
		paint.setColor(0xffff0000);
		paint.setStrokeWidth(1f);
		paint.setStyle(Paint.Style.STROKE);

		// Float offset of the same column one row down.
		int row_idx = 2 * (colN + 1);
		idx = 0;
		for(int row = 0; row <= rowN; row ++) {
			for(int col = 0; col <= colN; col ++) {
				PointF p1 = tiv.pt_bmp_iv(verts[idx], verts[idx + 1]);
				// Each vertex draws its edge to the right neighbour and to the one below, so every
				// grid edge is drawn once.
				if (col < colN) {
					PointF p2 = tiv.pt_bmp_iv(verts[idx + 2], verts[idx + 3]);
					// With selectionBorder, a 3px white line goes under the 1px red one so the
					// grid shows on any background.
					if (SettingsJpgEdit.selectionBorder) {
						paint.setColor(0xffffffff);
						paint.setStrokeWidth(3f);
						canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
						paint.setColor(0xffff0000);
						paint.setStrokeWidth(1f);
					}
					canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
				}
				if (row < rowN) {
					PointF p2 =  tiv.pt_bmp_iv(verts[idx + row_idx], verts[idx + row_idx + 1]);
					if (SettingsJpgEdit.selectionBorder) {
						paint.setColor(0xffffffff);
						paint.setStrokeWidth(3f);
						canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
						paint.setColor(0xffff0000);
						paint.setStrokeWidth(1f);
					}
					canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
				}
				idx += 2;
			}
		}
		// Handles are drawn only when vertices can be moved individually; the selected one is
		// yellow, or blue-ringed.
		if (rect_mode) return;
		float r = Util.dp2px(fv.act, 4);
		for(idx = 0; idx < verts.length; ) {
			PointF p = tiv.pt_bmp_iv(verts[idx], verts[idx + 1]);
			if (SettingsJpgEdit.selectionBorder) {
				paint.setColor(idx == selected_idx ? 0xff0000ff : 0xffffffff);
				paint.setStrokeWidth(3f);
				canvas.drawCircle(p.x, p.y, r, paint);
				paint.setStrokeWidth(1f);
			}
			paint.setColor(idx == selected_idx ? 0xffffff00 : 0xffff0000);
			canvas.drawCircle(p.x, p.y, r, paint);
			idx += 2;
		}
	}

	/**
	 * Finds the nearest vertex in image coordinates; returns -1 when none lies within 20dp scaled
	 * by tiv.scale_iv_bmp(), or when verts is empty, since best_r2 then stays at
	 * Integer.MAX_VALUE.
	 */
	short get_sel_idx(float x, float y) {
		float best_r2 = Integer.MAX_VALUE;
		int min_idx = -1;
		for(int idx = 0; idx < verts.length; idx += 2) {
			float dx = x - verts[idx];
			float dy = y - verts[idx + 1];
			float r2 = dx * dx + dy * dy;
			if (r2 >= best_r2) continue;
			best_r2 = r2;
			min_idx = idx;
		}
		float r = Util.dp2px(fv.act, 20) * fv.act.tiv.scale_iv_bmp();

		return best_r2 > r * r ? -1 : (short) min_idx;
	}

	void set_selected_idx(short idx) {
		selected_idx = idx;
		set_menu();
		fv.invalidate();
	}

	boolean inside(float x, float y) {
		return x >= x0 && x <= x1 && y >= y0 && y <= y1;
	}

	void drawBitmapMesh(Canvas canvas) {
		if (bmp == null) return;
		canvas.drawBitmapMesh(bmp, colN, rowN, verts, 0, null, 0, null);
	}

	/**
	 * Shifts every vertex by (x0r,y0r) so the mesh lands right on a canvas whose origin sits at
	 * that point of the image.
	 */
	void drawBitmapMesh(Canvas canvas, float x0r, float y0r) {
		if (bmp == null) return;
		float verts2[] = new float[verts.length];
		for(int idx = 0; idx < verts.length; ) {
			verts2[idx] = verts[idx] - x0r;
			idx ++;
			verts2[idx] = verts[idx] - y0r;
			idx ++;
		}
		canvas.drawBitmapMesh(bmp, colN, rowN, verts2, 0, null, 0, null);
	}

	/**
	 * idx must be the even x index of a vertex.
	 */
	void move_idx(int idx, float x, float y) {
		verts[idx] = x;
		verts[idx + 1] = y;
		fv.invalidate();
	}

	// ****** [ app control ] ******
	void toggle_rect_mode() {
		rect_mode = ! rect_mode;
		fv.invalidate();
	}

	// ****** [ LoadState ] ******
	@Override
	String state(boolean hex) {
		// Fields are tab-separated after the "m" tag; vertices follow as fixed-point decimals
		// written with Locale.ROOT.
		String ret = String.format("m\t%s\t%s\t%s\t%s\t%d\t%d\t%d", fstr(x0, hex), fstr(y0, hex), fstr(w, hex), fstr(h, hex), z, rowN, colN);
		for(int i = 0; i < verts.length; i ++) {
			ret += String.format(Locale.ROOT, "\t%f", verts[i]);
		}
		return ret;
	}

	static void dispMenu(final JpgEditActivity act) {
		// Nothing is shown while the toolbar is hidden or the selection is not a mesh.
		if (act.llTB.getVisibility() == View.GONE) return;
		final FilterView filterView = act.filterView;
		if (filterView.selected_obj == null || filterView.selected_obj.type != TypeMesh) return;
		final Mesh selMesh = (Mesh) filterView.selected_obj;
		act.set_llTB(false);

		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.jpg_edit_mesh, null);
		act.viewMeshMenu = ll;

		act.llTop.addView(ll);	// to Top LinearLayout

		final Spinner spinnerLineXgrid = ll.findViewById(R.id.spinnerLineXgrid);
		final Spinner spinnerLineYgrid = ll.findViewById(R.id.spinnerLineYgrid);

		act.dispMeshState(selMesh);
		Settings.set_spinner_val(act, spinnerLineXgrid, R.array.MeshQuantiy, selMesh.colN);
		Settings.set_spinner_val(act, spinnerLineYgrid, R.array.MeshQuantiy, selMesh.rowN);

		spinnerLineXgrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				byte v = (byte) Settings.get_spinner_val(spinnerLineXgrid);
				// Equal values are ignored because set_row_col rebuilds the grid and would drop
				// moved vertices and the selection.
				if (v == selMesh.colN) return;
				selMesh.set_row_col(selMesh.rowN, v);
				filterView.check_invalidate();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerLineYgrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				byte v = (byte) Settings.get_spinner_val(spinnerLineYgrid);
				if (v == selMesh.rowN) return;
				selMesh.set_row_col(v, selMesh.colN);
				filterView.check_invalidate();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ll.findViewById(R.id.buttonL).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Point p = selMesh.cr();
				// Left copies the left neighbour's x (two floats back) into the selected vertex,
				// lining the two up vertically; it stops in column 0 or with no selection.
				if (p.x <= 0 || selMesh.selected_idx - 2 < 0) return;
				selMesh.verts[selMesh.selected_idx] = selMesh.verts[selMesh.selected_idx - 2];
				filterView.check_invalidate();
			}
		});

		ll.findViewById(R.id.buttonR).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Point p = selMesh.cr();
				// Right copies the x of the next vertex in the row; the column check keeps it from
				// taking the first vertex of the next row.
				int idx = selMesh.selected_idx + 2;
				if (p.x >= selMesh.colN || idx >= selMesh.verts.length || selMesh.selected_idx < 0) return;
				selMesh.verts[selMesh.selected_idx] = selMesh.verts[idx];
				filterView.check_invalidate();
			}
		});

		ll.findViewById(R.id.buttonU).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Point p = selMesh.cr();
				// Up copies the y of the vertex one row above. Example: colN=3, selected_idx=10
				// gives 10-8+1=3, the y of vertex (1,0).
				int idx = selMesh.selected_idx - 2 * (selMesh.colN + 1) + 1;
				if (p.y <= 0 || idx < 0 || selMesh.selected_idx < 0) return;
				selMesh.verts[selMesh.selected_idx + 1] = selMesh.verts[idx];
				filterView.check_invalidate();
			}
		});

		ll.findViewById(R.id.buttonD).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Point p = selMesh.cr();
				// Down copies the y of the vertex one row below, skipped on the last row.
				int idx = selMesh.selected_idx + 2 * (selMesh.colN + 1) + 1;
				if (p.y >= selMesh.rowN || idx >= selMesh.verts.length || selMesh.selected_idx < 0) return;
				selMesh.verts[selMesh.selected_idx + 1] = selMesh.verts[idx];
				filterView.check_invalidate();
			}
		});
		selMesh.set_menu();
	}

	/**
	 * Converts selected_idx to (column,row). Example: colN=3, selected_idx=10 gives vertex 5,
	 * column 5%4=1, row 5/4=1.
	 */
	Point cr() {
		int idx = selected_idx / 2;
		int x = idx % (colN + 1);
		int y = idx / (colN + 1);
		return new Point(x, y);
	}

	@Override
	void onDestory() {
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
	}

	/**
	 * Shows the move buttons only for a selected vertex outside rect mode, and hides each
	 * direction that has no neighbour on that side.
	 */
	void set_menu() {
		View view = fv.act.viewMeshMenu;
		if (view == null) return;

		boolean move = selected_idx >= 0 && ! rect_mode;
		Util.set_vi(view.findViewById(R.id.llMove), move);
		if (! move) return;

		Point p = cr();
		int x = p.x;
		int y = p.y;

		Util.set_vi(view.findViewById(R.id.buttonL), x > 0);
		Util.set_vi(view.findViewById(R.id.buttonR), x < colN);
		Util.set_vi(view.findViewById(R.id.buttonU), y > 0);
		Util.set_vi(view.findViewById(R.id.buttonD), y < rowN);
	}

	@Override
	void editPos() {
		// Without a selected vertex the whole rectangle is edited; otherwise only that vertex's
		// x,y, written back once the dialog confirms.
		if (rect_mode || selected_idx < 0)
			EditPos.editPosWH(this);
		else {
			final PointF pt = new PointF(verts[selected_idx], verts[selected_idx + 1]);
			PolySel.edit_pos_xy(fv.act, pt, () -> {
				verts[selected_idx] = pt.x;
				verts[selected_idx + 1] = pt.y;
				fv.check_invalidate();
			});
		}
	}

	@Override
	void editBoundary() {
		if (rect_mode || selected_idx < 0)
			EditPos.editBoundary(this);
		else {
			final PointF pt = new PointF(verts[selected_idx], verts[selected_idx + 1]);
			PolySel.edit_pos_xy(fv.act, pt, () -> {
				verts[selected_idx] = pt.x;
				verts[selected_idx + 1] = pt.y;
				fv.check_invalidate();
			});
		}
	}

	// ****** [ SaveState ] ******
	@Override
	String selState() {
		// Empty in rect mode; otherwise the index and "f".
		if (rect_mode) return "";
		return String.format("%d\t%s", selected_idx, rect_mode ? "t" : "f");
	}

	@Override
	void selStateParse(String ss[]) {
		// Needs the index at ss[1] and the mode at ss[2]; shorter input leaves the current
		// selection unchanged.
		if (ss == null || ss.length < 3) return;
		selected_idx = LoadState.toshort(ss[1]);
		rect_mode = LoadState.toboolean(ss[2]);
	}

	// ****** [ add ] ******
	static Mesh addMesh(FilterView view, ArrayList<Obj> objList, int idx, float x, float y, float width, float height, short zOrder, byte rowN, byte colN) {
		Mesh mesh = new Mesh(view, x, y, width, height, zOrder, rowN, colN);
		LoadState.oset(objList, idx, mesh);
		return mesh;
	}

	static void addBaseImageTrapzoidMesh(FilterView view) {
		int w = view.jpg_bmp.getWidth();
		int h = view.jpg_bmp.getHeight();
		// One cell over the whole image, with its four corners set by hand and rect_mode off, so
		// each corner can be dragged for a perspective correction.
		Mesh mesh = addMesh(view, view.objList, -1, 0, 0, w, h, (short) 0, (byte) 1, (byte) 1);
		mesh.verts = new float[]{
			0, 0,
			w, 0,
			0, h,
			w, h
		};
		mesh.rect_mode = false;
		view.select_obj(mesh);
		view.tiv.smallerThanView();
		view.sel_enabled = false;
	}

	static void addBaseImageBarrelMesh(FilterView view) {
		int w = view.jpg_bmp.getWidth();
		int h = view.jpg_bmp.getHeight();
		int y1 = h / 2;
		// Two rows, one column, with the middle row at h/2 (integer division), so the sides can be
		// bent at mid-height.
		Mesh mesh = addMesh(view, view.objList, -1, 0, 0, w, h, (short) 0, (byte) 2, (byte) 1);
		mesh.verts = new float[]{
			0, 0,
			w, 0,
			0, y1,
			w, y1,
			0, h,
			w, h
		};
		mesh.rect_mode = false;
		view.select_obj(mesh);
		view.tiv.smallerThanView();
		view.sel_enabled = false;
	}

}
