package com.brarinor.andcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The image and drawing editor. It shows the working bitmap in a TouchImageView with the
 * FilterView (the objects) over it, and hosts the panels and dialogs of the object classes.
 *
 * Started with FNAME (+dir) to edit a picture, ACNAME (+dir) to open a saved .acedit2 design,
 * BCANVAS (+dir) for a new blank canvas, or DESIGN_BUNDLE (from CollageActivity).
 */
public class JpgEditActivity extends Activity implements TouchImageView.PanningListener {
	static {
		// the effects' native image operations (Blur, BlurOut, Contrast, Intensity, EraseBack, ...)
		System.loadLibrary("andcamera");
	}
	static final String FNAME = "FNAME";
	static final String DIR = "dir";
	static final String ACNAME = "ACNAME";
	static final String BCANVAS = "BCANVAS";
	static final String DESIGN_BUNDLE = "DESIGN_BUNDLE";
	static final String ACEDIT2 = ".acedit2";
	static final String FORUM_URL = "https://app-vendor.example/forum.html";

	// keys of the design bundle written by design_state(); the object records are "o<idx>"
	static final String _hex = "hex", _count = "count", _shrink = "shrink", _fname = "fname",
			_bcanvas = "bcanvas", _sel = "sel", _sel_win = "sel_win", _sel_enabled = "sel_enabled",
			_out_png = "out_png", _rotate = "rotate", _inScale = "inScale", _inShift = "inShift";
	static final String _blurOut = "blurOut", _blurOutPolys = "blurOutPolys";
	static final String _state = "state", _saved_state = "saved_state";	// onSaveInstanceState

	// request codes
	static final int REQ_DOC = 100, REQ_COLOR = 101, REQ_COLOR_BG = 102, REQ_CANVAS_IMAGE = 103,
			REQ_CROP = 104, REQ_GRAD_EDIT = 105, REQ_NEW_STAMP = 106, REQ_PICK = 107,
			REQ_STAMP_IMAGE = 108, REQ_FONT = 109, REQ_GRAD_LIST = 110, REQ_COLOR_GLOW = 112;

	/**
	 * The design file open in the editor; null while editing a plain picture.
	 */
	static DIF acedit_f;

	FilterView filterView;
	TouchImageView tiv;
	ImageView imageViewChessGrid;
	LinearLayout llTop, llTB, llTB2, llBottom;
	View viewObjOrientMenu, viewMeshMenu;
	LinearLayout viewImageStampMenu, view_color_adj;
	Menu gmenu;
	Handler handler = new Handler();

	JpgEditDef def;
	SettingsJpgEdit settings;
	Billing bill;
	DF df;	// asks for the output folder when there is none
	byte cpuN;

	// the current dialog and its state
	Dialog dialog;
	LinearLayout top_view;
	ColorSel color_sel, color_sel_bg, color_sel_glow;
	int dialog_color, dialog_rect_bg;
	byte dialog_stroke_width, dialog_arrow_flags;
	int current_angle;
	ArrayList<Thread> gradientMenuThreads;

	// text dialog
	int text_color, text_bg, text_stroke_color;
	int dialogTextBgType;
	String fontPath;
	ImageButton imageButtonTextBg;
	ColorSel.OnClickListener ocl_color = new ColorSel.OnClickListener() {
		public void onClick(int color) { text_color = color; }
	};
	ColorSel.OnClickListener ocl_text_stroke_color = new ColorSel.OnClickListener() {
		public void onClick(int color) { text_stroke_color = color; }
	};
	ColorSel.OnClickListener ocl_bg = new ColorSel.OnClickListener() {
		public void onClick(int color) { text_bg = color; }
	};

	// what is edited
	DIF dir;			// folder the results are written to
	DIF dif;			// the picture, null for a blank canvas or collage
	String fname_nd;		// name of the picture without the folder
	String acedit_fname_nd;	// name of the design file without the folder
	BlankCanvas bcanvas;
	BlankCanvas.ImageRes img_res;
	int designShrink;		// tiv.shrink in force when the loaded design was saved
	boolean out_png;

	// whole-image pipeline: src_bmp is the picture as loaded, jpg_bmp the working copy shown
	Bitmap src_bmp, jpg_bmp;
	int origW, origH;
	float inScaleW = 1, inScaleH = 1;
	short inShiftX, inShiftY;
	short rotate_degrees;
	Contrast contrast;
	Intensity intensity;
	EraseBack eraseBack;
	BlurOut blurOut;
	RotateAnyAngle rotateAnyAngle;
	ShiftScale shiftScale;
	String cascade_wait;	// tag of the stage the cascade waits for
	byte cascade_step;

	// undo history of object states
	ArrayList<String> history = new ArrayList<>();
	int history_idx = -1;
	static final int HISTORY_MAX = 30;
	String saved_state;		// design_state() at the last save or load

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Settings(this);	// loads Settings.df and Settings.faccess
		bill = new Billing(this);
		settings = new SettingsJpgEdit(this, bill);
		def = new JpgEditDef(this);
		int n = Runtime.getRuntime().availableProcessors();
		cpuN = (byte) (n > 127 ? 127 : (n < 1 ? 1 : n));

		setContentView(R.layout.jpg_edit);
		tiv = findViewById(R.id.imageView);
		filterView = findViewById(R.id.filterView);
		filterView.act = this;
		filterView.tiv = tiv;
		tiv.set_PanningListener(this);
		filterView.polyAddDel = new FilterView.PolyAddDel() {
			@Override
			void add() {
				super.add();
				disp_add_del_point();
			}
			@Override
			void del() {
				super.del();
				disp_add_del_point();
			}
		};
		imageViewChessGrid = findViewById(R.id.imageViewChessGrid);
		llTop = findViewById(R.id.llTop);
		llTB = findViewById(R.id.llTB);
		llTB2 = findViewById(R.id.llTB2);
		llBottom = findViewById(R.id.llBottom);
		disp_toolbar2();
		set_rect_button_color();

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		String sdir = extras.getString(DIR);
		if (sdir != null)
			dir = new DIF(this, sdir);

		String design = extras.getString(DESIGN_BUNDLE);
		String acname = extras.getString(ACNAME);
		String fname = extras.getString(FNAME);
		String restore = savedInstanceState == null ? null : savedInstanceState.getString(_state);
		if (restore != null) {
			// recreated: the names come from the intent, the rest from the saved design
			if (design != null) {
				MBundleGet b = new MBundleGet(design);
				if (b.getString(DIR) != null)
					dir = new DIF(this, b.getString(DIR));
				acedit_fname_nd = b.getString(CollageActivity.ToAcedit2);
			}
			String ac = savedInstanceState.getString(ACNAME);
			if (ac == null)
				ac = acname;
			if (ac != null) {
				acedit_f = new DIF(this, ac);
				acedit_fname_nd = acedit_f.getName();
				if (dir == null)
					dir = acedit_f.getParentFile();
			}
			if (!load_design(new MBundleGet(restore)))
				return;
			saved_state = savedInstanceState.getString(_saved_state);
		} else if (design != null) {
			MBundleGet b = new MBundleGet(design);
			String d = b.getString(DIR);
			if (d != null)
				dir = new DIF(this, d);
			acedit_fname_nd = b.getString(CollageActivity.ToAcedit2);
			acedit_f = null;
			if (!load_design(b))
				return;
			saved_state = null;	// a new design, not saved yet
		} else if (acname != null) {
			acedit_f = new DIF(this, acname);
			if (dir == null)
				dir = acedit_f.getParentFile();
			acedit_fname_nd = acedit_f.getName();
			String s = read_text(acedit_f);
			if (s == null) {
				Util.msg(this, getString(R.string.CannotReadFile) + " " + acname);
				finish();
				return;
			}
			if (!load_design(new MBundleGet(s)))
				return;
		} else if (fname != null) {
			acedit_f = null;
			if (!open_picture(sdir, fname))
				return;
			saved_state = design_state();
		} else if (extras.getBoolean(BCANVAS)) {
			acedit_f = null;
			new_blank_canvas();
		} else {
			finish();
			return;
		}

		if (dir == null)
			dir = Settings.df;
		record_history();
	}

	// ****** start paths ******

	/**
	 * fname is a path or uri; a bare name (JpgViewActivity's copy of a shared picture) is looked up
	 * in the folder sdir.
	 */
	boolean open_picture(String sdir, String fname) {
		if (sdir != null && fname.indexOf('/') < 0 && fname.indexOf(':') < 0)
			dif = new DIF(this, sdir).findFile(fname);
		else if (sdir != null) {
			dif = new DIF(this, sdir, fname);
			dif.rebind();
		} else
			dif = new DIF(this, fname);
		if (dif == null || dif.no_f() || !dif.exists()) {
			Util.msg(this, getString(R.string.CannotReadFile) + " " + fname);
			finish();
			return false;
		}
		if (dir == null)
			dir = dif.getParentFile();
		fname_nd = dif.getName();
		out_png = fname_nd != null && fname_nd.toLowerCase().endsWith(Flist.PNG);
		tiv.setImageFilePath(this, dif, SettingsJpgEdit.editMaxPixNo);
		Bitmap b = tiv.get_bmp();
		if (b == null) {
			Util.msg(this, getString(R.string.CannotReadFile) + " " + fname);
			finish();
			return false;
		}
		set_src(b);
		if (b.hasAlpha())
			showChessGrid();
		refresh();
		return true;
	}

	/**
	 * A white canvas in the first size of the list, then the blank canvas dialog to change it.
	 */
	void new_blank_canvas() {
		out_png = true;
		short w = 1280, h = 960;
		String[] sizes = getResources().getStringArray(R.array.canvasSize);
		if (sizes.length > 1) {
			String[] wh = sizes[1].split("x");
			w = LoadState.toshort(wh[0]);
			h = LoadState.toshort(wh[1]);
		}
		bcanvas = new BlankCanvas(this, w, h, Color.WHITE, false);
		tiv.setImageBitmap(bcanvas.bmp);
		update_bmp(true);
		saved_state = design_state();
		img_res = BlankCanvas.showDialog(this);
	}

	/**
	 * Opens the base (picture, blank canvas, or the collage's background) and the objects of a
	 * design bundle: a saved .acedit2 file or CollageActivity's DESIGN_BUNDLE.
	 */
	boolean load_design(MBundleGet b) {
		designShrink = b.getInt(_shrink);
		String bc = b.getString(_bcanvas);
		String pic = b.getString(_fname);
		String sw = b.getString(_sel_win);
		if (pic != null) {
			// a design moved with its picture: the picture of that name beside the design
			DIF p = new DIF(this, pic);
			if ((p.no_f() || !p.exists()) && p.fi != null && dir != null) {
				DIF q = dir.findFile(p.fi.getName());
				if (q != null)
					pic = q.uri();
			}
			if (!open_picture(null, pic))
				return false;
		} else if (bc != null) {
			bcanvas = BlankCanvas.fromString(this, bc);
			tiv.setImageBitmap(bcanvas.bmp);
			update_bmp(true);
			if (bcanvas.isTransparent())
				showChessGrid();
		} else if (sw != null) {
			// a collage: a canvas as large as its selection window, in its background colour
			String[] a = sw.split(" ");
			short w = (short) LoadState.tofloat(a[2]), h = (short) LoadState.tofloat(a[3]);
			int color = b.getString(CollageActivity.BG_COLOR) == null ? Color.WHITE : b.getInt(CollageActivity.BG_COLOR);
			bcanvas = new BlankCanvas(this, w, h, color, false);
			tiv.setImageBitmap(bcanvas.bmp);
			update_bmp(true);
			if (bcanvas.isTransparent())
				showChessGrid();
		} else {
			Util.msg(this, R.string.CannotReadFile);
			finish();
			return false;
		}
		if (b.getString(_out_png) != null)
			out_png = b.getBoolean(_out_png);
		disp_out_png();
		rotate_degrees = b.getShort(_rotate);
		String s = b.getString(_inScale);
		if (s != null) {
			String[] a = s.split("\t");
			inScaleW = LoadState.tofloat(a[0]);
			inScaleH = a.length > 1 ? LoadState.tofloat(a[1]) : inScaleW;
		}
		s = b.getString(_inShift);
		if (s != null) {
			String[] a = s.split("\t");
			inShiftX = LoadState.toshort(a[0]);
			inShiftY = a.length > 1 ? LoadState.toshort(a[1]) : 0;
		}
		s = b.getString(Contrast.CONTRAST_KEY);
		if (s != null)
			contrast = new Contrast(this, LoadState.tofloat(s));
		s = b.getString(Intensity.INTENSITY_KEY);
		if (s != null) {
			intensity = new Intensity(this);
			intensity.parse(s);
		}
		s = b.getString(EraseBack.EB);
		if (s != null)
			EraseBack.parseState(this, s);
		if (rotate_degrees != 0 || inScaleW != 1 || inScaleH != 1 || inShiftX != 0 || inShiftY != 0)
			rebuild_working();
		load_objects(b, false);
		// the objects are now in the coordinates of this picture
		designShrink = tiv.shrink;
		if (LoadState.has_blurOut(b))
			parse_blurOut(LoadState.get_blurOut(b), b.getString(_blurOutPolys));
		saved_state = design_state();
		refresh();
		return true;
	}

	/**
	 * The effect outside the selections: BlurOut.state() and the objList indices of its
	 * polygon selections.
	 */
	void parse_blurOut(String s, String polys) {
		String[] a = s.split("\t");
		if (a.length < 5)
			return;
		ArrayList<PolySel> ps = new ArrayList<>();
		if (polys != null)
			for (String i : polys.split("\t")) {
				int idx = LoadState.toint(i);
				if (i.length() > 0 && idx >= 0 && idx < filterView.objList.size()
						&& filterView.objList.get(idx).type == Obj.TypePolySel)
					ps.add((PolySel) filterView.objList.get(idx));
			}
		blurOut = new BlurOut(filterView, LoadState.toint(a[0]), LoadState.tofloat(a[2]), LoadState.tofloat(a[3]),
				LoadState.tofloat(a[4]), ps);
		if (a.length > 7) {
			blurOut.colorAdj.r = LoadState.tofloat(a[5]);
			blurOut.colorAdj.g = LoadState.tofloat(a[6]);
			blurOut.colorAdj.b = LoadState.tofloat(a[7]);
		}
	}

	/**
	 * Replaces the objects (and the grid, headshot and selection window) with those of the
	 * bundle. With only_objs the base settings are left alone (state restore, undo).
	 */
	void load_objects(MBundleGet b, boolean only_objs) {
		clear_objects();
		ArrayList<Obj> list = filterView.objList;
		int count = b.getInt(_count);
		if (count <= 0)
			count = b.map.size();	// a collage bundle gives no count: look through every key
		LoadState.loadState(b, 0, count, list, filterView, true);
		// the loaders select what they make (MRect.add): the selection is the saved one or none
		filterView.selected_obj = null;
		filterView.selected_objs = null;
		// the selection: "<index of the record>\t<selState()>"
		Obj sel = null;
		String[] sel_state = null;
		String s = b.getString(_sel);
		if (s != null) {
			sel_state = s.split("\t");
			int idx = LoadState.toint(sel_state[0]);
			if (idx >= 0 && idx < list.size())
				sel = list.get(idx);
		}
		// drop the padding that LoadState.oset leaves for records it skipped
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i) == null)
				list.remove(i);
		// effects, stamps and meshes sample the image: the refresh that follows renders them
		for (Obj o : list)
			if (!o.group_grad() && o.type != Obj.TypePGColorAdj && o.type != Obj.TypeBlur
					&& o.type != Obj.TypeImageStamp && o.type != Obj.TypeMesh)
				o.gen("JpgEditActivity load");
		s = b.getString(GridLine.GridLine);
		if (s != null)
			GridLine.parseState(filterView, s);
		s = b.getString(Headshot.HEADSHOT);
		if (s != null)
			Headshot.parse(filterView, s, b.getBoolean(_hex));
		s = b.getString(_sel_win);
		if (s != null) {
			String[] a = s.split(" ");
			if (a.length >= 4)
				set_sel_win(LoadState.tofloat(a[0]), LoadState.tofloat(a[1]), LoadState.tofloat(a[2]), LoadState.tofloat(a[3]));
		}
		if (!only_objs && b.getString(_sel_enabled) != null)
			filterView.sel_enabled = b.getBoolean(_sel_enabled);
		// sorted before the selection comes back, which sort_by_z would put above its equals
		filterView.sort_by_z();
		if (sel != null) {
			sel.selStateParse(sel_state);
			if (sel.type == Obj.TypePolySel && sel_state.length > 1)
				((PolySel) sel).rect_mode = false;
			filterView.select_obj(sel);
		}
		filterView.invalidate();
	}

	/**
	 * Every object is told it is deleted and freed.
	 */
	void clear_objects() {
		filterView.selected_obj = null;
		filterView.selected_objs = null;
		if (filterView.pending_list != null)
			filterView.pending_list.clear();
		for (Obj o : filterView.objList) {
			if (o == null)
				continue;
			o.stop_thread("clear_objects");
			o.onDestory();
		}
		filterView.objList.clear();
	}

	static String read_text(Activity act, DIF f) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream is = DF.openDF(act, f);
			if (is == null)
				return null;
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			char[] buf = new char[8192];
			int n;
			while ((n = br.read(buf)) > 0)
				sb.append(buf, 0, n);
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return sb.toString();
	}

	String read_text(DIF f) { return read_text(this, f); }

	// ****** the working bitmap ******

	/**
	 * b becomes the picture as loaded (the source of every refresh).
	 */
	void set_src(Bitmap b) {
		src_bmp = b;
		origW = b.getWidth();
		origH = b.getHeight();
		Obj sw = filterView.sel_win;
		if (sw == null || sw.w <= Obj.MIN_WH || sw.x0 < 0 || sw.y0 < 0 || sw.x1 > origW || sw.y1 > origH)
			set_sel_win(0, 0, origW, origH);
	}

	void set_sel_win(float x0, float y0, float x1, float y1) {
		if (filterView.sel_win == null)
			filterView.sel_win = new Obj(filterView, Obj.TypeSelWin);
		filterView.sel_win.set(x0, y0, x1 - x0, y1 - y0);
	}

	/**
	 * The working copy: the source turned by rotate_degrees about its centre, scaled by
	 * inScaleW/H and shifted by inShiftX/Y, in a canvas of the source's size.
	 */
	Bitmap build_input() {
		if (rotate_degrees % 360 == 0 && inScaleW == 1 && inScaleH == 1 && inShiftX == 0 && inShiftY == 0)
			return src_bmp.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap b = Bitmap.createBitmap(origW, origH, Bitmap.Config.ARGB_8888);
		Matrix m = new Matrix();
		m.setScale(inScaleW, inScaleH);
		m.postTranslate(inShiftX, inShiftY);
		m.postRotate(rotate_degrees, origW / 2f, origH / 2f);
		Canvas c = new Canvas(b);
		c.drawBitmap(src_bmp, m, new Paint(Paint.FILTER_BITMAP_FLAG));
		return b;
	}

	/**
	 * The previous working bitmap is not recycled: a worker of an object may still read it.
	 */
	void rebuild_working() {
		jpg_bmp = build_input();
		tiv.setImageBitmap(jpg_bmp);
		filterView.update_jpg_bmp();
	}

	/**
	 * The base image that the objects sample: the working copy of the current refresh.
	 */
	Bitmap getOrigBitmap() {
		return jpg_bmp;
	}

	/**
	 * tiv shows a new bitmap. With take_src (a new blank canvas) it becomes the source and the
	 * image is rebuilt; without (BlurOut in the cascade) it only becomes the working bitmap.
	 */
	void update_bmp(boolean take_src) {
		Bitmap b = tiv.get_bmp();
		if (b == null)
			return;
		if (!take_src) {
			jpg_bmp = b;
			filterView.update_jpg_bmp();
			return;
		}
		set_src(b);
		refresh();
	}

	void update_bmp() {
		update_bmp(true);
	}

	void stop_cascade() {
		cascade_wait = null;
		if (contrast != null)
			contrast.stop_run_contrast_bg();
		if (intensity != null)
			intensity.stop_thread();
		if (blurOut != null)
			blurOut.stop_thread();
	}

	/**
	 * Rebuilds the image from the source and runs the whole-image stages (contrast, intensity,
	 * effect outside the selections, erase background, point colour adjustments), then
	 * regenerates the objects that sample the image.
	 */
	void refresh() {
		if (src_bmp == null)
			return;
		stop_cascade();
		rebuild_working();
		cascade_step = 0;
		next_cascade();
	}

	/**
	 * A stage that ran on a thread has ended. Callbacks of a stage that is not awaited (stopped
	 * by a newer refresh) are dropped.
	 */
	void post_cascade(String tag) {
		if (cascade_wait == null || !cascade_wait.equals(tag))
			return;
		cascade_wait = null;
		tiv.invalidate();
		next_cascade();
	}

	void next_cascade() {
		while (cascade_step < 3) {
			byte step = cascade_step++;
			if (step == 0 && contrast != null && contrast.contrast != 1.0f) {
				cascade_wait = "run_contrast_bg";
				contrast.run_contrast_bg();
				return;
			} else if (step == 1 && intensity != null && (intensity.multi != 1.0f || intensity.shift != 0)) {
				cascade_wait = "Intensity";
				intensity.gen();
				return;
			} else if (step == 2 && blurOut != null) {
				cascade_wait = "BlurOut";
				if (blurOut.gen("refresh"))
					return;
				cascade_wait = null;
			}
		}
		if (eraseBack != null)
			eraseBack.gen(this);
		ArrayList<Obj> regen = new ArrayList<>();
		for (Obj o : filterView.objList) {
			if (o.type == Obj.TypePGColorAdj)
				((PGcolorAdj) o).runPGcolorAdj();
			else if (o.type == Obj.TypeBlur || o.type == Obj.TypeImageStamp || o.type == Obj.TypeMesh)
				regen.add(o);
		}
		Blur.run_pending(filterView, regen);
		tiv.invalidate();
		filterView.invalidate();
	}

	void showChessGrid() {
		set_vi(imageViewChessGrid, true);
	}

	void disp_out_png() {
		if (gmenu == null)
			return;
		MenuItem mi = gmenu.findItem(R.id.OutputPNG);
		if (mi != null)
			mi.setChecked(out_png);
	}

	// ****** selection ******

	/**
	 * A new list of the selected objects, selected_obj first, with groups replaced by their
	 * members; null when nothing is selected.
	 */
	ArrayList<Obj> get_sel_list() {
		ArrayList<Obj> sel = new ArrayList<>();
		if (filterView.selected_obj != null)
			sel.add(filterView.selected_obj);
		if (filterView.selected_objs != null)
			for (Obj o : filterView.selected_objs)
				if (o != null && !sel.contains(o))
					sel.add(o);
		if (sel.size() == 0)
			return null;
		ArrayList<Obj> list = new ArrayList<>();
		for (Obj o : sel) {
			if (o.type == Obj.TypeGroup)
				((Group) o).gather(list);
			else
				list.add(o);
		}
		return list;
	}

	Obj get_sel_list1() {
		ArrayList<Obj> list = get_sel_list();
		if (list == null || list.size() == 0)
			return null;
		return list.get(0);
	}

	boolean selected_type(int t) {
		return filterView.selected_obj != null && filterView.selected_obj.type == t;
	}

	MRect selected_rect() {
		return selected_type(Obj.TypeMRect) ? (MRect) filterView.selected_obj : null;
	}

	Oval selected_oval() {
		return selected_type(Obj.TypeOval) ? (Oval) filterView.selected_obj : null;
	}

	Shadow selected_shadow() {
		return selected_type(Obj.TypeShadow) ? (Shadow) filterView.selected_obj : null;
	}

	ImageStamp selected_imageStamp() {
		return selected_type(Obj.TypeImageStamp) ? (ImageStamp) filterView.selected_obj : null;
	}

	/**
	 * Where a new object goes, in image coordinates: the middle of the visible part of the image,
	 * fraction of its width and height (but inside the image).
	 */
	RectF get_new_rect(float fraction) {
		RectF vis = visible_rect();
		float w = vis.width() * fraction, h = vis.height() * fraction;
		return new RectF(vis.centerX() - w / 2, vis.centerY() - h / 2, vis.centerX() + w / 2, vis.centerY() + h / 2);
	}

	RectF get_new_rect() {
		return get_new_rect(1 / 3f);
	}

	/**
	 * Where new polygons are placed (their left and top are used).
	 */
	RectF getNewPolyWH() {
		return get_new_rect();
	}

	/**
	 * The part of the image seen in the view, in image coordinates.
	 */
	RectF visible_rect() {
		RectF r = new RectF(0, 0, jpg_bmp == null ? 1 : jpg_bmp.getWidth(), jpg_bmp == null ? 1 : jpg_bmp.getHeight());
		if (tiv.getWidth() > 0 && tiv.get_bmp() != null) {
			PointF lt = tiv.pt_iv_bmp(0, 0);
			PointF rb = tiv.pt_iv_bmp(tiv.getWidth(), tiv.getHeight());
			RectF v = new RectF(lt.x, lt.y, rb.x, rb.y);
			if (v.intersect(r))
				return v;
		}
		return r;
	}

	// ****** modified state and undo ******

	/**
	 * The objects and what goes with them, as a design bundle.
	 */
	String objects_state(boolean hex, boolean with_sel) {
		MBundlePut g = new MBundlePut();
		g.putBoolean(_hex, hex);
		ArrayList<Obj> list = filterView.objList;
		g.putInt(_count, list.size());
		for (int i = 0; i < list.size(); i++)
			g.putObj(i, list.get(i), hex);
		if (filterView.gridLine != null)
			g.putString(GridLine.GridLine, filterView.gridLine.state());
		if (filterView.headshot != null)
			g.putString(Headshot.HEADSHOT, filterView.headshot.state(hex));
		Obj sw = filterView.sel_win;
		if (sw != null)
			g.putString(_sel_win, sw.x0 + " " + sw.y0 + " " + sw.x1 + " " + sw.y1);
		Obj so = filterView.selected_obj;
		if (with_sel && so != null && list.indexOf(so) >= 0)
			g.putString(_sel, list.indexOf(so) + "\t" + so.selState());
		return g.s;
	}

	/**
	 * Everything the design file holds: the base, the whole-image settings and the objects.
	 */
	String design_state(boolean with_sel) {
		MBundlePut g = new MBundlePut();
		g.putInt(_shrink, tiv.shrink);
		if (dif != null)
			g.putString(_fname, dif.uri());
		if (bcanvas != null)
			g.putString(_bcanvas, bcanvas.to_str());
		g.putBoolean(_out_png, out_png);
		g.putBoolean(_sel_enabled, filterView.sel_enabled);
		if (rotate_degrees != 0)
			g.putInt(_rotate, rotate_degrees);
		if (inScaleW != 1 || inScaleH != 1)
			g.putString(_inScale, inScaleW + "\t" + inScaleH);
		if (inShiftX != 0 || inShiftY != 0)
			g.putString(_inShift, inShiftX + "\t" + inShiftY);
		if (contrast != null)
			g.putFloat(Contrast.CONTRAST_KEY, contrast.contrast);
		if (intensity != null)
			g.putString(Intensity.INTENSITY_KEY, intensity.state());
		if (eraseBack != null)
			g.putString(EraseBack.EB, eraseBack.state());
		if (blurOut != null) {
			g.putString(_blurOut, blurOut.state());
			String idx = "";
			if (blurOut.polys != null)
				for (PolySel ps : blurOut.polys)
					if (filterView.objList.indexOf(ps) >= 0)
						idx += (idx.length() > 0 ? "\t" : "") + filterView.objList.indexOf(ps);
			g.putString(_blurOutPolys, idx);
		}
		return g.s + objects_state(true, with_sel);
	}

	String design_state() {
		return design_state(false);
	}

	boolean is_modified() {
		return saved_state == null || !saved_state.equals(design_state());
	}

	void record_history() {
		String s = objects_state(true, false);
		if (history_idx >= 0 && history.get(history_idx).equals(s))
			return;
		// a change after an undo drops the redo steps
		while (history.size() > history_idx + 1)
			history.remove(history.size() - 1);
		history.add(s);
		if (history.size() > HISTORY_MAX)
			history.remove(0);
		history_idx = history.size() - 1;
	}

	/**
	 * Called after an object changed: records an undo step when the objects differ from the last
	 * step.
	 */
	void checkModified() {
		record_history();
	}

	void check_invalidate() {
		checkModified();
		filterView.invalidate();
	}

	void undo_redo(boolean undo) {
		int idx = history_idx + (undo ? -1 : 1);
		if (idx < 0 || idx >= history.size())
			return;
		history_idx = idx;
		load_objects(new MBundleGet(history.get(idx)), true);
		refresh();
	}

	// ****** panels ******

	static void set_vi(View v, boolean visible) {
		if (v == null)
			return;
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	void set_llTB(boolean show) {
		set_vi(llTB, show);
		set_vi(llTB2, show && SettingsJpgEdit.toolbar2);
	}

	/**
	 * Like set_llTB; with fit the image is then fitted again to the space left by the panel, else
	 * the zoom is kept (the object being edited stays in place).
	 */
	void set_llTB_fit(boolean show, boolean fit) {
		set_llTB(show);
		llTop.requestLayout();
		if (fit)
			tiv.postDelayed(new Runnable() {
				@Override
				public void run() {
					tiv.setMinZoom();
					tiv.fitImageToView();
					filterView.invalidate();
				}
			}, 200);
	}

	void set_llTB_fit(boolean show) {
		set_llTB_fit(show, true);
	}

	void set_bottomDialog(LinearLayout v) {
		llBottom.removeAllViews();
		llBottom.addView(v);
		set_vi(llBottom, true);
	}

	void remove_bottomDialog() {
		llBottom.removeAllViews();
		set_vi(llBottom, false);
	}

	void hideObjOrientMenu() {
		if (viewObjOrientMenu != null)
			llTop.removeView(viewObjOrientMenu);
		viewObjOrientMenu = null;
		set_llTB(true);
	}

	void hideImageStampMenu() {
		if (viewImageStampMenu != null)
			llTop.removeView(viewImageStampMenu);
		viewImageStampMenu = null;
		set_llTB(true);
	}

	void hideMeshMenu() {
		if (viewMeshMenu != null)
			llTop.removeView(viewMeshMenu);
		viewMeshMenu = null;
		set_llTB(true);
	}

	void dispMeshState(Mesh m) {
		if (viewMeshMenu == null)
			return;
		CheckBox cb = viewMeshMenu.findViewById(R.id.checkBoxMeshVertex);
		if (cb != null)
			cb.setChecked(!m.rect_mode);
	}

	void disp_toolbar2() {
		int f = SettingsJpgEdit.tb2flags;
		int[][] ids = {
				{R.id.imageButtonUndo, SettingsJpgEdit.TB2_undo}, {R.id.imageButtonRedo, SettingsJpgEdit.TB2_redo},
				{R.id.imageButtonCut, SettingsJpgEdit.TB2_cut}, {R.id.imageButtonCopy, SettingsJpgEdit.TB2_copy},
				{R.id.imageButtonPaste, SettingsJpgEdit.TB2_paste}, {R.id.imageButtonPolygon, SettingsJpgEdit.TB2_polygon},
				{R.id.imageButtonLower, SettingsJpgEdit.TB2_lower}, {R.id.imageButtonRaise, SettingsJpgEdit.TB2_raise},
				{R.id.imageButtonMaxZoom, SettingsJpgEdit.TB2_maxZoom}, {R.id.imageButtonMultiObj, SettingsJpgEdit.TB2_multiObj},
				{R.id.imageButtonFreehand2, SettingsJpgEdit.TB2_freehand}, {R.id.imageButtonOS, SettingsJpgEdit.TB2_OS},
				{R.id.imageButtonOL, SettingsJpgEdit.TB2_OL}, {R.id.imageButtonXY, SettingsJpgEdit.TB2_XY},
				{R.id.imageButtonEB, SettingsJpgEdit.TB2_EB}};
		for (int[] a : ids)
			set_vi(findViewById(a[0]), (f & a[1]) != 0);
		set_vi(llTB2, SettingsJpgEdit.toolbar2 && llTB.getVisibility() == View.VISIBLE);
	}

	/**
	 * Shows which touch tool FilterView is in.
	 */
	void disp_mode() {
		int[][] ids = {{R.id.imageButtonFreehand, FilterView.MODE_FREEHAND}, {R.id.imageButtonFreehand2, FilterView.MODE_FREEHAND}};
		for (int[] a : ids) {
			View v = findViewById(a[0]);
			if (v != null)
				v.setBackgroundColor(filterView.mode == a[1] ? 0xFF3366CC : Color.TRANSPARENT);
		}
		View v = findViewById(R.id.imageButtonMultiObj);
		if (v != null)
			v.setBackgroundColor(filterView.multi_sel ? 0xFF3366CC : Color.TRANSPARENT);
	}

	void set_rect_button_color() {
		View v = findViewById(R.id.buttonRectColor);
		if (v == null)
			return;
		v.setBackgroundColor(def.rect_bg);
		if (v instanceof android.widget.TextView)
			((android.widget.TextView) v).setTextColor(def.rect_color | 0xFF000000);
	}

	void stop_gradientMenuThreads() {
		if (gradientMenuThreads == null)
			return;
		for (Thread t : gradientMenuThreads)
			t.interrupt();
		for (Thread t : gradientMenuThreads) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		gradientMenuThreads = null;
	}

	/**
	 * Text background shape t (Text.bg*) for the text dialog.
	 */
	void set_dispDialogTextBgType(int t) {
		if (t < 0 || t >= Text.bgPNG.length)
			t = 0;
		dialogTextBgType = t;
		if (imageButtonTextBg != null)
			imageButtonTextBg.setImageResource(Text.bgPNG[t]);
	}

	/**
	 * The stroke width of the rect dialog.
	 */
	void get_line_width() {
		if (dialog == null)
			return;
		Spinner sp = dialog.findViewById(R.id.spinnerLineWidth);
		if (sp != null)
			dialog_stroke_width = (byte) Settings.get_spinner_val(sp);
	}

	/**
	 * Shows dialog_stroke_width and dialog_arrow_flags in the width spinner and the arrow check
	 * boxes of the line and freehand dialogs.
	 */
	void disp_stroke_selection() {
		if (dialog == null)
			return;
		Spinner sp = dialog.findViewById(R.id.spinnerLineWidth);
		if (sp != null)
			set_spinner_str(sp, Integer.toString(dialog_stroke_width));
		CheckBox a = dialog.findViewById(R.id.checkBoxArrowStart);
		if (a != null)
			a.setChecked((dialog_arrow_flags & Line.LineArrowA) != 0);
		CheckBox b = dialog.findViewById(R.id.checkBoxArrowEnd);
		if (b != null)
			b.setChecked((dialog_arrow_flags & Line.LineArrowB) != 0);
	}

	/**
	 * Selects the entry whose text is s, or the last one.
	 */
	static void set_spinner_str(Spinner sp, String s) {
		Adapter ad = sp.getAdapter();
		if (ad == null || ad.getCount() == 0)
			return;
		int i;
		for (i = 0; i < ad.getCount(); i++)
			if (s.equals(ad.getItem(i).toString()))
				break;
		if (i >= ad.getCount())
			i = ad.getCount() - 1;
		sp.setSelection(i);
	}

	/**
	 * Stroke width and arrows of the line/freehand dialog.
	 */
	void read_stroke_selection() {
		Spinner sp = dialog.findViewById(R.id.spinnerLineWidth);
		if (sp != null)
			dialog_stroke_width = (byte) Settings.get_spinner_val(sp);
		byte f = 0;
		CheckBox a = dialog.findViewById(R.id.checkBoxArrowStart);
		if (a != null && a.isChecked())
			f |= Line.LineArrowA;
		CheckBox b = dialog.findViewById(R.id.checkBoxArrowEnd);
		if (b != null && b.isChecked())
			f |= Line.LineArrowB;
		dialog_arrow_flags = f;
	}

	void dismiss_dialog() {
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
	}

	// ****** static helpers used by other activities and classes ******

	/**
	 * Factor of a colour channel on a SeekBar of 0..2000: 1000 is 1.0.
	 */
	static float seek2adj(int progress) {
		return progress / 1000f;
	}

	static int adj2seek(float f) {
		int p = Math.round(f * 1000);
		if (p < 0)
			p = 0;
		if (p > 2000)
			p = 2000;
		return p;
	}

	/**
	 * channel * factor, kept in 0..255.
	 */
	static int trim255(int channel, float factor) {
		int v = (int) (channel * factor);
		if (v < 0)
			return 0;
		if (v > 255)
			return 255;
		return v;
	}

	static void open_forum(Activity act) {
		GalleryActivity.open_url(act, FORUM_URL);
	}

	/**
	 * Shows layout in a dialog, inflated with the activity so that its android:onClick names
	 * reach act. With full_width the dialog is as wide as the screen.
	 */
	static Dialog open_dialog(Activity act, int layout, boolean full_width) {
		AlertDialog d = new AlertDialog.Builder(act)
				.setView(act.getLayoutInflater().inflate(layout, null))
				.create();
		d.show();
		if (full_width) {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(d.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			d.getWindow().setAttributes(lp);
		}
		return d;
	}

	/**
	 * Picks a picture for act: the in-app gallery (107, answered with "PickPic") in fast-access
	 * mode, otherwise the system document picker (100). start_dir is where the gallery opens.
	 */
	static void choose_image(Activity act, DIF start_dir) {
		if (Settings.faccess)
			start_gallery_pick(act, start_dir, REQ_PICK);
		else
			start_doc_pick(act, REQ_DOC);
	}

	static void start_gallery_pick(Activity act, DIF start_dir, int req) {
		Intent intent = new Intent(act, GalleryActivity.class);
		intent.putExtra(GalleryActivity.PickPic, true);
		if (start_dir != null)
			intent.putExtra(GalleryActivity.DIR, start_dir.uri());
		act.startActivityForResult(intent, req);
	}

	static void start_doc_pick(Activity act, int req) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		act.startActivityForResult(intent, req);
	}

	/**
	 * Picks a picture; the result comes back to onActivityResult(req).
	 */
	void choose_image(int req) {
		if (Settings.faccess)
			start_gallery_pick(this, dir, req);
		else
			start_doc_pick(this, req);
	}

	/**
	 * The uri string of a picked picture, from either picker; null if none.
	 */
	String picked_uri(Intent data) {
		if (data == null)
			return null;
		Uri uri = data.getData();
		if (uri != null) {
			try {
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return uri.toString();
		}
		String s = data.getStringExtra(GalleryActivity.PickPic);
		if (s == null || s.length() < 2)
			return null;
		// a file path as a file uri, which ImageStamp can open as well as DIF
		if (s.charAt(0) == '/')
			s = Uri.fromFile(new File(s)).toString();
		return s;
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		if (req == DF.DF_DIR || req == DF.FACCESS) {
			if (df != null)
				df.onActivityResult(req, res, data);
			dir = Settings.df;
			return;
		}
		if (req == REQ_COLOR || req == REQ_COLOR_BG || req == REQ_COLOR_GLOW) {
			if (res != RESULT_OK || data == null)
				return;
			int col = data.getIntExtra(RGBColorActivity.COLOR, 0);
			ColorSel cs = req == REQ_COLOR ? color_sel : (req == REQ_COLOR_BG ? color_sel_bg : color_sel_glow);
			if (cs != null)
				cs.insertColor(col);
		} else if (req == REQ_FONT) {
			if (res != RESULT_OK || data == null)
				return;
			String path = data.getStringExtra(TTFMenuActivity.FNAME);
			if (path == null)
				return;
			fontPath = path;
			if (top_view != null) {
				android.widget.Button b = top_view.findViewById(R.id.buttonChooseUserFont);
				if (b != null)
					Text.dispFontPath(b, new File(path));
			}
		} else if (req == REQ_CANVAS_IMAGE) {
			String uri = picked_uri(res == RESULT_OK ? data : null);
			if (uri != null && img_res != null)
				img_res.cb(uri);
		} else if (req == REQ_STAMP_IMAGE) {
			String uri = picked_uri(res == RESULT_OK ? data : null);
			ImageStamp is = selected_imageStamp();
			if (uri != null && is != null) {
				is.setUri(uri);
				check_invalidate();
			}
		} else if (req == REQ_NEW_STAMP) {
			String uri = picked_uri(res == RESULT_OK ? data : null);
			if (uri != null)
				add_image_stamp(uri);
		} else if (req == REQ_CROP) {
			if (res != RESULT_OK || data == null)
				return;
			ImageStamp.setImageCropByUrl(this, filterView.selected_obj, data.getStringExtra("f"), data.getFloatArrayExtra("bb"));
			check_invalidate();
		} else if (req == REQ_GRAD_EDIT || req == REQ_GRAD_LIST) {
			if (req == REQ_GRAD_EDIT)
				def = new JpgEditDef(this);	// GradientEditActivity saved a new gradient_fg
			if (dialog == null || filterView.selected_obj == null)
				return;
			LinearLayout row = dialog.findViewById(R.id.llGradientRow);
			if (row == null)
				return;
			Obj sel = filterView.selected_obj;
			Gradient g;
			if (res == RESULT_OK && data != null) {
				String s = data.getStringExtra("state");
				g = s == null ? null : Gradient.fromState(this, s);
			} else
				g = Gradient.getSelctedGradient(row);	// cancelled: show the previous one again
			int bg = color_sel_bg != null ? color_sel_bg.get_selected_color() : dialog_rect_bg;
			Gradient.genMRectMenu(this, row, def.gradient_fg, bg, g, Math.max(1, (int) sel.w), Math.max(1, (int) sel.h));
		}
	}

	// ****** adding objects ******

	void add_rect() {
		RectF r = get_new_rect();
		MRect.add(filterView, r.left, r.top, r.width(), r.height(), def.rect_color, def.rect_bg,
				def.rect_strokeWidth, (short) 0, (byte) 0, def.rectGlowW, def.rectGlowColor, 0);
		check_invalidate();
	}

	void add_oval() {
		RectF r = get_new_rect();
		Oval o = Oval.add(filterView, r.left, r.top, r.width(), r.height(), def.rect_color, def.rect_bg,
				def.rect_strokeWidth, (short) 0, (byte) 0, def.rectGlowW, def.rectGlowColor, 0);
		o.gen("JpgEditActivity add_oval");
		filterView.select_obj(o);
		check_invalidate();
	}

	void add_line() {
		RectF r = get_new_rect();
		Line.add(filterView, r.left, r.centerY(), r.right, r.centerY(), def.line_color, def.line_strokeWidth,
				def.line_arrow_flags, (short) 0, def.lineShadow);
		filterView.select_obj(filterView.objList.get(filterView.objList.size() - 1));
		check_invalidate();
	}

	/**
	 * n as for PolySel.newPolygon: 0 star, 1 cross, 3.. regular polygon.
	 */
	void add_polygon(int n) {
		RectF r = get_new_rect();
		float rad = Math.min(r.width(), r.height()) / 2;
		PolySel ps = n == 1 ? PolySel.newPolygon(filterView, r.centerX() - rad, r.centerY() - rad, rad * 2, n)
				: PolySel.newPolygon(filterView, r.centerX(), r.centerY(), rad, n);
		filterView.add_obj(ps);
		filterView.select_obj(ps);
		check_invalidate();
	}

	void add_image_stamp(String uri) {
		Rect wh = ImageStamp.get_uri_wh(this, uri);
		if (wh == null || wh.width() <= 0 || wh.height() <= 0) {
			Util.msg(this, getString(R.string.CannotReadFile) + " " + uri);
			return;
		}
		RectF r = get_new_rect(0.5f);
		float scale = Math.min(r.width() / wh.width(), r.height() / wh.height());
		float w = wh.width() * scale, h = wh.height() * scale;
		ImageStamp is = filterView.addImageStamp(filterView.objList, -1, uri, r.centerX() - w / 2, r.centerY() - h / 2,
				w, h, (short) 0, false, false, (short) 0, (short) 1000, (byte) 0, null);
		filterView.select_obj(is);
		check_invalidate();
	}

	/**
	 * The selected polygon selection, text, oval, rectangle or group goes inside a new stamp that
	 * takes its place in objList, as the loader rebuilds a saved stamp (a group's members stay in
	 * objList before it: its record refers to them).
	 */
	void add_stamp_from_selection() {
		Obj o = filterView.selected_obj;
		byte itype;
		switch (o == null ? -1 : o.type) {
		case Obj.TypePolySel: itype = ImageStamp.TpolySel; break;
		case Obj.TypeText: itype = ImageStamp.Ttext; break;
		case Obj.TypeOval: itype = ImageStamp.Toval; break;
		case Obj.TypeMRect: itype = ImageStamp.Trect; break;
		case Obj.TypeGroup: itype = ImageStamp.Tgroup; break;
		default:
			Util.msg(this, R.string.SelectObjectFirst);
			return;
		}
		ImageStamp is = filterView.addImageStampObj(filterView.objList, filterView.objList.indexOf(o), itype,
				o.x0, o.y0, o.w, o.h, o.z, false, false, (short) 0, (short) 1000, (byte) 0);
		filterView.select_obj(is);
		check_invalidate();
	}

	/**
	 * An effect of type btype (R.array.BlurTypes) over the selected polygon selection, or over a
	 * rectangle in the middle of the view.
	 */
	void add_blur(int btype) {
		// the types whose effect applies colour factors and whose panel shows them
		ColorAdj adj = btype == Blur.TypeColorAdj || btype == Blur.TypeGrey || btype == Blur.TypeAverage
				|| btype == Blur.TypeDarkGrow || btype == Blur.TypeDarkShrink || btype == Blur.TypeSmooth
				? new ColorAdj() : null;
		PolySel ps = filterView.getSelectedPurePolySel();
		if (ps != null) {
			filterView.objList.remove(ps);
			filterView.addBlurPolySel(filterView.objList, -1, btype, (short) 0, 1, (byte) 10, 1.0f, adj, true);
		} else {
			RectF r = get_new_rect();
			filterView.addBlur(filterView.objList, -1, btype, r.left, r.top, r.width(), r.height(), (short) 0,
					1, (byte) 10, 1.0f, adj, true);
		}
		filterView.select_obj(filterView.objList.get(filterView.objList.size() - 1));
		check_invalidate();
	}

	void choose_blur() {
		new AlertDialog.Builder(this).setTitle(R.string.AddEffect)
				.setItems(R.array.BlurTypes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						add_blur(which);
					}
				}).show();
	}

	/**
	 * The effect outside the selected polygon selections (BlurOut); entry 0 removes it.
	 */
	void choose_blurOut() {
		String[] types = getResources().getStringArray(R.array.BlurTypes);
		String[] names = new String[BlurOut.menu.length];
		names[0] = getString(R.string.None);
		for (int i = 1; i < names.length; i++)
			names[i] = BlurOut.menu[i] < types.length ? types[BlurOut.menu[i]] : Integer.toString(BlurOut.menu[i]);
		new AlertDialog.Builder(this).setTitle(R.string.EffectOutside)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (blurOut != null)
							blurOut.stop_thread();
						if (which == 0) {
							blurOut = null;
						} else {
							ArrayList<PolySel> polys = new ArrayList<>();
							ArrayList<Obj> sel = get_sel_list();
							if (sel != null)
								for (Obj o : sel)
									if (o.type == Obj.TypePolySel)
										polys.add((PolySel) o);
							int bt = BlurOut.menu[which];
							float sharp = bt == Blur.TypeColorReduction ? 16 : (bt == Blur.TypeIntensity ? 0 : 1);
							blurOut = new BlurOut(filterView, bt, 3, 1.0f, sharp, polys);
						}
						refresh();
					}
				}).show();
	}

	// ****** the selected object ******

	/**
	 * Opens the properties dialog or panel of the selected object's type.
	 */
	void obj_properties() {
		Obj o = filterView.selected_obj;
		if (o == null) {
			Util.msg(this, R.string.SelectObjectFirst);
			return;
		}
		switch (o.type) {
		case Obj.TypeText:
			Text.showDialog(this, o);
			break;
		case Obj.TypeMRect:
		case Obj.TypeOval:
		case Obj.TypeGroup:
			MRect.showDialog(this, 0, def.rect_bg, 0);
			break;
		case Obj.TypeLine: {
			Line l = (Line) o;
			Line.showDialog(this, l.color, l.stroke_width, l.arrow_flags, l.shadow);
		}
			break;
		case Obj.TypeShadow:
			Shadow.showDialog(this);
			break;
		case Obj.TypeFreeHand:
			FreeHand.showDialog(this, (FreeHand) o);
			break;
		case Obj.TypeImageStamp:
			ImageStamp.dispMenu(this);
			break;
		case Obj.TypeMesh:
			Mesh.dispMenu(this);
			break;
		case Obj.TypePGColorAdj:
			PGcolorAdj.showDialog(this);
			break;
		case Obj.TypeBlur: {
			Blur b = (Blur) o;
			if (!Blur.has_settings[b.btype])
				break;
			if (b.btype == Blur.TypeIntensity)
				Intensity.showIntensitySeekBar(this, b.colorfulness, (int) b.sharp_level, new Intensity.ChangeCB() {
					public void cb_multi(float v) { b.colorfulness = v; Intensity.run_list(JpgEditActivity.this, b); }
					public void cb_shift(int v) { b.sharp_level = v; Intensity.run_list(JpgEditActivity.this, b); }
				}, false);
			else if (b.btype == Blur.TypeColorReduction)
				b.showColorReductionSel();
			else
				Blur.dispColorAdj(this, b.colorAdj, b);
		}
			break;
		}
	}

	void delete_selected() {
		if (filterView.selected_obj == null && filterView.selected_objs == null) {
			Util.msg(this, R.string.SelectObjectFirst);
			return;
		}
		filterView.del_add_selected(false, true);
	}

	/**
	 * Moves the selected objects one step up (+1) or down (-1) in the drawing order.
	 */
	void raise_lower(short inc) {
		ArrayList<Obj> sel = new ArrayList<>();
		if (filterView.selected_obj != null)
			sel.add(filterView.selected_obj);
		if (filterView.selected_objs != null)
			sel.addAll(filterView.selected_objs);
		if (sel.size() == 0) {
			Util.msg(this, R.string.SelectObjectFirst);
			return;
		}
		for (Obj o : sel)
			o.adj_z(inc);
		filterView.sort_by_z();
		Blur.run_pending(filterView, new ArrayList<>(sel));
		check_invalidate();
	}

	void shadow_copy() {
		PolySel ps = filterView.getSelectedPurePolySel();
		if (ps == null) {
			Util.msg(this, R.string.SelectPS);
			return;
		}
		// the copy shares the points of ps, so it lies on it: moving one would move both
		PolySel c = ps.shadowCopy();
		filterView.add_obj(c);
		filterView.select_obj(c);
		check_invalidate();
	}

	/**
	 * The outline of the selected object as a new polygon selection, a little offset.
	 */
	void copy_outline() {
		Obj o = filterView.selected_obj;
		if (o == null) {
			Util.msg(this, R.string.SelectObjectFirst);
			return;
		}
		RectF r = get_new_rect();
		Obj c = o.copyPS(r.width() / 10, r.height() / 10);
		if (c == null) {
			Util.msg(this, R.string.NoOutline);
			return;
		}
		filterView.add_obj(c);
		filterView.select_obj(c);
		check_invalidate();
	}

	/**
	 * A copy of the selection beside it: a stamp by mclone, other objects through the clipboard.
	 */
	void duplicate() {
		ImageStamp is = selected_imageStamp();
		if (is != null) {
			ImageStamp c = is.mclone();
			filterView.add_obj(c);
			filterView.select_obj(c);
			check_invalidate();
			return;
		}
		if (filterView.selected_obj == null && filterView.selected_objs == null) {
			Util.msg(this, R.string.SelectObjectFirst);
			return;
		}
		CopyPaste.copy(filterView);
		CopyPaste.paste(filterView);
	}

	void make_shape() {
		if (filterView.getSelectedPurePolySel() == null) {
			Util.msg(this, R.string.SelectPS);
			return;
		}
		MRect r = MRect.addPolySel(filterView, filterView.objList, -1, def.rect_color, def.rect_bg, def.rect_strokeWidth,
				(short) 0, true, (byte) 0, def.rectGlowW, def.rectGlowColor, 0);
		filterView.select_obj(r);
		check_invalidate();
	}

	/**
	 * Adds a point to the selected edge, or deletes the selected point, of the polygon in point
	 * editing.
	 */
	void add_del_point() {
		PolySel ps = filterView.edit_ps();
		if (ps == null) {
			Util.msg(this, R.string.SelectPS);
			return;
		}
		if (filterView.polyAddDel.add)
			ps.add_pt();
		else
			ps.del_pt();
		check_invalidate();
	}

	/**
	 * The add/delete point button says what it will do: add a point on the selected edge, or
	 * delete the selected point.
	 */
	void disp_add_del_point() {
		android.widget.TextView b = findViewById(R.id.imageButtonAddDelPoint);
		if (b != null)
			b.setText(filterView.polyAddDel.add ? R.string.tb_point_add : R.string.tb_point_del);
	}

	/**
	 * Grows or shrinks the selected polygon selection, or each polygon of the selected group, by
	 * the number of pixels asked for; holes change the other way. The menu item is enabled only
	 * when the selected object can shrink and grow.
	 */
	void shrink_grow() {
		Obj o = filterView.selected_obj;
		EditText et = new EditText(this);
		et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		DialogInterface.OnClickListener l = (d, which) -> {
			float px = Text.toFloat(et);
			if (px == Text.INVALD_FLOAT) {
				Util.msg(this, R.string.InvalidFloat);
				return;
			}
			o.shrinkGrow(px, which == DialogInterface.BUTTON_POSITIVE, false);
			check_invalidate();
		};
		new AlertDialog.Builder(this).setTitle(R.string.ed_shrink_grow).setView(et)
				.setPositiveButton(R.string.ed_grow, l).setNeutralButton(R.string.ed_shrink, l)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Point editing of the selected polygon on or off; off, it is moved and resized by its frame.
	 */
	void toggle_points() {
		PolySel ps = filterView.edit_ps();
		if (ps == null) {
			Util.msg(this, R.string.SelectPS);
			return;
		}
		ps.rect_mode = !ps.rect_mode;
		ps.c_ps = ps;
		ps.sel_idx = ps.bzsel_idx = -1;
		ps.sel_edge = false;
		filterView.select_obj(filterView.selected_obj);
	}

	/**
	 * The selected edge of the polygon in point editing, or the edge that starts at the selected
	 * point, becomes a line, or a quadratic or cubic curve (PolySel.bzLine, bzQ, bzC). A polygon
	 * of straight edges gets its curve segments first.
	 */
	void edge_to(int type) {
		PolySel ps = filterView.edit_ps();
		if (ps == null || ps.rect_mode || ps.sel_idx < 0 && ps.bzsel_idx < 0) {
			Util.msg(this, R.string.SelectPS);
			return;
		}
		PolySel c = ps.c_ps;
		if (!c.isbz()) {
			if (type == PolySel.bzLine)
				return;
			c.init_bz(ps.sel_idx);
			ps.bzsel_idx = ps.sel_idx;
		}
		c.toLQC(type, ps.bzsel_idx);
		check_invalidate();
	}

	void erase_back(int id) {
		for (int i = 0; i < EraseBack.ids.length; i++)
			if (EraseBack.ids[i] == id) {
				eraseBack = new EraseBack((byte) i, 0, null);
				refresh();
				checkModified();
				return;
			}
	}

	void toggle_mode(int mode) {
		filterView.set_mode(filterView.mode == mode ? FilterView.MODE_NORMAL : mode);
		disp_mode();
	}

	// ****** android:onClick forwarders of the layouts ******

	public void onClickObjOrientMenu(View v) { Obj.onClickObjOrientMenu(this, v); }
	public void onClickRectSel(View v) { MRect.onClickRectSel(this, v); }
	public void onClickText(View v) { Text.onClickText(this, v); }
	public void onClickText2poly(View v) { PolyLib.onClickText2poly(this, v); }
	public void onClickTTF2poly(View v) { PolyLib.onClickTTF2poly(this, v); }
	public void onClickImageStampMenu(View v) { ImageStamp.onClickImageStampMenu(this, v); }

	/**
	 * imageButtonBg of the text dialog shows or hides the background shapes.
	 */
	public void onClickTextBg(View v) {
		if (top_view == null)
			return;
		View ll = top_view.findViewById(R.id.llTextBgTypes);
		set_vi(ll, ll != null && ll.getVisibility() != View.VISIBLE);
	}

	/**
	 * One of the Text.bgIB buttons of the text dialog.
	 */
	public void onClickTextBgType(View v) {
		for (int i = 0; i < Text.bgIB.length; i++)
			if (Text.bgIB[i] == v.getId()) {
				set_dispDialogTextBgType(i);
				break;
			}
		if (top_view != null)
			set_vi(top_view.findViewById(R.id.llTextBgTypes), false);
	}

	/**
	 * OK/Cancel of line_sel: the new style goes to the selected line, and becomes the default
	 * for new lines.
	 */
	public void onClickLineSel(View v) {
		if (dialog == null)
			return;
		if (v.getId() == R.id.buttonOK) {
			read_stroke_selection();
			int color = color_sel.get_selected_color();
			Spinner spinnerShadow = dialog.findViewById(R.id.spinnerShadow);
			byte shadow = spinnerShadow == null ? 0 : (byte) Settings.get_spinner_val(spinnerShadow);
			if (dialog_stroke_width < 1)
				dialog_stroke_width = 1;
			def.line_color = color;
			def.line_strokeWidth = dialog_stroke_width;
			def.line_arrow_flags = dialog_arrow_flags;
			def.lineShadow = shadow;
			def.save(this);
			if (selected_type(Obj.TypeLine)) {
				((Line) filterView.selected_obj).set_color_stroke(color, dialog_stroke_width, dialog_arrow_flags, shadow);
				check_invalidate();
			}
		}
		dismiss_dialog();
	}

	/**
	 * OK/Cancel of freehand_sel: the new style goes to the selected stroke and becomes the default.
	 */
	public void onClickFreehandSel(View v) {
		if (dialog == null)
			return;
		if (v.getId() == R.id.buttonOK && selected_type(Obj.TypeFreeHand)) {
			FreeHand fh = (FreeHand) filterView.selected_obj;
			read_stroke_selection();
			int color = color_sel.get_selected_color();
			Spinner spinnerGlowPerc = dialog.findViewById(R.id.spinnerGlowPerc);
			short glowPer = (short) Settings.get_spinner_val(spinnerGlowPerc);
			int glowColor = color_sel_bg.get_selected_color();
			Spinner spinnerType = dialog.findViewById(R.id.spinnerType);
			int type = spinnerType.getSelectedItemPosition();
			EditText et = dialog.findViewById(R.id.editText);
			String text = et == null ? fh.text_ch : et.getText().toString();
			if (type == FreeHand.TEXT_HEART) {
				type = FreeHand.TEXT;
				text = "♥";
			} else if (type == FreeHand.TEXT_STAR) {
				type = FreeHand.TEXT;
				text = "★";
			}
			if (type == FreeHand.TEXT && (text == null || text.length() == 0))
				text = def.freehand_text_ch;
			fh.text_ch = text;
			fh.set_color_stroke(color, dialog_stroke_width, glowPer, glowColor, dialog_arrow_flags, (byte) type);
			def.freehandColor = color;
			def.freehandStrokeWidth = dialog_stroke_width;
			def.freeHandGlowPer = glowPer;
			def.freeHandGlowColor = glowColor;
			def.freeHandArrowFlags = dialog_arrow_flags;
			def.freeHandType = (byte) type;
			def.freehand_text_ch = text;
			def.save(this);
			check_invalidate();
		}
		dismiss_dialog();
	}

	/**
	 * OK/Cancel of jpg_edit_shadow: colour and border blur of the selected shadow.
	 */
	public void onClickShadowSel(View v) {
		if (dialog == null)
			return;
		Shadow sh = selected_shadow();
		if (v.getId() == R.id.buttonOK && sh != null) {
			Spinner sp = dialog.findViewById(R.id.spinnerBorderBlur);
			sh.stop_thread("onClickShadowSel");
			sh.color = color_sel.get_selected_color();
			sh.blurPercent = Settings.get_spinner_val(sp);
			def.shadowColor = sh.color;
			def.shadowBlurPercent = (byte) sh.blurPercent;
			def.save(this);
			sh.gen("onClickShadowSel");
			check_invalidate();
		}
		dismiss_dialog();
	}

	/**
	 * OK (and Cancel where shown) of the colour adjustment panels (Blur.dispColorAdj,
	 * BlurOut.dispBlurAdj): closes the panel.
	 */
	public void onClickColorAdj(View v) {
		// Cancel is shown only for the grey effect outside the selections: back to neutral
		if (v.getId() == R.id.buttonCancel && blurOut != null) {
			blurOut.colorAdj = new ColorAdj();
			refresh();
		}
		if (view_color_adj != null)
			llTop.removeView(view_color_adj);
		view_color_adj = null;
		set_llTB_fit(true);
		checkModified();
	}

	/**
	 * The mesh menu: checkBoxMeshVertex switches between moving the mesh and moving its points,
	 * buttonOK closes the menu.
	 */
	public void onClickMeshMenu(View v) {
		Obj o = filterView.selected_obj;
		if (v.getId() == R.id.checkBoxMeshVertex) {
			if (o != null && o.type == Obj.TypeMesh) {
				Mesh m = (Mesh) o;
				m.toggle_rect_mode();
				dispMeshState(m);
				m.set_menu();
			}
			return;
		}
		hideMeshMenu();
		check_invalidate();
	}

	/**
	 * The shape buttons: the preset polygons and the card suits.
	 */
	public void onClickPolyShape(View v) {
		int id = v.getId();
		int[][] shapes = {{R.id.buttonStar, 0}, {R.id.buttonCross, 1}, {R.id.buttonTriangle, 3},
				{R.id.buttonSquare, 4}, {R.id.buttonPentagon, 5}, {R.id.buttonHexagon, 6}};
		for (int[] s : shapes)
			if (s[0] == id)
				add_polygon(s[1]);
		if (id == R.id.imageButtonSpade || id == R.id.imageButtonHeart || id == R.id.imageButtonDiamond
				|| id == R.id.imageButtonClub) {
			PolyLib.addTTFS(filterView, id);
			check_invalidate();
		}
		dismiss_dialog();
	}

	/**
	 * The buttons of the tool bars.
	 */
	public void onClickToolbar(View v) {
		switch (v.getId()) {
		case R.id.imageViewMenuOverflow:
			GalleryActivity.openOptionsMenu(this);
			break;
		case R.id.imageButtonText:
			Text.showDialog(this, selected_type(Obj.TypeText) ? filterView.selected_obj : null);
			break;
		case R.id.buttonRectColor:
			if (selected_type(Obj.TypeMRect) || selected_type(Obj.TypeOval) || selected_type(Obj.TypeGroup))
				MRect.showDialog(this, 0, def.rect_bg, 0);
			else
				add_rect();
			break;
		case R.id.imageButtonOval:
			add_oval();
			break;
		case R.id.imageButtonLine:
			add_line();
			break;
		case R.id.imageButtonFreehand:
		case R.id.imageButtonFreehand2:
			toggle_mode(FilterView.MODE_FREEHAND);
			break;
		case R.id.imageButtonProperties:
			obj_properties();
			break;
		case R.id.imageButtonOrient:
			Obj.dispObjOrientMenu(this);
			break;
		case R.id.imageButtonDelete:
			delete_selected();
			break;
		case R.id.imageButtonSave:
			save(false);
			break;
		case R.id.imageButtonUndo:
			undo_redo(true);
			break;
		case R.id.imageButtonRedo:
			undo_redo(false);
			break;
		case R.id.imageButtonCut:
			CopyPaste.cut(filterView);
			check_invalidate();
			break;
		case R.id.imageButtonCopy:
			CopyPaste.copy(filterView);
			break;
		case R.id.imageButtonPaste:
			CopyPaste.paste(filterView);
			break;
		case R.id.imageButtonPolygon:
			dialog = open_dialog(this, R.layout.jpg_edit_poly_shapes, false);
			break;
		case R.id.imageButtonLower:
			raise_lower((short) -1);
			break;
		case R.id.imageButtonRaise:
			raise_lower((short) 1);
			break;
		case R.id.imageButtonMaxZoom:
			tiv.fitImageToView();
			filterView.invalidate();
			break;
		case R.id.imageButtonMultiObj:
			filterView.multi_sel = !filterView.multi_sel;
			disp_mode();
			break;
		case R.id.imageButtonOS:
			SelectionOverlap.showDialog(this, true);
			break;
		case R.id.imageButtonOL:
			SelectionOverlap.showDialog(this, false);
			break;
		case R.id.imageButtonXY:
			if (filterView.selected_obj == null)
				Util.msg(this, R.string.SelectObjectFirst);
			else
				filterView.selected_obj.editPos();
			break;
		case R.id.imageButtonEB:
			if (filterView.selected_obj == null)
				Util.msg(this, R.string.SelectObjectFirst);
			else
				filterView.selected_obj.editBoundary();
			break;
		case R.id.imageButtonAddDelPoint:
			add_del_point();
			break;
		}
	}

	// ****** options menu ******

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.jpg_edit, menu);
		gmenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		gmenu = menu;
		Headshot.enableMEnuItems(this);
		MenuItem mi = menu.findItem(R.id.HeadShotEnabled);
		if (mi != null)
			mi.setChecked(filterView.headshot != null && filterView.headshot.enabled);
		disp_out_png();
		mi = menu.findItem(R.id.ShrinkGrow);
		if (mi != null)
			mi.setEnabled(filterView.selected_obj != null && filterView.selected_obj.canShrinkGrow());
		mi = menu.findItem(R.id.Undo);
		if (mi != null)
			mi.setEnabled(history_idx > 0);
		mi = menu.findItem(R.id.Redo);
		if (mi != null)
			mi.setEnabled(history_idx < history.size() - 1);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		FilterView fv = filterView;
		switch (id) {
		case R.id.SaveImage:
			save(false);
			return true;
		case R.id.SaveDesign:
			save(true);
			return true;
		case R.id.NewBlankCanvas:
			img_res = BlankCanvas.showDialog(this);
			return true;
		case R.id.OutputPNG:
			out_png = !out_png;
			disp_out_png();
			return true;
		case R.id.OutputScaling:
			OutputScaling.open_scaling_dialog(this);
			return true;
		case R.id.Settings:
			startActivity(new Intent(this, JpgEditSettingsActivity.class));
			return true;
		case R.id.Undo:
			undo_redo(true);
			return true;
		case R.id.Redo:
			undo_redo(false);
			return true;
		case R.id.AddText:
			Text.showDialog(this, null);
			return true;
		case R.id.AddRect:
			add_rect();
			return true;
		case R.id.AddOval:
			add_oval();
			return true;
		case R.id.AddLine:
			add_line();
			return true;
		case R.id.LineStyle:
			if (selected_type(Obj.TypeLine))
				obj_properties();
			else
				Line.showDialog(this, def.line_color, def.line_strokeWidth, def.line_arrow_flags, def.lineShadow);
			return true;
		case R.id.AddFreehand:
			toggle_mode(FilterView.MODE_FREEHAND);
			return true;
		case R.id.AddShape:
			dialog = open_dialog(this, R.layout.jpg_edit_poly_shapes, false);
			return true;
		case R.id.AddImageStamp:
			choose_image(REQ_NEW_STAMP);
			return true;
		case R.id.StampFromPolygon:
			add_stamp_from_selection();
			return true;
		case R.id.AddEffect:
			choose_blur();
			return true;
		case R.id.AddPointColorAdj: {
			RectF r = get_new_rect(0);
			PGcolorAdj p = new PGcolorAdj(fv, r.left, r.top);
			fv.objList.add(p);
			fv.select_obj(p);
			refresh();
			check_invalidate();
		}
			return true;
		case R.id.AddMesh: {
			Obj sw = fv.sel_win;
			Mesh m = fv.addMesh(fv.objList, -1, sw.x0, sw.y0, sw.w, sw.h, (short) 0, (byte) 2, (byte) 2);
			fv.select_obj(m);	// opens the mesh menu
			check_invalidate();
		}
			return true;
		case R.id.Perspective:
			Mesh.addBaseImageTrapzoidMesh(fv);
			check_invalidate();
			return true;
		case R.id.Barrel:
			Mesh.addBaseImageBarrelMesh(fv);
			check_invalidate();
			return true;
		case R.id.ObjProperties:
			obj_properties();
			return true;
		case R.id.ObjOrient:
			Obj.dispObjOrientMenu(this);
			return true;
		case R.id.EditPos:
			if (fv.selected_obj == null)
				Util.msg(this, R.string.SelectObjectFirst);
			else
				fv.selected_obj.editPos();
			return true;
		case R.id.EditBoundary:
			if (fv.selected_obj == null)
				Util.msg(this, R.string.SelectObjectFirst);
			else
				fv.selected_obj.editBoundary();
			return true;
		case R.id.SelWinPos:
			EditPos.editPosWH(fv.sel_win, true);
			return true;
		case R.id.DeleteObj:
			delete_selected();
			return true;
		case R.id.Raise:
			raise_lower((short) 1);
			return true;
		case R.id.Lower:
			raise_lower((short) -1);
			return true;
		case R.id.Group:
			Group.group(fv);
			return true;
		case R.id.Ungroup:
			Group.ungroup(fv);
			return true;
		case R.id.HideGroup:
			if (selected_type(Obj.TypeGroup)) {
				Group g = (Group) fv.selected_obj;
				g.hideGroup(!g.hidden);
				fv.invalidate();
			}
			return true;
		case R.id.Copy:
			CopyPaste.copy(fv);
			return true;
		case R.id.Cut:
			CopyPaste.cut(fv);
			check_invalidate();
			return true;
		case R.id.Paste:
			CopyPaste.paste(fv);
			return true;
		case R.id.SelectFromList:
			SelectionOverlap.showDialog(this, false);
			return true;
		case R.id.SelectOverlapping:
			SelectionOverlap.showDialog(this, true);
			return true;
		case R.id.AddShadow:
			Shadow.add(fv);
			return true;
		case R.id.ShadowCopy:
			shadow_copy();
			return true;
		case R.id.CopyOutline:
			copy_outline();
			return true;
		case R.id.Duplicate:
			duplicate();
			return true;
		case R.id.MakeShape:
			make_shape();
			return true;
		case R.id.Hole:
			PolySel.setHole(fv);
			return true;
		case R.id.PolyOR:
			PolyLib.OR_polySel(fv, null);
			return true;
		case R.id.PolyNOT:
			PolyLib.NOT_polySel(fv);
			return true;
		case R.id.ShrinkGrow:
			shrink_grow();
			return true;
		case R.id.Text2Poly:
			PolyLib.showDialog(this, "");
			return true;
		case R.id.MagicWand:
			toggle_mode(FilterView.MODE_MAGIC_WAND);
			return true;
		case R.id.Trim:
			toggle_mode(FilterView.MODE_TRIM);
			return true;
		case R.id.AddDelPoint:
			add_del_point();
			return true;
		case R.id.EditPoints:
			toggle_points();
			return true;
		case R.id.EdgeLine:
			edge_to(PolySel.bzLine);
			return true;
		case R.id.EdgeQuad:
			edge_to(PolySel.bzQ);
			return true;
		case R.id.EdgeCubic:
			edge_to(PolySel.bzC);
			return true;
		case R.id.Contrast:
			if (contrast == null)
				contrast = new Contrast(this);
			Contrast.showContrastSeekBar(this);
			return true;
		case R.id.Intensity:
			if (intensity == null)
				intensity = new Intensity(this);
			Intensity.showIntensitySeekBar(this, intensity);
			return true;
		case R.id.RotateAnyAngle:
			if (rotateAnyAngle == null)
				RotateAnyAngle.show(this);
			return true;
		case R.id.ShiftScale:
			if (shiftScale == null)
				ShiftScale.show(this);
			return true;
		case R.id.EffectOutside:
			choose_blurOut();
			return true;
		case R.id.EffectOutsideSettings:
			if (blurOut != null)
				blurOut.dispBlurAdj();
			return true;
		case R.id.LTEraseBG:
		case R.id.RTEraseBG:
		case R.id.LBEraseBG:
		case R.id.RBEraseBG:
			erase_back(id);
			return true;
		case R.id.EraseBGRemove:
			eraseBack = null;
			refresh();
			return true;
		case R.id.GridLine:
			GridLine.showDialog(this);
			return true;
		case R.id.SelectHeadshotSize:
		case R.id.HeadShotEnabled:
		case R.id.HeadshotOutput:
		case R.id.HeadshotRemove:
			Headshot.onOptionsItemSelected(fv, item);
			return true;
		case R.id.Forum:
			open_forum(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ****** saving ******

	/**
	 * The name without extension of what is edited.
	 */
	String base_name() {
		String n = fname_nd != null ? fname_nd : acedit_fname_nd;
		if (n == null) {
			n = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			acedit_fname_nd = n + ACEDIT2;
		}
		int pos = n.lastIndexOf('.');
		return pos > 0 ? n.substring(0, pos) : n;
	}

	/**
	 * The composed image: the working bitmap with every object drawn over it, cut to the
	 * selection window when it is enabled, scaled as set in the output scaling dialog.
	 */
	Bitmap output_bitmap() {
		int x = 0, y = 0, w = jpg_bmp.getWidth(), h = jpg_bmp.getHeight();
		Obj sw = filterView.sel_win;
		if (filterView.sel_enabled && sw != null) {
			x = (int) sw.x0;
			y = (int) sw.y0;
			w = PolySel.snap(sw.w);
			h = PolySel.snap(sw.h);
		}
		Blur.FBMP f = Blur.flatten_bmp(null, true, filterView, x, y, w, h);
		if (f == null || f.bmp == null)
			return null;
		Bitmap b = f.bmp;
		int sw_ = b.getWidth(), sh_ = b.getHeight();
		int nw = sw_, nh = sh_;
		switch (filterView.ScalingOption) {
		case 1:
			if (filterView.ScalingWidth > 0) {
				nw = filterView.ScalingWidth;
				nh = sh_ * nw / sw_;
			}
			break;
		case 2:
			if (filterView.ScalingHeight > 0) {
				nh = filterView.ScalingHeight;
				nw = sw_ * nh / sh_;
			}
			break;
		case 3:
			if (filterView.ScalingWidth > 0 && filterView.ScalingHeight > 0) {
				nw = filterView.ScalingWidth;
				nh = filterView.ScalingHeight;
			}
			break;
		}
		if (nw > 0 && nh > 0 && (nw != sw_ || nh != sh_)) {
			Bitmap s = Bitmap.createScaledBitmap(b, nw, nh, true);
			b.recycle();
			b = s;
		}
		return b;
	}

	/**
	 * Writes the composed image (and the design file when design_only, when the setting asks
	 * for it, or for a canvas), then, with saveAndExit, shows the image and closes the editor.
	 */
	void save(boolean design_only) {
		if (dir == null)
			dir = Settings.df;
		if (dir == null) {
			df = new DF(this);	// the folder comes back in onActivityResult
			return;
		}
		String base = base_name();
		DIF out = null;
		if (!design_only) {
			Bitmap b = output_bitmap();
			if (b == null) {
				Util.msg(this, R.string.SaveFailed);
				return;
			}
			String name = base + "_e" + (out_png ? Flist.PNG : Flist.JPG);
			out = filterView.write_to_file(dir, name, b, false);
			b.recycle();
			if (out == null) {
				Util.msg(this, getString(R.string.SaveFailed) + " " + name);
				return;
			}
			if (!out_png && SettingsJpgEdit.copyExifGPS && dif != null)
				copy_exif_gps(dif, out);
			Util.msg(this, getString(R.string.SavedTo) + " " + out.getName());
		}
		if (design_only || SettingsJpgEdit.saveDesign || dif == null) {
			if (!save_design(base))
				return;
		}
		saved_state = design_state();
		if (!design_only && SettingsJpgEdit.saveAndExit && out != null) {
			GalleryActivity.start_pic_view(this, new DIF(dir, out));
			finish();
		}
	}

	boolean save_design(String base) {
		String name = acedit_f != null && acedit_f.getName() != null ? acedit_f.getName() : base + ACEDIT2;
		DIF old = dir.findFile(name);
		if (old != null)
			old.delete();
		try {
			OutputStream os = DF.open_write(this, dir, name);
			if (os == null)
				return false;
			os.write(design_state(true).getBytes("UTF-8"));
			os.close();
		} catch (Exception e) {
			Util.msg(this, getString(R.string.SaveFailed) + " " + name);
			return false;
		}
		acedit_fname_nd = name;
		DIF f = dir.findFile(name);
		if (f != null) {
			acedit_f = f;
			DF.add(this, f);
		}
		if (dif == null || !SettingsJpgEdit.saveDesign)
			Util.msg(this, getString(R.string.SavedTo) + " " + name);
		return true;
	}

	/**
	 * The GPS tags of the picture go to the written JPEG.
	 */
	void copy_exif_gps(DIF from, DIF to) {
		String[] tags = {ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
				ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
				ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
				ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP};
		ExifInterface src = DF.getExif(this, from);
		if (src == null || src.getAttribute(ExifInterface.TAG_GPS_LATITUDE) == null)
			return;
		try {
			ExifInterface dst;
			ParcelFileDescriptor pfd = null;
			if (to.fi != null)
				dst = new ExifInterface(to.fi.getAbsolutePath());
			else {
				ContentResolver cr = getContentResolver();
				pfd = cr.openFileDescriptor(to.Uri(), "rw");
				dst = new ExifInterface(pfd.getFileDescriptor());
			}
			for (String t : tags) {
				String v = src.getAttribute(t);
				if (v != null)
					dst.setAttribute(t, v);
			}
			dst.saveAttributes();
			if (pfd != null)
				pfd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ****** life cycle ******

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (filterView != null && src_bmp != null) {
			outState.putString(_state, design_state(true));
			outState.putString(_saved_state, saved_state);
			if (acedit_f != null)
				outState.putString(ACNAME, acedit_f.uri());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		disp_toolbar2();
	}

	@Override
	public void onBackPressed() {
		if (llBottom != null && llBottom.getVisibility() == View.VISIBLE) {
			remove_bottomDialog();
			rotateAnyAngle = null;
			set_llTB_fit(true, false);
			return;
		}
		if (src_bmp == null || !is_modified()) {
			finish();
			return;
		}
		new AlertDialog.Builder(this).setMessage(R.string.SaveChanges)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						save(false);
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						finish();
					}
				})
				.setNeutralButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ZOOM_IN:
		case KeyEvent.KEYCODE_NUMPAD_ADD:
		case KeyEvent.KEYCODE_PLUS:
		case KeyEvent.KEYCODE_EQUALS:
			tiv.zoomIn();
			filterView.invalidate();
			return true;
		case KeyEvent.KEYCODE_ZOOM_OUT:
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
		case KeyEvent.KEYCODE_MINUS:
			tiv.zoomOut();
			filterView.invalidate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (settings != null)
			settings.stop_check();
		if (filterView == null)
			return;
		stop_gradientMenuThreads();
		stop_cascade();
		filterView.onDestroy();
	}

	/**
	 * The objects are drawn through tiv's mapping, so they follow every pan and zoom.
	 */
	@Override
	public void panning(PointF lastPoint, PointF currentPoint) {
		filterView.invalidate();
	}
}
