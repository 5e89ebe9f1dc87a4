/*
 * Represents an editable polygon selection: vertices in pts are rasterized into a mask bitmap,
 * white inside and black for each hole, which inside() samples for hit tests and which gen_obj
 * hands to an optional attached Obj. Most edits (vertex and bezier-segment changes, trims, holes,
 * moves, scaling, flips, rotations) end by recomputing the bounding box and mask through gen_rect
 * and gen_bmp. The mask is kept in the shape's local frame, offset by (x0, y0). Holes are PolySel
 * objects drawn into their parent's mask and linked back through h_par, and c_ps names whichever
 * of this or a hole receives point edits. Shadow copies share the point, segment and hole lists of
 * a first member and receive its box and bitmap. State is written as tab-separated tokens and read
 * back by add_Poly_str and selStateParse.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

class PolySel extends Obj {
    /**
     * Tokens of the saved state: POLYSEL prefixes the record, HOLE_MARK starts each hole,
     * SHADOW_MARK is followed by an objList index, and BzMark starts a list of bezier segments.
     */
    static final String POLYSEL = "polysel", HOLE_MARK = "!h", SHADOW_MARK = "!", BzMark = "bz";
    /**
     * When sel_edge is true, sel_idx names the edge from vertex sel_idx to the next one; when it
     * is false, sel_idx names a vertex (see drawPolySel_ and add_pt/del_pt).
     */
    boolean blurOut, sel_edge;
    /**
     * Closed outline: pts_bmp joins the last point back to the first. For bz shapes, entry i of
     * bzpts gives the segment that pts[i] belongs to.
     */
    ArrayList<PointF> pts;
    short sel_idx = -1, bzsel_idx = -1; // selected point. not edge
    /**
     * While true, move() acts on the whole shape and the per-vertex handles are not drawn; while
     * false, move() does nothing and point editing is shown.
     */
    boolean rect_mode = true;
    /**
     * Mask of width snap(w) and height snap(h), in coordinates relative to (x0, y0).
     */
    Bitmap bmp;
    /**
     * Two indices picked for trimming; -1 means not picked. For bz shapes they index bz, otherwise
     * pts.
     */
    short trim_A = -1, trim_B = -1;
    /**
     * c_ps is the polygon (this or one of its holes) that selection indices refer to; h_par is set
     * on a hole to point at its owning polygon.
     */
    PolySel c_ps = this, h_par;  // current selected polygon: this or one of holes
    ArrayList<PolySel> holes, shadows;
    /**
     * Filled from a SHADOW_MARK record by add_Poly_str: the objList index that follows the mark.
     */
    short shadow_idx = -1;
    /**
     * Attached object that gen_obj regenerates after the mask changes; it receives this shape's
     * bounding box first.
     */
    Obj obj;

    /**
     * Ten star vertices around the origin, starting at the top point (0, 1). The y values point
     * upward, which is why newPolygon negates them for screen space.
     */
    static float[][] star_pts = {{0.0f, 1.0f},{ -0.224514f, 0.309017f},
            { -0.95105654f, 0.309017f},{ -0.36327127f, -0.11803399f},{ -0.58778524f, -0.809017f}, {0.0f, -0.38196602f}, {0.58778524f, -0.809017f},
            {0.36327127f, -0.11803399f},{0.95105654f, 0.309017f},{0.224514f, 0.309017f}
    };
    /**
     * Cross outline on a 0..100 grid, scaled by r/100 in newPolygon; the last pair repeats the
     * first.
     */
    static float[][] cross_pts = {{92.9375f, -0.03125f},{50.f, 42.53125f},{7.0625f, 0.f},{0.0f, 7.0625f},
    {43.3125f, 50.0f},{0.0f, 92.90625f},{7.09375f, 100.0f},{50.0f, 56.625f},
            {92.625f, 100.0f},{100.0f, 93.25f},{57.5f, 50.0f},{100.0f, 7.03125f},{92.9375f, -0.03125f}};
    /**
     * Start angle in degrees, indexed by side count n. For example n=4 starts at 45°, so the
     * square sits axis-aligned; n of 7 or more starts at 0.
     */
    static float []angle_ofs= {0,0,0,30,45,270,0};
    /**
     * Parallel to pts. The integer part of each value is a bz segment index and the fraction is
     * the position along that segment, as read by pts2bzPointF and move_bzsel_idx.
     */
    ArrayList<Float> bzpts;
    /**
     * Bezier segments. The length of each BZ.bpts (1, 2 or 3) selects line, quadratic or cubic,
     * matching bzLine, bzQ and bzC.
     */
    ArrayList<BZ> bz;

    // types
    static final byte bzLine = 1, bzQ = 2, bzC = 3;
    /**
     * Indexed by bpts.length, so a segment with 2 points is written as "Q"; index 0 is the empty
     * string.
     */
    static final String[] bzmark = {"", "L", "Q", "C"}; // line-mark: L


    PolySel(FilterView fv) {
        super(fv, Obj.TypePolySel); pts = new ArrayList<>(); c_ps = this;
    }

    /**
     * Ignored for shapes without bz segments, so bzsel_idx stays as it was.
     */
    void set_bzsel_idx(short idx){ if(bz==null) return; bzsel_idx = idx;}

    /**
     * Stores the pts index and, for a bz polygon ps, derives the segment index by truncating
     * ps.bzpts. For example, a value of 2.5 gives bzsel_idx 2.
     */
    void set_sel_idx(PolySel ps, short idx_bz){
        sel_idx = idx_bz;
        if(ps.bz==null)
            return;
        bzsel_idx = (short) ps.bzpts.get(idx_bz).floatValue();
    }

    /**
     * Returns the polygon behind obj: the wrapped polygon of a polygon-type image stamp, obj
     * itself when it is a PolySel, otherwise obj.opolySel. It returns null for other image stamps.
     */
    static PolySel get_polysel(Obj obj){
        if(obj.type == Obj.TypeImageStamp){ // image stamp
            ImageStamp ist = (ImageStamp)obj;
            if(ist.itype != ImageStamp.TpolySel)
                return null;
            return (PolySel) ist.obj;
        }else if(obj.type == Obj.TypePolySel)
            return (PolySel)obj;

        return obj.opolySel;
    }

    /**
     * Leaves any shadow group first; a group left with one member is dissolved by clearing that
     * member's list.
     */
    void del(){
        if(shadows!=null){
            shadows.remove(this);
            if(shadows.size()==1)
                shadows.get(0).shadows = null;
        }
        // A polygon still listed at top level needs no parent update; otherwise it is searched for
        // as a hole.
        if(fv.objList.contains(this))
            return;

        for(Obj obj : fv.objList) {
            PolySel ps = fv.getPolySel(obj);
            if(ps==null)
                continue;
            if(ps.holes==null) continue;
            if(!ps.holes.contains(this))
                continue;
            // found and remove it
            ps.holes.remove(this);
            // Empty hole lists are set back to null, because the rest of the class tests holes !=
            // null rather than emptiness.
            if(ps.holes.size()==0)
                ps.holes = null;
            // The parent's mask must be redrawn so the removed hole no longer cuts it.
            ps.gen_bmp();
            return;
        }
    }

    /**
     * The lists are shared by reference, so an edit through any member is seen by all. The source
     * becomes shadows[0] on the first copy, and gen_Poly_str saves full data only for that member.
     */
    static void shadowCopy(PolySel cps, PolySel ps){ // cps shares the data of ps
        if(ps.shadows==null) {
            ps.shadows = new ArrayList<>();
            ps.shadows.add(ps);
        }

        cps.pts = ps.pts;
        cps.bz = ps.bz;
        cps.bzpts = ps.bzpts;
        cps.holes = ps.holes;
        cps.shadows = ps.shadows;
        cps.shadows.add(cps);

        cps.gen_bmp();
    }

    PolySel shadowCopy(){
        PolySel cps = new PolySel(fv);
        shadowCopy(cps, this);
        return cps;
    }

    /**
     * Deletes the vertices (or bz segments) lying strictly between trim_A and trim_B, taking the
     * shorter way round a closed shape. Example with 10 points, A=1, B=8: after the swap trimA=8,
     * trimB=1; the span 7 exceeds 5, so it wraps to trimB=8, trimA=11. The loop then removes
     * indices 9 and 0.
     */
    void exe_trim_AB(){
        if (isbz()) {
            if (trim_A >= bz.size() || trim_B >= bz.size()) return;
            short trimA = trim_A, trimB = trim_B;
            // Orders the pair so that trimA holds the larger index.
            if (trimA <= trimB) {
                short tmp = trimB;
                trimB = trimA;
                trimA = tmp;
            }
            // Freehand strokes are open, so they never wrap around the end of the list.
            if (type != Obj.TypeFreeHand) {
                if ((trimA - trimB) > (bz.size() / 2)) {
                    short tmp = (short) (trimB + bz.size());
                    trimB = trimA;
                    trimA = tmp;
                }
            }

            // Freehand, which skips the wrap, reports the pair and stops here when the span
            // exceeds half the size.
            if ((trimA - trimB) > (bz.size() / 2)) {
                Util.msg(fv.act, "Err " + trimA + "," + trimB);
                return;
            }
            // Adjacent or equal indices leave nothing strictly between them, for example 3 and 4.
            if ((trimA - trimB) < 2) {
                Util.msg(fv.act, R.string.NoPointsToTrim);
                return;
            }

            // Items are collected first and removed afterwards, so indices do not shift while the
            // range is being read; i % size handles wrapped ranges.
            ArrayList<BZ> lst = new ArrayList<>();

            for (int i = trimB + 1; i < trimA; i++) {
                lst.add(bz.get(i % bz.size()));
            }
            for (BZ lp_ : lst) {
                bz.remove(lp_);
            }
            // BZ.bz2pts is run after each change to bz in this class, before pts is used again.
            BZ.bz2pts(this, true);
        } else {
            if (trim_A >= pts.size() || trim_B >= pts.size()) return;
            short trimA = trim_A, trimB = trim_B;
            if (trimA <= trimB) {
                short tmp = trimB;
                trimB = trimA;
                trimA = tmp;
            }
            if (type != Obj.TypeFreeHand) {
                if ((trimA - trimB) > (pts.size() / 2)) {
                    short tmp = (short) (trimB + pts.size());
                    trimB = trimA;
                    trimA = tmp;
                }
            }

            if ((trimA - trimB) > (pts.size() / 2)) {
                Util.msg(fv.act, "Err " + trimA + "," + trimB);
                return;
            }
            if ((trimA - trimB) < 2) {
                Util.msg(fv.act, R.string.NoPointsToTrim);
                return;
            }

            ArrayList<PointF> lst = new ArrayList<>();

            for (int i = trimB + 1; i < trimA; i++) {
                lst.add(pts.get(i % pts.size()));
            }
            for (PointF lp_ : lst) {
                pts.remove(lp_);
            }
        }

        // Selection moves to the edge starting at the original trim_A, and trim mode ends.
        sel_idx = trim_A;
        sel_edge = true;
        trim_B = trim_A = -1;
        fv.set_mode_normal();
        gen_bmp();
    }

    /**
     * Fills the closed path of pts in this shape's local frame (minus x0, y0). Holes use the
     * parent's origin too, so they land in the right place in the parent's mask. pts must be
     * non-empty.
     */
    void pts_bmp(Canvas c, ArrayList<PointF> pts, Paint p, int color){
        p.setColor(color);
        Path path = new Path();
        PointF pt = pts.get(0);
        path.moveTo(pt.x - x0, pt.y - y0);
        for (int i = 1; i < pts.size(); i++) {
            pt = pts.get(i);
            path.lineTo(pt.x - x0, pt.y - y0);
        }
        pt = pts.get(0);
        path.lineTo(pt.x - x0, pt.y - y0);
        c.drawPath(path, p);
    }

    /**
     * Rounds positive sizes up to whole pixels: 10.2 gives 11, while 10.0 gives 10 because
     * 10.99999999 truncates.
     */
    static int snap(float f) {
        return (int) (f + 0.99999999);
    }

    void stop_obj_thread(){
        if(obj==null) return;
        obj.stop_thread("PolySel stop_obj_thread");
    }

    /**
     * Image stamps regenerate on their own terms. Other objects first take this shape's bounding
     * box, then regenerate.
     */
    void gen_obj(String postToken){
        if(obj==null) return;

        if(obj.type==Obj.TypeImageStamp){
            ((ImageStamp)obj).gen();
            return;
        }
        copy_bbox(obj);
        obj.gen("PolySel gen_obj");
    }

    void gen_bmp(){
        gen_bmp(true);
    }

    /**
     * Stops the attached object's thread, then recomputes the box before the new mask is sized
     * from w and h.
     */
    void gen_bmp(boolean exec_gen_obj) {
        stop_obj_thread();
        gen_rect();

        // Freehand shapes rebuild through their own gen and get no mask here.
        if(type == Obj.TypeFreeHand) { // freehand
            gen("PolySel gen_bmp");
            return;
        }
        // With no points the previous bitmap is kept.
        if(pts.size()==0) return;
        // RGB_565 has no alpha, so drawColor(0) clears to black, which means outside. Filled areas
        // are white, and holes are painted black over them.
        bmp = Bitmap.createBitmap(snap(w), snap(h), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmp);
        c.drawColor(0);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        pts_bmp(c, pts, p, Color.WHITE);
        if(holes!=null) {
            p.setColor(Color.BLACK);

            for (PolySel hole : holes) {
                pts_bmp(c, hole.pts, p, Color.BLACK);
                // Each hole also rebuilds its own mask, so hit tests on the hole itself keep
                // working.
                hole.gen_bmp();
            }
        }

        // to update Obj
        if(exec_gen_obj)
            gen_obj("gen_bmp");
        // Shadows point at the same bitmap object instead of drawing their own, since they share
        // the same points.
        if(shadows!=null)
            for(PolySel ps: shadows){
                if(ps == this)
                    continue;
                ps.bmp = bmp; // pass ref.
                if(exec_gen_obj)
                if(ps.obj != null)
                    ps.gen_obj("PolySel shadows");
            }
    }

    void copy_bbox(Obj obj){
        obj.x0 = x0;
        obj.x1 = x1;
        obj.y0 = y0;
        obj.y1 = y1;

        obj.w = w;
        obj.h = h;
    }

    /**
     * Shadows share pts, so they take the same box.
     */
    void gen_rect() {
        RectF r = gen_rect(pts);
        x0 = r.left;
        y0 = r.top;
        x1 = r.right;
        y1 = r.bottom;
        w = r.width();
        h = r.height();

        if(shadows!=null) {
            for (PolySel cp : shadows) {
                if (cp == this)
                    continue;
                copy_bbox(cp);
            }
        }
    }

    /**
     * An empty list leaves left/top at Integer.MAX_VALUE and right/bottom at Integer.MIN_VALUE,
     * which gives a negative width.
     */
    static RectF gen_rect(ArrayList<PointF> pts){
        RectF rect = new RectF();
        rect.left = rect.top = Integer.MAX_VALUE;
        rect.right = rect.bottom = Integer.MIN_VALUE;
        for (PointF p : pts) {
            if (rect.left > p.x)
                rect.left = p.x;
            if (rect.top > p.y)
                rect.top = p.y;
            if (rect.right < p.x)
                rect.right = p.x;
            if (rect.bottom < p.y)
                rect.bottom = p.y;
        }

        return rect;
    }

    /**
     * Hit test in image coordinates: shift into the mask frame, reject points off the bitmap, and
     * count any pixel with red above 0 as inside. Holes are black, so points in a hole return
     * false, while antialiased edge pixels with some red return true.
     */
    boolean inside(float x, float y) {
        if(bmp==null) // just in case
            return false;

        x -= x0;
        y -= y0;

        if (x < 0 || y < 0)
            return false;

        if(x>=bmp.getWidth() || y>=bmp.getHeight())
            return false;

        int color = bmp.getPixel((int) x, (int) y);
        if (Color.red(color) <= 0) {
            return false;
        }

        return true;
    }

    boolean inside(PointF pt) {
        return inside(pt.x, pt.y);
    }

    boolean inside(int x, int y) {
        return inside((float)x, (float)y);
    }

    /**
     * Same test as inside(), but with coordinates already relative to the mask and no null check
     * on bmp.
     */
    boolean inside_local(int x, int y){
        if (x < 0 || y < 0)
            return false;

        if(x>=bmp.getWidth() || y>=bmp.getHeight())
            return false;

        int color = bmp.getPixel(x, y);
        if (Color.red(color) <= 0) {
            return false;
        }
        return true;
    }


    void move_bz_delta(float delta_x, float delta_y){
        for (BZ bs : bz) {
            for(PointF pt : bs.bpts){
                pt.x += delta_x;
                pt.y += delta_y;
            }
        }
    }

    /**
     * Translates the whole shape so that its top-left becomes (x, y). The mask is stored in local
     * coordinates, so a plain translation only needs the attached object regenerated, not a new
     * mask.
     */
    @Override
    void move(float x, float y, boolean regen_bmp) { // top-left as x, y
        if(!rect_mode) return;
        stop_obj_thread();
        if(type == Obj.TypeFreeHand)
            stop_thread("ps move");
        // The delta is measured from the old top-left before x0 and y0 are overwritten.
        float delta_x = x - x0;
        float delta_y = y - y0;
        x0 = x;
        y0 = y;
        x1 += delta_x;
        y1 += delta_y;
        if(isbz()) {
            move_bz_delta(delta_x, delta_y);
            BZ.bz2pts(this, move_gen, regen_bmp);
        } else {
            for (PointF pt : pts) {
                pt.x += delta_x;
                pt.y += delta_y;
            }
        }

        // Freehand rebuilds itself and does not move holes.
        if(type==Obj.TypeFreeHand){
            ((FreeHand)this).gen("PolySel f");
            return;
        }

        if(holes==null) {
            if(regen_bmp)
               gen_obj("move a");
            return;
        }
        // Holes get the same delta. Plain holes pass regen_bmp=false so the attached object is
        // regenerated only once, below.
        for (PolySel hole : holes) {
            float holeX = hole.x0 + delta_x;
            float holeY = hole.y0 + delta_y;
            if(hole.isbz()) { // for bz
                hole.move_bz_delta(delta_x, delta_y);
                BZ.bz2pts(hole, move_gen);
            }else
                hole.move(holeX, holeY, false);
        }
        if(regen_bmp)
           gen_obj("move b");
    }


    @Override
    void set(float x, float y, float width, float height, boolean regen_bmp){
        stop_obj_thread();
        if(width == this.w && height==this.h){
            move(x, y, regen_bmp);
            return;
        }

        // Example: w=20 and width=40 give scale_x=2, so a point at x0+10 ends at x+20.
        float scale_x = width/this.w;
        float scale_y = height/this.h;

        float moveX = x -x0;
        float moveY = y -y0;

        // Bezier control points are scaled about the top-left of bz_bbox, then shifted by the
        // requested move.
        if(isbz()){
            RectF rect = bz_bbox();
            float anchorX = rect.left;
            float anchorY = rect.top;
            for (BZ bs : bz) {
                for(PointF pt : bs.bpts){
                    pt.x = (pt.x - anchorX)*scale_x + anchorX + moveX;
                    pt.y = (pt.y - anchorY)*scale_y + anchorY + moveY;
                }
            }
            BZ.bz2pts_(this);
        }else {
            // Plain points map from the old top-left onto the new one.
            for (PointF pt : pts) {
                pt.x = (pt.x - x0) * scale_x + x;
                pt.y = (pt.y - y0) * scale_y + y;
            }
        }

        // Each hole is scaled by the same factors relative to the parent's origin, then resized
        // recursively.
        if(holes!=null)
            for(PolySel p: holes){
                p.set((p.x0-x0)*scale_x+x, (p.y0-y0)*scale_y+y, p.w*scale_x, p.h*scale_y, regen_bmp);
            }

        x0 = x;
        y0 = y;
        this.w = width;
        this.h = height;
        x1 = x0 + this.w;
        y1 = y0 + this.h;

        // gen_bmp re-derives x0 and y0 from pts.
        gen_bmp(regen_bmp);

        // For bz shapes the outline box can differ from the control-point box that was used for
        // scaling, so a final move puts the top-left back at (x, y).
        if(isbz())
            move(x,y, true);
    }


    /**
     * Builds a shape around (x, y). n=0 gives a star centred on (x, y) with radius r. n=1 gives a
     * cross of width r whose top-left corner is (x, y). n≥3 gives a regular n-gon on a circle of
     * radius r. Other n leave pts empty.
     */
    static PolySel newPolygon(FilterView fv, float x, float y, float r, int n){
        PolySel ps = new PolySel(fv);
        int i;
        double c_x, c_y, d_pi, angle;
        if(n==0) // star
            for(i=0; i<star_pts.length; i++) {
                float[] np = star_pts[i];
                float px = np[0]*r+x;
                // The y value is negated because screen y grows downward.
                float py = -np[1]*r+y;
                PointF pt = new PointF(px, py);
                ps.pts.add(pt);
            }
        else if(n==1){ // cross
            for(i=0; i<cross_pts.length; i++) {
                float[] np = cross_pts[i];
                float px = np[0]/100f*r+x;
                float py = np[1]/100f*r+y;
                PointF pt = new PointF(px, py);
                ps.pts.add(pt);
            }
        } else if(n>=3) // regular polygon
        {
            // Vertices are spaced 2π/n apart from the start angle. For n=4 they fall at 45°, 135°,
            // 225° and 315°, which gives an axis-aligned square with side r√2.
            angle = Math.PI*2/n;
            d_pi = 0;
            if(n<angle_ofs.length) {
                d_pi = angle_ofs[n];
                d_pi = d_pi * Math.PI /180.0;
            }

            for(i=0; i< n; i++){
                c_x = r*Math.cos( d_pi )+x;
                c_y = r*Math.sin( d_pi )+y;

                PointF pt = new PointF((float)c_x, (float)c_y);
                ps.pts.add(pt);
                d_pi += angle;
            }
        }
        ps.gen_bmp();
        return ps;
    }

    /**
     * Maps both points to view space with ifs. A selected edge is drawn as a line; a selected
     * vertex is drawn as a square of half-size polySelR around pt0.
     */
    void draw_sel_pt_edge(Canvas c, PointF pt0, PointF pt1, FilterView.drawPolySel_pt_bmp_iv ifs, int lienWidth, int color){
        pt0 = ifs.pt_bmp_iv(pt0);
        pt1 = ifs.pt_bmp_iv(pt1);
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(lienWidth);
        if(sel_edge) {
            c.drawLine(pt0.x, pt0.y, pt1.x, pt1.y, p);
            p.setPathEffect(null);
        }else {   // rect for dot
            RectF rect = new RectF();
            rect.left = pt0.x - fv.polySelR;
            rect.top = pt0.y - fv.polySelR;
            rect.right = pt0.x + fv.polySelR;
            rect.bottom = pt0.y + fv.polySelR;
            c.drawRect(rect, p);
        }
    }
    /**
     * Draws the edge from idx to the next vertex, wrapping back to 0 after the last vertex.
     */
    void draw_sel_pt_edge(Canvas c, ArrayList<PointF>pts, int idx, FilterView.drawPolySel_pt_bmp_iv ifs, int lineWidth, int color){
        PointF pt0 = pts.get(idx);
        PointF pt1 = pts.get((idx+1)%pts.size());
        draw_sel_pt_edge(c, pt0, pt1, ifs, lineWidth, color);
    }

    /**
     * Uses the start points of segment idx and the next segment.
     */
    void draw_sel_pt_edge_bz(Canvas c, ArrayList<BZ> bz, int idx, FilterView.drawPolySel_pt_bmp_iv ifs, int lineWidth, int color){
        PointF pt0 = bz.get(idx).bpts[0];
        PointF pt1 = bz.get((idx+1)%bz.size()).bpts[0];
        draw_sel_pt_edge(c, pt0, pt1, ifs, lineWidth, color);
    }

    /**
     * Draws ps (this or a hole) in view space. Handles, trim marks and selection highlights appear
     * only when ps is c_ps, while outlines are drawn for every call.
     */
    void drawPolySel_(Canvas c, boolean is_sel, boolean is_poly,
                      PolySel ps, FilterView.drawPolySel_pt_bmp_iv ifs,
                      int lineWidth, int color, int color_sel) {
        boolean is_c_ps = ps==c_ps;
        ArrayList<PointF> pts = ps.pts;
        ArrayList<Float> bzpts = ps.bzpts;
        ArrayList<BZ> bz = ps.bz;
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(lineWidth);
        int i, j, size = pts.size();
        boolean is_bz= ps.isbz();

        // In point mode, each bez control point of the current polygon gets a circle: full radius
        // for a segment start, half radius for other control points. The selected segment's points
        // are skipped.
        if(is_bz && !rect_mode && is_c_ps) {// draw bezier handles
            int bz_size = bz.size();
            for(i = 0; i < bz_size; i ++){
                BZ lp = bz.get(i);
                for(j =   0; j < lp.bpts.length ; j ++) {
                    PointF pt0 = ifs.pt_bmp_iv(lp.bpts[j]);
                    boolean f_sel_pt = i==bzsel_idx && !sel_edge && is_sel;
                    if(!f_sel_pt && type != Obj.TypeColorAdjPolySel && is_sel)
                    c.drawCircle(pt0.x, pt0.y, j==0?fv.polySelR:fv.polySelR/2, p);
                }
            }
        }
		 
        for (i = 0; i < pts.size(); i++) {
            PointF pt0 = ifs.pt_bmp_iv(pts.get(i));
            PointF pt1 = ifs.pt_bmp_iv(pts.get((i + 1) % pts.size()));
            // The selected edge is skipped here and drawn later in color_sel by the block below.
            boolean f_sel = is_c_ps && i == sel_idx && sel_edge && is_sel;
            boolean f_trim = false; // is selected trim_seg
            if(is_bz){
                // For bz shapes, trim indices are compared with the segment that the vertex
                // belongs to.
                int idx = (int) bzpts.get(i).floatValue();
                f_trim = idx==trim_A || idx==trim_B;
            }else
                f_trim = i==trim_A || i==trim_B;
            boolean f_sel_pt_ = is_c_ps && (i == sel_idx || f_trim) && !sel_edge && is_sel;
            {
                if (!f_sel)
                    if (is_poly || i < pts.size() - 1)
                        c.drawLine(pt0.x, pt0.y, pt1.x, pt1.y, p);
                // Vertex circles are drawn only in point mode, only for a selected shape that is
                // not a color-adjust polygon, and for bz shapes only at sel_idx.
                if (!f_sel)
                if (!rect_mode)
                if (!f_sel_pt_)
                if(type != Obj.TypeColorAdjPolySel)
                if(is_sel)
                if(bz == null || i==sel_idx)
                    c.drawCircle(pt0.x, pt0.y, fv.polySelR, p);
            }
        }
    	

        // Indices that ran past a shrunken point list are reset to -1 before they are used.
        if(is_c_ps){
            if(sel_idx >= pts.size()) {
                sel_idx = -1;
            }
            if(trim_A >= pts.size() || trim_B >= pts.size()) {
                trim_A = trim_B = -1;
            }
            if(is_bz) {
                if(trim_A>=0)
                    draw_sel_pt_edge_bz(c, bz, trim_A, ifs, lineWidth, color_sel);
                if(trim_B>=0)
                    draw_sel_pt_edge_bz(c, bz, trim_B, ifs, lineWidth, color_sel);

                // A selected bz edge lights every pts edge whose segment equals bzsel_idx, so the
                // whole curved segment is highlighted.
                if(sel_edge) {  // when sel_bz_idx change, can't set sel_edge as false.
                    for (i = 0; i < size; i++) {
                        short bz_idx = (short) bzpts.get(i).floatValue();
                        if (bzsel_idx != bz_idx) continue;
                        draw_sel_pt_edge(c, pts, i, ifs, lineWidth, color_sel); // selected seg
                    }
                }else if(bzsel_idx >=0) {
                    // A selected bz point is drawn as a square at the segment's start point.
                    BZ lp = bz.get(bzsel_idx);
                    // exe bz as line.
                    draw_sel_pt_edge(c, lp.bpts[0], lp.bpts[0], ifs, lineWidth, color_sel); // selected seg
                }
            } else { // line
                if (trim_A >= 0)
                    draw_sel_pt_edge(c, pts, trim_A, ifs, lineWidth, color_sel);
                if (trim_B >= 0)
                    draw_sel_pt_edge(c, pts, trim_B, ifs, lineWidth, color_sel);
                if (sel_idx >= 0)
                    draw_sel_pt_edge(c, pts, sel_idx, ifs, lineWidth, color_sel); // selected seg
            }
        }
    }

    /**
     * Drawn in two passes: an optional wide white/black border underneath, then the thin
     * red/yellow line on top. Widths are larger on xxhdpi screens.
     */
    void drawPolySel_(Canvas c, boolean is_sel, boolean is_poly, PolySel ps, FilterView.drawPolySel_pt_bmp_iv ifs){
        if(SettingsJpgEdit.selectionBorder)
            drawPolySel_(c, is_sel, is_poly, ps, ifs, fv.is_xxhdpi ?8 :5, Color.WHITE, Color.BLACK);
        drawPolySel_(c, is_sel, is_poly, ps, ifs, fv.is_xxhdpi ?2 :1, Color.RED, Color.YELLOW);
    }

    /**
     * Each point becomes a tab-prefixed x and y pair, either in hex or as a trimmed decimal.
     */
    static String pts2str(ArrayList<PointF> pts, boolean to_hex){
        String str = "";
        if(to_hex) {
            for (PointF pt : pts)
                str += String.format("\t%s\t%s", ftohex(pt.x), ftohex(pt.y));
        }else
            for(PointF pt: pts)
                str += String.format("\t%s\t%s", f2strTrim(pt.x), f2strTrim(pt.y));


        return str;
    }

    /**
     * Returns the point count for a mark letter. Unknown marks and the empty string give 0.
     */
    static int bzmarkType(String bz){
        for(int i=0; i<bzmark.length; i++)
            if(bzmark[i].equals(bz))
                return i;
        return 0;
    }

    /**
     * Writes "\tbz", then for each segment its letter followed by its points. For example, one
     * quadratic segment gives "\tbz\tQ\tx\ty\tx\ty".
     */
    String bz2str(ArrayList<BZ>bz, boolean to_hex){
        String str = "\t"+BzMark; // bz
        if(to_hex){
            for (BZ b : bz) {
                PointF[] bpt = b.bpts;
                str += "\t"+bzmark[bpt.length];

                for (PointF pt : bpt){
                    str += String.format("\t%s\t%s", ftohex(pt.x), ftohex(pt.y));
                }
            }
        } else {
            for (BZ b : bz) {
                PointF[] bpt = b.bpts;
                str += "\t"+bzmark[bpt.length];

                for (PointF pt : bpt){
                    str += String.format("\t%s\t%s", f2strTrim(pt.x), f2strTrim(pt.y));
                }
            }
        }
        return str;
    }

    /**
     * A shadow other than the first writes only "\t!\t" plus the objList index of shadows[0]'s
     * attached object, or of shadows[0] itself when it has none. Otherwise the outline is written,
     * followed by each hole after "\t!h".
     */
    String gen_Poly_str(boolean to_hex){
        String str;
        if(shadows!=null) {
            PolySel ps0 = shadows.get(0);
            if (ps0 != this) {
                Obj obj0 = ps0;
                if(ps0.obj!=null)
                    obj0 = ps0.obj;
                return "\t" + SHADOW_MARK + "\t" + fv.objList.indexOf(obj0);
            }
        }
        if(isbz()) {
            str = bz2str(bz, to_hex);
        }
        else
            str = pts2str(pts, to_hex);

        if(holes!=null) {
            for (PolySel hole : holes) {
                str += "\t" + HOLE_MARK;
                if(hole.isbz())
                    str += bz2str(hole.bz, to_hex);
                else
                    str += pts2str(hole.pts, to_hex);
            }
        }

        return str;
    }

    @Override
    String state(boolean to_hex){
        return POLYSEL + gen_Poly_str(to_hex);
    }

    /**
     * Parses tokens from index ffind into ps_h_par: either a shadow reference, a bz segment list,
     * or x/y pairs, followed by holes. Each hole starts with "!h" and may begin with "bz".
     */
    static void add_Poly_str(final FilterView fv, PolySel ps_h_par, String[]state, int ffind, boolean to_dim){
        JpgEditActivity act = fv.act;
        PolySel ps = null;
        int i;
        // A shadow record carries no points. Only shadow_idx is filled in, and the method returns.
        if(state.length>ffind && state[ffind].equals(SHADOW_MARK)) { // shadow polysel copy
            ps_h_par.shadow_idx = Short.parseShort(state[ffind + 1]);
            return;
        }

        if(state[ffind].equals(BzMark)) {
            int bcub; //line, bz
            i = ++ffind; //skip
            ps_h_par.bz = new ArrayList<>();
            for (; i < state.length; i++) { // find holes
                if (state[i].equals(HOLE_MARK)) { // for hole
                break;
                }
                // The mark gives the point count bcub, and get_pt reads bcub pairs starting at i.
                // Then i moves by 2·bcub−1 and the loop's i++ lands on the next mark. For example,
                // "L x y" advances i by 1 and then by 1 more.
                bcub = bzmarkType(state[i++]);
                ps_h_par.bz.add(new BZ(get_pt(act, state, i, bcub, to_dim)));
                i = i + bcub * 2 - 1;
            }
        }else {
            i = ffind;
            for (; i < state.length; i += 2) { // find holes
                if (state[i].equals(HOLE_MARK)) // for hole
                    break;
                ps_h_par.pts.add(new PointF(LoadState.todim(act, state[i], to_dim), LoadState.todim(act, state[i + 1], to_dim)));
            }
        }

        // Each "!h" starts a new hole linked through h_par. Tokens up to the next "!h" fill that
        // hole, either as bz segments or as point pairs, depending on whether "bz" follows the
        // mark.
        while(i<state.length){ // hole
            if(state[i].equals(HOLE_MARK)) {
                if(ps_h_par.holes==null)
                    ps_h_par.holes = new ArrayList<>();
                ps = new PolySel(fv);
                ps_h_par.holes.add(ps);
                ps.h_par = ps_h_par;
                i++; // next is pt
                if(state[i].equals(BzMark)) {
                    i++;
                    ps.bz = new ArrayList<>();
                }
            }
            if(ps.bz!=null) {
                int bcub = bzmarkType(state[i++]);
                ps.bz.add(new BZ(get_pt(act, state, i, bcub, to_dim)));
                // Unlike the loop above, this while loop has no increment, so the full 2·bcub step
                // is taken here.
                i += bcub*2; // next BZ
                continue;
            }
            ps.pts.add(new PointF(LoadState.todim(act, state[i], to_dim), LoadState.todim(act, state[i + 1], to_dim))); // pt.x
            i += 2;
        }

        if(ps_h_par.holes!=null)
            for(PolySel hole: ps_h_par.holes){
                if(hole.isbz())
                    BZ.bz2pts(hole, true);
            }

        // A plain parent builds its mask without regenerating an attached object. That gen_bmp
        // also rebuilds the masks of plain holes.
        if(ps_h_par.isbz())
            BZ.bz2pts(ps_h_par, true);
        else
            ps_h_par.gen_bmp(false);

    }

    /**
     * Distance from C to segment AB, using |AP|² − (AP·AB)²/|AB|², or -1 when C projects before A
     * or beyond B. Example: A(0,0), B(10,0), C(5,3) gives 34 − 2500/100 = 9, so the result is 3. A
     * zero-length AB gives NaN.
     */
    static float point_line_dist(PointF A, PointF B, PointF C){ // from C to AB
        // APab - apDOTabib * ib
        float ap_x = C.x - A.x,       ap_y = C.y- A.y;
        float bp_x = C.x- B.x,       bp_y = C.y- B.y;
        double APab = ap_x*ap_x + ap_y *ap_y;
        double ABx = B.x-A.x,          ABy = B.y-A.y;
        double apDOTab = ap_x*ABx+ap_y*ABy;
        double bpDOTab = bp_x*ABx + bp_y*ABy;

        if(apDOTab < 0) return -1; // out side
        if(bpDOTab > 0) return -1;

        double ib = ABx*ABx + ABy*ABy;
        return (float) Math.sqrt(APab - apDOTab*apDOTab/ib);
    }

    /**
     * Search result. midx is a vertex, segment or edge index, or -1 when nothing was found. pts
     * and bz are the lists it indexes, ps owns them, d is the squared distance, pt is the point
     * found, and pt_bz is the matching bezier point.
     */
    static class polySel_idx_Res{
        PointF pt, pt_bz;
        ArrayList<BZ> bz;
        ArrayList<PointF> pts;
        short midx;
        float d;
        PolySel ps;
    };

    /* nearest point to (x, y) within the threshold; result.midx is -1 while not found
     * */
    polySel_idx_Res pt_idx(float x, float y, int pt_radius){
        polySel_idx_Res min = new polySel_idx_Res();
        min.midx = -1;
        // The radius is converted to bitmap units and doubled, then squared to compare against
        // squared distances without taking square roots.
        float threshold = pt_radius * fv.tiv.scale_iv_bmp() * 2;
        threshold *= threshold;
        float min_d = Float.MAX_VALUE;

        for (short i = 0; i< pts.size(); i++) {
            PointF lp = pts.get(i);
            float dx = lp.x-x;
            float dy = lp.y-y;
            float r = dx*dx + dy*dy;
            if(min_d > r){
                    min.midx = i;
                    min.pts = pts;
                    min.ps = this;
                    min.d = r;
                    min.pt = lp;
                    min_d = r;
            }
        }
        // Holes are searched after the parent; with the strict comparison, a tie keeps the earlier
        // match.
        if(holes!=null)
            for(PolySel hole: holes){
                for (short i = 0; i< hole.pts.size(); i++) {
                    PointF lp = hole.pts.get(i);
                    float dx = lp.x-x;
                    float dy = lp.y-y;
                    float r = dx*dx + dy*dy;
                    if(min_d > r){
                            min.midx = i;
                            min.pts = hole.pts;
                            min.ps = hole;
                            min.d = r;
                            min.pt = lp;
                            min_d = r;
                    }
                }
            }

        // The nearest point overall is found first, then dropped if it lies outside the threshold.
        if(min.midx>=0)
            if(min.d > threshold) {
                min.midx = -1;
                return min;
            }

        return min;
    }

    /* param all_pts: also search .pts of bz polygons
     * param find_bz_pts: map a found .pts point to its BZ point, returned as result.pt_bz
     * */
    polySel_idx_Res pt_idx_bz(float x, float y, int pt_radius, boolean all_pts, boolean find_bz_pts){
        polySel_idx_Res min = new polySel_idx_Res();
        min.midx = -1;
        // Here the threshold, 2.5× the radius, is applied during the scan, so the result is the
        // nearest point within reach.
        float threshold = pt_radius * fv.tiv.scale_iv_bmp() * 2.5f;
        threshold *= threshold;

        float min_d = Float.MAX_VALUE;
        boolean f_bz = isbz();
        // bz pts
        if(f_bz) {
            for (short i = 0; i < bz.size(); i++) {
                PointF lp = bz.get(i).bpts[0];
                float dx = lp.x - x;
                float dy = lp.y - y;
                float r = dx * dx + dy * dy;
                if (min_d > r)
                if(r<=threshold) {
                    min.midx = i;
                    min.pts = pts;
                    min.ps = this;
                    min.d = r;
                    min.bz = bz;
                    min.pt = lp;
                    min.pt_bz = lp;
                    min_d = r;
                }
            }
        }

        // For bz shapes, the sampled pts are searched only when all_pts is set.
        if(all_pts || !isbz())
        for (short i = 0; i< pts.size(); i++) {
            PointF lp = pts.get(i);
            float dx = lp.x-x;
            float dy = lp.y-y;
            float r = dx*dx + dy*dy;
            if(min_d > r)
            if(r<=threshold) {
                min.midx = i;
                min.pts = pts;
                min.ps = this;
                min.d = r;
                min.pt = lp;
                min_d = r;
            }
        }
        if(holes!=null)
            for(PolySel hole: holes){
                if(hole.isbz()) {
                    ArrayList<BZ> lst = hole.bz;
                    for (short i = 0; i < hole.bz.size(); i++) {
                        PointF lp = lst.get(i).bpts[0];
                        float dx = lp.x - x;
                        float dy = lp.y - y;
                        float r = dx * dx + dy * dy;
                        if (min_d > r)
                        if(r<=threshold) {
                            min.midx = i;
                            min.pts = hole.pts;
                            min.ps = hole;
                            min.d = r;
                            min.bz = hole.bz;
                            min.pt = lp;
                            min.pt_bz = lp;
                            min_d = r;
                        }
                    }
                }
                if(all_pts || !hole.isbz()) // find holes .pts only
                for (short i = 0; i< hole.pts.size(); i++) {
                    PointF lp = hole.pts.get(i);
                    float dx = lp.x-x;
                    float dy = lp.y-y;
                    float r = dx*dx + dy*dy;
                    if(min_d > r)
                    if(r<=threshold) {
                        min.midx = i;
                        min.pts = hole.pts;
                        min.ps = hole;
                        min.d = r;
                        min.pt = lp;
                        // A hole's plain point has no bezier counterpart, so the bz fields from an
                        // earlier hit are cleared.
                        min.pt_bz = null;
                        min.bz = null;
                        min_d = r;
                    }
                }
            }

        // A hit on a sampled point of a bz shape is converted to its segment index and to the
        // nearest control point on that segment.
        if(min.midx>=0) {
            if(find_bz_pts)
            if(min.ps.isbz())
            if(min.bz==null) {
                min.bz = min.ps.bz;
                pts2bzRes res = min.ps.pts2bzPointF(min.midx);
                min.midx = res.bz_idx;
                min.pt_bz = res.p;
            }

        }
        return min;
    }

    /**
     * Returns the edge whose distance to p is under 10dp in bitmap units. Later matches overwrite
     * earlier ones, so the result is the last qualifying edge, with holes checked after the
     * parent, not the nearest one.
     */
    polySel_idx_Res edge_idx(PointF p) {
        polySel_idx_Res res = new polySel_idx_Res();
        res.midx = -1;
        float threshold = fv.tiv.dp2bmp(fv.act, 10);
        // A freehand stroke is open, so its closing edge from the last point to the first is left
        // out.
        int n = type == Obj.TypeFreeHand ? pts.size() - 1 : pts.size(); // freehand is not closed
        for (short i = 0; i < n; i++) {
            double d = point_line_dist(pts.get(i), pts.get((i + 1) % pts.size()), p);
            // d < 0 marks a projection outside the segment. NaN from a zero-length edge fails d <
            // threshold.
            if (!(d < 0) && d < threshold && d < Float.MAX_VALUE) {
                res.midx = i;
                res.pts = pts;
                res.ps = this;
            }
        }
        if(holes!=null)
            for(PolySel hole: holes){
                for (short i = 0; i < hole.pts.size(); i++) {
                    double d = point_line_dist(hole.pts.get(i), hole.pts.get((i + 1) % hole.pts.size()), p);
                    if (!(d < 0) && d < threshold && d < Float.MAX_VALUE) {
                        res.midx = i;
                        res.pts = hole.pts;
                        res.ps = hole;
                    }
                }
            }
        return res;
    }

    /**
     * Returns the polygon in objList whose holes contain obj, or null.
     */
    static PolySel is_hole(Obj obj){
        for(Obj obj0: obj.fv.objList){
            PolySel ps = get_polysel(obj0);
            if(ps==null)
                continue;
            if(ps.holes==null)
                continue;
            if(ps.holes.contains(obj))
                return ps;
        }
        return null;
    }

    /**
     * Returns the first polygon in objList, other than obj, whose bounding box overlaps obj's and
     * whose mask contains every vertex of obj.
     */
    static PolySel PSinsidePS(PolySel obj){ // as polygon rather than rect
        for(Obj obj0: obj.fv.objList) {
            PolySel ps = get_polysel(obj0);
            if(ps==null || ps==obj)
                continue;

            // Bounding boxes that only touch count as not overlapping.
            if(!(obj.x0 >= obj0.x1 || obj.x1 <= obj0.x0 || obj.y0 >= obj0.y1 || obj.y1 <= obj0.y0)){
                boolean found = true;
                // Vertices are tested against ps's mask, so a vertex inside one of ps's holes
                // fails.
                for(PointF pt: obj.pts) {
                    if (!ps.inside(pt)) {
                        found = false;
                        break;
                    }
                }
                if(found)
                    return ps;
            }
        }
        return null;
    }


    /**
     * Toggles hole status for each selected polygon. An existing hole is detached and returned to
     * objList; a polygon lying inside another becomes its hole and leaves objList. Rejects
     * selections containing anything but plain polygons. Afterwards the selection is rebuilt: one
     * object is selected directly, and several are grouped.
     */
    static void setHole(final FilterView fv){
        JpgEditActivity act = fv.act;
        ArrayList<Obj> sel_list = act.get_sel_list();
        if(sel_list==null) {
            Util.msg(act, R.string.SelectPS);
            return;
        }

        for(Obj obj: sel_list){
            if(obj==null || obj.type != Obj.TypePolySel){
                Util.msg(act, R.string.OnlyPolygon);
                return;
            }
        }

        ArrayList<Group> grp_list= new ArrayList<>();
        fv.ini_selected_objs(); // for group

        ArrayList<PolySel> sel_list_ps = new ArrayList<>();

        for(Obj obj: sel_list){
            PolySel sel0 = (PolySel)obj;
            PolySel h_par = is_hole(sel0);
            if(h_par==null) {
                h_par = PSinsidePS(sel0);
                // A polygon that is not inside any other polygon is left unchanged.
                if(h_par==null) // inside no other polygon: left as it is
                    continue;
                fv.add_selected_objs(h_par);
                h_par.addHole(sel0);
                // A polygon that becomes a hole leaves its group, and that group is removed from
                // objList below.
                if(sel0.group!=null) {
                    if (!grp_list.contains(sel0.group))
                        grp_list.add(sel0.group);
                    sel0.group = null;
                }
                // remove holes
                if(sel0.holes!=null) {
                    for (PolySel hole : sel0.holes) {
                        sel_list_ps.add(hole);
                        hole.z = 1;
                        fv.add_selected_objs(hole); // group
                    }
                    sel0.holes = null;
                }
                fv.objList.remove(sel0);
            } else { // already a hole: take it out
                h_par.holes.remove(sel0);
                sel0.h_par = null;
                sel_list_ps.add(sel0); // to inside objList
            }
            // The parent's mask is redrawn in both branches so the hole appears or disappears.
            h_par.gen_bmp();
        }
        // Promoted polygons are added only after the loop, so objList is not changed while its
        // entries are still being examined.
        fv.objList.addAll(sel_list_ps);

        for(Group grp0: grp_list)
            fv.objList.remove(grp0);

        if(fv.selected_obj!=null)
            fv.selected_obj = null;

        if(fv.selected_objs!=null)
            if(fv.selected_objs.size()==0)
                fv.selected_objs = null;
            else if(fv.selected_objs.size()==1)
                fv.selected_obj = fv.selected_objs.get(0);
            else
                Group.group(fv);

        fv.sort_by_z();
        fv.check_invalidate();
    }

    class pts2bzRes{
        BZ bz;
        short bz_idx;
        PointF p;
        pts2bzRes(BZ bz, short bz_idx, PointF p){
            this.bz = bz; this.bz_idx = bz_idx;
            this.p = p;
        }
    }

    /**
     * Unparsable text gives 0.
     */
    static float toFloat(String num){
        try {
            return Float.parseFloat(num);
        } catch (Exception e){
            return 0;
        }
    }

    /**
     * Reads pts_len consecutive x,y pairs starting at idx, each converted by LoadState.todim.
     */
    static PointF[] get_pt(JpgEditActivity act, String[] strArray, int idx, int pts_len, boolean to_dim) {
        PointF[]res = new PointF[pts_len];
        for (int i = 0; i < pts_len; i++) {
            res[i] = new PointF(LoadState.todim(act, strArray[idx + i * 2], to_dim),
                    LoadState.todim(act, strArray[idx + i * 2 + 1], to_dim));
        }
        return res;
    }

    /**
     * Box over every control point, not just segment starts, so it can be larger than the
     * outline's box.
     */
    RectF bz_bbox(){
        RectF rect = new RectF();
        rect.top = rect.left = Integer.MAX_VALUE;
        rect.bottom = rect.right = Integer.MIN_VALUE;
        for(BZ bz0: bz) {
            for (PointF p : bz0.bpts) {
                if (rect.left > p.x)
                    rect.left = p.x;
                if (rect.right < p.x)
                    rect.right = p.x;
                if (rect.top > p.y)
                    rect.top = p.y;
                if (rect.bottom < p.y)
                    rect.bottom = p.y;
            }
        }
        return rect;
    }

    /**
     * Maps a pts index to the nearest bezier point. A line segment gives its start. A quadratic
     * gives the start when the fraction d < 0.25, the control point when d < 0.75, and otherwise
     * the next segment's start. A cubic uses cut-offs of 1/6, 1/2 and 5/6; for example, d=0.6
     * picks bpts[2]. The returned index is always seg_idx, even when the point belongs to the next
     * segment.
     */
    pts2bzRes pts2bzPointF(int idx){
        float seg_IDX = bzpts.get(idx).floatValue();
        short seg_idx = (short) seg_IDX;
        BZ lp = bz.get(seg_idx);
        byte spts = (byte) lp.bpts.length;
        if(spts==1)
            return new pts2bzRes(lp, seg_idx, lp.bpts[0]);
        BZ lp_ = bz.get((seg_idx + 1) % bz.size());
        PointF pt;

        float d = seg_IDX - seg_idx;
        int bz_idx;
        if(spts==2){
            if( d<0.25) bz_idx = 0;
            else if(d>=0.25 && d<0.75) bz_idx = 1;
            else bz_idx = 2;
            if(bz_idx<2)
                pt = lp.bpts[bz_idx];
            else
                pt = lp_.bpts[0];
            return new pts2bzRes(lp, seg_idx, pt);

        }

        if(d < 0.16666667f) bz_idx = 0;
        else if(d >= 0.16666667f && d < 0.5f) bz_idx = 1;
        else if(d >= 0.5f  &&  d < 0.8333333f) bz_idx = 2;
        else bz_idx = 3;

        if(bz_idx<3) {
            return new pts2bzRes(lp, seg_idx, lp.bpts[bz_idx]);
        }else
            return new pts2bzRes(lp, seg_idx, lp_.bpts[0]);
    }

    /**
     * Drags a control point of the segment under sel_idx by the delta and sets bzsel_idx to that
     * segment. A quadratic moves its only control point; a cubic moves bpts[0] when d < 0.5,
     * otherwise bpts[1]. Line segments are left alone.
     */
    void move_bzsel_idx(float delta_x, float delta_y){
        if(bz==null) return;
        float seg_IDX = bzpts.get(sel_idx).floatValue();
        short seg_idx = bzsel_idx = (short) seg_IDX;
        BZ lp = bz.get(seg_idx);
        byte spts = (byte) lp.bpts.length;
        if(spts==1)
            return;

        PointF pt;

        float d = seg_IDX - seg_idx;
        int bz_idx;
        if(spts==2){
            bz_idx = 1;
            pt = lp.bpts[bz_idx];
            pt.x += delta_x;
            pt.y += delta_y;
            BZ.bz2pts(this, true);
            fv.invalidate();
            return;
        }

        if(d < 0.5) bz_idx = 0;
        else bz_idx = 1;

        pt = lp.bpts[bz_idx];
        pt.x += delta_x;
        pt.y += delta_y;
        BZ.bz2pts(this, true);
        fv.invalidate();
    }

    boolean isbz(){
        return bz!=null;
    }

    /**
     * Deletes the selected vertex or bz segment of c_ps. Fails when an edge is selected or nothing
     * is selected.
     */
    boolean del_pt(){
        if(sel_idx < 0 && bzsel_idx<0 || sel_edge)
            return false;
        if(c_ps.isbz()){
            if(bzsel_idx<0) return false;
            ArrayList<BZ> lst = c_ps.bz;
            // A bz shape must keep at least three segments.
            if(lst.size()<4) return false;
            lst.remove(bzsel_idx);
            bzsel_idx = -1;
            sel_idx = -1;
            BZ.bz2pts(c_ps, true);
            if(c_ps != this) {
                gen_bmp();
            }
        }else {
            if(sel_idx < 0) return false;
            ArrayList<PointF> lst = c_ps.pts;
            // At three points or fewer, only a hole may lose a point, and then the whole hole is
            // dropped from holes. A main triangle returns false.
            if (lst.size() <= 3){ // hole
                if(holes==null || !holes.contains(c_ps))
                    return false;
                holes.remove(c_ps);
                if(holes.size()==0)
                    holes = null;
            }
            lst.remove(sel_idx);
            sel_idx = -1;
            // The mask is rebuilt from this polygon, because holes are drawn into their parent's
            // mask.
            gen_bmp();
        }
        return true;
    }

    void addHole(PolySel ps_hole){
        if(holes == null)
            holes = new ArrayList<>();
        ps_hole.h_par = this;
        holes.add(ps_hole);
    }

    /**
     * Splits the selected edge of c_ps and selects the new vertex. For a plain shape, the midpoint
     * of the edge is inserted after sel_idx.
     */
    boolean add_pt(){
        PointF pt;
        if(sel_idx < 0 || !sel_edge)
            return false;
        if(c_ps==null)
            return false;
        if(c_ps.isbz()) {
            if(bzsel_idx<0) return false;
            ArrayList<BZ> lst = c_ps.bz;
            BZ bz = lst.get(bzsel_idx);
            // On a curved segment, the new point is the sampled pts entry whose bzpts value is
            // closest to bzsel_idx+0.5, the middle of that segment. A straight segment uses the
            // midpoint of the two start points.
            if(bz.bpts.length>1){
                float bz_idx = bzsel_idx + 0.5f;
                short bz_idx0 = 0;
                float d_ = Integer.MAX_VALUE;
                for(short i=0; i<c_ps.bzpts.size(); i++) {
                    float bzpt = c_ps.bzpts.get(i);
                    float d = Math.abs(bzpt - bz_idx);
                    if(d_ > d){
                        bz_idx0 = i;
                        d_ = d;
                    }
                }
                pt = c_ps.pts.get(bz_idx0);
            }else {
                PointF lp = bz.bpts[0];
                BZ bz_next = lst.get((bzsel_idx + 1) % lst.size());
                pt = new PointF((lp.x+bz_next.bpts[0].x)/2, (lp.y+bz_next.bpts[0].y)/2);
            }
            // The selected segment becomes a line before the new line segment is inserted after
            // it.
            bz.toLine(c_ps, false); // first
            bz = new BZ(pt);
            lst.add(bzsel_idx + 1,
                       bz);
            BZ.bz2pts(c_ps, true);
            if(c_ps != this) {
                gen_bmp();
            }
            bzsel_idx++;
            sel_edge = false;
        } else{
            ArrayList<PointF> lst = c_ps.pts;
            PointF lp = lst.get(sel_idx);
            PointF lp_next = lst.get((sel_idx+1)%lst.size());
            pt = new PointF((lp.x+lp_next.x)/2, (lp.y+lp_next.y)/2);

            sel_idx++;
            sel_edge = false;
            lst.add(sel_idx, pt);
        }
        fv.polyAddDel.del();
        return false;
    }

        /**
         * True only when a vertex (not an edge) is selected: bzsel_idx for bz shapes, sel_idx
         * otherwise.
         */
        boolean hasSelected_pt(){ // must confirm the current obj is selected
            PolySel c_ps = this.c_ps;
            if(sel_edge) return false;
            if(c_ps.isbz()) return bzsel_idx>=0;
            return sel_idx>=0;
        }

        /**
         * Mirrors the x coordinates around 0, then moves the shape back so its centre matches the
         * centre captured beforehand. Holes are mirrored the same way, so they keep their mirrored
         * position inside the parent.
         */
        @Override
        void flipLeftRight(){
            float centerX = (x0+x1)/2f, centerY = (y0+y1)/2f;
            negX();
            if(holes!=null)
            for(PolySel p: holes){
                p.negX();
            }
                    moveCenter(centerX, centerY, true);

            gen_bmp();
        }

        /**
         * Negates x for every control point or vertex and recomputes the box.
         */
        void negX(){
            if(isbz()){
                for(BZ bz0: bz)
                    for(PointF pt: bz0.bpts)
                        pt.x = -pt.x;
                BZ.bz2pts(this, true);

            }else
                for(PointF pt: pts)
                    pt.x = -pt.x;
            gen_rect();
        }

        @Override
        void flipUpDown(){
            float centerX = (x0+x1)/2f, centerY = (y0+y1)/2f;
            negY();
            if(holes!=null)
                for(PolySel p: holes){
                    p.negY();
                }
            moveCenter(centerX, centerY, true);

            gen_bmp();
        }

        void negY(){
            if(isbz()){
                for(BZ bz0: bz)
                    for(PointF pt: bz0.bpts)
                        pt.y = -pt.y;
                BZ.bz2pts(this, true);

            }else
                for(PointF pt: pts)
                    pt.y = -pt.y;
            gen_rect();
        }

    /**
     * Rotates the points about the centre by a degrees. In screen coordinates, where y points
     * down, a positive angle turns clockwise: (cx+1, cy) at 90° becomes (cx, cy+1).
     */
    static void ptsRotate(ArrayList<PointF>pts, float centerX, float centerY, short a){
        double a_degree = a * Math.PI/180.0;
        double cos_ = Math.cos(a_degree), sin_ = Math.sin(a_degree);
        for(PointF p: pts){
            double x = p.x-centerX, y = p.y - centerY;
            p.x = (float) (centerX + x * cos_ - y * sin_);
            p.y = (float) (centerY + x * sin_ + y * cos_);
        }
    }

    static void ptsRotate(ArrayList<PointF>pts, float centerX, float centerY, double a_degree){
            a_degree = a_degree * Math.PI/180.0;
        double cos_ = Math.cos(a_degree), sin_ = Math.sin(a_degree);
        for(PointF p: pts){
            double x = p.x-centerX, y = p.y - centerY;
            p.x = (float) (centerX + x * cos_ - y * sin_);
            p.y = (float) (centerY + x * sin_ + y * cos_);
        }
    }

    void ptsRotate(float centerX, float centerY, short a){
        ptsRotate(pts, centerX, centerY, a);
    }

    /**
     * Applies the same rotation as ptsRotate to every control point of every segment.
     */
    void bzRotate(float centerX, float centerY, short a){
        double a_degree = a * Math.PI/180.0;
        double cos_ = Math.cos(a_degree), sin_ = Math.sin(a_degree);
        for(BZ bz0: bz) {
            for (PointF p : bz0.bpts) {
                double x = p.x - centerX, y = p.y - centerY;
                p.x = (float) (centerX + x * cos_ - y * sin_);
                p.y = (float) (centerY + x * sin_ + y * cos_);
            }
        }
    }

    /**
     * Holes are rotated about the parent's centre, not their own, so they stay in place relative
     * to it.
     */
    @Override
    boolean rotate(short a, float centerX, float centerY){
        if(isbz()) {
            bzRotate(centerX, centerY, a);
            BZ.bz2pts(this, true);
        }else
            ptsRotate(centerX, centerY, a);

        if(holes!=null)
            for(PolySel p: holes){
                p.rotate(a,centerX, centerY);
            }

        gen_rect();
        gen_bmp();

        return true;
    }

    @Override
    void rotate(short a){
        float centerX = (x0 + x1) / 2f,  centerY = (y0 + y1) / 2f;

        rotate(a, centerX, centerY);
    }

    /**
     * Writes points relative to (x0, y0). The decimal branch uses %f with six decimal places
     * rather than f2strTrim.
     */
    static String pts2str(ArrayList<PointF> pts, float x0, float y0, boolean to_hex){
        String str = "";
        if(to_hex) {
            for (PointF pt : pts)
                str += String.format("\t%s\t%s", ftohex(pt.x - x0), ftohex(pt.y - y0));
        }else
            for(PointF pt: pts)
                str += String.format("\t%f\t%f", pt.x - x0, pt.y - y0);


        return str;
    }

        @Override
        String get_outlines(float x0, float y0) {

            // Any polygon that belongs to a shadow group returns an empty string.
            if(shadows!=null){
                return ""; //  only record shadows[0]
            }
            // Always hex; each hole is appended recursively after "!h".
            String str = pts2str(pts, x0, y0, true);
            if(holes!=null)
                for (PolySel hole : holes) {
                    str += '\t' + HOLE_MARK + hole.get_outlines(x0, y0);
                }
            return str;
        }

        /**
         * Recycles the mask and destroys holes recursively.
         */
        @Override
        void onDestory() {
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }
            pts = null;
            if(holes!=null)
                for(Obj obj: holes)
                    obj.onDestory();
            holes = null;
        }

    /**
     * Only points and holes are copied, each offset by (dx, dy). The copy has no bz segments
     * and no shadows.
     */
    @Override
    PolySel copyPS(float dx, float dy) {
        PolySel ps = new PolySel(fv);
        for(PointF pt : pts)
            ps.pts.add(new PointF(pt.x+dx, pt.y+dy));
        if(holes!=null) {
            ps.holes = new ArrayList<>();
            for (PolySel p0 : holes) {
                // Holes are copied recursively with the same offset; they are added to the list
                // directly, so their h_par stays unset.
                ps.holes.add(p0.copyPS(dx, dy));
            }
        }
        ps.gen_bmp();
        return ps;
    }

    @Override
    boolean canShrinkGrow() {
        return true;
    }

    /**
     * Offsets the outline by px through PolyLib. When test is true, the points are kept and the
     * method only reports whether the offset is possible. Bezier segments are dropped first, so
     * the shape continues as plain points.
     */
    @Override
    boolean shrinkGrow(float px, boolean grow, boolean test) {
        if(bz!=null)
            bz = null;
        ArrayList<PointF> pts_out = grow ?PolyLib.grow(pts, px):PolyLib.shrink(pts, px);
        if(pts_out==null)
            return false;

        if(!test)
            pts = pts_out;

        if(holes!=null)
            for(PolySel ps: holes){
                if(ps.bz!=null)
                    ps.bz = null;
                // Holes move the opposite way: growing the outline shrinks each hole, so the
                // selected area grows on both sides.
                pts_out = grow ?PolyLib.shrink(ps.pts, px) :
                        PolyLib.grow(ps.pts, px);
                if(pts_out==null)
                    return false;
                if(!test)
                    ps.pts = pts_out;
            }
        if(!test)
            gen_bmp();

        return true;
    }

    /**
     * Converts pts into one line segment per vertex and selects segment idx; does nothing if bz
     * already exists. Shadows get the same list.
     */
    void init_bz(short idx){
        if(bz!=null) return;
        bz = new ArrayList<>();
        int i, size = pts.size();
        for(i=0; i<size; i++){
            PointF lp = pts.get(i);
            bz.add(new BZ(lp)); // L
        }
        bzsel_idx = idx;
        if(shadows!=null) {
            for(PolySel ps: shadows)
                ps.bz = bz;
        }
    }



    /**
     * Turns segment idx into a line, quadratic or cubic ending at the next segment's start point.
     * It then redraws this mask and the parent's mask when this is a hole, and records the change
     * through polyAddDel.
     */
    void toLQC(int type, int idx){
        if(idx<0 || idx>=bz.size()) return;
        BZ lp = bz.get(idx);
        BZ lp_next = bz.get((idx+1)%bz.size());
        PointF pt = lp_next.bpts[0];
        if(type==bzLine)
            lp.toLine(this, true);
        else if(type==bzQ)
            lp.toQ(this, pt);
        else
            lp.toC(this, pt);

        gen_bmp();
        if(h_par!=null)
            h_par.gen_bmp();
        fv.polyAddDel.add();

        fv.invalidate();
    }

    /**
     * Returns 0 when no bz point is selected, bzLine when c_ps is null or the index is out of
     * range, and otherwise the selected segment's point count.
     */
    byte getbzType(){
        if(c_ps==null)
            return bzLine;
        if(bzsel_idx<0) return 0;
        if(c_ps.bz==null || bzsel_idx>=c_ps.bz.size()) return bzLine;
        return (byte) c_ps.bz.get(bzsel_idx).bpts.length;
    }

    @Override
    void onDelete() {
        if(shadows!=null){
            shadows.remove(this);
            // Unlike del(), the group is also dissolved when no members remain.
            if(shadows.size() <=1)
                for(PolySel ps: shadows) {
                    ps.shadows = null;
                }
        }
    }

    /**
     * Opens a coordinate dialog for the selected bz segment start or vertex. With no point
     * selected, the width/height editor opens for c_ps instead (or for this, when c_ps is null).
     */
    @Override
    void editPos() {
        JpgEditActivity act = fv.act;
        if(c_ps==null){
            EditPos.editPosWH(this);
            return;
        }

        boolean is_bz = c_ps.isbz();
        PointF pt_editPosXY;
        if(is_bz && bzsel_idx>=0){ // below bz & valid
            pt_editPosXY = c_ps.bz.get(bzsel_idx).bpts[0];
        }else if(is_bz) { // bz type only
            EditPos.editPosWH(c_ps);
            return;
        }else{
            if(sel_idx<0) {
                EditPos.editPosWH(c_ps);
                return;
            }
            pt_editPosXY = c_ps.pts.get(sel_idx);
        }
        if(pt_editPosXY == null)
            return;

       edit_pos_xy(act, pt_editPosXY, new edit_pos_xy_cb(){
           @Override
           public void cb() {
               // After a bz point changes, the parent is redrawn too when the edited shape is a
               // hole.
               if(c_ps.isbz()) {
                   BZ.bz2pts(c_ps, true);
                   if(c_ps != PolySel.this) gen_bmp();
               } else
                   gen_bmp();
               fv.check_invalidate();
           }
       } );
    }

    interface edit_pos_xy_cb{
        void cb();
    }

    /**
     * Shows a bottom dialog with pt's x and y. OK applies the values and closes the dialog; Update
     * applies them and leaves it open. Invalid numbers show a message and leave pt unchanged.
     */
    static void edit_pos_xy(final JpgEditActivity act, final PointF pt, final edit_pos_xy_cb cb){
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.pos_xy, null);
        final EditText etX = view.findViewById(R.id.editTextX);
        etX.setText(Float.toString(pt.x));
        final EditText etY = view.findViewById(R.id.editTextY);
        etY.setText(Float.toString(pt.y));

        act.set_bottomDialog(view);
        act.set_llTB_fit(false, false);
        Button buttonOK = view.findViewById(R.id.buttonOK);
        Button buttonUpdate = view.findViewById(R.id.buttonUpdate);

        buttonOK.setOnClickListener(v -> {
                float f_x = Text.toFloat(etX);
                float f_y = Text.toFloat(etY);
                if(f_x==Text.INVALD_FLOAT || f_y==Text.INVALD_FLOAT){
                    Util.msg(act, R.string.InvalidFloat);
                    return;
                }
                pt.x = f_x;
                pt.y = f_y;
                cb.cb();

            act.remove_bottomDialog();
            act.set_llTB_fit(true, false);
        });
        buttonUpdate.setOnClickListener(v -> {
            float f_x = Text.toFloat(etX);
            float f_y = Text.toFloat(etY);
            if(f_x==Text.INVALD_FLOAT || f_y==Text.INVALD_FLOAT){
                Util.msg(act, R.string.InvalidFloat);
                return;
            }
            pt.x = f_x;
            pt.y = f_y;
            cb.cb();
        });
    }

// state

    // c_ps No. sel_idx bzsel_idx sel_edge
    @Override
    String selState() {
        if(rect_mode)
            return "";
        return String.format("%d\t%d\t%d\t%s", holes==null?-1:holes.indexOf(c_ps),
                sel_idx, bzsel_idx, sel_edge?"t":"f");
    }

    @Override
    void selStateParse(String[]state) {
        // state[0] is skipped and fields 1..4 are read. A hole index past the end leaves c_ps
        // unchanged.
        if(state==null || state.length<5) return;

        int idx = LoadState.toint(state[1]);
        if(holes==null || idx<0){
            c_ps = this;
        }else{
            if(idx < holes.size())
                c_ps = holes.get(idx);
        }
        sel_idx = LoadState.toshort(state[2]);
        bzsel_idx = LoadState.toshort(state[3]);
        sel_edge = LoadState.toboolean(state[4]);
    }

// end state

}
