/*
 * Base type for the editable objects drawn on a FilterView, keeping an axis-aligned bounding box
 * (x0, y0, w, h) whose far corner x1, y1 is derived from it. Subclasses override the no-op hooks
 * for regeneration, flipping, rotation and state strings. A rotation that is not a right angle
 * creates a PolySel outline seeded from the box corners; after that, rotation, moves, outline
 * text, copying and destruction go through the outline, and the box is copied back from it. The
 * static methods build the orientation menu and handle its buttons, tracking the cumulative angle
 * in the activity's current_angle. The float formatting helpers produce compact decimal or exact
 * hex text.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;

class Obj {
    /**
     * set() raises any smaller width or height to this value, so a zero or negative size becomes
     * 1.
     */
    final static int MIN_WH = 1; // minimum width, height
    /**
     * Type codes stored in type; getGradient switches on some of them to pick the subclass cast.
     */
    static final byte TypeText = 1;
    static final byte TypeMRect = 2;
    static final byte TypeLine = 3;
    static final byte TypeBlur = 4;
    static final byte TypeImageStamp = 5;
    static final byte TypeOval = 6; 
    static final byte TypePolySel = 7;

    static final byte TypeColorAdjPolySel = 8; // Color Adjust PolySel
    static final byte TypeSelWin = 9; // Select Window

    static final byte TypeFreeHand = 10; // free hand draw
    static final byte TypeBlurOut = 11;

    static final byte TypeMesh = 12;
    static final byte TypePGColorAdj = 13;
    static final byte TypeShadow = 14;
    static final byte TypeGroup = 15;

    static final byte TypeMBitmap = 16; // multi bitmap
    
    static final byte TypeHeadshot = 17;
    
    Obj(FilterView fv, byte type) {
        this.fv = fv;
        this.type = type;
    }

    boolean selectable = true;
    boolean hidden;
    boolean move_gen = false;

    /**
     * Stays null until the first rotation that is not a right angle; while set, it takes over
     * moving, outline text, copying and destruction.
     */
    PolySel opolySel; 

    short z;
    /**
     * Holds the increment from the last adj_z call, which may be negative.
     */
    short raise_lower;
    Group group;
    FilterView fv;
    byte type;
    int color;

    /**
     * x1 and y1 are derived, so any change to x0, y0, w or h must be followed by update_xy1.
     */
    float x0, y0;
    float x1, y1;
    float w, h;

    void update_xy1() {
        x1=x0+w;
        y1=y0+h;
    }
    /**
     * Example: set(10, 20, 0, 5) stores w=1, h=5 and derives x1=11, y1=25.
     */
    void set(float x0, float y0, float width, float height, boolean modify0) {
        if (width<MIN_WH) width=MIN_WH;
        if (height<MIN_WH) height=MIN_WH;
        this.x0 = x0; this.y0 = y0;
        this.w = width; this.h = height;
        update_xy1();
    }
    void set(float x0, float y0, float width, float height) {set(x0, y0, width, height, true);}
    void init(float x0, float y0, float width, float height, byte type) {
        set(x0, y0, width, height);
        this.type = type;
    }

    /**
     * Places the top-left corner at (x, y) and passes the same arguments to the outline, if one
     * exists.
     */
    void move(float x, float y, boolean allow_gen) {
        x0 = x; y0 = y;
        update_xy1();
        if (opolySel != null)
            opolySel.move(x, y, allow_gen);
    }

    /**
     * Example: with w=100 and h=40, centering on (50, 50) puts the top-left at (0, 30).
     */
    void moveCenter(float cx, float cy, boolean allow_gen) {
        float x=cx-w/2;
        float y=cy-h/2;
        move(x, y, allow_gen);
    }

    /**
     * Corners run top-left, top-right, bottom-right, bottom-left, which is the order used to seed
     * the rotation outline.
     */
    ArrayList<PointF> bbox2pts() {
        ArrayList<PointF> pts = new ArrayList<>();
        pts.add(new PointF(x0, y0));
        pts.add(new PointF(x1, y0));
        pts.add(new PointF(x1, y1));
        pts.add(new PointF(x0, y1));
        return pts;
    }

    boolean canShrinkGrow() {
        return false;
    }
    boolean shrinkGrow(float px, boolean grow, boolean test) { return false; }

    String selState() {return "";}
    void selStateParse(String[] words) {}

    boolean gen(String event_name) {
        return true;
    }
    
    void flipLeftRight() {}
    void flipUpDown() {}
    void rotate(short degree) {}
    void stop_thread(String msg) {}
    boolean rotate(short degree, float rotation_origin_x, float rotation_origin_y) {return false;}

    /**
     * stop_thread runs before any geometry changes. On the first call a right-angle turn only
     * adjusts the box; otherwise the outline is built from the current corners and bounds. Once it
     * exists, every later rotation goes through it, even multiples of 90.
     */
    void rectObjRotate(short angle, float cx, float cy) {
        stop_thread("rectObjRotate "+this);
        if (opolySel==null) { // 第一次
            if (rectRotate90(angle)) {
                gen("rectObjRotate");
                return;
            }
            opolySel=new PolySel(fv);
            opolySel.pts=bbox2pts();
            opolySel.obj=this;    
            opolySel.x0 = x0;  opolySel.y0 = y0; opolySel.x1 = x1; opolySel.y1 = y1;
            opolySel.w=w;
            opolySel.h=h;
        }
        // The outline recomputes its bounds after rotating, and those bounds become this object's
        // box.
        opolySel.rotate(angle, cx, cy);
        w=opolySel.w;
        h=opolySel.h;
        x0 = opolySel.x0; 
        x1 = opolySel.x1; 
        y0 = opolySel.y0; 
        y1 = opolySel.y1; 
        gen("Obj rectObjRotate");
    }
    
    /**
     * Recentering is needed because rectRotate90 swaps w and h while keeping x0, y0. Example: box
     * 0..100 by 0..40 has center (50, 20); after the swap it spans 0..40 by 0..100, and moveCenter
     * moves x0, y0 to (30, -30).
     */
    void rectObjRotate(short angle) { // centered rotate
        float bbox_cx=(x0+x1) / 2;
        float bbox_cy=(y0+y1) / 2;
        rectObjRotate(angle, bbox_cx, bbox_cy);
        moveCenter(bbox_cx, bbox_cy, true);
        fv.checkModified();
    }
     
    // 如果angle为90度的倍数，交换width,height
    boolean rectRotate90(short angle) {
        // Multiples of 180 (0, 180, -180, 360) leave the box unchanged and still count as handled.
        if (angle%180==0) return true;
        // 必须是+-90度...
        if (angle%90!=0) 
            return false;

        float temp=w;
        w=h; h=temp;

        x1 = x0 + w;
        y1 = y0 + h;
        gen("Obj rectRotate90");
        return true;
    }
    
    static void dispObjOrientMenu(final JpgEditActivity act) {
        final FilterView filterView=act.filterView;
        // Nothing happens while the toolbar is hidden, while the menu is already open, or without
        // a selection.
        if (act.llTB.getVisibility() == View.GONE) return;
        if (act.viewObjOrientMenu != null)
            return;

        if (filterView.selected_obj == null) {
            Util.msg(act, R.string.SelectObjectFirst);
            return;
        }

        // The slider position is always relative to the object's orientation when the menu opens.
        act.current_angle = 0;

        final Obj obj = filterView.selected_obj;

        act.set_llTB(false);
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout llOrient = (LinearLayout) inflater.inflate(R.layout.jpg_edit_obj_orientation, null);
        act.viewObjOrientMenu = llOrient;
        act.llTop.addView(act.viewObjOrientMenu);
        final SeekBar sb_rotate = llOrient.findViewById(R.id.seekBarRotate);
        // Progress 0..1000 maps linearly to 0..360 degrees.
        sb_rotate.setMax(1000);
        sb_rotate.setProgress(0);

        sb_rotate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            // Rotation is applied only on release, by the difference from the last absolute angle.
            // Example: progress 250 gives 250*360/1000 = 90; with current_angle 30, the object
            // turns by 60.
            public void onStopTrackingTouch(SeekBar arg0) {
                short deg=(short) (arg0.getProgress() * 360 / 1000);
                short real_angle=(short) (deg - act.current_angle);
                act.current_angle = deg;

                obj.rotate(real_angle);
                filterView.invalidate();
            }

            public void onProgressChanged(SeekBar arg0, int arg1,
                boolean arg2) {      
            }
        });

        act.llTop.requestLayout();
    }

    public static void onClickObjOrientMenu(JpgEditActivity act, View view) {
        FilterView filterView=act.filterView;
        Obj obj=filterView.selected_obj;
        if (obj==null) {
            act.hideObjOrientMenu();
            return;
        }
        SeekBar sb_rotate = act.viewObjOrientMenu.findViewById(R.id.seekBarRotate);

        switch (view.getId()) {
        case R.id.buttonFlipLeftRight:
            obj.flipLeftRight();
            break;
        case R.id.buttonFlipUpDown :
            obj.flipUpDown(); 
            break;
        case R.id.buttonOK:
            act.hideObjOrientMenu();
            filterView.checkModified();
            break;
        case R.id.buttonRotate90:
            // The button keeps current_angle and the slider in step. Example: 0 + 90 gives
            // progress 90*1000/360 = 250.
            act.current_angle += 90;
            obj.rotate((short) 90);
            sb_rotate.setProgress(act.current_angle * 1000 / 360);
            break;
        case R.id.buttonRotateM90:
            act.current_angle -= 90;
            obj.rotate((short) -90);
            sb_rotate.setProgress(act.current_angle * 1000 / 360);
            break;
        }
        filterView.invalidate();
    }

    /**
     * Called when the object is deleted from the editor, before onDestory. Subclasses that hold
     * links to other objects (group members, shadow copies) or affect the base image undo them
     * here; a plain object has nothing to undo.
     */
    void onDelete() {}

    /**
     * The base object owns no resources except its outline.
     */
    void onDestory() {
        if (opolySel != null) {
            opolySel.onDestory();
        }
    }

	String get_outlines(float v_dx, float v_dy) { 
		if (opolySel ==null)
			return "";
		return opolySel.get_outlines(v_dx, v_dy);
	}

    /**
     * Euclidean distance from the point to the box center. Example: box 0..10 by 0..10 and point
     * (8, 9) give sqrt(9 + 16) = 5.
     */
    float distance(PointF v_point) {
        float rx = (x0 + x1) / 2;
        float ry = (y0 + y1) / 2;
        float dx = v_point.x - rx;
        float dy = v_point.y - ry;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    RectF get_bbox() { return new RectF(x0, y0, x1, y1); }
    void adj_z(short z_inc) { z+=z_inc; raise_lower= z_inc; }

    String state(boolean hex) {
         return null;
    }
    static String b2str(boolean b) {
        return (b)? "t":"f";
    }
    /**
     * True only for a member of a group whose gradient reports that it does not need outlines.
     */
    boolean group_grad() {
        if (group==null) return false;
        if (group.grad==null) return false;
        return !group.grad.needOutlines();
    }

    /**
     * The casts depend on type matching the actual subclass; every type other than oval, rectangle
     * and group has no gradient.
     */
    Gradient getGradient() {
        switch (type) {
        case TypeOval: return ((Oval)this).grad; 
        case TypeMRect: return ((MRect)this).grad;
        case TypeGroup: return ((Group)this).grad;
        }
        return null;
    }
        
    /**
     * Without an outline there is nothing to copy, so null is returned.
     */
    Obj copyPS(float dx, float dy) {
        if (opolySel !=null) {
            return opolySel.copyPS(dx, dy);
        }
        return null;
    }
    
    /**
     * Example: Float.toString(2.0f) is "2.0", trimmed to "2"; "1.5" has no trailing zero and is
     * kept.
     */
    static String f2strTrim(float f1) {
        String a=Float.toString(f1);
        int i1=a.length();
        // check的是最后一个字母, .0000时 小数部分 4个0通过, 到.才no, 此时长度现在才从4->3
        while (a.charAt(i1-1)=='0') i1--; // 4个0通过, 
        if (a.charAt(i1-1)=='.') i1--; // . 通过后长度从4->3
        a=a.substring(0,i1);
        return a;
    }

    /**
     * Hex gives the exact raw bits (1.0f becomes "3f800000"); the decimal form is shorter and
     * rounded.
     */
    static String fstr(float f, boolean save_hex) {
        if (save_hex) 
            return ftohex(f);        
        else 
            return f2strTrim(f);
    }

    static String ftohex(float r) {
        return Integer.toHexString(Float.floatToRawIntBits(r));
    }
    
    void editBoundary() {
        EditPos.editBoundary(this);
    }
    void editPos() {
        EditPos.editPosWH(this);
    }
}
