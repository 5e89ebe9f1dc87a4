/*
 * Builds a plain canvas bitmap of a chosen size and background color, and can stamp an image onto
 * it by filling, centering or tiling inside margins. Both constructors store the settings, call
 * check_wh to shrink the size under the billing limit, then call create_bmp to render into bmp.
 * to_str and fromString turn the settings into a tab-separated line and back. showDialog fills its
 * widgets from act.bcanvas when one exists and links the tile width and height fields. On OK it
 * replaces act.bcanvas and shows the new bitmap in act.tiv.
 */
package com.brarinor.andcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BlankCanvas {
	short w, h;
	int	color;
	String uri;
	/**
	 * Margins that create_bmp subtracts from the left, right, top and bottom edges of the canvas
	 * before it places the stamp.
	 */
	short ml, mr, mt, mb;
	/**
	 * Size of one tile on the canvas in pixels. create_bmp divides by these values, and the tiling
	 * loops step by them plus the gaps.
	 */
	short tileW, tileH;
	short gapX, gapY;
	/**
	 * Index into radios. It matches TILE, CENTER and FILL, and it is stored by to_str.
	 */
	byte placement;
	Bitmap bmp;
	boolean keepRatio = true;
	final static int TILE = 0, CENTER = 1, FILL = 2;
	static int[] radios = { R.id.radioTile, R.id.radioCenter, R.id.radioFill };
	/**
	 * View ids that hide_show toggles together when the stamp image is turned on or off.
	 */
	static int[] hide_show_arr = { R.id.llPlacement, R.id.llMargin, R.id.llGap, R.id.llTileWH, R.id.checkBoxKeepRatio };

	/**
	 * The margin parameters come in the order left, right, bottom, top, the same order that to_str
	 * writes and fromString reads.
	 */
	BlankCanvas(final JpgEditActivity act, final short w, final short h, final int color, String uri,
		final short ml, final short mr, final short mb, final short mt, final short tileW, final short tileH,
		final short gapX, final short gapY, final byte placement, boolean umsg) {
		this.w = w;
		this.h = h;
		this.color = color;
		this.uri = uri;
		this.ml = ml;
		this.mr = mr;
		this.mb = mb;
		this.mt = mt;
		this.tileW = tileW;
		this.tileH = tileH;
		this.gapX = gapX;
		this.gapY = gapY;
		this.placement = placement;
		check_wh(act, umsg);
		create_bmp(act);
	}

	/**
	 * A canvas with no stamp: uri stays null, so create_bmp stops after filling the background.
	 */
	BlankCanvas(JpgEditActivity act, short w, short h, int color, boolean umsg) {
		this.w = w;
		this.h = h;
		this.color = color;
		check_wh(act, umsg);
		create_bmp(act);
	}

	/**
	 * Any alpha below 255 counts as transparent. The dialog then switches output to PNG and shows
	 * the chess grid.
	 */
	boolean isTransparent() { return Color.alpha(color) != 255; }

	static Bitmap get_delete(JpgEditActivity act) {
		Resources res = act.getResources();
		return BitmapFactory.decodeResource(res, android.R.drawable.ic_delete);
	}

	/**
	 * Recycles the previous bitmap first, because this method runs again whenever check_wh shrinks
	 * the size. If allocation fails, it shows the message and finishes the activity.
	 */
	void create_bmp(JpgEditActivity act) {
		if(bmp != null)
			bmp.recycle();
		Rect rdst = new Rect(0, 0, w, h);
		try {
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		catch(Exception e) {
			Util.msg(act, e.getMessage());
			act.finish();
			return;
		}
		bmp.eraseColor(color);
		Canvas can = new Canvas(bmp);
		// When act.dif is set, the current image is drawn at the origin over the background, so it
		// keeps its pixels on the new canvas.
		if(act.dif != null) {
			Bitmap cur_bmp = act.tiv.get_bmp();
			if(cur_bmp != null)
				can.drawBitmap(cur_bmp, 0, 0, null);
		}
		// The stamp is decoded with a cap of editMaxPixNo million pixels.
		int max_pixel = SettingsJpgEdit.editMaxPixNo * 1000000;
		if(uri == null)
			return;
		// The stamp is looked up in three steps: first by uri, then through get_cur_bmp, and last
		// the system delete icon.
		Bitmap stamp_bmp = ImageStamp.get_uri_bitmap(act, uri, max_pixel);
		if(stamp_bmp == null)
			if((stamp_bmp = ImageStamp.get_cur_bmp(act, uri, max_pixel)) == null)
				stamp_bmp = get_delete(act);
		// From here on rdst is the area inside the margins where the stamp goes.
		rdst.left += ml;
		rdst.top += mt;
		rdst.right -= mr;
		rdst.bottom -= mb;
		Rect r_src = new Rect(0, 0, stamp_bmp.getWidth(), stamp_bmp.getHeight());
		if(placement == FILL)
			can.drawBitmap(stamp_bmp, r_src, rdst, null);
		else if(placement == CENTER) {
			int cx = (rdst.left + rdst.right) / 2;
			int cy = (rdst.top + rdst.bottom) / 2;
			// If the stamp fits, it stays at its own size and is centered. For example, a 100-wide
			// area from 0 with a 40-wide stamp gives cx 50, left 30 and right 70.
			if(r_src.width() <= rdst.width() && r_src.height() <= rdst.height()) {
				if(r_src.width() < rdst.width()) {
					rdst.left = cx - r_src.width() / 2;
					rdst.right = rdst.left + r_src.width();
				}
				if(r_src.height() < rdst.height()) {
					rdst.top = cy - r_src.height() / 2;
					rdst.bottom = rdst.top + r_src.height();
				}
			}
			else {
				// vw is the stamp's height when scaled to the full area width, and vh is its width
				// at the full area height. For a 200x100 area and a 400x100 stamp, vw =
				// 200*100/400 = 50, which is below 100, so the height becomes cy-25 to cy+25.
				int vw = rdst.width() * r_src.height() / r_src.width();
				int vh = rdst.height() * r_src.width() / r_src.height();
				if(vw < rdst.height()) {
					rdst.top = cy - vw / 2;
					rdst.bottom = cy + vw / 2;
				} else {
					rdst.left = cx - vh / 2;
					rdst.right = cx + vh / 2;
				}
			}
			can.drawBitmap(stamp_bmp, r_src, rdst, null);
		}
		else {
			int src_w = stamp_bmp.getWidth(), src_h = stamp_bmp.getHeight();
			// The tile step is tile size plus gap, and it must be positive for the loops to end.
			// The last row and column are clipped at the area edge.
			for(int y = rdst.top; y < rdst.bottom; y += (tileH + gapY))
				for(int x = rdst.left; x < rdst.right; x += (tileW + gapX)) {
					int dw = rdst.right - x > tileW ? tileW : rdst.right - x;
					int dh = rdst.bottom - y > tileH ? tileH : rdst.bottom - y;
					// The source is cropped in proportion to the clipped tile, so a partial tile
					// shows part of the stamp instead of a squeezed copy. For example, tileW 100,
					// src_w 50 and 40 pixels left give sw = 40*50/100 = 20.
					int sw = dw * src_w / tileW;
					int sh = dh * src_h / tileH;
					can.drawBitmap(stamp_bmp, new Rect(0, 0, sw, sh), new Rect(x, y, x + dw, y + dh), null);
				}
		}
	}

	void check_wh(final JpgEditActivity act, final boolean umsg) {
		// w and h are widened to int before multiplying, so even 32767x32767 fits.
		int pixel = w * h;
		// billing state not known yet, check again later
		if(act.bill == null || act.bill.res == 0) {
			// While billing is unknown, this check runs again every second until billing is known.
			act.handler.postDelayed(() -> check_wh(act, umsg), 1000);
			return;
		}

		if(act.bill.res == 2 && pixel > (1280 * 960)) {
			// Both sides are scaled by the square root of the area ratio, which keeps the aspect
			// ratio. For example, 2560x1920 gives sqrt(1228800/4915200) = 0.5, so the size becomes
			// 1280x960.
			double ratio = Math.sqrt((double)1280 * 960 / pixel);
			w = (short)(w * ratio);
			h = (short)(h * ratio);
			act.bill.limit_sale(String.format(Util.Rstr(act, R.string.FreeMax), 1280, 960));
			// With umsg set, it renders again and pushes the result to the view itself. Without
			// umsg, the caller shows bmp.
			if(umsg) {
				create_bmp(act);
				act.tiv.setImageBitmap(bmp);
				act.update_bmp(true);
			}
		}
	}

	static BlankCanvas fromString(JpgEditActivity act, String s) {
		// There are three fields for a plain canvas and thirteen when a stamp is configured. An
		// empty uri field is read back as null.
		String[] sa = s.split("\t");
		short w = LoadState.toshort(sa[0]);
		short h = LoadState.toshort(sa[1]);
		int color = LoadState.parseColor(sa[2]);
		BlankCanvas bc = null;
		if(sa.length > 3) {
			String uri = sa[3].length() == 0 ? null : sa[3];
			short ml = LoadState.toshort(sa[4]);
			short mr = LoadState.toshort(sa[5]);
			short mb = LoadState.toshort(sa[6]);
			short mt = LoadState.toshort(sa[7]);
			short tileW = LoadState.toshort(sa[8]);
			short tileH = LoadState.toshort(sa[9]);
			short gapX = LoadState.toshort(sa[10]);
			short gapY = LoadState.toshort(sa[11]);
			byte placement = LoadState.tobyte(sa[12]);
			bc = new BlankCanvas(act, w, h, color, uri, ml, mr, mb, mt, tileW, tileH, gapX, gapY, placement, true);
		}
		else
			bc = new BlankCanvas(act, w, h, color, true);
		bc.check_wh(act, true);
		// Selection is turned on only for a fully transparent background (alpha 0).
		act.filterView.sel_enabled = Color.alpha(color) == 0;
		return bc;
	}

	String to_str() {
		// It always writes thirteen fields, with an empty uri when there is none, so fromString
		// always takes the long path on reload.
		return String.format("%d\t%d\t%s\t%s\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d", w, h, Text.colorStr(color),
			uri == null ? "" : uri.toString(), ml, mr, mb, mt, tileW, tileH, gapX, gapY, placement);
	}

	static short get_et_short(EditText et) {
		return LoadState.toshort(et.getText().toString());
	}

	static void set_et_short(EditText et, short v) {
		et.setText(Short.toString(v));
	}

	static void showView(View v, boolean b) {
		v.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	/**
	 * Ids that are not in the inflated layout are skipped.
	 */
	static void hide_show(View top, boolean b) {
		for(int i = 0; i < hide_show_arr.length; i++) {
			View v = top.findViewById(hide_show_arr[i]);
			if(v != null)
				showView(v, b);
		}
	}

	interface ImageResCB {
		void cb();
	}
	/**
	 * Carries the chosen stamp uri and the height watcher HCL. Because HCL is kept here, the width
	 * watcher, which is created before HCL exists, can reach it through act.img_res when it runs.
	 */
	static class ImageRes {
		String uri;
		TextWatcher HCL;
		ImageResCB icb;

		ImageRes(ImageResCB cb_) { icb = cb_; }
		/**
		 * Stores the uri before calling the callback, because the callback reads act.img_res.uri.
		 */
		void cb(String s) {
			uri = s;
			icb.cb();
		}

	}
	static ImageRes showDialog(final JpgEditActivity act) {
		@SuppressLint("InflateParams") final LinearLayout top = (LinearLayout)((LayoutInflater)act.getSystemService(
			Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.jpg_edit_blank_canvas, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		act.color_sel = new ColorSel(act, JpgEditActivity.REQ_COLOR, true, "cavnas_bg") ;
		// The color picker view is inserted at index 2 of the dialog layout.
		top.addView(act.color_sel.top, 2);

		final EditText editTextWidth = top.findViewById(R.id.editTextWidth);
		final EditText editTextHeight = top.findViewById(R.id.editTextHeight);
		final ImageButton fileButton = top.findViewById(R.id.imageButtonFile);
		final EditText editTextTW = top.findViewById(R.id.editTextTW);
		final EditText editTextTH = top.findViewById(R.id.editTextTH);
		final EditText editTextL = top.findViewById(R.id.editTextL);
		final EditText editTextR = top.findViewById(R.id.editTextR);
		final EditText editTextB = top.findViewById(R.id.editTextB);
		final EditText editTextT = top.findViewById(R.id.editTextT);
		final EditText editTextGapX = top.findViewById(R.id.editTextGapX);
		final EditText editTextGapY = top.findViewById(R.id.editTextGapY);
		final CheckBox checkBoxEnabled = top.findViewById(R.id.checkBoxEnabled);
		final LinearLayout llGap = top.findViewById(R.id.llGap);
		final LinearLayout llTileWH = top.findViewById(R.id.llTileWH);
		final RadioGroup group = top.findViewById(R.id.radioGroupPlacement);
		final CheckBox checkBoxKeepRatio = top.findViewById(R.id.checkBoxKeepRatio);
		checkBoxKeepRatio.setChecked(true);

		final Spinner spinnerCanvasSize = top.findViewById(R.id.spinnerCanvasSize);
		// When an image is picked, this enables the stamp, shows a thumbnail capped at 4096 pixels
		// on the file button, and fills the tile size with the image's own size.
		ImageRes img_res = new ImageRes(new ImageResCB() {
			public void cb() {
				checkBoxEnabled.setChecked(true);
				Bitmap bmp = ImageStamp.get_uri_bitmap(act, act.img_res.uri, 4096);
				fileButton.setImageBitmap(bmp);
				Rect r = ImageStamp.get_uri_wh(act, act.img_res.uri);
				if(r != null) {
					editTextTW.setText(Integer.toString(r.width()));
					editTextTH.setText(Integer.toString(r.height()));
				}
				hide_show(top, true);
			}
		});
		if(act.bcanvas != null) {
			BlankCanvas bc = act.bcanvas;
			act.color_sel.set_current(bc.color);
			set_et_short(editTextL, bc.ml);
			set_et_short(editTextR, bc.mr);
			set_et_short(editTextB, bc.mb);
			set_et_short(editTextT, bc.mt);
			set_et_short(editTextTW, bc.tileW);
			set_et_short(editTextTH, bc.tileH);
			set_et_short(editTextGapX, bc.gapX);
			set_et_short(editTextGapY, bc.gapY);
			// radios is indexed by placement, so a stored placement outside 0 to 2 would throw
			// here.
			RadioButton rb = top.findViewById(radios[bc.placement]);
			rb.setChecked(true);
			checkBoxKeepRatio.setChecked(act.bcanvas.keepRatio);
			String lstr = bc.w + "x" + bc.h;
			String[] la = act.getResources().getStringArray(R.array.canvasSize);
			int i;
			// It looks for a spinner entry written exactly as "WxH". If none matches, the spinner
			// keeps its default.
			for(i = 0; i < la.length && !la[i].equals(lstr); i++)
				;
			if(i < la.length)
				spinnerCanvasSize.setSelection(i);
			if(bc.uri != null) {
				img_res.uri = bc.uri;
				checkBoxEnabled.setChecked(true);
				Bitmap stamp_bmp = ImageStamp.get_uri_bitmap(act, bc.uri, 4096);
				if(stamp_bmp == null)
					stamp_bmp = get_delete(act);
				fileButton.setImageBitmap(stamp_bmp);
				hide_show(top, true);
			}
			else
				hide_show(top, false);
		}
		else
			hide_show(top, false);

		spinnerCanvasSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				// Item 0 is ignored. Other items are split at "x" into width and height.
				if(pos == 0)
					return;
				String sz = spinnerCanvasSize.getSelectedItem().toString();
				String[] s = sz.split("x");
				editTextWidth.setText(s[0]);
				editTextHeight.setText(s[1]);

			}
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});

		checkBoxEnabled.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				boolean is_checked = ((CheckBox)v).isChecked();
				hide_show(top, is_checked);
			}
		});

		fileButton.setOnClickListener(v -> act.choose_image(JpgEditActivity.REQ_CANVAS_IMAGE));

		for(int id : radios) {
			final CheckBox checkBox = checkBoxKeepRatio;
			RadioButton rb = top.findViewById(id);
			rb.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The gap, tile size and keep-ratio controls are shown only for tiling.
					int vis = v.getId() == R.id.radioTile ? View.VISIBLE : View.GONE;
					llGap.setVisibility(vis);
					if(llTileWH != null)
						llTileWH.setVisibility(vis);
					checkBox.setVisibility(vis);
				}
			});

		}
		// The original image's size fills the width and height after the prefill above.
		Bitmap orig = act.getOrigBitmap();
		if(orig != null) {
			editTextWidth.setText(Integer.toString(orig.getWidth()));
			editTextHeight.setText(Integer.toString(orig.getHeight()));
		}
		// This listener does nothing. The real OK handler is set after show(), so the dialog stays
		// open when validation fails.
		builder.setView(top).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel drops the pending image choice.
					act.img_res = null;
				}
			});
		AlertDialog dialog = builder.create();
		final CheckBox checkBoxKeepRatio2 = checkBoxKeepRatio;
		final EditText editTextTH2 = editTextTH;
		// Keeps the tile height in the image's aspect ratio when the width changes. For a 400x200
		// image, width 100 gives height 50. The height watcher is removed while writing, so the
		// two watchers do not trigger each other.
		final TextWatcher WCL = new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s,int start, int before, int count) { }
				public void afterTextChanged(Editable s) {
					if(checkBoxKeepRatio2.isChecked() && act.img_res != null && act.img_res.uri != null) {
						Rect r = ImageStamp.get_uri_wh(act, act.img_res.uri);
						if(r == null) return;
						short v = (short)(get_et_short(editTextTW) * r.height() / r.width());
						editTextTH2.removeTextChangedListener(act.img_res.HCL);
						set_et_short(editTextTH2, v);
						editTextTH2.addTextChangedListener(act.img_res.HCL);
					}
				}
		};
		final EditText editTextTW2 = editTextTW;
		img_res.HCL = new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s,int start, int before, int count) { }
				public void afterTextChanged(Editable s) {
					if(checkBoxKeepRatio2.isChecked() && act.img_res != null && act.img_res.uri != null) {
						Rect r = ImageStamp.get_uri_wh(act, act.img_res.uri);
						if(r == null) return;
						// This is the mirror of WCL: it sets the width from the height, with WCL
						// detached during the write.
						short v = (short)(get_et_short(editTextTH2) * r.width() / r.height());
						editTextTW2.removeTextChangedListener(WCL);
						set_et_short(editTextTW2, v);
						editTextTW2.addTextChangedListener(WCL);
				}
				}
		};
		editTextTW2.addTextChangedListener(WCL);
		editTextTH2.addTextChangedListener(img_res.HCL);

		// The sizes are applied after show() so the window
		// uses them.
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(dialog.getWindow().getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.show();
		dialog.getWindow().setAttributes(wmlp);
		// A first canvas, with no act.bcanvas yet, switches output to PNG before the inputs are
		// checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
			if(act.bcanvas == null) {
				act.out_png = true;
				act.disp_out_png();
			}
			short w = get_et_short(editTextWidth);
			short h = get_et_short(editTextHeight);
			if(w == 0) {
				Util.msg(act, R.string.SpecifyWidth);
				return;
			}
			if(h == 0) {
				Util.msg(act, R.string.SpecifyHeight);
				return;
			}
			int color = act.color_sel.get_selected_color();
			// When no file name exists yet, it makes one from the current time plus the ACEDIT2
			// suffix.
			if(act.acedit_fname_nd == null && act.fname_nd == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				act.acedit_fname_nd = sdf.format(new Date()) + JpgEditActivity.ACEDIT2;
			}
			// With the stamp off, only size and color are used and the other fields are ignored.
			if(!checkBoxEnabled.isChecked()) {
				act.bcanvas = new BlankCanvas(act, w, h, color, false);
				act.bcanvas.check_wh(act, false);
				act.tiv.setImageBitmap(act.bcanvas.bmp);
				act.update_bmp();
				if(act.bcanvas.isTransparent()) {
					act.out_png = true;
					act.showChessGrid();
				}
				act.filterView.sel_enabled = Color.alpha(color) == 0;
				dialog.dismiss();
				return;
			}
			// This reads act.img_res, so it expects the ImageRes returned below to be stored
			// there.
			String uri = act.img_res.uri;
			if(uri == null) {
				Util.msg(act, R.string.SpecifyImage);
				return;
			}
			short ml = get_et_short(editTextL);
			short mr = get_et_short(editTextR);
			short mb = get_et_short(editTextB);
			short mt = get_et_short(editTextT);
			short tileW = get_et_short(editTextTW);
			short tileH = get_et_short(editTextTH);
			short gapX = get_et_short(editTextGapX);
			short gapY = get_et_short(editTextGapY);
			int rbid = group.getCheckedRadioButtonId();
			// If no radio id matches, placement stays 0, which is TILE.
			byte placement = 0;
			for(byte i = 0; i < radios.length; i++)
				if(radios[i] == rbid)
					placement = i;
			// Tiles need a size, and a step of at least one pixel, or the tiling never ends.
			if(placement == TILE && (tileW <= 0 || tileW + gapX <= 0)) {
				Util.msg(act, R.string.SpecifyWidth);
				return;
			}
			if(placement == TILE && (tileH <= 0 || tileH + gapY <= 0)) {
				Util.msg(act, R.string.SpecifyHeight);
				return;
			}
			// The pending choice is cleared before the canvas is built.
			act.img_res = null;
			act.bcanvas = new BlankCanvas(act, w, h, color, uri, ml, mr, mb, mt,
				tileW, tileH, gapX, gapY, placement, false);
			act.bcanvas.check_wh(act, false);
			act.tiv.setImageBitmap(act.bcanvas.bmp);
			act.update_bmp(true);
			// keepRatio is set after construction and is only read to prefill the next dialog.
			act.bcanvas.keepRatio = checkBoxKeepRatio.isChecked();
			if(act.bcanvas.isTransparent()) {
				act.out_png = true;
				act.showChessGrid();
			}
			dialog.dismiss();
			act.filterView.sel_enabled = Color.alpha(color) == 0;
		});
		// The caller routes the picked image's uri into cb().
		return img_res;
	}
}
