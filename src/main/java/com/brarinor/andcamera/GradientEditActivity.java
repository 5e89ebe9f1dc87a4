/*
 * Edits a layered gradient picture over a shape outline, shows it in a zoomable image view, and
 * returns the result to the caller. onCreate builds the Gradient from intent extras or saved
 * state, or makes a default one. It wires the overlay view fv and the side panels. gen() starts a
 * worker thread that runs gen_(), which draws into the scratch bitmap tmp and then copies it into
 * the shown bitmap bm on the UI thread. The per-object panels built by showDialog write slider,
 * checkbox and text values back into the selected object and call gen() again. onBackPressed puts
 * grad.state() into the result intent under STATE.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements TouchImageView.PanningListener so that panning the image view redraws the overlay of
 * handles drawn by fv.
 */
public class GradientEditActivity extends Activity implements TouchImageView.PanningListener {
	/**
	 * tiv shows bm; fv is the overlay laid over it that holds the selected object and takes
	 * touches.
	 */
	TouchImageView tiv;
    GradientFilterView fv;
	/**
	 * The worker thread draws into tmp. bm only receives a finished copy on the UI thread, so tiv
	 * never shows a half-drawn frame.
	 */
	Bitmap bm,tmp;
	/**
	 * Canvases wrapping bm and tmp. onCreate makes them once, after bm has its final size.
	 */
	Canvas can_bm;
	Canvas can_tmp;
    Paint paint = new Paint();

	Gradient grad;

    /**
     * Drawing offset passed to grad.draw in gen_.
     */
    float xofs,yofs;
    GestureDetector mDetector;

    LinearLayout edit_top_view;

    JpgEditDef def;
    ColorSel color_sel,color_sel_bg;
    LinearLayout ll_bg;
    HorizontalScrollView scrollViewTool;
    LinearLayout dialog;

    /**
     * Key used both for the intent extra that carries the gradient in and out and for the saved
     * instance state.
     */
    final static String STATE = "state";
    final static String XOFS = "xofs";
    final static String YOFS = "yofs";
    final static String OUTLINES = "outlines";
    /**
     * Outline text given with the gradient and passed to grad.set_bm. It is saved again in
     * onSaveInstanceState.
     */
    String outlines;
    Billing bill;
    SettingsJpgEdit settings;

    /**
     * Bounds of the natural log of d/d0 covered by the logarithmic width sliders. Set once in the
     * constructor, so the range is about e^-1.5 ≈ 0.22 to e^1.5 ≈ 4.48 times d0 over
     * 0..LPmaxProgress.
     */
    final float LPminPsc,LPmaxPsc;
    final int LPmaxProgress;

    /**
     * lpW and lpH are the size given to add_default for objects added from the menu. W and H are
     * the outline size, used to scale polys down for the thumbnails.
     */
    int lpW,lpH;
    int W,H;
    /**
     * Set only when an outline string was supplied. disp_page then scales these polygons for
     * previews instead of calling set_bm with null.
     */
    ArrayList<Gradient.Poly> polys;

    /**
     * Thumbnail size in pixels, 100 dp each, set when the menu opens.
     */
    int h,w;
    /**
     * Built-in gradients shown in the add menu. They are created once and kept across menu
     * openings.
     */
    ArrayList<Gradient> ls;
    // Gradient Edit Menu
    int fg=0xFF0000FF,bg=0xFFFFFFFF;
    View menu_top;
    Dialog dialog_menu;
    Button buttonPrevPage;
    Button buttonNextPage;
    /**
     * page_len is the count of thumbnail ImageViews found in the menu layout. page_ofs is the
     * index in ls of the first one shown; it is a field, so the page is kept between openings.
     */
    int page_len;
    int page_ofs;
    // Other tools
    Dialog otherToosDialog;

    /**
     * The final slider constants are set here: 3000 steps across the log range [-1.5, 1.5].
     */
    public GradientEditActivity(){
        LPminPsc= -1.5f;
        LPmaxPsc= 1.5f;
        LPmaxProgress=3000;
    }

    /**
     * Orders grad.arr by z ascending, then by raise_lower, then with the selected object after an
     * otherwise equal one. Example: A has z=1 and B has z=0; raising B makes B.z=1 and
     * raise_lower=1, so B sorts after A. Lowering B from z=1 onto A at z=0 gives raise_lower=-1,
     * so B sorts before A.
     */
    void sort_by_z(){
        Collections.sort(grad.arr, new Comparator<Gradient.Base>(){
            @Override public int compare(Gradient.Base a, Gradient.Base b) {
                int d= a.z-b.z;
                if(d!=0) return(d);
                d= a.raise_lower-b.raise_lower;
                if(d!=0) return(d);
                d= ((a==fv.selected_obj)? 1:0) - ((b==fv.selected_obj)? 1:0);
                return(d);
            }  
        });       
    }

    /**
     * Render step, run on the worker thread from gen() and directly on the UI thread from
     * onActivityResult. Interruption is only checked between steps, so a draw already under way
     * runs to its end. If interrupted after drawing, only the overlay is redrawn and bm keeps the
     * previous picture.
     */
    void gen_(){
        tmp.eraseColor(grad.bg);
        if(isInterrupted()) return;
        grad.draw(this,can_tmp,null,xofs,yofs);
        if(isInterrupted()){
            fv.act.runOnUiThread(new Runnable(){
                @Override public void run(){ fv.invalidate(); }
            });              
            return;
        }
        // The copy into bm and the invalidations must run on the UI thread because tiv draws bm
        // there. The overlay is redrawn 100 ms later, after the image.
        fv.act.runOnUiThread(new Runnable(){
            @Override public void run(){
                // drawBitmap with a default Paint blends over what is already there. Clearing
                // first keeps old pixels from showing through translucent parts of tmp, such as a
                // background colour with alpha.
                bm.eraseColor(Color.TRANSPARENT);
                can_bm.drawBitmap(tmp,0,0,new Paint());
                tiv.invalidate();
                fv.postDelayed(new Runnable(){
                    @Override public void run(){ fv.invalidate(); }
                },100);
            }
        });
    }

    Thread thread;
    /**
     * Interrupts the running render and then blocks the calling thread until it ends. Since gen_
     * only polls between steps, the wait can last as long as one grad.draw. The field is cleared
     * afterwards, so isInterrupted reports false until the next gen().
     */
    void stop_thread(){
        if(thread!=null&&thread.isAlive()){
            thread.interrupt();
            try{
                thread.join();
            }catch(InterruptedException e){
                e.printStackTrace();
            }        
        }        
        thread=null;
    }

    /**
     * Keeps at most one render thread alive, since both would share tmp and can_tmp. The field is
     * assigned before start(), so the worker's isInterrupted() calls see their own thread.
     */
    void gen(){
        stop_thread();
        thread = new Thread(new Runnable(){
                @Override public void run(){ gen_(); }
        });
        thread.start();
    }

    /**
     * Reads the interrupt flag of the thread stored in the field rather than the current thread's.
     * Calls made on the UI thread therefore check the worker's flag, and always get false once
     * stop_thread has cleared the field.
     */
    boolean isInterrupted(){
        if(thread!=null&&thread.isInterrupted()) return(true);
        return false;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        bill = new Billing(this);
        settings = new SettingsJpgEdit(this,bill);
    	setContentView(R.layout.gradient_edit_activity);
        tiv = findViewById(R.id.imageView);
        fv = findViewById(R.id.filterView);
        scrollViewTool = findViewById(R.id.ScrollViewTool);
        edit_top_view = findViewById(R.id.edit_top_view);
        ll_bg = findViewById(R.id.ll_bg);

        def = new JpgEditDef(this);

        color_sel_bg = new ColorSel(this,JpgEditActivity.REQ_COLOR_BG,true,"gradient_bg");
        ll_bg.addView(color_sel_bg.top);

        Bundle ext = getIntent().getExtras();
        String state;
        // Intent path. The bitmap takes the stored gradient's W×H size. grad.fg is taken from the
        // first object when there is one.
        if(ext!=null&&(state = ext.getString(STATE))!=null){
            grad = Gradient.fromState(this,state);
            if(grad.arr.size()>0) grad.fg = grad.arr.get(0).fg;
            lpW = grad.W; lpH = grad.H;
            bm = Bitmap.createBitmap(grad.W,grad.H,Bitmap.Config.ARGB_8888);
              // With outlines present, W and H are set to the gradient size and the parsed
              // polygons are kept in polys for the menu thumbnails.
              outlines = ext.getString(OUTLINES);
              if(outlines!=null){
                  grad.set_bm(W=grad.W,H=grad.H,outlines);
                  polys = grad.polys;
              }
        }else{
            // Default path: a 256×512 bitmap, a new gradient on a white background with a blue
            // foreground, an outline given as tab-separated coordinates, and one red stripe
            // object.
            lpW = 256; lpH = 512;
            bm = Bitmap.createBitmap(lpW,lpH,Bitmap.Config.ARGB_8888);
            grad = new Gradient(Gradient.new_user_id(),0xFFFFFFFF);
            grad.fg = 0xFF0000FF;
            grad.set_bm(bm.getWidth(),bm.getHeight(),"\t"
                +0+"\t"+0+"\t"
                +512+"\t"+0+"\t"
                +512+"\t"+512+"\t"
                +0+"\t"+512+"\t"
                +"!h"+"\t"
                +100+"\t"+100+"\t"+400+"\t"+100+"\t"+400+"\t"+400
            );
            grad.addLineStripe(0xFFFF0000,1,0,0,1,1,(byte)0,10,0.08f);
        }
        // Saved instance state is applied after the intent, so after a restart it replaces the
        // gradient from the extras. An empty state string is ignored.
        if(b!=null){
            state = b.getString(STATE);
            if(state!=null&&state.length()>0) grad = Gradient.fromState(this,state);
            outlines = b.getString(OUTLINES);
            if(outlines!=null){
                grad.set_bm(W=grad.W,H=grad.H,outlines);
                polys = grad.polys;
            }
        }

        grad.gen_ponbmp();

        // Scratch bitmap of the same size and config; the true argument makes it mutable so
        // can_tmp can draw into it.
        tmp = bm.copy(bm.getConfig(), true);
        can_tmp = new Canvas(tmp);
        can_bm = new Canvas(bm);
    
        tiv.setImageBitmap(bm);
        fv.set_tiv(this,grad);

        gen();

        // Posted with delays so they run after onCreate returns: cropping setup at 50 ms, then
        // fitting the image to the view at 200 ms.
        tiv.postDelayed(new Runnable(){
            @Override public void run(){
                tiv.set_for_cropping();
            }
        },50);
        tiv.postDelayed(new Runnable(){
            @Override public void run(){
                tiv.set_preserve_scale(true);
                tiv.fitImageToView();
            }
        },200);

	    sort_by_z();
        mDetector = new GestureDetector(this, new MyGestureListener());

        // MOVE and UP events go to fv first, and the gesture detector sees them only when fv does
        // not consume them. DOWN and other actions always reach the detector, whose onDown passes
        // them to fv.onDown.
        fv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                boolean b=false;
              float x = e.getX();
              float y = e.getY();

              switch(e.getAction()){
                case MotionEvent.ACTION_MOVE:{
                    b=fv.onMove(x,y);
                }break;
                case MotionEvent.ACTION_UP:{
                    b=fv.onUp();
                }break;
              }
              if(b) return true;
              return mDetector.onTouchEvent(e);
            }
        });

        tiv.set_PanningListener(this);
        
        // Background Color
        color_sel_bg.set_current(grad.bg);
        // Changing the background stores it in grad.bg and re-renders; gen_ fills tmp with grad.bg
        // before drawing.
        color_sel_bg.setOnClickListener(new ColorSel.OnClickListener(){
            @Override public void onClick(int bg){
                grad.bg = bg;
                gen();
            }
        },false);

        // The first object starts selected when the gradient has any.
        if(grad.arr.size()>0){
            fv.select_obj(grad.arr.get(0));
        }
    }

    @Override 
    public void panning(PointF s,PointF m){
        if(fv==null) return;
        fv.invalidate();
    }

    /**
     * Shows or hides the tool strip, then refits the image in a chain of 100 ms steps: fit, then
     * cropping setup, then overlay redraw. The whole chain takes about 300 ms, letting each step
     * see the layout left by the one before.
     */
    void set_scrollViewTool(boolean b){
        scrollViewTool.setVisibility(b?View.VISIBLE:View.GONE);
        tiv.postDelayed(new Runnable(){
            @Override public void run(){
                tiv.fitImageToView();
                tiv.postDelayed(new Runnable(){
                    @Override public void run(){
                        tiv.set_for_cropping();
                        tiv.postDelayed(new Runnable(){
                            @Override public void run(){
                                fv.invalidate();
                            }
                        },100);
                    }
                },100);
            }
        },100);
    }

    /**
     * Click handler for the main screen buttons. OK goes through onBackPressed so the result
     * intent is filled in before finishing.
     */
    public void onClickScreen(View v){
        switch(v.getId()){
        case R.id.buttonOK:{
            onBackPressed();
        }break;
        case R.id.imageButtonAdd:{
            openGradientEditMenu();
        }break;
        case R.id.imageButtonDelete:{
            fv.deleteSelected();
        }break;
        case R.id.imageViewMenuOverflow:{
            // Kept in a field so that onClickOther can dismiss it when one of its buttons is
            // pressed.
            otherToosDialog = JpgEditActivity.open_dialog(this,R.layout.gradient_edit_other_tools,false);
        }break;
        }
    }
    /**
     * Only the OK button of the outline panel is handled here, and nothing happens when the
     * gradient has no outlinesShrink.
     */
    public void onClickOutlinesShrink(View v){
        int id=v.getId();
        if(grad.outlinesShrink==null) return;
        switch(id){
        case R.id.buttonOK:{
            hideDialog();
        }break;
        }
    }

    /**
     * Checkbox handler for the LinePower panel. OK hides the panel and returns without rendering.
     * Each checkbox change falls through to gen().
     */
    public void onClickLinePower(View v){
        int id=v.getId();
        if(fv.selected_obj==null) return;

        if(fv.selected_obj instanceof Gradient.LinePower){
            Gradient.LinePower lp = (Gradient.LinePower)fv.selected_obj;
            switch(id){
            case R.id.buttonOK:{
                hideDialog();
            }return;
            case R.id.checkBoxA:{
                // Each checkbox owns one bit of lp.flags: ON_A for A, ON_B for B, REV_REPEAT for
                // reverse. The bit is cleared and then set again only if checked, so other bits
                // are preserved.
                lp.flags &= ~Gradient.LinePower.ON_A; if(((CheckBox)v).isChecked()) lp.flags|=Gradient.LinePower.ON_A;
            }break;
            case R.id.checkBoxB:{
                lp.flags &= ~Gradient.LinePower.ON_B; if(((CheckBox)v).isChecked()) lp.flags|=Gradient.LinePower.ON_B;
            }break;
            case R.id.checkBoxRerverse:{
                lp.flags &= ~Gradient.LinePower.REV_REPEAT; if(((CheckBox)v).isChecked()) lp.flags|=Gradient.LinePower.REV_REPEAT;
            }break;
            }
            gen();
        }
    }
    /**
     * Only OK is handled for this panel; its sliders have their own listeners set in showDialog.
     */
    public void onClickLineRainbow(View v){
        int id=v.getId();
        switch(id){
        case R.id.buttonOK:{
            hideDialog();
        }break;
        }
    }
    public void onClickPointPower(View v){
        int id=v.getId();
        switch(id){
        case R.id.buttonOK:{
            hideDialog();
        }break;
        }
    }


    /**
     * Maps d/d0 to a slider position on a log scale: progress = (ln(d/d0) + 1.5) * 3000 / 3.
     * Example: d = d0 gives 1500, the midpoint; d = 2*d0 gives ln 2 ≈ 0.693, so (2.193)*1000 ≈
     * 2193. Ratios outside the range give values past 0 or 3000.
     */
    int lp_D2Progress(Gradient.LineBase lp){
        double progress = (Math.log(lp.d/lp.d0)-LPminPsc)*LPmaxProgress/(LPmaxPsc-LPminPsc);
        return((int)progress);
    }
    /**
     * Inverse of lp_D2Progress: d = d0 * e^(-1.5 + progress/1000). Progress 0 gives about 0.22*d0,
     * and 3000 gives about 4.48*d0.
     */
    void lp_Progress2D(Gradient.LineBase lp,int progress){
        double scale = Math.exp(LPminPsc+progress*(LPmaxPsc-LPminPsc)/LPmaxProgress);
        lp.d = (float)(scale*lp.d0);
    }

    /**
     * Opens the edit panel for obj unless one is already shown. It hides the background colour row
     * and the tool strip, inflates the layout for the object's type, fills the controls from its
     * fields, and adds the panel to edit_top_view. Most listeners write a value back and call
     * gen(); the equality checks skip a re-render when nothing changed.
     */
    void showDialog(Gradient.Base obj){
        if(dialog!=null) return;
        Util.set_vi(ll_bg, false);
        set_scrollViewTool(false);
        if(obj instanceof Gradient.LinePower){
            // A new colour selector is made for each panel. onActivityResult hands colours picked
            // for REQ_COLOR to this latest color_sel.
            color_sel = new ColorSel(this,JpgEditActivity.REQ_COLOR,false,"gradient_colors");

            final Gradient.LinePower lp = (Gradient.LinePower)obj;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            dialog = (LinearLayout) inflater.inflate(R.layout.gradient_edit_line_power, null);

            LinearLayout llFGcolor =dialog.findViewById(R.id.llFGcolor);
            final LinearLayout llMulti =dialog.findViewById(R.id.llMulti);

            llFGcolor.addView(color_sel.top);
            final CheckBox checkBoxRerverse=dialog.findViewById(R.id.checkBoxRerverse);
            checkBoxRerverse.setChecked((lp.flags&Gradient.LinePower.REV_REPEAT)!=0);
            ((CheckBox)dialog.findViewById(R.id.checkBoxA)).setChecked((lp.flags&Gradient.LinePower.ON_A)>0);
            ((CheckBox)dialog.findViewById(R.id.checkBoxB)).setChecked((lp.flags&Gradient.LinePower.ON_B)>0);

            // The llMulti controls only apply with more than one line, so they are shown only when
            // N > 1. The spinner listener keeps this in step.
            Util.set_vi(llMulti, lp.N>1);

            // Foreground Color
            color_sel.set_current(lp.fg);
            color_sel.setOnClickListener(new ColorSel.OnClickListener(){
                @Override public void onClick(int fg){
                    if(lp.fg==fg) return;
                    lp.fg = fg;
                    gen();
                }
            },false);

            // Num
            final Spinner spinnerN = dialog.findViewById(R.id.spinnerN);
            Settings.set_spinner_val(this,spinnerN,R.array.LinePowerN,lp.N);
            // Returns early when the chosen value equals lp.N, such as when the listener reports
            // the value already set. This avoids a needless render.
            spinnerN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override public void onItemSelected(AdapterView<?> p1, View p2, int p3, long a_id){
                    byte b = (byte)Settings.get_spinner_val(spinnerN);
                    if(b==lp.N) return;
                    Util.set_vi(checkBoxRerverse, b>1);
                    lp.N = b;
                    Util.set_vi(llMulti, lp.N>1);
                    gen();
                }
                @Override public void onNothingSelected(AdapterView<?> p){}
            });
            // Slope
            SeekBar seekBarSlope=dialog.findViewById(R.id.seekBarSlope);
            seekBarSlope.setMax(1000);
            // Slope slider: 0..1000 covers v from 0 to 5. Example: v = 1.0 gives progress 200.
            seekBarSlope.setProgress((int)(lp.v*1000f/5f));
            // Values are committed only when the drag ends, so one drag starts one render rather
            // than one per step.
            seekBarSlope.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()*5f/1000f;
                    if(v==lp.v) return;
                    lp.v = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Base
            SeekBar seekBarBase=dialog.findViewById(R.id.seekBarBase);
            seekBarBase.setMax(1000);
            // Base slider: 0..1000 covers base from 0 to 1.
            seekBarBase.setProgress((int)(lp.base*1000f));
            seekBarBase.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()/1000f;
                    if(v==lp.base) return;
                    lp.base = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });        
            // Spacing
            SeekBar seekBarSpacing=dialog.findViewById(R.id.seekBarSpacing);
            seekBarSpacing.setMax(1000);
            seekBarSpacing.setProgress((int)(lp.spacing*1000f));
            seekBarSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()/1000f;
                    if(v==lp.spacing) return;
                    lp.spacing = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Width
            SeekBar seekBarWidth=dialog.findViewById(R.id.seekBarWidth);
            seekBarWidth.setMax(LPmaxProgress);
            // Width uses the logarithmic mapping over 0..LPmaxProgress, so small and large
            // multiples of d0 get equal slider travel.
            seekBarWidth.setProgress(lp_D2Progress(lp));
            seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lp_Progress2D(lp,s.getProgress());
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
        }else if(obj instanceof Gradient.PointPower){
            color_sel = new ColorSel(this,JpgEditActivity.REQ_COLOR,false,"gradient_colors");
            final Gradient.PointPower pp = (Gradient.PointPower)obj;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            dialog = (LinearLayout) inflater.inflate(R.layout.gradient_edit_point_power, null);
            LinearLayout llFGcolor =dialog.findViewById(R.id.llFGcolor);
            llFGcolor.addView(color_sel.top);
            // Foreground Color
            color_sel.set_current(pp.fg);
            color_sel.setOnClickListener(new ColorSel.OnClickListener(){
                @Override public void onClick(int fg){
                    if(pp.fg==fg) return;
                    pp.fg = fg;
                    gen();
                }
            },false);
             // Slope
            SeekBar seekBarSlope=dialog.findViewById(R.id.seekBarSlope);
            seekBarSlope.setMax(1000);
            seekBarSlope.setProgress((int)(pp.v*1000f/5f));
            seekBarSlope.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()*5f/1000f;
                    if(v==pp.v) return;
                    pp.v = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Base
            SeekBar seekBarBase=dialog.findViewById(R.id.seekBarBase);
            seekBarBase.setMax(1000);
            seekBarBase.setProgress((int)(pp.base*1000f));
            seekBarBase.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()/1000f;
                    if(v==pp.base) return;
                    pp.base = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Width
            SeekBar seekBarWidth=dialog.findViewById(R.id.seekBarWidth);
            seekBarWidth.setMax(2000);
            // Point width slider: 0..2000 covers w from 0.01 to 2.01. Example: w = 1.01 gives
            // progress 1000. The +0.01 floor keeps w above zero.
            seekBarWidth.setProgress((int)(((pp.w-0.01f)/2.0f)*2000f));
            seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()/2000f*2.0f+0.01f;
                    pp.w = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Height
            SeekBar seekBarHeight=dialog.findViewById(R.id.seekBarHeight);
            seekBarHeight.setMax(2000);
            seekBarHeight.setProgress((int)(((pp.h-0.01f)/2.0f)*2000f));
            seekBarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()/2000f*2.0f+0.01f;
                    pp.h = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
        }else if(obj instanceof Gradient.LineRainbow){
            // Rainbow lines have no colour selector; they expose count, log width and alpha
            // (0..255).
            final Gradient.LineRainbow lp = (Gradient.LineRainbow)obj;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            dialog = (LinearLayout) inflater.inflate(R.layout.gradient_edit_line_rainbow, null);

            // Num
            final Spinner spinnerN = dialog.findViewById(R.id.spinnerN);
            Settings.set_spinner_val(this,spinnerN,R.array.LinePowerN,lp.N);
            spinnerN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override public void onItemSelected(AdapterView<?> p1, View p2, int p3, long a_id){
                    byte b = (byte)Settings.get_spinner_val(spinnerN);
                    if(b==lp.N) return;
                    lp.N = b;
                    gen();
                }
                @Override public void onNothingSelected(AdapterView<?> p){}
            });
            // Width
            SeekBar seekBarWidth=dialog.findViewById(R.id.seekBarWidth);
            seekBarWidth.setMax(LPmaxProgress);
            seekBarWidth.setProgress(lp_D2Progress(lp));
            seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lp_Progress2D(lp,s.getProgress());
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            SeekBar seekBarAlpha=dialog.findViewById(R.id.seekBarAlpha);
            seekBarAlpha.setMax(255);
            seekBarAlpha.setProgress(lp.alpha);
            seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lp.alpha = (short)s.getProgress();
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
        }else if(obj instanceof Gradient.Spiral){
            color_sel = new ColorSel(this,JpgEditActivity.REQ_COLOR,false,"gradient_colors");
            final Gradient.Spiral pp = (Gradient.Spiral)obj;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            dialog = (LinearLayout) inflater.inflate(R.layout.gradient_edit_spiral, null);
            LinearLayout llFGcolor =dialog.findViewById(R.id.llFGcolor);
            llFGcolor.addView(color_sel.top);
            // Foreground Color
            color_sel.set_current(pp.fg);
            color_sel.setOnClickListener(new ColorSel.OnClickListener(){
                @Override public void onClick(int fg){
                    if(pp.fg==fg) return;
                    pp.fg = fg;
                    gen();
                }
            },false);
             // Slope
            SeekBar seekBarSlope=dialog.findViewById(R.id.seekBarSlope);
            seekBarSlope.setMax(1000);
            seekBarSlope.setProgress((int)(pp.v*1000f/5f));
            seekBarSlope.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()*5f/1000f;
                    if(v==pp.v) return;
                    pp.v = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Base
            SeekBar seekBarBase=dialog.findViewById(R.id.seekBarBase);
            seekBarBase.setMax(1000);
            seekBarBase.setProgress((int)(pp.base*1000f));
            seekBarBase.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()/1000f;
                    if(v==pp.base) return;
                    pp.base = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });

            // Width
            SeekBar seekBarWidth=dialog.findViewById(R.id.seekBarWidth);
            seekBarWidth.setMax(999);
            // Spiral width uses 999 steps: progress 999 gives 999/999*2 + 0.01 = 2.01, and 0 gives
            // 0.01.
            seekBarWidth.setProgress((int)((pp.w-0.01f)*999f/2.0f));
            seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()/999f*2.0f+0.01f;
                    pp.w = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Height
            SeekBar seekBarHeight=dialog.findViewById(R.id.seekBarHeight);
            seekBarHeight.setMax(999);
            seekBarHeight.setProgress((int)(999f*(pp.h-0.01f)/2.0f));
            seekBarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    float v = s.getProgress()/999f*2.0f+0.01f;
                    pp.h = v; gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });

            final CheckBox checkBoxClockwise=dialog.findViewById(R.id.checkBoxClockwise);
            checkBoxClockwise.setChecked(pp.clockwise);
            checkBoxClockwise.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    boolean b=checkBoxClockwise.isChecked();
                    if(b==pp.clockwise) return;
                    pp.clockwise = b;
                    gen();
                }
            });

            final CheckBox checkBoxOval=dialog.findViewById(R.id.checkBoxOval);
            checkBoxOval.setChecked(pp.ovalBound);
            checkBoxOval.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    boolean b=checkBoxOval.isChecked();
                    if(b==pp.ovalBound) return;
                    pp.ovalBound = b;
                    gen();
                }
            });

            // Rotations, full range is 5 turns (10*PI radians)
            SeekBar seekBarRotations=dialog.findViewById(R.id.seekBarRotations);
            seekBarRotations.setMax(1000);
            // Progress 200 gives 200*10π/1000 = 2π, one full turn.
            seekBarRotations.setProgress((int)((pp.rotate_radian*1000f)/31.41592653589793));
            seekBarRotations.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    pp.rotate_radian = (float)(s.getProgress()*31.41592653589793/1000.0);
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });

            final SeekBar seekBarIniRotateRadian=dialog.findViewById(R.id.seekBarIniRotateRadian);
            seekBarIniRotateRadian.setMax(1000);
            // The range is one arm's period, 2π/arms. Example: with 4 arms the top is π/2, and
            // progress 500 gives π/4. arms is read when dragging stops, so the mapping follows the
            // current arm count.
            seekBarIniRotateRadian.setProgress((int)((pp.iniRotateRadian*1000f)
                    /(2.0*Math.PI/pp.arms)));
            seekBarIniRotateRadian.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    pp.iniRotateRadian = (float)(s.getProgress()*2.0*Math.PI
                            /pp.arms/1000.0);
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Num
            final Spinner spinnerArms = dialog.findViewById(R.id.spinnerArms);
            Settings.set_spinner_val(this,spinnerArms,R.array.LinePowerN,pp.arms);
            spinnerArms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override public void onItemSelected(AdapterView<?> p1, View p2, int p3, long a_id){
                    byte b = (byte)Settings.get_spinner_val(spinnerArms);
                    if(b==pp.arms) return;
                    // The starting angle is reset to 0, together with its slider, because its
                    // range depends on the arm count.
                    pp.iniRotateRadian = 0;
                    seekBarIniRotateRadian.setProgress(0);
                    pp.arms = b;
                    gen();
                }
                @Override public void onNothingSelected(AdapterView<?> p){}
            });
        }else if(obj instanceof Gradient.LineText){
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            dialog = (LinearLayout) inflater.inflate(R.layout.gradient_edit_line_text, null);
            final Gradient.LineText lr = (Gradient.LineText)obj;
            LinearLayout llFGcolor =dialog.findViewById(R.id.llFGcolor);
            color_sel = new ColorSel(this,JpgEditActivity.REQ_COLOR,false,"gradient_colors");
            llFGcolor.addView(color_sel.top);
            // Foreground Color
            color_sel.set_current(lr.fg);
            color_sel.setOnClickListener(new ColorSel.OnClickListener(){
                @Override public void onClick(int fg){
                    if(lr.fg==fg) return;
                    lr.fg = fg;
                    gen();
                }
            },false);
            // Width
            SeekBar seekBarWidth=dialog.findViewById(R.id.seekBarWidth);
            seekBarWidth.setMax(LPmaxProgress);
            seekBarWidth.setProgress(lp_D2Progress(lr));
            seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lp_Progress2D(lr,s.getProgress());
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Text
            final EditText editText=dialog.findViewById(R.id.editText);
            // Each edit re-renders with the new text. Clearing the field leaves the last non-empty
            // text in place, so text never becomes empty here.
            editText.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s){
                    String t = s.toString();
                    if(t.length()==0) return;
                    lr.text = t;
                    gen();
                }
                public void beforeTextChanged(CharSequence s,int st,int c,int a){}
                public void onTextChanged(CharSequence s,int s1,int b,int c){}
            });
            // The tapped button's own label becomes the text and is also put into the edit field.
            View.OnClickListener btn_listener = new View.OnClickListener(){
                @Override public void onClick(View v){
                    Button b = (Button)v;
                    String t = b.getText().toString();
                    editText.setText(t);
                    lr.text = t;
                    gen();
                }
            };
            int btns[]={R.id.buttonHeart,R.id.buttonStar,R.id.buttonCircle,R.id.buttonSpade};
            for(int id:btns){
                dialog.findViewById(id).setOnClickListener(btn_listener);
            }
            // H GAP
            SeekBar seekBarHgap=dialog.findViewById(R.id.seekBarHgap);
            seekBarHgap.setMax(1000);
            // Gap sliders: 0..1000 covers 0 to 100. Example: gapH = 25 gives progress 250.
            seekBarHgap.setProgress((int)(1000f*lr.gapH/100f));
            seekBarHgap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lr.gapH = 100f*s.getProgress()/1000f;
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // V GAP
            SeekBar seekBarVgap=dialog.findViewById(R.id.seekBarVgap);
            seekBarVgap.setMax(1000);
            seekBarVgap.setProgress((int)(1000f*lr.gapV/100f));
            seekBarVgap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lr.gapV = 100f*s.getProgress()/1000f;
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // H OFS
            SeekBar seekBarHofs=dialog.findViewById(R.id.seekBarHofs);
            seekBarHofs.setMax(1000);
            // Horizontal offset ranges from -fontSize to +fontSize, with progress 500 at zero.
            // Example: fontSize 64 and progress 750 give 2*64*0.75 - 64 = 32. The range is read
            // from fontSize when dragging stops.
            seekBarHofs.setProgress((int)(1000f*(lr.OfsH+lr.fontSize)/(2f*lr.fontSize)));
            seekBarHofs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lr.OfsH = 2f*lr.fontSize*s.getProgress()/1000f - lr.fontSize;
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // V OFS
            SeekBar seekBarVofs=dialog.findViewById(R.id.seekBarVofs);
            seekBarVofs.setMax(1000);
            // Vertical offset ranges over -256..256; progress 500 gives 0 and 1000 gives 256.
            seekBarVofs.setProgress((int)(1000f*(lr.OfsV+256f)/512f));
            seekBarVofs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lr.OfsV = 512f*s.getProgress()/1000f - 256f;
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Font Size
            SeekBar seekBarFontSize=dialog.findViewById(R.id.seekBarFontSize);
            seekBarFontSize.setMax(1000);
            // Font size ranges over 8..512: progress 0 gives 8, 500 gives 260, and 1000 gives 512.
            seekBarFontSize.setProgress((int)(1000f*(lr.fontSize-8f)/504f));
            seekBarFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lr.fontSize = 8f + 504f*s.getProgress()/1000f;
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Drop partial
            final CheckBox checkBoxDropPartial=dialog.findViewById(R.id.checkBoxDropPartial);
            checkBoxDropPartial.setChecked(lr.dropPartial);
            checkBoxDropPartial.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    boolean b=checkBoxDropPartial.isChecked();
                    if(b==lr.dropPartial) return;
                    lr.dropPartial = b;
                    gen();
                }
            });
            // Flip H
            final CheckBox checkBoxFlipH=dialog.findViewById(R.id.checkBoxFlipH);
            checkBoxFlipH.setChecked(lr.flipH);
            checkBoxFlipH.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    lr.flipH = checkBoxFlipH.isChecked();
                    gen();
                }
            });
            // Flip V
            final CheckBox checkBoxFlipV=dialog.findViewById(R.id.checkBoxFlipV);
            checkBoxFlipV.setChecked(lr.flipV);
            checkBoxFlipV.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    lr.flipV = checkBoxFlipV.isChecked();
                    gen();
                }
            });
            // Staggered
            final CheckBox checkBoxStaggered=dialog.findViewById(R.id.checkBoxStaggered);
            checkBoxStaggered.setChecked(lr.staggered);
            checkBoxStaggered.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    lr.staggered = checkBoxStaggered.isChecked();
                    gen();
                }
            });
        }else if(obj instanceof Gradient.LinePic){
            final Gradient.LinePic lr = (Gradient.LinePic)obj;
            // Waits for a render already under way to end before bmW, bmH, pw and ph are read for
            // the slider ranges below, so they are not read while that render may still be writing
            // them.
            if(thread!=null&&thread.isAlive()){
                try{
                  thread.join();
                }catch(InterruptedException e){
                  e.printStackTrace();
                }        
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            dialog = (LinearLayout) inflater.inflate(R.layout.gradient_edit_photo_adj, null);
            final SeekBar seekBarW=dialog.findViewById(R.id.seekBarW);
            // Width
            SeekBar seekBarWidth=dialog.findViewById(R.id.seekBarWidth);
            seekBarWidth.setMax(2000);
            seekBarWidth.setProgress(lp_D2Progress(lr));
            seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lp_Progress2D(lr,s.getProgress());
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Alpha
            SeekBar seekBarAlpha=dialog.findViewById(R.id.seekBarAlpha);
            seekBarAlpha.setMax(255);
            seekBarAlpha.setProgress(lr.alpha);
            seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lr.alpha = (short)s.getProgress();
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Left / top offset
            final SeekBar seekBarL=dialog.findViewById(R.id.seekBarL);
            // The left offset's maximum is bmW - pw, so pl + pw stays within the picture width.
            // Example: bmW 1000 and pw 400 allow pl from 0 to 600. The top offset does the same
            // with bmH - ph.
            seekBarL.setMax(lr.bmW-lr.pw);
            seekBarL.setProgress(lr.pl);
            seekBarL.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lr.pl = (short)s.getProgress();
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            final SeekBar seekBarT=dialog.findViewById(R.id.seekBarT);
            seekBarT.setMax(lr.bmH-lr.ph);
            seekBarT.setProgress(lr.pt);
            seekBarT.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lr.pt = (short)s.getProgress();
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });

            final CheckBox checkBoxKeepAspectRatio=dialog.findViewById(R.id.checkBoxKeepAspectRatio);
            checkBoxKeepAspectRatio.setChecked(lr.keepAspectRatio);

            final LinearLayout llZoom=dialog.findViewById(R.id.llZoom);
            // With keepAspectRatio the single zoom slider is shown; without it, the separate width
            // and height sliders are shown.
            Util.set_vi(llZoom,lr.keepAspectRatio);
            final LinearLayout llWH=dialog.findViewById(R.id.llWH);
            Util.set_vi(llWH, !lr.keepAspectRatio);
            checkBoxKeepAspectRatio.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    lr.keepAspectRatio = checkBoxKeepAspectRatio.isChecked();
                    Util.set_vi(llZoom, lr.keepAspectRatio);
                    Util.set_vi(llWH, !lr.keepAspectRatio);
                    gen();
                }
            });

            // Zoom
            int max = lr.bmW;
            final SeekBar seekBarZoom=dialog.findViewById(R.id.seekBarZoom);
            seekBarZoom.setMax(max);
            seekBarZoom.setProgress(lr.pw);
            seekBarZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    int p = s.getProgress();
                    if(p==0) p=1;
                    lr.pw = (short)p;
                    gen();
                    tiv.postDelayed(new Runnable(){
                        @Override public void run(){
                            seekBarL.setMax(lr.bmW-lr.pw);
                            seekBarT.setMax(lr.bmH-lr.ph);
                        }
                    },3000);
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Width
            seekBarW.setMax(lr.bmW);
            seekBarW.setProgress(lr.pw);
            seekBarW.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    int p = s.getProgress();
                    if(p==0) p=1;
                    lr.pw = (short)p;
                    seekBarL.setMax(lr.bmW-lr.pw);
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Height
            SeekBar seekBarH=dialog.findViewById(R.id.seekBarH);
            seekBarH.setMax(lr.bmH);
            seekBarH.setProgress(lr.ph);
            seekBarH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    int p = s.getProgress();
                    if(p==0) p=1;
                    lr.ph = (short)p;
                    seekBarT.setMax(lr.bmH-lr.ph);
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });

            ImageView iv = dialog.findViewById(R.id.imageViewPic);
            // Tapping the picture opens a chooser. onActivityResult handles the REQ_DOC and
            // REQ_PICK results by setting the selected LinePic's uri and resetting its crop.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { JpgEditActivity.choose_image(GradientEditActivity.this,null); }
            });
            // Flip H
            final CheckBox checkBoxFlipH=dialog.findViewById(R.id.checkBoxFlipH);
            checkBoxFlipH.setChecked(lr.flipH);
            checkBoxFlipH.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    lr.flipH = checkBoxFlipH.isChecked();
                    gen();
                }
            });
            // Flip V
            final CheckBox checkBoxFlipV=dialog.findViewById(R.id.checkBoxFlipV);
            checkBoxFlipV.setChecked(lr.flipV);
            checkBoxFlipV.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    lr.flipV = checkBoxFlipV.isChecked();
                    gen();
                }
            });
            
            
        }else if(obj instanceof Gradient.LineGrid){
            final Gradient.LineGrid lr = (Gradient.LineGrid)obj;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            dialog = (LinearLayout) inflater.inflate(R.layout.gradient_edit_line_grid, null);

            LinearLayout llFGcolor =dialog.findViewById(R.id.llFGcolor);
            color_sel = new ColorSel(this,JpgEditActivity.REQ_COLOR,false,"gradient_colors");
            llFGcolor.addView(color_sel.top);

            // Foreground Color
            color_sel.set_current(lr.fg);
            color_sel.setOnClickListener(new ColorSel.OnClickListener(){
                @Override public void onClick(int fg){
                    if(lr.fg==fg) return;
                    lr.fg = fg;
                    gen();
                }
            },false);
            // Width
            SeekBar seekBarWidth=dialog.findViewById(R.id.seekBarWidth);
            seekBarWidth.setMax(LPmaxProgress);
            seekBarWidth.setProgress(lp_D2Progress(lr));
            seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lp_Progress2D(lr,s.getProgress());
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Rows
            EditText editTextRow=dialog.findViewById(R.id.editTextRow);
            // Row and column counts come from text fields. An empty field is ignored, so the count
            // keeps its last value while the user retypes it.
            editTextRow.setText(Integer.toString(lr.rowN));
            editTextRow.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s){
                    String strN = s.toString();
                    if(strN.length()==0) return;
                    lr.rowN = Integer.parseInt(strN);
                    gen();
                }
                public void beforeTextChanged(CharSequence s,int start,int count,int after){}
                public void onTextChanged(CharSequence s,int start,int before,int count){}
            });
            // Columns
            EditText editTextCol=dialog.findViewById(R.id.editTextCol);
            editTextCol.setText(Integer.toString(lr.colN));
            editTextCol.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s){
                    String strN = s.toString();
                    if(strN.length()==0) return;
                    lr.colN = Integer.parseInt(strN);
                    gen();
                }
                public void beforeTextChanged(CharSequence s,int start,int count,int after){}
                public void onTextChanged(CharSequence s,int start,int before,int count){}
            });
        }else if(obj instanceof Gradient.LineStripe){
            final Gradient.LineStripe lr = (Gradient.LineStripe)obj;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            dialog = (LinearLayout) inflater.inflate(R.layout.gradient_edit_line_stripe, null);

            LinearLayout llFGcolor =dialog.findViewById(R.id.llFGcolor);
            color_sel = new ColorSel(this,JpgEditActivity.REQ_COLOR,false,"gradient_colors");
            llFGcolor.addView(color_sel.top);

            // Foreground Color
            color_sel.set_current(lr.fg);
            color_sel.setOnClickListener(new ColorSel.OnClickListener(){
                @Override public void onClick(int fg){
                    if(lr.fg==fg) return;
                    lr.fg = fg;
                    gen();
                }
            },false);
            // Width
            SeekBar seekBarWidth=dialog.findViewById(R.id.seekBarWidth);
            seekBarWidth.setMax(LPmaxProgress);
            seekBarWidth.setProgress(lp_D2Progress(lr));
            seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lp_Progress2D(lr,s.getProgress());
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });
            // Gap
            SeekBar seekBarGap=dialog.findViewById(R.id.seekBarGap);
            seekBarGap.setMax(2048);
            // The slider measures the total gap over all stripes: progress = 2048 * gapLen *
            // stripeN. Example: with 10 stripes, progress 1024 gives gapLen = 1024/2048/10 = 0.05.
            seekBarGap.setProgress((int)(2048f*lr.gapLen*lr.stripeN));
            seekBarGap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override public void onStopTrackingTouch(SeekBar s){
                    lr.gapLen = s.getProgress()/2048f/lr.stripeN;
                    // A floor of 0.0001 keeps gapLen above zero when the slider sits at 0.
                    if(lr.gapLen<0.0001) lr.gapLen=0.0001f;
                    gen();
                }
                @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
                @Override public void onStartTrackingTouch(SeekBar s){}
            });

            // Stripes
            EditText editTextStripes=dialog.findViewById(R.id.editTextStripes);
            editTextStripes.setText(Integer.toString(lr.stripeN));
            editTextStripes.addTextChangedListener(new TextWatcher(){
                public void afterTextChanged(Editable s){
                    String strN = s.toString();
                    if(strN.length()==0) return;
                    int n = Integer.parseInt(strN);
                    // Stripe counts of zero or less are ignored. This also keeps stripeN usable as
                    // the divisor in the gap slider.
                    if(n<=0) return;
                    lr.stripeN = n;
                    gen();
                }
                public void beforeTextChanged(CharSequence s,int start,int count,int after){}
                public void onTextChanged(CharSequence s,int start,int before,int count){}
            });
        }


        // Attaches the panel above the image; requestLayout makes the container re-measure with
        // the new child.
        if(dialog!=null){
            edit_top_view.addView(dialog);
            edit_top_view.requestLayout();
        }
    }

    /**
     * Panel for the gradient-wide outlinesShrink object. It opens only when no other panel is
     * shown and the object exists. It has colour, slope and base like the other panels, plus an
     * integer width.
     */
    void showDialogOutlines(){
        final Gradient.OutlinesShrink lp = grad.outlinesShrink;
        if(dialog!=null||lp==null) return;
        Util.set_vi(ll_bg, false);
        set_scrollViewTool(false);
        color_sel = new ColorSel(this,JpgEditActivity.REQ_COLOR,false,"gradient_colors");

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        dialog = (LinearLayout) inflater.inflate(R.layout.gradient_edit_outlines_shrink, null);


        LinearLayout llFGcolor =dialog.findViewById(R.id.llFGcolor);

        llFGcolor.addView(color_sel.top);

        // Foreground Color
        color_sel.set_current(lp.fg);
        color_sel.setOnClickListener(new ColorSel.OnClickListener(){
            @Override public void onClick(int fg){
                if(lp.fg==fg) return;
                lp.fg = fg;
                gen();
            }
        },false);

        // Slope
        SeekBar seekBarSlope=dialog.findViewById(R.id.seekBarSlope);
        seekBarSlope.setMax(1000);
        seekBarSlope.setProgress((int)(lp.v*1000f/5f));
        seekBarSlope.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onStopTrackingTouch(SeekBar s){
                float v = s.getProgress()*5f/1000f;
                if(v==lp.v) return;
                lp.v = v; gen();
            }
            @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
            @Override public void onStartTrackingTouch(SeekBar s){}
        });
        // Base
        SeekBar seekBarBase=dialog.findViewById(R.id.seekBarBase);
        seekBarBase.setMax(1000);
        seekBarBase.setProgress((int)(lp.base*1000f));
        seekBarBase.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onStopTrackingTouch(SeekBar s){
                float v = s.getProgress()/1000f;
                if(v==lp.base) return;
                lp.base = v; gen();
            }
            @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
            @Override public void onStartTrackingTouch(SeekBar s){}
        });        
        // Width
        SeekBar seekBarWidth=dialog.findViewById(R.id.seekBarWidth);
        seekBarWidth.setMax(128);
        // The width slider is offset by one: progress 0..128 covers d from 1 to 129. Example: d =
        // 5 gives progress 4.
        seekBarWidth.setProgress((int) lp.d - 1);
        seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onStopTrackingTouch(SeekBar s){
                lp.d = s.getProgress()+1;
                gen();
            }
            @Override public void onProgressChanged(SeekBar s,int p, boolean fromUser){}
            @Override public void onStartTrackingTouch(SeekBar s){}
        });

        if(dialog!=null){
            edit_top_view.addView(dialog);
            edit_top_view.requestLayout();
        }
    }


    /**
     * Removes the current panel and restores the tool strip and background colour row. It does
     * nothing when no panel is showing, so it is safe to call twice. Clearing dialog lets
     * showDialog open the next panel.
     */
    void hideDialog(){
      if(dialog==null) return;
      edit_top_view.removeView(dialog);
      dialog = null;
      set_scrollViewTool(true);;
      Util.set_vi(ll_bg, true);
    }

    @Override
    protected void onActivityResult(int req,int res,Intent d) {
        // Results without data are dropped, including cancelled picks.
        if(d==null) return;

        // Request codes: REQ_COLOR is the object color picker, REQ_COLOR_BG the background color,
        // REQ_DOC a document pick, REQ_PICK a path from the in-app picker.
        if(req==JpgEditActivity.REQ_COLOR){
            // Color
            int col = d.getIntExtra(RGBColorActivity.COLOR,0);
            if(color_sel!=null) color_sel.insertColor(col);
        }else if(req==JpgEditActivity.REQ_COLOR_BG){
            // Color
            int col = d.getIntExtra(RGBColorActivity.COLOR,0);
            if(color_sel_bg!=null) color_sel_bg.insertColor(col);
        }else if(req==JpgEditActivity.REQ_DOC||req==JpgEditActivity.REQ_PICK){
          if(res == RESULT_OK){
            Uri uri = null;
            if(req==JpgEditActivity.REQ_DOC){
                uri = d.getData();
                // A persistable read permission keeps the document URI readable after the app
                // restarts, since the URI is stored in the gradient state.
                getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else{
                String path = d.getStringExtra(GalleryActivity.PickPic);
                // Paths shorter than two characters are rejected as no selection.
                if(path==null||path.length()<2) return;
                uri=Uri.parse(path);
            }
            if(uri==null) return;

            if(fv.selected_obj!=null){
                if(fv.selected_obj.type==Gradient.LinePicGr){
                    Gradient.LinePic lr = (Gradient.LinePic)fv.selected_obj;
                    lr.uri = uri.toString();
                    // Crop position and width are reset to 0 for the new picture. After the
                    // render, the sliders below are set to the picture's full size.
                    lr.pt = 0;
                    lr.pl = 0;
                    lr.pw = 0;
                    // Called directly rather than through gen(), so the render has finished before
                    // bmW and bmH are read for the sliders below. A background render is stopped
                    // first, so the two do not draw into tmp at once.
                    stop_thread();
                    gen_();

                    // findViewById returns null when the open panel lacks a control, hence the
                    // checks before each slider is reset.
                    SeekBar seekBarZoom=dialog.findViewById(R.id.seekBarZoom);
                    if(seekBarZoom!=null){
                      seekBarZoom.setMax(lr.bmW);
                      seekBarZoom.setProgress(lr.bmW);
                    }
                    SeekBar seekBarW=dialog.findViewById(R.id.seekBarW);
                    if(seekBarW!=null){
                      seekBarW.setMax(lr.bmW);
                      seekBarW.setProgress(lr.bmW);
                    }
                    SeekBar seekBarH=dialog.findViewById(R.id.seekBarH);
                    if(seekBarH!=null){
                      seekBarH.setMax(lr.bmH);
                      seekBarH.setProgress(lr.bmH);
                    }
                }            
            }
          }
        }
    }

    @Override
    public void onBackPressed() {
      // The caller's own intent is reused to carry the result. The first object's colour is saved
      // as the default for next time.
      Intent i = getIntent();
      i.putExtra(STATE,grad.state());
      setResult(RESULT_OK, i);

      if(grad.arr.size()>0){
        def.gradient_fg = grad.arr.get(0).fg;
        def.save(this);
      }
      // The render thread is stopped before finish, so no render copies into bm after the activity
      // ends.
      stop_thread();
      finish();
    }

    /**
     * Turns gestures on the overlay into fv calls: onDown claims the gesture when fv.onDown hits
     * something, and a confirmed single tap goes to fv.single_tap.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
        @Override public boolean onDown(MotionEvent e) {
          float x = e.getX();
          float y = e.getY();
          // The value returned here is what the detector reports for ACTION_DOWN, and so what the
          // touch listener returns. Returning true keeps the rest of the gesture coming to the
          // overlay; super.onDown returns false.
          if(fv.onDown(x,y)) return true;
          return super.onDown(e);
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
          return super.onSingleTapUp(e);
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
          float x = e.getX();
          float y = e.getY();
          return fv.single_tap(x,y);
        }

    }

    /**
     * Moves the selected object one z step (+1 raise, -1 lower) and re-sorts. raise_lower is set
     * only for this sort, so the moved object goes past others already at its new z. It is then
     * cleared on all objects so that later sorts are not affected.
     */
    void raise_lower_selected(byte val){
        Gradient.Base obj = fv.selected_obj;
        if(obj==null) return;

        obj.z+=val;
        obj.raise_lower = val;
        sort_by_z();

        for(Gradient.Base o:grad.arr) o.raise_lower=0;

        gen();
    }

    public void onClickOther(View v){
        int id = v.getId();
        // The tools dialog is dismissed before the action runs, so a panel opened by the action is
        // not covered by it.
        otherToosDialog.dismiss();

        switch(id){
        case R.id.buttonEditOutlinesShrink:{
            showDialogOutlines();
        }break;
        case R.id.buttonDelOutlinesShrink:{
            // Dropping outlinesShrink needs a re-render to remove its effect from the picture.
            grad.outlinesShrink = null;
            gen();
        }break;
        case R.id.buttonLower:{
            raise_lower_selected((byte)-1);
        }break;
        case R.id.buttonRaise:{
            raise_lower_selected((byte)1);
        }break;
        case R.id.buttonSaveToMenu:{
            // A confirmation message is shown only when GradientStore.add reports success.
            if(GradientStore.add(this,grad)) Util.msg(this,R.string.Saved);
        }break;
        case R.id.buttonEditGradientMenu:{
            Intent intent = new Intent(this,GradientStoreActivity.class);
            startActivity(intent);
        }break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Volume, plus/minus, numpad and zoom keys zoom the image, and the press is consumed so
        // the system does not act on it.
        switch(keyCode){
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_EQUALS:
        case KeyEvent.KEYCODE_PLUS:
        case KeyEvent.KEYCODE_NUMPAD_ADD:
        case KeyEvent.KEYCODE_ZOOM_IN:
        {
            tiv.zoomIn();
            return(true);
        }
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_MINUS:
        case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
        case KeyEvent.KEYCODE_ZOOM_OUT:
        {
            tiv.zoomOut();
            return(true);
        }
        }
        return(super.onKeyDown(keyCode,event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key releases are consumed too, matching the presses handled in onKeyDown.
        switch(keyCode){
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            return(true);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle b){
      super.onSaveInstanceState(b);
      // The gradient state and the shape's outlines are saved. onCreate reads them back from the
      // same STATE and OUTLINES keys.
      if(grad==null) return;
      b.putString(STATE,grad.state());
      b.putString(OUTLINES,outlines);
    }

    /**
     * Builds the add-object menu. page_len is found by walking Gradient.ivs until the first id
     * missing from the layout. ls is filled once with gradients 1..MAX_BUILTIN. The page buttons
     * step page_ofs by page_len. Example: page_len 6 and 20 gradients give offsets 0, 6, 12, 18;
     * Next is hidden at 18 because 18 + 6 ≥ 20, and Prev clamps at 0.
     */
    void openGradientEditMenu(){
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        menu_top = Gradient.gr_iv_list(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(menu_top);
        dialog_menu = builder.create();

        buttonPrevPage = menu_top.findViewById(R.id.buttonPrevPage);
        buttonNextPage = menu_top.findViewById(R.id.buttonNextPage);

        page_len=0;
        for(int id:Gradient.ivs){
            if((menu_top.findViewById(id))==null) break;
            page_len++;
        }

        w = Util.dp2px(this,100);
        h = Util.dp2px(this,100);

        if(ls==null){
            ls=new ArrayList<Gradient>();
            for(int i=1;i<=Gradient.MAX_BUILTIN;i++){
                Gradient g = Gradient.create(i,fg,bg,w,h);
                ls.add(g);
            }
        }

        disp_page();
        // Buttons
        View.OnClickListener listener = new View.OnClickListener(){
            @Override public void onClick(View v){
                int id=v.getId();
                switch (id){
                case R.id.buttonPrevPage:{
                    page_ofs -= page_len;
                    if(page_ofs<0) page_ofs = 0;
                }break;
                case R.id.buttonNextPage:{
                    int new_ofs = page_ofs + page_len;
                    // The offset only advances when the next page starts inside the list, so it
                    // never points past the end.
                    if(new_ofs<ls.size()){
                        page_ofs = new_ofs;
                    }
                }break;
                }
                disp_page();
            }
        };
        buttonPrevPage.setOnClickListener(listener);
        buttonNextPage.setOnClickListener(listener);
        dialog_menu.show();
    }    
    /**
     * Shows the thumbnails for the current page. Slots past the end of ls are hidden. Each visible
     * slot gets a new w×h bitmap filled with bg, and its gradient is drawn on its own thread,
     * invalidating the ImageView on the UI thread when done. The page buttons are shown only where
     * moving is possible.
     */
    void disp_page(){
        Util.set_vi(buttonPrevPage,page_ofs>0);
        Util.set_vi(buttonNextPage,(page_ofs+page_len)<ls.size());

        for(int i=0;i<page_len;i++){
            final ImageView iv = menu_top.findViewById(Gradient.ivs[i]);
            int idx = page_ofs+i;
            if(idx>=ls.size()){
                Util.set_vi(iv, false);
                continue;
            }
            Util.set_vi(iv, true);
            final Gradient g = ls.get(idx);
            Bitmap bm = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
            if(i>=Gradient.ivs.length) continue;
            iv.setImageBitmap(bm);
            bm.eraseColor(bg);

            final Canvas c = new Canvas(bm);
            if(g!=null){
                if(polys!=null){
                    // The outline is scaled from W×H down to the thumbnail. Example: W = 512 and w
                    // = 300 px scale x by about 0.586.
                    g.set_bm_poly(w,h,Gradient.scale_polys(polys,(float)w/W,(float)h/H));
                }else{
                    g.set_bm(w,h,null);
                }

                new Thread(new Runnable(){
                    @Override public void run(){
                        g.draw(GradientEditActivity.this,c,null,0,0);
                        GradientEditActivity.this.runOnUiThread(new Runnable(){
                            @Override public void run(){ iv.invalidate(); }
                        });
                    }
                }).start();
            }
            // Picking a thumbnail adds a default object of that gradient's id to grad, re-renders,
            // and closes the menu. The references to the menu are cleared so that the next opening
            // builds it again.
            iv.setOnClickListener(l->{
                grad.add_default(g.id,0.5f,lpW,lpH);
                gen();
                dialog_menu.dismiss();
                dialog_menu=null;
                menu_top = null;
            });
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        settings.stop_check();
    }

}
