/*
 * Shows an image with an adjustable crop box and returns that box as fractions of the bitmap size.
 * The caller passes the file under "f" and a float[4] of x, y, width and height ratios under "bb";
 * saved instance state replaces both. Up and move events go straight to filterView, while down and
 * confirmed single taps reach it through a GestureDetector. OK turns the box back into ratios and
 * puts them in the result.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class JpgEditCropActivity extends Activity implements TouchImageView.PanningListener{
	/**
	 * Extra and state keys; X through H index bbr.
	 */
	final static String F = "f";
	final static String BB = "bb";
	final static byte X = 0;
	final static byte Y = 1;
	final static byte W = 2;
	final static byte H = 3;
	FilterViewCrop filterView;
	String uri;
	TouchImageView tiv;
	int jbmp_w;
	int jbmp_h;
	/**
	 * Fractions of the bitmap's width and height; must be set before onCreate scales the box from
	 * it.
	 */
	float bbr[]; // bounding box ratio
	GestureDetector mDetector;
	void load_bbox(Bundle b){
		bbr = b.getFloatArray(BB);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jpg_edit_crop_img);
		tiv = findViewById(R.id.imageView);
		tiv.allow_smaller_than_screen = true;  
        filterView = findViewById(R.id.filterView);
	    Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	load_bbox(extras);
            uri = extras.getString(F);
        }
        // Read after the extras, so saved state wins when the activity is recreated.
        if (savedInstanceState != null) {
        	load_bbox(savedInstanceState);
            uri = savedInstanceState.getString(F);
        }
        mDetector = new GestureDetector(this, new MyGestureListener());
		filterView.setOnTouchListener(new View.OnTouchListener() {               
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	       		float x = event.getX(), y = event.getY();
	       		boolean gesture_prec = false;
		        switch (event.getAction()) {
		        case MotionEvent.ACTION_UP:    
	       			gesture_prec = filterView.onUp();
		        	break;
		        case MotionEvent.ACTION_MOVE:
	       			gesture_prec = filterView.onMove(x, y);
		        	break;        
		        }
		        // When filterView handles an up or move, the detector does not see it; every other
		        // event, including down, goes to the detector.
		        if (gesture_prec)
					return true;
				return mDetector.onTouchEvent(event);
			}
		});
		DIF dif = new DIF(this, uri);
		tiv.setImageFilePath(this, dif, SettingsJpgEdit.editMaxPixNo, true);
		// When loading fails, a system delete icon is shown instead, so the box is then scaled to
		// the icon's size.
		if (tiv.get_bmp() == null){
			Util.msg(this, Util.Rstr(this, R.string.FileInvalid)+dif.getName());
	    	BitmapFactory.Options o = new BitmapFactory.Options();
	    	o.inMutable = true;
	    	Bitmap bmp = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_delete, o);
	    	tiv.setImageBitmap(bmp);
		}
		filterView.set_tiv(this);
        Bitmap bmp = tiv.get_bmp();
        jbmp_w = bmp.getWidth();
        jbmp_h = bmp.getHeight();
        // Ratios {0.1, 0.2, 0.5, 0.5} on a 1000x800 bitmap give a box at 100,160 of size 500x400.
        filterView.set_sel(jbmp_w*bbr[X], jbmp_h*bbr[Y], jbmp_w*bbr[W], jbmp_h*bbr[H]);
        tiv.set_PanningListener(this);
        // Cropping setup runs after 50 ms and scale preserving after 200 ms, in that order.
        tiv.postDelayed(new Runnable() {
		  	  @Override
		  	  public void run() {
		  		  tiv.set_for_cropping();
		  	  }
		}, 50);
        tiv.postDelayed(new Runnable() {
		  	  @Override
		  	  public void run() {
		  		  tiv.set_preserve_scale(true);
		  	  }
		}, 200);
	}
	void set_res_ok(){
		Intent intent = getIntent();
		// Converts the box back to fractions, so a 500-wide box on a 1000-wide bitmap gives 0.5.
		bbr[X] = filterView.sel_win.x0 / jbmp_w;
		bbr[Y] = filterView.sel_win.y0 / jbmp_h;
		bbr[W] = filterView.sel_win.w/ jbmp_w;
		bbr[H] = filterView.sel_win.h/ jbmp_h;
		// BB is put only when the box differs from the whole image.
		if ((bbr[X] != 0) || (bbr[Y] != 0) || (bbr[W] != 1) || (bbr[H] != 1))
			intent.putExtra(BB, bbr);
        intent.putExtra(F, uri);
        setResult(Activity.RESULT_OK, intent);
        finish();
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCancel:
            setResult(Activity.RESULT_CANCELED);
            finish();
			break;
		case R.id.buttonOK:
			set_res_ok();			
			break;
		}			
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString(F, uri);
	    outState.putFloatArray(BB, bbr);
	}
	@Override
	public void panning(PointF lastPoint, PointF currentPoint) {
		if (filterView == null)
			return;
		// Redraws the crop overlay so it follows the panned image.
		filterView.invalidate(); // activate ondraw for crop window
	}
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		@Override
		public boolean onDown(MotionEvent e) {
			float x = e.getX(), y = e.getY();
			// filterView gets the first chance at the press; otherwise the default handling
			// applies.
			boolean gesture_prec = filterView.onDown(x, y);
			if (gesture_prec)
				return true;
			return super.onDown(e);
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			float x = e.getX(), y = e.getY();
			// A confirmed single tap goes to filterView, and its result is returned.
			return filterView.single_tap(x, y);
		}
	}
}
