/*
 * A calendar-day cell view inflated from a layout. It shows the day number and a thumbnail of a
 * file, and keeps the day, file index and file so the caller can look them up later.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class FrameLayoutCellDay extends FrameLayout{
	
	public FrameLayoutCellDay(Context c, AttributeSet a){
		super(c,a);
	}
	public FrameLayoutCellDay(Context c){
		super(c);
	}
	
	/**
	 * The layout's root must be a FrameLayoutCellDay for the cast to succeed. The width, height
	 * and is_cell arguments pass straight to GalleryActivity.get_file_bitmap.
	 */
	public static FrameLayoutCellDay new_FrameLayoutCellDay(Activity activity, int day, DIF file, int idx, boolean is_cell, int width, int height){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayoutCellDay flcd = (FrameLayoutCellDay) inflater.inflate(R.layout.frame_layout_cell_day, null);
		flcd.day=day;
		flcd.file_idx=idx;
		flcd.f=file;
		flcd.get_tv().setText(Integer.toString(day));
		GalleryActivity.Get_file_bitmap_ret fb = GalleryActivity.get_file_bitmap(activity, file, is_cell, width, height);
		ImageView iv_bm = flcd.get_iv();
		iv_bm.setImageBitmap(fb.bm);
		// Copies the bitmap's recycle flag so the cell's owner knows whether it may free this
		// bitmap.
		flcd.recycle=fb.recycle;
		
	    // With fit_full, the whole image is shown scaled inside the view instead of using the
	    // layout's default scale type.
	    if(SettingsGallery.fit_full){
			iv_bm.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv_bm.setAdjustViewBounds(true);
		}
		return flcd;
	}
	
	int day;
	int file_idx;
	DIF f;
	boolean recycle;
	
	ImageView   get_iv(){ return findViewById(R.id.imageViewJpg); }
	ImageView   get_video() { return findViewById(R.id.imageViewVideo); }
	TextView get_tv(){ return findViewById(R.id.textViewDay); }
 }
