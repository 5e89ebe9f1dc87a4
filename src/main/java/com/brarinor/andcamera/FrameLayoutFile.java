/*
 * Provides gallery grid cells and viewer row cells. new_FrameLayoutFile shows a name label for
 * folders and acedit files, and for anything else shows the bitmap with a video marker.
 * new_FrameLayoutFile_viewer shows only the bitmap and stores an index. The selection state is the
 * visibility of the selection-frame image, so show_hide_checkbox, is_selected and toggle_selection
 * all work through that one view.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class FrameLayoutFile extends FrameLayout{
	
	public FrameLayoutFile(Context c, AttributeSet a){ super(c,a); }
	public FrameLayoutFile(Context c){ super(c); }
	
	public static FrameLayoutFile new_FrameLayoutFile(Context context, DIF file, byte ftype, Bitmap bitmap, boolean recycle){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayoutFile flf = (FrameLayoutFile) inflater.inflate(R.layout.gallery_cell, null);
		flf.f=file;
		flf.ftype=ftype;
		flf.recycle=recycle;
	    ImageView iv_bm = flf.get_ivbm();
		// Returns early, so the bitmap argument is unused for folders and acedit files. Folders
		// get the folder icon, and the label drops a ".acedit2" or ".acedit" suffix, so
		// "trip.acedit2" shows as "trip".
		if(GalleryActivity.is_acedit(file) || file.isDirectory()){
			TextView tv = flf.get_tv();
			tv.setVisibility(View.VISIBLE);
			if(file.isDirectory()) 
				iv_bm.setImageResource(R.drawable.folder);
			String name = file.getName();
			if(name.endsWith(".acedit2"))
				name = name.substring(0, name.length() - ".acedit2".length());
			else if(name.endsWith(".acedit"))
				name = name.substring(0, name.length() - ".acedit".length());
			tv.setText(name);
			return flf;
		}
		if(SettingsGallery.fit_full){
			iv_bm.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv_bm.setAdjustViewBounds(true);
		}
	    // A null bitmap shows the bad_video placeholder instead of an image.
	    if(bitmap==null)
	    	iv_bm.setImageResource(R.drawable.bad_video);
	    else{
			iv_bm.setImageBitmap(bitmap);
			JpgEditActivity.set_vi(flf.findViewById(R.id.imageViewChessGrid), bitmap.hasAlpha());
	    }
	    ImageView iv_video = flf.findViewById(R.id.imageViewVideo);
	    if(ftype == Video) iv_video.setVisibility(View.VISIBLE);
		return flf;
	}
	
	
	
	/**
	 * File type codes for ftype; only Video changes how a cell is drawn here.
	 */
	static final byte Photo = 0;
	static final byte Video = 1;
	static final byte Folder = 2;
	
 
	public static FrameLayoutFile new_FrameLayoutFile_viewer(Context context, int idx, Bitmap bitmap){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayoutFile flf = (FrameLayoutFile) inflater.inflate(R.layout.viewer_row_cell, null);
		flf.idx=idx;
	    ImageView iv_bm = flf.get_ivbm();
	    if(SettingsGallery.fit_full){
			iv_bm.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv_bm.setAdjustViewBounds(true);
		}
	    iv_bm.setImageBitmap(bitmap);
		return flf;
	}
	
	
	DIF f;
	byte   ftype;
	int    idx;
	boolean recycle;
	ImageView   get_ivbm(){ return findViewById(R.id.imageViewBM); }
	TextView get_tv(){ return findViewById(R.id.textViewFname); }

	void show_hide_checkbox(boolean show){
		ImageView iv_sel = findViewById(R.id.imageViewFileSelectionFrame);
		if(show)
			iv_sel.setVisibility(View.VISIBLE);
		else
			iv_sel.setVisibility(View.GONE);
	}
	
	/**
	 * Only VISIBLE counts as selected; GONE or INVISIBLE reads as unselected.
	 */
	boolean is_selected(){
		ImageView iv_sel = findViewById(R.id.imageViewFileSelectionFrame);
		return iv_sel.getVisibility()==View.VISIBLE;
	}

	void toggle_selection(){
		show_hide_checkbox(!is_selected());
	}
	
	/**
	 * Frees the bitmap only when the cell was created with recycle true.
	 */
	void recycle(){
		if(!recycle) return;
		JpgViewActivity.recycle_bitmap(get_ivbm());
	}
 }
