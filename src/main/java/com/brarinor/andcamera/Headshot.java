/*
 * Keeps one rectangle on the filter view whose shape always matches a chosen photo size, and turns
 * the image under it into a sheet of repeated copies on a white, paper-sized bitmap that is saved
 * beside the edited file. create builds or updates the single instance held in fv.headshot, and
 * set keeps its aspect ratio locked to headimg. state and parse turn it to and from tab-separated
 * text. onOptionsItemSelected drives it from the menu and a size dialog, then calls
 * enableMEnuItems so the other headshot items are enabled only while an instance exists.
 */
package com.brarinor.andcamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class Headshot extends Obj{
	static final String HEADSHOT = "Headshot";
	/**
	 * Row indexes into headimg and paper; they come from spinner positions, so they must stay
	 * within 0..2 and 0..1.
	 */
	byte imageSize;
	byte paperSize;
	boolean enabled = true;
	boolean margin = true; 
	/**
	 * Each row is one photo's width and height, chosen by imageSize.
	 */
	static short [][] headimg = {   // unit: pixel
		{250, 350},
		{350, 530},
		{508, 508}, 
	};
	/**
	 * Each row is a sheet's width and height, chosen by paperSize.
	 */
	static short [][] paper = {   // unit: pixel
		{1000, 1500},
		{1500, 2000}};
	Headshot(FilterView fv, byte objType){
		super(fv, objType);
	}
	@Override
	String state(boolean hex){
		// Fields are imageSize, paperSize, margin, x0, y0, w, h, in the order parse reads them;
		// the enabled flag is not saved.
		return imageSize + "\t"
			+ paperSize + "\t"
			+ b2str(margin) + "\t"
			+ fstr(x0, hex) + "\t"
			+ fstr(y0, hex) + "\t"
			+ fstr(w, hex) + "\t"
			+ fstr(h, hex);
	}
	static void parse(FilterView fv, String string, boolean hex){
		JpgEditActivity act = fv.act;
		String sa[] = string.split("\t");
		// Clearing the field makes create take its new-instance branch, so nothing from an earlier
		// headshot survives.
		fv.headshot = null;
		// The text must hold at least three fields.
		create(fv, LoadState.tobyte(sa[0]), LoadState.tobyte(sa[1]));
		Headshot hs = fv.headshot;
		hs.margin = LoadState.toboolean(sa[2]);
		float x = 0, y = 0, w = 0, h = 0; 
		// With only three fields the box keeps the default place create gave it.
		if(sa.length > 3){
			x = LoadState.todim(act, sa[3], hex);
			y = LoadState.todim(act, sa[4], hex);
			w = LoadState.todim(act, sa[5], hex);
			h = LoadState.todim(act, sa[6], hex);
			hs.set(x, y, w, h);
		}
	}
	static float height_from_imageSize(byte imageSize, float width){
		// For imageSize 1 (350x530) and width 100 this gives 100*530/350, about 151.4.
		return width * headimg[imageSize][1]/headimg[imageSize][0];
	}
	static void create(FilterView fv, byte imageSizeNew, byte paperSizeNew){
		Headshot hs = fv.headshot;
		if (hs == null){
			RectF r = fv.act.get_new_rect(0.5f);
			hs = new Headshot(fv, TypeHeadshot);
			hs.imageSize = imageSizeNew;
			hs.paperSize = paperSizeNew;
			fv.headshot = hs;
			hs.set(r.left, r.top, r.width(), Headshot.height_from_imageSize(imageSizeNew, r.width()));
		}else{
			// A new photo size keeps the box's corner and width and recomputes its height; a paper
			// change alone leaves the box as it is.
			if (hs.imageSize != imageSizeNew){
				hs.imageSize = imageSizeNew;
				hs.set(hs.x0, hs.y0, hs.w, Headshot.height_from_imageSize(imageSizeNew, hs.w));
			}
			hs.paperSize = paperSizeNew;
		}
		fv.check_invalidate();
	}
	@Override
	void set(float x0, float y0, float w, float h){
		// An unchanged size means the box is only being dragged.
		if ((w==this.w)&&(h==this.h)){
			move(x0, y0, false);
			return;
		}
		// If the requested box is narrower than the photo ratio, the height shrinks; if wider, the
		// width shrinks. For ratio 250/350 (about 0.714) and a 100x100 request, ar1 is 1, so the
		// width becomes about 71.4.
		float ar = (float)headimg[imageSize][0] / headimg[imageSize][1];
		float ar1 = w/h;
		if (ar1 < ar)
			h = w/ar;
		else if (ar1 > ar)
			w = h * ar;
		this.x0 = x0;
		this.y0 = y0;
		this.w = w;
		this.h = h;
		// The right and bottom edges are kept in step with the corner and size.
		x1 = this.x0 + this.w;
		y1 = this.y0 + this.h;
	}
	
	void outputImage(){
		Bitmap bmp = Blur.flatten_bmp(null, false, fv, (int)x0, (int)y0, PolySel.snap(w), PolySel.snap(h)).bmp;
		boolean rotate = false;
		short nw, nh;
		int wn, hn; // number of photos across and down
		short photo_w = headimg[imageSize][0];
		short photo_h = headimg[imageSize][1];
		short paper_w = paper[paperSize][0];
		short paper_h = paper[paperSize][1];
		// Counts the photos that fit across and down. A count is lowered when the leftover is
		// under wn-1 pixels: 1000/250 gives 4 with 0 left, so 3; 1500/350 gives 4 with 100 left,
		// so 4 stays.
		wn = paper_w / photo_w;
		hn = paper_h / photo_h; 
		if (paper_w % photo_w < wn-1) 
			wn--;
		if (paper_h % photo_h < hn-1) 
			hn--;
		// rotate when more photos fit on the paper turned sideways: the upright photos are laid
		// out on the turned paper, so they lie sideways once the sheet is turned back
		if ((wn * hn) < ((paper_w / photo_h) * (paper_h / photo_w))){
			rotate = true;
			// Swaps the sheet's width and height through the temporaries.
			nw = paper_w;
			nh = paper_h;
			paper_w = nh;
			paper_h = nw;
		}
		// Recounts on the sheet that may now be swapped; this time a photo is dropped only when
		// margins are on.
		wn = paper_w / photo_w;
		hn = paper_h / photo_h; 
		if (margin && (paper_w % photo_w < wn-1)) 
			wn--;
		if (margin && (paper_h % photo_h < hn-1)) 
			hn--;
		// Scales the region to the photo's exact pixel size and frees the source bitmap.
		Bitmap resized_bmp = Bitmap.createScaledBitmap (bmp, photo_w, photo_h, false);
		bmp.recycle();
		// Half the spare room is shared per photo. For a 1500 sheet with four 350 photos:
		// (1500-1400)/2/4 = 12 pixels.
		int margin_x = (paper_w - wn*photo_w)/2/wn;
		int margin_y = (paper_h - hn*photo_h)/2/hn;
		int margin = 0;
		if (this.margin)
			margin = Math.min(margin_x, margin_y); 
		bmp = Bitmap.createBitmap(paper_w, paper_h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bmp);
		int x, y;
		// Each copy starts one margin in, and copies are spaced margin*2 plus the photo size
		// apart.
		for (y = margin; y+photo_h < paper_h; y += margin*2+photo_h)
			for (x = margin; x+photo_w < paper_w; x += margin*2+photo_w)
				canvas.drawBitmap(resized_bmp, x, y, null);
		if (rotate){
			resized_bmp = ImageStamp.rotate_(bmp, 90.f);
			bmp.recycle();
		}else
			resized_bmp = bmp;
		// The output name comes from fname_nd, else acedit_fname_nd; with neither set nothing is
		// written.
		String fn = fv.act.fname_nd;
		if (fn == null){
			fn = fv.act.acedit_fname_nd;
			if (fn == null)
				return;
		}
		// "_headshot" goes before the extension, e.g. "a.jpg" becomes "a_headshot.jpg"; a name
		// without a dot gets it at its end.
		int pos = fn.lastIndexOf('.');
		String ext = pos < 0 ? "" : fn.substring(pos);
		// Only a dot after the first character cuts the name, so ".jpg" becomes
		// ".jpg_headshot.jpg".
		if (pos > 0)
			fn = fn.substring(0, pos);
		// The viewer opens only when the write returned a result.
		DIF dif = fv.write_to_file(fv.act.dir, fn+"_headshot"+ext, resized_bmp, false);
		if (dif != null)
			GalleryActivity.start_pic_view(fv.act, new DIF(fv.act.dir, dif));
	}
	static void enableMEnuItems(JpgEditActivity act){
		// The output, remove and enable items are usable only while a headshot exists; any item
		// not found in the menu is skipped.
		boolean enable = act.filterView.headshot != null;
		int arr[] = {
				R.id.HeadShotEnabled,
				R.id.HeadshotOutput,
				R.id.HeadshotRemove};
		for(int id: arr){
			MenuItem mi = act.gmenu.findItem(id);
			if (mi != null)
				mi.setEnabled(enable);
		}
	}
	/**
	 * Returns true for the four headshot ids and false for any other item.
	 */
	public static boolean onOptionsItemSelected(FilterView fv, MenuItem item){
		boolean r = false;
		MenuItem miEnable = fv.act.gmenu.findItem(R.id.HeadShotEnabled);
		Headshot hs = fv.headshot;
		JpgEditActivity act = fv.act;
		switch(item.getItemId()){
		case R.id.HeadShotEnabled:
			if (hs != null)
				hs.enabled = !hs.enabled;
			fv.check_invalidate();
			r = true;
			break;
		case R.id.SelectHeadshotSize:
	        LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.headshot, null);
	    	final Spinner spinnerHeadShotImage = layout.findViewById(R.id.spinnerHeadShotImage);
	    	final Spinner spinnerHeadShotPaper = layout.findViewById(R.id.spinnerHeadShotPaper);
	    	final CheckBox checkBoxMargin = layout.findViewById(R.id.checkBoxMargin);
			// The dialog starts from the current settings when a headshot exists, else from the
			// spinner defaults.
			if (hs != null){
				spinnerHeadShotImage.setSelection(hs.imageSize);
				spinnerHeadShotPaper.setSelection(hs.paperSize);
				checkBoxMargin.setChecked(hs.margin);
			}
			AlertDialog.Builder ab = new AlertDialog.Builder(fv.act);
			ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dlg, int which) {
					// Spinner positions become table indexes directly, so each list's order must
					// match the rows of headimg and paper.
					Headshot.create(fv, (byte)spinnerHeadShotImage.getSelectedItemPosition(), 
								  (byte)spinnerHeadShotPaper.getSelectedItemPosition());
					fv.headshot.enabled = true;
					fv.headshot.margin = checkBoxMargin.isChecked();
					miEnable.setChecked(true);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setView(layout);
			ab.create().show();
			r = true;
			break;
		case R.id.HeadshotOutput:
			if (hs != null){
				hs.outputImage();
			}else{
				Util.msg(act, R.string.FirstSelectSize);
			}
			r = true;
			break;
		case R.id.HeadshotRemove:
			item.setChecked(false);
			fv.headshot = null;
			miEnable.setChecked(false);
			fv.check_invalidate();
			r = true;
		}
		// After any item, the enable check mark shows whether a headshot exists and is enabled.
		miEnable.setChecked((fv.headshot == null) || !fv.headshot.enabled ? false : true);
		enableMEnuItems(fv.act);
		return r;
	}
}
