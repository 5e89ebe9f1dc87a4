/*
 * Represents one segment of a closed selection outline (a line, a quadratic or a cubic Bézier) and
 * turns a PolySel's whole segment list into sampled points. Each segment stores only its start
 * point and control points; its end point is the next segment's start, wrapping from the last to
 * the first. The toLine, toQ and toC methods reshape a single segment and then call bz2pts. bz2pts
 * refills ps.pts and ps.bzpts, optionally regenerates the bitmap, and hands the same references to
 * every shadow selection.
 */
package com.brarinor.andcamera;

import android.graphics.PointF;

import java.util.ArrayList;

class BZ{
    /**
     * Length encodes the segment kind: 1 is a straight line from bpts[0], 2 is a quadratic with
     * control bpts[1], and 3 is a cubic with controls bpts[1] and bpts[2].
     */
    PointF[] bpts;//[0] = point 0
    /**
     * Target spacing, in coordinate units, between sampled curve points; bz2pts_ divides it by the
     * control-point bounding box size to get the parameter step.
     */
    static final float PTS_GRID = 5;
    /**
     * A one-point segment is a straight line from w_pt to the next segment's start.
     */
    BZ( PointF w_pt ){
        bpts = new PointF[1];
        bpts[0] = w_pt;
    }
    BZ(PointF[] pts){
        bpts = pts;
    }

    /**
     * Drops this segment's control points, keeping its start. If every segment of ps is then a
     * line and shrink is set, ps becomes a plain polygon of the start points and ps.bz is nulled;
     * otherwise the curve samples are rebuilt.
     */
    void toLine( PolySel ps, boolean shrink){
        ArrayList<BZ> rz = ps.bz;
        if( bpts.length == 1 )
            return;
        PointF point = bpts[0];
        bpts = new PointF[1];
        bpts[0] = point;

        // Stops at the first segment that is still a curve, so j equals rz.size() only when every
        // segment is a line.
        int j;//did bpts of all bz change to 1 ?
        for( j=0; j < rz.size() && rz.get(j).bpts.length == 1; j++)
            ;
        if( j == rz.size() && shrink ){//all back to line and no need for BZ segment
            ArrayList<PointF> pts = ps.pts;
            pts.clear();
            for( j=0; j < rz.size(); j++)
                pts.add( rz.get(j).bpts[0] );
            ps.bz = null;
        }else
            bz2pts( ps, true );
    }
    /**
     * Converts a line or cubic into a quadratic ending at end, which is the next segment's start.
     * From a line, the control is the chord midpoint: start (0,0) and end (30,0) give (15,0). From
     * a cubic, the control is the midpoint of its two controls.
     */
    void toQ( PolySel ps, PointF end ){
        if( bpts.length == 2 )
            return;
        //new q point for old line
        PointF q_pt;
        PointF startP = bpts[0];
        if( bpts.length == 1 )//line
            q_pt = new PointF((startP.x + end.x)/2, (startP.y + end.y)/2);
        else //from cubic
            q_pt = new PointF((bpts[1].x + bpts[2].x)/2, (bpts[1].y + bpts[2].y)/2);

        bpts = new PointF[2];
        bpts[0] = startP;
        bpts[1] = q_pt;
        bz2pts( ps, true );
    }
    /**
     * Converts a line or quadratic into a cubic ending at end. With start (0,0) and end (30,0), dx
     * is 10, so a line gets controls (10,0) and (20,0). A quadratic with control (15,6) gets
     * (10,6) and (20,6), spread one third of the chord around the old control.
     */
    void toC( PolySel ps, PointF end ){
        if( bpts.length == 3 )
            return;
        PointF startP = bpts[0];
        PointF ctrl1, ctrl2;
        float dx = (end.x - startP.x)/3, dy = (end.y - startP.y)/3;
        if( bpts.length == 1 ){//line |----|
            ctrl1 = new PointF(startP.x + dx, startP.y + dy);
            ctrl2 = new PointF(ctrl1.x + dx, ctrl1.y + dy);
        }else{    //i.e bpts.length==2 //quad //|--ctrl1--|--ctrl2--|
            ctrl1 = new PointF(bpts[1].x - dx/2, bpts[1].y - dy/2);
            ctrl2 = new PointF(bpts[1].x + dx/2, bpts[1].y + dy/2);
        }
        bpts = new PointF[3];
        bpts[0] = startP;
        bpts[1] = ctrl1;
        bpts[2] = ctrl2;
        bz2pts( ps, true );
    }

    /**
     * Resamples the outline, regenerates the bitmap if bmp is set, and then points every shadow at
     * ps's own pts, bzpts and bmp objects, so all shadows share them rather than holding copies.
     */
    static void bz2pts( PolySel ps, boolean bmp, boolean bz_dflt ) {
        bz2pts_(ps);
        if (bmp) ps.gen_bmp(bz_dflt);
        if (ps.shadows != null) {
            for (PolySel s : ps.shadows) {
                s.pts = ps.pts;
                s.bzpts = ps.bzpts;
                s.bmp = ps.bmp;
            }
        }
    }
    /**
     * Shorthand that always regenerates the bitmap.
     */
    static void bz2pts( PolySel ps, boolean bz_dflt ){
        bz2pts( ps, true, bz_dflt );
    }

    // samples all segments into ps.pts; ps.bzpts keeps segment index + curve parameter per point
    static void bz2pts_( PolySel ps ){
        // Calls ps.stop_thread and ps.stop_obj_thread before pts and bzpts are cleared and
        // refilled below.
        ps.stop_thread("BZ");
        ps.stop_obj_thread();

        ArrayList<BZ> rz = ps.bz;
        ArrayList<PointF> pts = ps.pts;
        ArrayList<Float> bzP = ps.bzpts;

        int rzz = rz.size();
        int rz0 = 0, rz1;
        pts.clear();

        // When bzpts is first created it is also assigned to ps and every shadow, so later calls
        // can clear and refill this one shared list in place.
        if( bzP == null ) {
            bzP = new ArrayList<>();
            ps.bzpts = bzP;//must
            if( ps.shadows != null )
                for (PolySel s : ps.shadows)
                    s.bzpts = bzP;
        }else bzP.clear();

        float x0, x1, x2, x3, y0, y1, y2, y3;
        float vx, vy, p;
        for( ; rz0 < rzz; rz0++){
            BZ r0 = rz.get(rz0);
            rz1 = rz0+1;
            // The modulo makes the last segment end at the first segment's start, which keeps the
            // outline closed.
            BZ r1 = rz.get(rz1%rzz);
            PointF[] bpts_ = r0.bpts;
            PointF wp;
            switch( bpts_.length ) {
                // A line adds only its start point; the straight run to the next start is left
                // implicit.
                case 1://LINETO
                    wp = bpts_[0]; pts.add(new PointF(wp.x, wp.y));
                    bzP.add( 0.0f + rz0);
                    break;
                case 2:
                    // The integer extremes are starting values for the min and max, so the first
                    // corner compared always replaces them.
                    float minx= java.lang.Integer.MAX_VALUE, miny= java.lang.Integer.MAX_VALUE;
                    float maxx= java.lang.Integer.MIN_VALUE, maxy= java.lang.Integer.MIN_VALUE;
                    x0 = bpts_[0].x; y0 = bpts_[0].y;
                    PointF q_p1 = bpts_[1];
                    x1 = q_p1.x; y1 = q_p1.y;
                    PointF wq = r1.bpts[0];
                    x2 = wq.x; y2 = wq.y;
                    if( minx > x0 ) minx = x0;
                    if( miny > y0 ) miny = y0;
                    if( maxx < x0 ) maxx = x0;
                    if( maxy < y0 ) maxy = y0;

                    if( minx > x1 ) minx = x1;
                    if( miny > y1 ) miny = y1;
                    if( maxx < x1 ) maxx = x1;
                    if( maxy < y1 ) maxy = y1;

                    if( minx > x2 ) minx = x2;
                    if( miny > y2 ) miny = y2;
                    if( maxx < x2 ) maxx = x2;
                    if( maxy < y2 ) maxy = y2;

                    // Width plus height of the control-point box. For example, a box 100 wide and
                    // 0 high gives a step of 5/100 = 0.05, so about 20 samples for t from 0 to
                    // 0.95.
                    float _step = ( maxx - minx ) + ( maxy - miny );
                    // All control points coincide, so one point is stored and the division below
                    // by zero is avoided.
                    if( 0 == _step ) { pts.add(new PointF(x0, y0)); bzP.add( 0.0f + rz0); break; }
                    _step = PTS_GRID/_step;
                    // Capping at 0.5 keeps at least two samples (t = 0 and t = 0.5) even for tiny
                    // curves.
                    if( _step > 0.5 ) _step = 0.5f;
                    for ( float t=0.0f; t<1; t+=_step)
                    {
                        p = 1-t;
                        vx = p*p* x0 + 2*p*t*x1 + t*t*x2;
                        vy = p*p* y0 + 2*p*t*y1 + t*t*y2;
                        pts.add(new PointF(vx, vy));
                        // The integer part is the segment index and the fraction is t, so segment
                        // 2 at t = 0.25 is stored as 2.25.
                        bzP.add( t + rz0);
                    }
                    break;

                // Cubic case: same bounding-box step rule as the quadratic, using four control
                // points, with t = 1 left to the next segment's first sample.
                case 3:
                    x0 = bpts_[0].x; y0 = bpts_[0].y;
                    PointF wq1 = bpts_[1];
                    PointF wq2 = bpts_[2];
                    x1 = wq1.x; y1 = wq1.y;
                    x2 = wq2.x; y2 = wq2.y;
                    PointF wq3 = r1.bpts[0];
                    x3 = wq3.x;
                    y3 =  wq3.y;

                    float min_x= java.lang.Integer.MAX_VALUE, min_y= java.lang.Integer.MAX_VALUE;
                    float max_x= java.lang.Integer.MIN_VALUE, max_y= java.lang.Integer.MIN_VALUE;
                    if( min_x > x0 ) min_x = x0;
                    if( min_y > y0 ) min_y = y0;
                    if( max_x < x0 ) max_x = x0;
                    if( max_y < y0 ) max_y = y0;

                    if( min_x > x1 ) min_x = x1;
                    if( min_y > y1 ) min_y = y1;
                    if( max_x < x1 ) max_x = x1;
                    if( max_y < y1 ) max_y = y1;

                    if( min_x > x2 ) min_x = x2;
                    if( min_y > y2 ) min_y = y2;
                    if( max_x < x2 ) max_x = x2;
                    if( max_y < y2 ) max_y = y2;

                    if( min_x > x3 ) min_x = x3;
                    if( min_y > y3 ) min_y = y3;
                    if( max_x < x3 ) max_x = x3;
                    if( max_y < y3 ) max_y = y3;

                    float step = ( max_x - min_x )+( max_y - min_y );
                    if( step == 0 ) { pts.add(new PointF(x0, y0)); bzP.add( 0.0f + rz0); break; }
                    step = PTS_GRID/step;
                    if( step > 0.5 ) step = 0.5f;
                    for (float t = 0; t < 1; t += step)
                    {
                        p = 1 - t;
                        vx = p * p * p * x0 + 3 * p * t * p * x1 + 3 * p * t * t * x2 + t * t * t * x3;
                        vy = p * p * p * y0 + 3 * p * t * p * y1 + 3 * p * t * t * y2 + t * t * t * y3 ;
                        pts.add(new PointF(vx, vy));
                        bzP.add( t + rz0 );
                    }
                    break;
            }
        }
    }
}
