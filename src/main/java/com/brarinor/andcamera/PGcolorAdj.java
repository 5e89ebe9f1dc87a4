/*
 * Defines a square marker whose center picks a reference pixel on the original bitmap, and hands
 * that point, per-channel values r, g, b, per-channel tolerances and an alpha to native routines
 * that adjust the bitmap, split over threads. showDialog adds a settings panel to the activity's
 * top bar. Its listeners write into whichever object is selected when a seek bar is released, then
 * call refresh. state writes the settings as one tab-separated line. parseState reads such a line
 * back, rebuilds an optional polygon mask, stores the object and runs the adjustment at once.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;

// color adjustment of pixels within a tolerance of the reference point's color
public class PGcolorAdj extends Oval{
  static final float maxTolerance = 0.9f;
  static final float minTolerance = 0;
  /**
   * Save-line tags: the "2" tags carry an alpha field after b, and the "_PS" tags are followed by
   * polygon data.
   */
  static final String PGCA = "pgca";
  static final String PGCA2 = "pgca2";
  static final String PGCA_PS  = "pgca_ps";
  static final String PGCA_PS2 = "pgca_ps2";
  /**
   * Side length of the marker square; the constructor subtracts half of it so posx, posy lies at
   * the marker's center.
   */
  static final float WH = 30.0f;

  /**
   * Tolerances are seek bar positions, each capped in the dialog by that channel's range. ti is
   * only saved and loaded here.
   */
  float tr = 20, tg = 20, tb = 20, ti = 0;
  /**
   * Per-channel values, 1 by default; the dialog converts seek positions to these with seek2adj.
   */
  float r =1, g=1, b=1;
  int alpha = 255;
  PGcolorAdj(FilterView fv, float posx, float posy){
    super(fv,
      posx-WH/2, 
      posy-WH/2, WH, WH, 
      0xFFFF00FF, 0, 3, (short)-1000, 
      (byte)0, (byte)0, 0, 
      0);
    type = Obj.TypePGColorAdj;
  }

  /**
   * The cast applies to the sum before the integer division: x0=85.5 and x1=115 give
   * (int)200.5=200, so x is 100.
   */
  Point getRefPoint(){
    return new Point((int) (x0+x1)/2, (int)(y0 + y1)/2);
  }

  /**
   * Runs 200 ms later so the top bar's new layout, after the panel is added or removed, is in
   * place before the zoom is reset and the image re-fitted.
   */
  static void resize_tiv(final FilterView fv){
    final LinearLayout llTop = fv.act.llTop;
    final TouchImageView tiv = fv.tiv;
    tiv.postDelayed(new Runnable() {@Override public void run() {
      llTop.requestLayout();
        tiv.requestLayout();
        tiv.setMinZoom();
        tiv.fitImageToView();    
        fv.invalidate();
        fv.requestLayout();
        tiv.invalidate();
        }
      
      }, 200);        
  }

    /**
     * Undoes showDialog: removes the panel by its id, restores the top bar fit and re-fits the
     * image.
     */
    static void close(JpgEditActivity act){
      View v = get_dialog_view(act);
      act.llTop.removeView(v);
      act.set_llTB_fit(true);
      
      resize_tiv(act.filterView);
  }
  
    static View get_dialog_view(JpgEditActivity act){
      return act.llTop.findViewById(R.id.ll_g_color_adj);
    }

    /**
     * Does nothing if a panel is already shown or the selection is not a PGcolorAdj.
     * fv.selected_obj must be non-null here, since its type is read without a check.
     */
    static void showDialog(final JpgEditActivity act){
      final FilterView fv = act.filterView;
      View dialog_view = get_dialog_view(act);
      
      if(dialog_view != null) return;
      if(fv.selected_obj.type != Obj.TypePGColorAdj) return;
      final PGcolorAdj self = (PGcolorAdj)fv.selected_obj;

      // dialog
      LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      LinearLayout layout_gColorAdj = (LinearLayout)inflater.inflate(R.layout.jpg_edit_g_color_adj, null);

      act.set_llTB_fit(false);
      act.llTop.addView(layout_gColorAdj);
      resize_tiv(fv);
      
      int seekBar_ids[] = {
        R.id.seekBarR, R.id.seekBarG, R.id.seekBarB, 
        R.id.seekBarTR, R.id.seekBarTG, R.id.seekBarTB}; 
      int i0, i1;

      Point refPoint = self.getRefPoint();
      Bitmap orig_img = fv.act.getOrigBitmap();
      // getPixel throws for coordinates outside the bitmap, so a reference point off the original
      // image ends here with a message, and the dialog just added is closed again.
      if(refPoint.x < 0 || refPoint.y < 0 ||
	 refPoint.x >= orig_img.getWidth() || refPoint.y >=orig_img.getHeight()){
	
	Util.msg(act, "illegal point "+refPoint.x+","+refPoint.y+
		 " > "+orig_img.getWidth()+","+orig_img.getHeight());
	close(act);
	return;
      }
      i0 = orig_img.getPixel(refPoint.x, refPoint.y);
      // pixel of the centar of I0

      i1 = Color.red(i0);
      // Each channel is mirrored to its farther end of 0..255, giving the largest distance from
      // the reference value: red 40 gives 215 and red 200 stays 200. These become the tolerance
      // bars' maximums.
      if(i1 < 128) i1 = 255 -i1;
      int tri = i1;
      i1 = Color.green(i0);
      if(i1 < 128) i1 = 255-i1;
      int tgi = i1;
      i1 = Color.blue(i0);
      if(i1 < 128) i1 = 255-i1;
      int tbi = i1;
      
      // SeekBar
      for(int i=0; i<6; i++){
	final int seek_id =  seekBar_ids[i];
	SeekBar seekBar = layout_gColorAdj.findViewById(seek_id);
	// Factor bars use a 0..2000 range mapped by adj2seek and seek2adj. Tolerance bars get their
	// own max below.
	seekBar.setMax(2000);

	if(seek_id==R.id.seekBarR || seek_id==R.id.seekBarG || seek_id==R.id.seekBarB){
	  float s = 1;
	  if(seek_id==R.id.seekBarR) s = self.r;
	  else if(seek_id==R.id.seekBarG) s = self.g;
	  else s = self.b;
	  seekBar.setProgress(JpgEditActivity.adj2seek(s));
	}
	else {
	  int p, pmax;
	  if     (seek_id==R.id.seekBarTR) {p = (int)self.tr; pmax = tri;}
	  else if(seek_id==R.id.seekBarTG) {p = (int)self.tg; pmax = tgi;}
	  else { p = (int)self.tb; pmax = tbi;}
	
	  // Progress is set while max is still 2000, and then max drops to pmax. The bar then shows at
	  // most pmax, so a stored tolerance of 230 against a pixel range of 215 shows as 215.
	  seekBar.setProgress(p);
	  seekBar.setMax(pmax);
	}
	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    @Override
	      public void onStartTrackingTouch(SeekBar seekBar) { }
	    @Override
	      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
	    
	    @Override
	      public void onStopTrackingTouch(SeekBar seekBar) {
	      
	      // The object is fetched again on release instead of using the captured one, so a
	      // selection changed since the panel opened is handled. A non-matching selection closes
	      // the panel.
	      if(fv.selected_obj==null || fv.selected_obj.type != Obj.TypePGColorAdj){
		close(act);
		return;
	      }
	      
	      PGcolorAdj self = (PGcolorAdj)fv.selected_obj;
	      
	      // All six bars share this listener shape and dispatch on the view id. Only release
	      // triggers work, so each drag causes one refresh.
	      int id = seekBar.getId();
	      int pos = seekBar.getProgress();
	      
	      if(id==R.id.seekBarR || id==R.id.seekBarG || id==R.id.seekBarB){
		float rgbf = JpgEditActivity.seek2adj(pos);
		if(id==R.id.seekBarR) self.r = rgbf;
		else if(id==R.id.seekBarG) self.g = rgbf;
		else self.b = rgbf;
	      }
	      else{
		if(id==R.id.seekBarTR) {self.tr = pos;}
		else if(id==R.id.seekBarTG) { self.tg = pos;}
		else { self.tb = pos;}
	      }
	      fv.act.refresh();
	    }
	  }); // OnSeekBarChangeListener
      }
      
      // alpha
      SeekBar seekBarAlpha = layout_gColorAdj.findViewById(R.id.seekBarAlpha);
      // Alpha ranges from 0 to 255, and 255 is the default.
      seekBarAlpha.setMax(255);
      seekBarAlpha.setProgress(self.alpha);
      seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	  @Override
	    public void onStartTrackingTouch(SeekBar seekBar) { }
	  @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
	  
	  @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    if(fv.selected_obj==null || fv.selected_obj.type != Obj.TypePGColorAdj){
	      close(act);
	      return;
	    }
	    PGcolorAdj self = (PGcolorAdj)fv.selected_obj;
	    self.alpha = seekBar.getProgress();
	    fv.act.refresh();
	  }

	}); // OnSeekBarChangeListener
      
      Button buttonOK = layout_gColorAdj.findViewById(R.id.buttonOK);
      buttonOK.setOnClickListener(new View.OnClickListener() {
	  @Override
	    public void onClick(View v) {
	    close(act);
	  }
	});
      // checkBox
      final LinearLayout
	llT = layout_gColorAdj.findViewById(R.id.llT),
	llRGB = layout_gColorAdj.findViewById(R.id.llRGB),
	llAlpha = layout_gColorAdj.findViewById(R.id.llAlpha);

      final CheckBox
	checkBoxT = layout_gColorAdj.findViewById(R.id.checkBoxT),
	checkBoxRGB = layout_gColorAdj.findViewById(R.id.checkBoxRGB),
	checkBoxAlpha = layout_gColorAdj.findViewById(R.id.checkBoxAlpha);
      checkBoxT.setChecked(true);
      checkBoxRGB.setChecked(true);
      // The alpha section starts hidden unless alpha was already changed from 255. The other two
      // sections start visible.
      checkBoxAlpha.setChecked(self.alpha != 255);

      setvi(llAlpha, self.alpha !=255);
    
      checkBoxT.setOnClickListener(new View.OnClickListener() {
	  @Override
	    public void onClick(View v) {
	    setvi(llT, checkBoxT.isChecked());
	    resize_tiv(fv);
	  }
	});
      
      checkBoxRGB.setOnClickListener(new View.OnClickListener() {
	  @Override
	    public void onClick(View v) {
	    setvi(llRGB, checkBoxRGB.isChecked());
	    resize_tiv(fv);
	  }
	});
      
      checkBoxRGB.setOnClickListener(new View.OnClickListener() {
	  @Override
	    public void onClick(View v) {
	    setvi(llRGB, checkBoxRGB.isChecked());
	    resize_tiv(fv);
	  }
	});
      
      checkBoxAlpha.setOnClickListener(new View.OnClickListener() {
	  @Override
	    public void onClick(View v) {
	    setvi(llAlpha, checkBoxAlpha.isChecked());
	    resize_tiv(fv);
	  }
	});
      
    }// showDialog()

    static void setvi(View v, boolean v2){
      v.setVisibility(v2 ? View.VISIBLE : View.GONE);
  }


  // runs the native adjustment split over one thread per CPU
  void run_thread(final Bitmap bitmap){
    // One thread per available processor. Each one gets its index and the total count, which the
    // native code uses to pick its slice.
    int NUM_THREADS = Runtime.getRuntime().availableProcessors(); 
    Thread thr[] = new Thread[NUM_THREADS];

    final Point ref0 = getRefPoint();
    // Polygon origin snapped by PolySel.snap, used only with a mask; 0 otherwise.
    final int snap_psx =
      opolySel==null ? 0 : PolySel.snap(opolySel.x0);
    final int snap_psy =
      opolySel==null ? 0 : PolySel.snap(opolySel.y0);

    for(int i=0; i<NUM_THREADS; i++){
      final int cpui = i;
      final Point refPoint = ref0;
      Runnable runnable = new Runnable() {
	  @Override
	    public void run() {
	    if(opolySel==null){
	      PGcolorAdjJni(bitmap, cpui, NUM_THREADS, 
			    refPoint.x, refPoint.y, r, g, b, 
			    (short)tr, (short)tg, (short)tb, alpha);}
	    else{
	      PGcolorAdjPS(bitmap, opolySel.bmp, cpui, NUM_THREADS, 
			   refPoint.x, refPoint.y, r, g, b, 
			   (short)tr, (short)tg, (short)tb, 
			   snap_psx, snap_psy, alpha);}
  	  }};//end Runnable
      
      thr[i] = new Thread(runnable);
      thr[i].start();
    }
    // Waits for every thread, so the bitmap is fully processed before run_thread returns. An
    // interruption is printed and the remaining joins still run.
    for(int i=0; i<NUM_THREADS; i++){
      if(thr[i] !=null){
        try{
	  thr[i].join();
	}
	catch (InterruptedException e) {
	  e.printStackTrace();
	}
      }
    }
  } // run_thread()

  void runPGcolorAdj(){
    Bitmap bmp = fv.act.getOrigBitmap();
    run_thread(bmp);
  }

  //##### interface to underlying class
  @Override
  void onDelete(){
    fv.act.refresh();
  }

  static int toint(String s){
    return LoadState.toint(s);
  }
  static short toshort(String s){
    return LoadState.toshort(s);
  }
  static float tofloat(String s){
    return LoadState.tofloat(s);
  }

  @Override
  String state(boolean hex){
    String rt="";
    Point refPoint = getRefPoint();
    
    // Always writes the newer tags with alpha. Fields are x, y, tr, tg, tb, ti, r, g, b, alpha,
    // and the mask variant appends the polygon string.
    if(opolySel==null)
      rt= String.format(
			PGCA2+"\t%s\t%s\t%f\t%f\t%f\t%f\t%f\t%f\t%f\t%d",
			fstr(refPoint.x, hex),
			fstr(refPoint.y, hex),
			tr, tg, tb, ti, r, g, b, alpha);
    else{
      rt = String.format(PGCA_PS2+"\t%s\t%s\t%f\t%f\t%f\t%f\t%f\t%f\t%f\t%d",
			 fstr(refPoint.x, hex),
			 fstr(refPoint.y, hex),
			 tr, tg, tb, ti, r, g, b, alpha);
      rt += opolySel.gen_Poly_str(hex);
    }
    return rt;
  }
  
  /**
   * arg[0] is the tag and fields 1 to 9 are fixed. Alpha follows only for the "2" tags, so polygon
   * data starts at 10 for "pgca_ps" and at 11 for "pgca_ps2".
   */
  static PGcolorAdj parseState(ArrayList<Obj> objs, int index,
			       FilterView fv, String[] arg, boolean from_px){
    JpgEditActivity act=fv.act;
    // The saved point is the marker center, and the constructor treats its arguments as a center
    // too, so the reference point survives the round trip.
    PGcolorAdj self =
      new PGcolorAdj(fv, LoadState.todim(act, arg[1], from_px),
		     LoadState.todim(act, arg[2], from_px));

    self.tr = tofloat(arg[3]);
    self.tg = tofloat(arg[4]);
    self.tb = tofloat(arg[5]);
    self.ti = tofloat(arg[6]);
    self.r = tofloat(arg[7]);
    self.g = tofloat(arg[8]);
    self.b = tofloat(arg[9]);
    int arg_ptr = 10;
    if(arg[0].equals(PGCA2)||arg[0].equals(PGCA_PS2)){
      self.alpha = toint(arg[arg_ptr]);
      arg_ptr++;
    }

    // polySel
    if(arg[0].equals(PGCA_PS)||arg[0].equals(PGCA_PS2)){
      PolySel polySel = new PolySel(fv);
      PolySel.add_Poly_str(fv, polySel, arg, arg_ptr, 
			   from_px);
      self.opolySel = polySel;
    }
    
    LoadState.oset(objs, index, self);
    // The adjustment runs as soon as the state line is loaded.
    self.runPGcolorAdj();
    return self;
  }

  /**
   * cpuid and cpun identify this thread's share of the work. The tolerances are narrowed to short.
   */
  private native void PGcolorAdjJni(Bitmap bitmap, int cpuid, int cpun, 
				    int refx, int refy, 
				    float r, float g, float b,
				    short tr, short tg, short tb, int alpha);
  private native void PGcolorAdjPS(Bitmap img, Bitmap mask, int cpuid, int cpun,
				   int refx, int refy, 
				   float r, float g, float b,
				   short tr, short tg, short tb, 
				   int snap_psx, int snap_psy, int alpha);


} //PGcolorAdj
