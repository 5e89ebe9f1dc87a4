/*
 * Copies, cuts and pastes drawing objects through the system clipboard as a text bundle marked
 * with the ACEDIT key. Copying flattens the selection with traverse and writes each object with
 * its index in the top-level list. Pasting reloads the objects through LoadState, shifts them by a
 * fifth of their bounding box while keeping them inside the selection window, adds them to the
 * view and selects them. addTextOutline loads polygons from a bundle, nests inner polygons as
 * holes of outer ones, centres the result in the new-object rectangle and groups them.
 */
package com.brarinor.andcamera;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CopyPaste {
	/**
	 * Serves as the clip label and as a bundle key holding a timestamp; paste ignores clipboard
	 * text whose bundle lacks this key.
	 */
	final static String ACEDIT = "_acedit_";
    /**
     * Post-order walk: members come before their container, e.g. group G holding A and B yields A,
     * B, G. An image stamp of type Tgroup contributes its held group first.
     */
    static void traverse(Obj o, ArrayList<Obj> objs) {
        if(o.type == Obj.TypeImageStamp) { // image stamp
            ImageStamp note = (ImageStamp)o;
            if(note.itype == ImageStamp.Tgroup) traverse((Group)note.obj, objs);
        } else if(o.type == Obj.TypeGroup) { // group
            Group g = (Group)o;
            for(Obj o1 : g.objs) traverse(o1, objs);
        }
        objs.add(o);
    }	
	static String objListState(ArrayList<Obj> objs0) {
		MBundlePut mbundle = new MBundlePut();
		// A null or empty selection gives null instead of a bundle string.
		if(objs0 == null || objs0.size()==0) return null;
        ArrayList<Obj> objs = new ArrayList<Obj>();
        // Indices are taken against the top-level list of the first object's view.
        ArrayList<Obj> n_objList = objs0.get(0).fv.objList;
        for(Obj o : objs0) traverse(o, objs);
        //
        mbundle.putString(ACEDIT, Long.toHexString(System.currentTimeMillis()));
        for(Obj o : objs) {
        	int n_i_obj = n_objList.indexOf(o);
        	// Nested objects get -1 from indexOf. Among them only PolySel objects are written, and
        	// those with an h_par are written with index 0.
        	if(n_i_obj < 0) { // object not in the top-level list
        		if(o.type != Obj.TypePolySel) continue;
        		if(((PolySel)o).h_par != null) { n_i_obj = 0; }
        	}
        	mbundle.putObj(n_i_obj, o, false);
		}
		return mbundle.s;
	}
	static ClipboardManager clipman(FilterView fv) { return (ClipboardManager)fv.act.getSystemService(Context.CLIPBOARD_SERVICE); }
	static void set_clip(FilterView fv, String s) {
		ClipboardManager clipboard = clipman(fv);
		ClipData clip = ClipData.newPlainText(ACEDIT, s);
		clipboard.setPrimaryClip(clip);
	}
	static void copy(FilterView fv) {
		ArrayList<Obj> objs = fv.selected_objs;
		// The multi-selection list takes precedence; otherwise the single selected object is
		// copied, and with neither the method returns.
		if(objs==null) { if(fv.selected_obj==null) return; else { objs = new ArrayList<Obj>(); objs.add(fv.selected_obj); } }
		set_clip(fv, objListState(objs));
	}
	/**
	 * Copies before deleting, so the clipboard already holds the objects that are removed.
	 */
	static void cut(FilterView fv) { copy(fv); fv.del_add_selected(false, false); }
	//
	static RectF selbbox(ArrayList<Obj> objs) {
		// Starts inverted so the first object sets every edge. e.g. (0,0,10,10) and (5,-2,20,8)
		// give (0,-2,20,10). An empty list leaves it inverted, with negative width.
		RectF sbbox = new RectF(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
		for(Obj obj : objs) {
			if(obj==null) continue;
			if(sbbox.left > obj.x0) sbbox.left = obj.x0;
			if(sbbox.top > obj.y0) sbbox.top = obj.y0;
			if(sbbox.right < obj.x1) sbbox.right = obj.x1;
			if(sbbox.bottom < obj.y1) sbbox.bottom = obj.y1;
		}
		return sbbox;
	}
	static void regen(ArrayList<Obj> objs) {
		for(Obj obj : objs) {
			// Null and group_grad objects are skipped, and PGColorAdj objects are not regenerated.
			if(obj==null || obj.group_grad()) continue;
			if(obj.type != Obj.TypePGColorAdj) obj.gen("CopyPaste");
		}
	}
	//
    static void paste(FilterView fv) {
        ClipboardManager clipboard = clipman(fv);
        if(!clipboard.hasPrimaryClip()) return;
        ClipData clipData = clipboard.getPrimaryClip();
        ClipData.Item item = clipData.getItemAt(0);
        CharSequence cs_sel = item.getText();
        if(cs_sel == null || cs_sel.length() == 0) return;
		MBundleGet mbundle = new MBundleGet(cs_sel.toString());
		// Plain text that was not produced by copy is ignored.
		if(mbundle.getString(ACEDIT) == null) return;
        ArrayList<Obj> objs = new ArrayList<Obj>();
        LoadState.loadState(mbundle, 0, 100, objs, fv, false);
        //
        RectF sbbox = selbbox(objs);
        // The default offset is a fifth of the bounding box, e.g. 100 x 50 gives dx = 20, dy = 10.
        float dx = sbbox.width() / 5;
        float dy = sbbox.height() / 5;
        ArrayList<Obj> pasted_top_objs = new ArrayList<Obj>();
        // keep the pasted objects inside the selection window
        if(sbbox.right > fv.sel_win.x1) dx = fv.sel_win.x1 - sbbox.right;
        if(sbbox.bottom > fv.sel_win.y1) dy = fv.sel_win.y1 - sbbox.bottom;
        if(sbbox.left < fv.sel_win.x0) dx = fv.sel_win.x0 - sbbox.left;
        if(sbbox.top < fv.sel_win.y0) dy = fv.sel_win.y0 - sbbox.top;
        for(Obj obj : objs) {
        	if(obj==null) continue;
        	fv.objList.add(obj);
        	// The target is the loaded position plus the same offset for every object.
        	float ox0 = obj.x0 + dx, oy0 = obj.y0 + dy;
        	if(obj.type == Obj.TypeGroup) ((Group)obj).moveWithout_objs(ox0, oy0);
        	else obj.move(ox0, oy0, obj.move_gen); //  move objects after paste
        	// move the object held by the image stamp too
        	if(obj.type == Obj.TypeImageStamp) {
        		ImageStamp note = (ImageStamp)obj;
        		// Stamps holding a Uri or a PolySel do not have their inner object moved; other
        		// held objects get the same offset and are regenerated.
        		if(note.itype != ImageStamp.Turi && note.itype != ImageStamp.TpolySel) {
        			Obj gobj = (Obj)note.obj;
        			if(gobj.type == Obj.TypeGroup) ((Group)gobj).moveWithout_objs(gobj.x0 + dx, gobj.y0 + dy);
        			else gobj.move(gobj.x0 + dx, gobj.y0 + dy, false);
        			gobj.gen("CopyPaste");
        		}
        	}
        	// Only objects without a group become selection candidates.
        	if(obj.group==null) pasted_top_objs.add(obj);
        }
        // One top-level object is selected normally; several are set directly as the
        // multi-selection list.
        if(pasted_top_objs.size() == 1) fv.select_obj(pasted_top_objs.get(0));
        else fv.selected_objs = pasted_top_objs;
        fv.check_invalidate();
        regen(objs);
    }
    //
    static void addTextOutline(final FilterView fv, String cs_sel, boolean activate_edit_button_after_that) {
        // Unlike paste, no ACEDIT check is made on this bundle.
        if(cs_sel == null) return;
        MBundleGet mbundle = new MBundleGet(cs_sel);
        ArrayList<Obj> objs = new ArrayList<Obj>();
        LoadState.loadState(mbundle, 0, 100, objs, fv, false);
        //
	    Collections.sort(objs, new Comparator<Obj>(){
	        @Override public int compare(Obj lhs, Obj rhs) {
	            float l = lhs.w * lhs.h;
	            float r = rhs.w * rhs.h;
	            if(l<r) return 1; 
	            else if(l>r) return -1; 
	            else return 0; 
	        }
	    } );
	    ArrayList<Obj> objs2 = new ArrayList<Obj>();
        // 
        while(objs.size() > 0) {
        	PolySel inside_poly = null;
        	PolySel obj0 = (PolySel)objs.get(0);
        	for(int i0 = 1; i0 < objs.size(); i0++) {
        		inside_poly = (PolySel)objs.get(i0);
        		// A contained polygon that overlaps one of obj0's existing holes is passed over.
        		// It stays in the list and is handled later on its own.
        		if(PolyLib.polyInside(obj0.pts, inside_poly.pts)) {
        			// polygon inside the hole
        			boolean inside_the_hole = false;
        			if(obj0.holes != null) {
	            		for(PolySel hole : obj0.holes) {
	            			if(PolyLib.poly_overlap(inside_poly.pts, hole.pts)) {
	            				inside_the_hole = true;
	            				break;
	            			}
	            		}
        			}
        			if(!inside_the_hole) break;
        		}
        		// Reset on every candidate that was not accepted, so after the loop a non-null
        		// value means a hole was found.
        		inside_poly = null;
        	}
        	obj0.gen_bmp();
	        //
        	if(inside_poly != null) {
        		if(obj0.holes==null) obj0.holes = new ArrayList<PolySel>();
        		obj0.holes.add(inside_poly);
        		// Every hole, old and new, has its parent set to obj0.
        		for(PolySel hole : obj0.holes) hole.h_par = obj0;
    	        objs.remove(inside_poly); // remove inside_poly from list
        	} else {
        		objs2.add(obj0); objs.remove(obj0); // remove obj0 from list
        	}
        }
        RectF sbbox = selbbox(objs2);
        RectF win = fv.act.get_new_rect();
        // Centres the bounding box in the window. e.g. a window spanning 0..1000 and a box at left
        // 100, width 200 give orig.x = 400 and ox = 300.
        PointF orig = new PointF((win.left+win.right)/2 - sbbox.width()/2, (win.top+win.bottom)/2 - sbbox.height()/2);
        float ox = orig.x - sbbox.left;
        float oy = orig.y - sbbox.top;
        for(Obj obj : objs2) {
        	if(obj==null) continue;
        	fv.objList.add(obj); obj.move(obj.x0+ox, obj.y0+oy, obj.move_gen);
        	((PolySel)obj).gen_bmp();
        }
    	// With more than one outline, they are set as the selection and objs2 is refilled by
    	// OR_polySel.
    	if(activate_edit_button_after_that && objs2.size() > 1) {
    		fv.selected_objs = objs2;
    		objs2 = new ArrayList<Obj>();
    		PolyLib.OR_polySel(fv, objs2);
    	}
        // Several outlines are grouped, and the group is added and selected.
        if(objs2.size() > 1) {
			Group newgrp = Group.group(fv, objs2);
			fv.add_obj(newgrp);
            fv.select_obj(newgrp);
        } else if(objs2.size() == 1) {
            // Text without outlines leaves nothing to select.
            fv.select_obj(objs2.get(0));
        }
        fv.check_invalidate();
    }
    //
}
