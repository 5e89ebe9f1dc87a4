/*
 * Turns a list of centre points into a styled stroke bitmap for the editor view. `gen` stops any
 * running generator and starts a new thread on `gen_`. `gen_` builds the outline polygon
 * (`gen_pts` with `gen_point90` and `Line.gen_point`) and sizes a transparent bitmap to it, padded
 * by half the stroke plus the glow. It fills the outline, then runs a `proc_lines` pixel pass for
 * the chosen style, using a `GridHash` of centre-line segments to find each pixel's nearest
 * segment. An optional multi-threaded glow pass follows. The finished bitmap and its box are then
 * swapped into `bmp` and `glbbox` on the UI thread.
 */
package com.brarinor.andcamera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class FreeHand extends PolySel {

    /**
     * Written as the first tab-separated field of the string built by `state`.
     */
    static String prefix="fh3"; //for file version
    static String FH2 = "fh2";

    /**
     * Style codes kept in `fhtype` and switched on in `proc_lines`. `showDialog` uses them
     * directly as positions of the type spinner, so their order must match that spinner's entries.
     */
    static final short Plain = 0;
    static final short Crayon = 1;

    /**
     * Dash styles: `proc_lines` maps `Hm_n` to a mark of m pixels in a wavelength of m+n. For
     * example, `H2_4` gives mark 2 and wavelength 6.
     */
    static final short H1_1 = 2;
    static final short H2_2 = 3;

    static final short H2_4 = 4;
    static final short H4_2 = 5;

    static final short H4_4 = 6;
    static final short H4_8 = 7;

    static final short H8_4 = 8;
    static final short H8_8 = 9;

    /**
     * Stripe styles: `proc_lines` computes bands = code - `ST2` + 2, so 2 to 9, and splits the
     * stroke width into 2*bands-1 equal bands.
     */
    static final short ST2 = 10;
    static final short ST3 = 11;
    static final short ST4 = 12;
    static final short ST5 = 13;
    static final short ST6 = 14;
    static final short ST7 = 15;
    static final short ST8 = 16;
    static final short ST9 = 17;

    /**
     * Dot styles: the dot spacing is stroke_width times 1 plus the suffix percent. `DOT_0` spaces
     * dots one stroke width apart (touching), `DOT_100` two widths apart.
     */
    static final short DOT_0 = 18;
    static final short DOT_10 = 19;
    static final short DOT_20 = 20;
    static final short DOT_40 = 21;
    static final short DOT_60 = 22;
    static final short DOT_80 = 23;
    static final short DOT_100 = 24;

    /**
     * Rainbow along the path: `proc_lines` repeats the colour gradient (code - `RAINBOW1` + 1)
     * times over the whole path length.
     */
    static final short RAINBOW1 = 25;
    static final short RAINBOW2 = 26;
    static final short RAINBOW3 = 27;
    static final short RAINBOW4 = 28;
    static final short RAINBOW5 = 29;
    static final short RAINBOW6 = 30;
    static final short RAINBOW7 = 31;
    static final short RAINBOW8 = 32;
    static final short RAINBOW9 = 33;
    static final short RAINBOW10 = 34;

    /**
     * Rainbow across the stroke width, from one edge to the other; `RAINBOW_R` runs the gradient
     * in the opposite direction.
     */
    static final short RAINBOW_L = 35;
    static final short RAINBOW_R = 36;

    /**
     * The dialog shows the text field for every type from `TEXT_HEART` up to `TEXT`.
     */
    static final short TEXT_HEART = 37; //user-input text strings (hearts, stars)
    static final short TEXT_STAR = 38;
    static final short TEXT = 39; //user-input text strings

    /**
     * Generator thread created by `gen` and running `gen_`. `stop_thread` interrupts and joins it,
     * and `isInterrupted` and `proc_lines` poll its interrupt flag.
     */
    Thread thread;
    /**
     * `tbmp` is the bitmap `gen_` is building. `bmp` is the finished one, replaced only on the UI
     * thread. Both may refer to the same object, which `onDestory` checks before recycling.
     */
    Bitmap bmp, tbmp;
    //bounding box of poly_pts
    RectF bbox;
    ArrayList<PointF> poly_pts; //calculated outline points of the line
    RectF glbbox; //bbox is "poly_pts" bounding box, glow bbox is bigger (glow bounding box)

    String text_ch = "\u2665"; //character to be rendered with FreeHand.TEXT

    /**
     * Stroke width in bitmap pixels. As a Java byte it is signed, so values above 127 cannot be
     * held.
     */
    byte stroke_width;

    /**
     * Bit mask tested against `Line.LineArrowA` for an arrow at the first point and
     * `Line.LineArrowB` for one at the last point.
     */
    byte arrow_flags;
    ArrayList<PointF> cpts; //center points in bitmap coordinates

    /**
     * Glow width as a percent of `stroke_width`; 0 disables the glow pass in `gen_`. The alpha of
     * `glowColor` sets the glow's strongest opacity.
     */
    short glowPer;
    int glowColor;
    short fhtype; //type of freehand (Plain, Crayon etc)

    /**
     * Only stores the style settings; this constructor builds no outline or bitmap itself, which
     * happens when `gen` runs.
     */
    FreeHand(FilterView fv, int color, byte stroke_width, byte arrow_flags,
             short glowPer, int glowColor, byte fhtype, String text_ch){
        super(fv);
        type = TypeFreeHand;
        this.stroke_width = stroke_width;
        this.color = color;
        this.arrow_flags = arrow_flags;
        move_gen = false;
        this.glowPer = glowPer;
        this.glowColor = glowColor;
        this.fhtype = fhtype;
        this.text_ch = text_ch;
    }

    //get unit vector from p1 to p2
    static PointF get_unit_v(PointF p1, PointF p2){
        PointF uv = new PointF();
        float x = p2.x - p1.x, y = p2.y - p1.y;
        double l = Math.sqrt(x * x + y * y);
        uv.x = (float)(x / l); uv.y = (float)(y / l);
        return uv;
    }

    /**
     * After PolySel's rectangle update, rebuilds the outline so `bbox` covers the stroke's full
     * width rather than just its centre points.
     */
    @Override
    void gen_rect(){
        super.gen_rect();
        gen_poly_pts();
        bbox = PolyLib.get_bbox(poly_pts);
    }

    //prev is null when reach the end of line
    //find the intersection of the two boundary lines which forms a corner
    static void gen_point90(ArrayList<PointF> pts, PointF prev, PointF p, PointF next, float stroke_width){
        final float thw = stroke_width / 2;
        double dx = next.x - p.x, dy =  next.y - p.y;

        //find the unit vector of <p, next>
        double ul = Math.sqrt(dx*dx+dy*dy);
        double ux = dx/ul, uy = dy/ul;
        //rotate the unit vector to get left vector
        PointF uv = Line.rotate(ux, uy, 0, -1); //get left vector

        PointF outp = new PointF(p.x + uv.x * thw, p.y + uv.y * thw);
        PointF top = outp;

        // The miter is skipped for very short segments, where the direction is too noisy to give a
        // useful corner.
        if(prev != null && ul > 2){
            //1st boundary line: through outp along <p, next>, thw length each way
            float x1 = (float)(outp.x + ux * thw), y1 = (float)(outp.y + uy * thw);
            float x2 = (float)(outp.x - ux * thw), y2 = (float)(outp.y - uy * thw);

            //2nd boundary line: offset by thw along the right vector of <p, prev>, thw length each way
            final double q0x = prev.x - p.x,  q0y = prev.y - p.y;
            final double qul = Math.sqrt(q0x * q0x + q0y * q0y);
            final double qux = q0x / qul, quy = q0y / qul;
            uv = Line.rotate(qux, quy, 0, 1);//get right
            // The right vector of p to prev lies on the same side of the stroke as the left vector
            // of p to next. Together with the offsets along prev, this gives the second short
            // boundary line through that side.
            final double q1x = p.x + uv.x * thw + qux * thw, q1y = p.y + uv.y * thw + quy * thw;
            final double q2x = p.x + uv.x * thw - qux * thw, q2y = p.y + uv.y * thw - quy * thw;

            //find intersection, fall back to outp if there is none
            PointF top2 = new PointF();
            top = top2;
            // A zero result from `PolyLib` means no crossing was found, which can happen on sharp
            // turns because both boundary lines are only stroke-width long. The plain offset point
            // is then used instead.
            if(PolyLib.get_line_intersection(x1, y1, x2, y2, (float)q1x, (float)q1y, (float)q2x, (float)q2y, top2) == 0)
                top = outp;
        }

        pts.add(top);
    }

    //take an ordered list of center points and return the outline polygon points
    ArrayList<PointF> gen_pts(ArrayList<PointF> pts, float stroke_width){
        if(pts.size() < 2){
            return null;
        }

        // True for `Plain` and `Crayon` (codes up to `Crayon`); it is passed to `Line.gen_point`
        // for both end caps.
        final boolean crayon = (fhtype > Crayon)?false:true;

        ArrayList<PointF> poly_pts = new ArrayList<PointF>();

        //first process top half of the line
        //process arrow at the head
        Line.gen_point(poly_pts, pts.get(0), pts.get(1), stroke_width, (arrow_flags & Line.LineArrowA)>0, crayon);

        int i;
        for(i = 1; i < (pts.size() - 1); i++){
            PointF prev = (i-1 >= 0)? pts.get(i-1):null;
            gen_point90(poly_pts, prev, pts.get(i), pts.get(i+1), stroke_width); //pts.get(i+1) never null
        }
        Line.gen_point(poly_pts, pts.get(pts.size()-1), pts.get(pts.size()-2), stroke_width, (arrow_flags & Line.LineArrowB)>0, crayon);

        //then process the other half of the line
        //in reverse from the tail end
        for(i = pts.size()-2; i > 0; i--){
            PointF next = (i+1 < pts.size())? pts.get(i+1):null;
            gen_point90(poly_pts, next, pts.get(i), pts.get(i-1), stroke_width); //pts.get(i-1) never null
        }

        return poly_pts;
    }

    /**
     * Draws nothing for fewer than three points, although `gen_pts` itself accepts two. When a
     * mapper is given, points are mapped into a new list so the caller's list stays in its own
     * coordinates. The outline is then filled as one polygon.
     */
    void drawFreeHand90(ArrayList<PointF> pts, Canvas canvas, float stroke_width,
                        FilterView.drawPolySel_pt_bmp_iv sel_pt_bmp_iv){
        if(pts.size() < 3) return;
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(stroke_width);

        if(sel_pt_bmp_iv != null){
            ArrayList<PointF> p2 = new ArrayList<PointF>();
            for(int i = 0; i < pts.size(); i++)
                p2.add(sel_pt_bmp_iv.pt_bmp_iv(pts.get(i)));
            pts = p2;
        }

        ArrayList<PointF> poly_pts = gen_pts(pts, stroke_width);
        fv.drawPoly(canvas, paint, poly_pts);
    }

    /**
     * Draws straight from `pts`, the stroke's points in image coordinates.
     */
    void drawFreeHand(Canvas canvas, float stroke_width,
            FilterView.drawPolySel_pt_bmp_iv sel_pt_bmp_iv){
        drawFreeHand90(pts, canvas, stroke_width, sel_pt_bmp_iv);
    }

    /**
     * False when no generator has been started. Because `gen_` runs on this same thread, it
     * amounts to asking whether the current generation has been cancelled.
     */
    boolean isInterrupted(){
        if(thread != null && thread.isInterrupted())
            return true;
        return false;
    }

    //signed length of the projection of (x - x1, y - y1) onto the direction of line (x1,y1)-(x2,y2)
    static double dotLineDistH(double x1, double y1, double x2, double y2, double x, double y){
        double dx = x2 - x1, dy = y2 - y1;
        double proj = ((x - x1)*dx + (y-y1)*dy) / Math.sqrt(dx*dx+dy*dy);
        return proj;
    }

    /**
     * Post-processes `bmp`, which already holds the filled stroke (or nothing, for `TEXT`). Each
     * non-transparent pixel is looked up in `hash` to find its nearest centre-line segment via
     * `dotLineDist2` with flags 3. That segment's index ties the pixel to a position along `pts`.
     * Each style then clears, recolours or fades the pixel. Returns false as soon as `thread` is
     * interrupted, true otherwise. `thread` is dereferenced without a check, so it must not be
     * null.
     */
    static boolean proc_lines(short type, Bitmap bmp, GridHash hash, ArrayList<PointF>pts, Thread thread,
                              float half_stroke_width, byte stroke_width, boolean crayon,
                              int color, String text_ch){
        //exact match to half_stroke_width is oversampled, must have +1 length
        float max_l = half_stroke_width + 1;
        max_l *= max_l;
        int w = bmp.getWidth(), h = bmp.getHeight();

        double max_wedge = stroke_width * stroke_width;
        if(thread.isInterrupted())
            return false;
        switch (type){
            case TEXT:
            {
                // With no text nothing is drawn, and since `gen_` skips the outline fill for
                // `TEXT`, the bitmap stays fully transparent.
                if(text_ch == null || text_ch.length() == 0)
                    break;
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                // The glyph size follows the stroke width.
                paint.setTextSize(stroke_width);

                // Android returns a negative ascent, so subtracting it below moves the baseline
                // down from the glyph's top.
                final float font_ascent = paint.ascent();

                //merged text
                EmojiMerge merged = EmojiMerge.build(text_ch);

                Canvas canvas = new Canvas(bmp);
                paint.setColor(color);

                //draw text in exact place of each FreeHand point
                //but filter out points too close to each other, distance: text_ch(width, height)
                float prev_x = Integer.MIN_VALUE, prev_y = Integer.MIN_VALUE;
                int pi, ti = 0;
                // `ti` cycles through the text units while `pi` only moves forward along the path.
                // The loop ends when the path runs out of points, not when the text ends, so the
                // text repeats along the whole stroke.
                for(pi = 0;; ti = (ti + 1) % merged.out.size()){
                    String ch = merged.out.get(ti);

                    //text_size;
                    float text_ch_width, text_ch_height;

                    Text.TM tm = Text.myMeasure_(paint, ch);
                    text_ch_width = tm.w;
                    text_ch_height = tm.h;


                    PointF cpt = null;
                    for(; pi < pts.size(); pi++){
                        //check: this points is too close to the last drawn point
                        cpt = pts.get(pi);
                        // A point is accepted once it is more than a glyph width away horizontally
                        // or a glyph height away vertically. Example: for a 20x24 glyph last drawn
                        // at (100,100), (115,110) is skipped but (121,105) is drawn.
                        if(Math.abs(cpt.x - prev_x) > text_ch_width ||
                                Math.abs(cpt.y - prev_y) > text_ch_height)
                            break;
                    }
                    if(pi >= pts.size())
                        break;
                    prev_x = cpt.x;
                    prev_y = cpt.y;
                    // Centres the glyph on the point: the top edge is placed at half the height
                    // above it, then the baseline is shifted down by the ascent and the measured
                    // offset.
                    canvas.drawText(ch, cpt.x - text_ch_width / 2,
                        cpt.y - text_ch_height / 2 - font_ascent - tm.yofs, //tm.h y adjust
                        paint);
                    pi++; //otherwise the last cpt is used again in the next iteration
                }

                break;
            }

            case Plain:
                break;

            // Crayon: every stroke pixel whose nearest segment lies within a squared distance of
            // `max_wedge` keeps its colour. Its alpha is multiplied by a fresh random factor in
            // [0, 1), giving a grainy stroke.
            case Crayon: {
                for (int y = 0; y < h; y++) {
                    if (thread.isInterrupted())
                        return false;
                    //offset relative to the center of a pixel
                    final double y0 = 0.5 + y;
                    for (int x = 0; x < w; x++) {
                        int new_argb = 0;
                            int argb = bmp.getPixel(x, y);
                            if (argb == 0)
                                continue;
                            //search through the mesh hash for the closest edge of the path
                            final double x0 = 0.5 + x;
                            // Holds the smallest squared distance found; `Integer.MAX_VALUE`
                            // stands for "none yet".
                            double wedge = Integer.MAX_VALUE;
                            GridHash.Edge me = null;//shortest edge
                            for (GridHash.Edge e : hash.find(x, y, half_stroke_width + 2)) {
                                final PointF p1 = e.a, p2 = e.b;
                                double d = dotLineDist2(p1.x, p1.y, p2.x, p2.y, x0, y0, (byte) 3);//3: measure to the end points too
                                if (d < 0) continue;
                                if (wedge > d) {
                                    wedge = d;
                                    me = e;
                                }
                            }
                            if (me == null || wedge > max_wedge){
                                continue;
                            }
                            //random transparency
                            new_argb = Color.argb((int) (Color.alpha(argb) * Math.random()), Color.red(argb), Color.green(argb), Color.blue(argb));
                            bmp.setPixel(x, y, new_argb);
                        }
                }
            }break;

            case H1_1: case H2_2:
            case H2_4: case H4_2:
            case H4_4: case H4_8:
            case H8_4: case H8_8:{
                // Mark and wavelength per dash code; the mark is the opaque part at the start of
                // each wavelength.
                int wavelength = 0, mark_l = 0;
                switch(type){
                    case H1_1:
                        wavelength = 2; mark_l = 1;
                        break;
                    case H2_2:
                        wavelength = 4; mark_l = 2;
                        break;
                    case H2_4:
                        wavelength = 6; mark_l = 2;
                        break;
                    case H4_2:
                        wavelength = 6; mark_l = 4;
                        break;
                    case H4_4:
                        wavelength = 8; mark_l = 4;
                        break;
                    case H4_8:
                        wavelength = 12; mark_l = 4;
                        break;
                    case H8_4:
                        wavelength = 12; mark_l = 8;
                        break;
                    case H8_8:
                        wavelength = 16; mark_l = 8;
                        break;
                }
                //cumulative length along the path at each point
                float[] clen;

                // `clen[i]` is the path length from the first point to point i. The interrupt flag
                // is checked once every 256 points, when the low 8 bits of i are zero.
                clen = new float[pts.size()];
                clen[0] = 0;
                for(int i = 1; i < pts.size(); i++){
                    if((i & 255) == 0){
                        if(thread.isInterrupted())
                            return false;
                    }
                    float d = (float)Math.sqrt((pts.get(i).x - pts.get(i-1).x) * (pts.get(i).x - pts.get(i-1).x) +
                            (pts.get(i).y - pts.get(i-1).y) * (pts.get(i).y - pts.get(i-1).y));
                    clen[i] = clen[i-1] + d;
                }
                for (int y = 0; y < h; y++) {
                    if (thread.isInterrupted())
                        return false;
                    //offset relative to the center of a pixel
                    final double y0 = 0.5 + y;
                    for (int x = 0; x < w; x++) {
                        int argb = bmp.getPixel(x, y);
                        if (argb == 0)
                            continue;
                        //search through the mesh hash for the closest edge of the path
                        final double x0 = 0.5 + x;
                        double wedge = Integer.MAX_VALUE;
                        GridHash.Edge me = null;//shortest edge
                        for (GridHash.Edge e : hash.find(x, y, half_stroke_width + 2)) {
                            final PointF p1 = e.a, p2 = e.b;
                            double d = dotLineDist2(p1.x, p1.y, p2.x, p2.y, x0, y0, (byte) 3);
                            if (d < 0) continue;
                            if (wedge > d) {
                                wedge = d;
                                me = e;
                            }
                        }
                        if (me == null || wedge > max_wedge)
                            continue;
                        // Position of the pixel along its nearest segment, measured from that
                        // segment's start.
                        float ld = (float) dotLineDistH(me.a.x, me.a.y, me.b.x, me.b.y, x0, y0);
                        // A pixel lying before the segment's start (next to its end cap) would
                        // give a negative sum on the first segment. Java's % keeps the sign, so
                        // adding one wavelength keeps the phase while making the value
                        // non-negative.
                        if(ld < 0)
                            ld += wavelength;
                        //start of segment
                        ld += clen[me.index];
                        //current length within the wavelength
                        if((ld % wavelength) > mark_l)
                            bmp.setPixel(x, y, 0);
                    }
                }
            }break;

            case ST2: case ST3: case ST4: case ST5:
            case ST6: case ST7: case ST8: case ST9:{
                // Example for width 10: `ST2` gives 3 bands of 10/3 pixels, with the centre band
                // transparent and both outer bands kept. `ST3` gives 5 bands of 2 pixels,
                // alternating kept, clear, kept, clear, kept from edge to edge.
                int bands = (type - ST2) + 2; //# of transparent bands
                float band_width = ((float)stroke_width) / (bands*2-1);
                float band_half_width = band_width / 2;
                for (int y = 0; y < h; y++) {
                    if (thread.isInterrupted())
                        return false;
                    for (int x = 0; x < w; x++) {
                        int argb = bmp.getPixel(x, y);
                        if (argb == 0)
                            continue;
                        //search through the mesh hash for the closest edge of the path
                        float wedge = Integer.MAX_VALUE;
                        GridHash.Edge me = null;
                        for (GridHash.Edge e : hash.find(x, y, half_stroke_width + 2)) {
                            final PointF p1 = e.a, p2 = e.b;
                            // This pass and the dot and rainbow passes measure from the pixel's
                            // integer corner, not its centre as the crayon and dash passes do.
                            float d = (float) dotLineDist2(p1.x, p1.y, p2.x, p2.y, x, y, (byte) 3);
                            if (d < 0) continue;
                            if (wedge > d) {
                                wedge = d;
                                me = e;
                            }
                        }
                        if (me == null || wedge > max_l)
                            continue;
                        //distance to the center path
                        float l = (float) Math.sqrt(wedge);
                        boolean transparent;
                        if(crayon){
                            //transparent starts at the second band from the center
                            transparent = (((int)(l / band_width)) & 1) != 0;
                        }else if ((bands & 1) == 0) { //even # of bands
                            // Even band counts put a transparent band on the centre line, while
                            // odd counts keep the centre band opaque.
                            transparent = !(l >= band_half_width) ||
                                    (((int) ((l - band_half_width) / band_width)) & 1) != 0;
                        } else {
                            transparent = !(l < band_half_width) &&
                                    (((int) ((l - band_half_width) / band_width)) & 1) == 0;
                        }
                        if(transparent)
                            bmp.setPixel(x, y, 0);
                    }
                }
            }
            break;

            case DOT_0: case DOT_10: case DOT_20: case DOT_40:
            case DOT_60: case DOT_80: case DOT_100:{
                float interval = stroke_width;
                switch(type){
                    case DOT_0:
                        break;
                    case DOT_10:
                        interval *= 1.1F;
                        break;
                    case DOT_20:
                        interval *= 1.2F;
                        break;
                    case DOT_40:
                        interval *= 1.4F;
                        break;
                    case DOT_60:
                        interval *= 1.6F;
                        break;
                    case DOT_80:
                        interval *= 1.8F;
                        break;
                    case DOT_100:
                        interval = stroke_width * 2;
                        break;
                }
                //generate dot centers along the lines
                int N = pts.size();
                ArrayList<PointF> dot_centers = new ArrayList<PointF>();
                float step = stroke_width / 2;
                // The closed form adds a closing segment from the last point back to the first,
                // hence the N+1 entries.
                if (crayon) {
                    //closed line
                    float[] clen;
                    clen = new float[N + 1];
                    clen[0] = 0;
                    for (int i = 1; i <= N; i++) {
                        //if closed line, 0 = N
                        final PointF p1 = pts.get(i % N), p2 = pts.get(i - 1);
                        double d = Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) +
                                (p1.y - p2.y) * (p1.y - p2.y));
                        clen[i] = clen[i - 1] + (float) d;
                    }
                    float total_l = clen[N];
                    int p = 1;
                    for (float l = step; l <= total_l; l += interval) {
                        while (clen[p] < l && p <= N) p++;
                        //p is on segment [p-1, p]
                        int p1 = p % N; //if p == N, join P0
                        int p0 = p - 1;
                        PointF pt0 = pts.get(p0), pt1 = pts.get(p1);
                        // Fraction of the way along the segment, used to interpolate the dot
                        // centre linearly.
                        float t = (l - clen[p0]) / (clen[p] - clen[p0]);
                        float px = pt0.x + (pt1.x - pt0.x) * t;
                        float py = pt0.y + (pt1.y - pt0.y) * t;
                        //add the new point to the list
                        dot_centers.add(new PointF(px, py));
                    }
                }else{
                    //cumulative length
                    float[] clen;

                    clen = new float[N];
                    clen[0] = 0;
                    for (int i = 1; i < N; i++) {
                        PointF p1 = pts.get(i), p2 = pts.get(i-1);
                        double d = Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) +
                                (p1.y - p2.y) * (p1.y - p2.y));
                        clen[i] = clen[i - 1] + (float)d;
                    }

                    float total_l = clen[N - 1];
                    int p = 1;
                    for (float l = step; l <= total_l; l += interval) {
                        while (clen[p] < l && p < N) p++;
                        int p0 = p - 1;
                        PointF pt0 = pts.get(p0), pt1 = pts.get(p);
                        float t = (l - clen[p0]) / (clen[p] - clen[p0]);
                        float px = pt0.x + (pt1.x - pt0.x) * t;
                        float py = pt0.y + (pt1.y - pt0.y) * t;
                        //add the new point to the list
                        dot_centers.add(new PointF(px, py));
                    }
                }
                //keep only pixels of the line that are within a dot
                float dot_r2 = step * step;

                for(int y = 0; y < h; y++){
                    if(thread.isInterrupted())
                        return false;
                    for(int x = 0; x < w; x++){
                        if(bmp.getPixel(x, y) == 0)
                            continue;
                        float fx = x, fy = y;
                        double min_h = Integer.MAX_VALUE;
                        GridHash.Edge me = null;//my edge
                        for (GridHash.Edge e : hash.find(fx, fy, half_stroke_width + 2)) {
                            final PointF p1 = e.a, p2 = e.b;
                            double d = dotLineDist2(p1.x, p1.y, p2.x, p2.y, x, y, (byte) 3);
                            if (d < 0) continue;
                            if (min_h > d) {
                                min_h = d;
                                me = e;
                            }
                        }
                        if(me == null || min_h > max_l)
                            continue;
                        boolean in_dot = false;
                        for(PointF c: dot_centers){
                            float dx = c.x - fx, dy = c.y - fy;
                            if(dx * dx + dy * dy <= dot_r2){
                                in_dot = true;
                                break;
                            }
                        }
                        if(!in_dot)
                            bmp.setPixel(x, y, 0);
                    }
                }
            }
            break;

            //progressive rainbow -- follow the path (polygon)
            case RAINBOW1: case RAINBOW2: case RAINBOW3: case RAINBOW4:
            case RAINBOW5: case RAINBOW6: case RAINBOW7: case RAINBOW8:
            case RAINBOW9: case RAINBOW10:{
                // `fp` scales path length to gradient rows: (length at pixel) / (total length) *
                // `rainbowSegLen1` * iterations. Example: total 200, pixel at 50, 2 iterations
                // gives `rainbowSegLen1`/2. Row i+1 is read too, so `rainbowSeg` needs at least
                // `rainbowSegLen1`+1 rows.
                int iterations = type - RAINBOW1 + 1;

                //cumulative length
                float[] clen;

                //center points
                int N = pts.size();

                clen = new float[N];
                clen[0] = 0;
                for (int i = 1; i < N; i++) {
                    PointF p1 = pts.get(i), p2 = pts.get(i - 1);
                    double d = Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) +
                            (p1.y - p2.y) * (p1.y - p2.y));
                    clen[i] = clen[i - 1] + (float) d;
                }

                for(int y = 0; y < h; y++){
                    if(thread.isInterrupted())
                        return false;
                    for(int x = 0; x < w; x++){
                        if(bmp.getPixel(x, y) == 0)
                            continue;
                        double min_h = Integer.MAX_VALUE, mh;
                        GridHash.Edge me = null;//my edge
                        for (GridHash.Edge e : hash.find(x, y, half_stroke_width + 2)) {
                            final PointF p1 = e.a, p2 = e.b;
                            double d = dotLineDist2(p1.x, p1.y, p2.x, p2.y, x, y, (byte) 3);
                            if (d < 0) continue;
                            if (min_h > d) {
                                min_h = d;
                                me = e;
                            }
                        }
                        if(me == null || min_h > max_l){
                            continue;
                        }
                        //add path length up till the point
                        mh = dotLineDistH(me.a.x, me.a.y, me.b.x, me.b.y, x, y);
                        // Pixels before a segment's start take that start's path position.
                        if(mh < 0)
                            mh = 0;
                        double fp = (clen[me.index] + mh) *
                                Gradient.rainbowSegLen1 / clen[N - 1] * iterations;
                        //get index of the point in the rainbow, linear interpolation
                        int i = (int)fp;
                        fp -= i;
                        int i01;
                        // With a single iteration the tail end is clamped to the last row;
                        // otherwise it would wrap back to the first colour at the very end.
                        if(iterations == 1 && i >= Gradient.rainbowSegLen1)
                            i = Gradient.rainbowSegLen1 - 1;
                        i %= Gradient.rainbowSegLen1;
                        i01 = i+1;
                        //set new point
                        int r = (int)(Gradient.rainbowSeg[i][0] * (1-fp) + fp * Gradient.rainbowSeg[i01][0]);
                        int g = (int)(Gradient.rainbowSeg[i][1] * (1-fp) + fp * Gradient.rainbowSeg[i01][1]);
                        int b = (int)(Gradient.rainbowSeg[i][2] * (1-fp) + fp * Gradient.rainbowSeg[i01][2]);
                        bmp.setPixel(x, y, Color.rgb(r, g, b));
                    }
                }
            }
            break;

            //Rainbow perpendicular to center lines
            case RAINBOW_L: case RAINBOW_R:{
                // The position across the stroke runs from 0 to width+2. Example: width 10 gives
                // `half_sw` 6 and a span of 12.
                float mid_stroke_width = stroke_width + 2;
                float half_sw = stroke_width / 2.0F + 1;
                float half_sw_sq = half_sw * half_sw;
                for(int y = 0; y < h; y++){
                    if(thread.isInterrupted())
                        return false;
                    for(int x = 0; x < w; x++){
                        if(bmp.getPixel(x, y) == 0)
                            continue;
                        double min_h = Integer.MAX_VALUE;
                        GridHash.Edge me = null;//my edge
                        for (GridHash.Edge e : hash.find(x, y, half_stroke_width + 2)) {
                            final PointF p1 = e.a, p2 = e.b;
                            double d = dotLineDist2(p1.x, p1.y, p2.x, p2.y, x, y, (byte) 3);
                            if (d < 0) continue;
                            if (min_h > d) {
                                min_h = d;
                                me = e;
                            }
                        }
                        if(me == null || min_h > half_sw_sq){
                            continue;
                        }
                        min_h = Math.sqrt(min_h);
                        //position across the stroke, depending on the side of the center line
                        if(testSide(me.a, me.b, new PointF(x, y)) < 0)
                            min_h = half_sw - min_h;
                        else
                            min_h += half_sw;
                        if(type == RAINBOW_R)
                            min_h = mid_stroke_width - min_h;
                        double fp = min_h *
                                Gradient.rainbowSegLen1 / (mid_stroke_width);
                        //get index of the point in the rainbow, linear interpolation
                        int i = (int)fp;
                        fp -= i;
                        if(i >= Gradient.rainbowSegLen1)
                            i = Gradient.rainbowSegLen1 -1;
                        // Unlike the path rainbow, the next row wraps with `rainbowSegLen`.
                        int i01 = (i+1) % Gradient.rainbowSegLen;
                        //set new point
                        int r = (int)(Gradient.rainbowSeg[i][0] * (1-fp) + fp * Gradient.rainbowSeg[i01][0]);
                        int g = (int)(Gradient.rainbowSeg[i][1] * (1-fp) + fp * Gradient.rainbowSeg[i01][1]);
                        int b = (int)(Gradient.rainbowSeg[i][2] * (1-fp) + fp * Gradient.rainbowSeg[i01][2]);
                        bmp.setPixel(x, y, Color.rgb(r, g, b));
                    }
                }
            }
        }
        return true;
    }

    /**
     * `poly_pts` becomes null when there are fewer than 2 points.
     */
    void gen_poly_pts(){
        //------calculate and generate poly_pts, which is final product-------
        poly_pts = gen_pts(pts, stroke_width);
    }

    /**
     * Runs on the generator thread and checks for cancellation between steps; on cancellation it
     * returns false without replacing the shown bitmap. The order matters: the outline sets the
     * bitmap size; `cpts` and the hash must be in that bitmap's coordinates before the fill and
     * `proc_lines`; and the glow reads the finished stroke distances.
     */
    boolean gen_(){
        if(isInterrupted())
            return(false);
        //calc poly_pts
        gen_poly_pts();
        //update rect and bbox
        gen_rect();

        float half_stroke_width = ((float)stroke_width) / 2;

        //get the bounding box around this polygon
        RectF ntbbox = PolyLib.get_bbox(poly_pts);
        //expand it by the glow line width
        //poly_pts were already expanded by half_stroke_width
        //to each side of the path
        float glow_width = stroke_width * glowPer / 100;
        float R = half_stroke_width + glow_width;
        // The glow starts at radius `r`, inside the stroke's edge. `stroke_width / 5` is integer
        // division. Example: width 10, 50% glow gives half width 5, r = 5 - 2 = 3, glow width 5, R
        // = 10 and `glow_r` = 8.
        float r = half_stroke_width - stroke_width / 5;
        if(r < 1) { //at least 1 pixel width
            r = 1;
        }

        float glow_r = r + glow_width;

        ntbbox.left -= R;
        ntbbox.right += R;
        ntbbox.top -= R;
        ntbbox.bottom += R;
        // Padding by R on every side leaves room for the full glow around the outline.
        tbmp = Bitmap.createBitmap((int)Math.ceil(ntbbox.width()), (int)Math.ceil(ntbbox.height()), Bitmap.Config.ARGB_8888);
        tbmp.eraseColor(0);
        Canvas canvas = new Canvas(tbmp);

        if(isInterrupted())
            return(false);

        //cpts: points in bitmap coordinate instead of image coordinate
        cpts = new ArrayList<PointF>();
        // Shifted so the padded box's top-left corner becomes the bitmap origin.
        for(PointF P: pts){
            cpts.add(new PointF(P.x - ntbbox.left, P.y - ntbbox.top));
        }

        //pixel coordinates
        final int W = tbmp.getWidth(), H = tbmp.getHeight();

        //divide the area into cells and add edges to the cells they cross
        GridHash hash = new GridHash(W, H, (int)(glow_r/2 + 1));
        for(int i = 0; i < cpts.size() - 1; i++)
            hash.addEdge(cpts.get(i), cpts.get(i+1), i);

        // `TEXT` skips the outline fill because `proc_lines` draws glyphs instead.
        if(fhtype != TEXT)//text generated differently
            drawFreeHand90(cpts, canvas, stroke_width, null);
        if(!proc_lines(fhtype, this.tbmp, hash, cpts, thread, half_stroke_width, stroke_width,
                false, color, text_ch)){
            return(false);
        }

        //no process for pixel outside of the glow distance
        if(glowPer > 0){
            byte cpu_core = fv.act.cpuN;
            Thread[] threads = new Thread[cpu_core];
            for(int n = 0; n < cpu_core; n++ ){
                if(this.thread.isInterrupted()){
                    break;
                }
                //MT interleave for performance
                final int start_n = n;
                final float fr = r;
                final float fglow_r = glow_r;
                final float fglow_width = glow_width;
                // threads[start_n] is this worker, while this.thread above is the generator thread.
                threads[n] = new Thread(()->{
                    Paint p = new Paint();

                    // Rows are interleaved: worker n handles rows n, n+cpu_core, n+2*cpu_core and
                    // so on. All workers draw into the same canvas, one at a time, and each has its
                    // own Paint.
                    for(int y = start_n; y < H; y += cpu_core) {
                        if(threads[start_n].isInterrupted())
                            return;
                        for (int x = 0; x < W; x++) {
                            // With no nearby edge, `min_h` keeps its huge start value and the
                            // glow-width test below skips the pixel.
                            float min_h = Integer.MAX_VALUE;
                            for (GridHash.Edge e : hash.find(x, y, fglow_r)) {
                                final PointF p1 = e.a, p2 = e.b;
                                float d = (float) (dotLineDist2(p1.x, p1.y, p2.x, p2.y, x, y, (byte) 3));
                                if (d < 0) continue;
                                if (min_h > d) {
                                    min_h = d;
                                }
                            }
                            if (min_h < 0) {
                                continue;
                            }
                            //0 -- r is the line, r -- r + glow_width is the glow
                            min_h = (float) Math.sqrt(min_h) - fr;
                            if (min_h < 0) {
                                continue;
                            }
                            if (min_h > fglow_width)
                                continue;
                            //alpha fades out with the distance
                            double alpha = Color.alpha(glowColor) * (1.0F - min_h / fglow_width); //0 - fglow_width
                            int a2 = (int) (alpha + 0.5);
                            if (a2 > 0xFF) a2 = 0xFF;
                            if (a2 < 0) a2 = 0;
                            p.setARGB(a2, Color.red(glowColor), Color.green(glowColor), Color.blue(glowColor));
                            // All workers draw into one Canvas, so each point is drawn under a
                            // lock on it.
                            synchronized (canvas) {
                                canvas.drawPoint(x, y, p);
                            }
                        }
                    }
                });
                threads[n].start();
            }
            //wait for each thread
            boolean interrupted = false;
            for(int n = 0; n < cpu_core; n++){
                Thread t = threads[n];
                if(t != null && t.isAlive()) {
                    try{
                        t.join();
                    }catch(Exception e){
                        interrupted = true;
                        break;
                    }
                }
            }
            if(interrupted){ //interrupted by another thread
                for(int n = 0; n < cpu_core; n++){
                    Thread t = threads[n];
                    if(t != null && t.isAlive()) {
                        //interrupt all threads
                        t.interrupt();
                        try {
                            // Gives the worker a moment to see its interrupt flag before joining.
                            SystemClock.sleep(10);
                            t.join();
                        } catch (InterruptedException t_ex) {
                            //continue
                        }
                    }
                }
                return(false);
            }
        }
        //preserve the bitmap for drawing with alpha setting
        final RectF new_gl_r = ntbbox;
        final Bitmap new_bmp = tbmp;
        fv.act.runOnUiThread(()->{
            if(bmp!=null && bmp != new_bmp){ //when sharing the same
                bmp.recycle();
            }
            bmp = new_bmp;
            glbbox = new_gl_r;
            fv.invalidate();
        });
        return(true);
    }

    /**
     * Returns at once; the bitmap appears later when `gen_` hands it over. The previous generator
     * is interrupted and joined first, so only one thread builds `tbmp` at a time. `gen_`'s result
     * is ignored.
     */
    @Override
    boolean gen(String dbg_msg){
        //stop the old thread if any
        stop_thread("Freehand gen ");

        //run a thread to calculate the bitmap
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                gen_();
            }
        });
        thread.start();
        return(true);
    }


    //test if the point is close to the line
    @Override
    boolean inside(PointF tp){
        // The hit tolerance is the larger of 10 dp in bitmap units and the stroke width. With
        // fewer than 2 points no segment is tested and the result is false.
        final int N = pts.size() - 1;
        final float th = fv.tiv.dp2bmp(fv.act, 10), thw = (th < stroke_width)?stroke_width:th;
        for(int i = 0; i < N; i++){
            if(Line.point_line_relation(pts.get(i), pts.get(i+1), thw, 0, tp, false) != 0)
                return true;
        }
        return false;
    }


    //the sign tells on which side of line p1->p2 the point p lies, 0: on the line
    static float testSide(PointF p1, PointF p2, PointF p){
        XYZ v1 = new XYZ(p2.x-p1.x, p2.y-p1.y),
            v2 = new XYZ(p.x-p1.x, p.y-p1.y);

        XYZ crx = crossProduct(v1, v2);
        //+ve value up from paper surface
        return (crx.z);
    }

    /**
     * Minimal 3D vector used only for the cross product in `testSide`.
     */
    static class XYZ{
        float x, y, z;

        XYZ(float x, float y, float z){
            this.x = x; this.y = y; this.z = z;
        }

        XYZ(float x, float y){
            this.x = x; this.y = y; this.z = 0;
        }
    }

    /**
     * Standard 3D cross product; for two vectors with z 0 only the z component is non-zero.
     */
    static XYZ crossProduct(XYZ a, XYZ b){
        return new XYZ(
            a.y*b.z - a.z*b.y,
            a.z*b.x - a.x*b.z,
            a.x*b.y - a.y*b.x
        );
    }

    //squared distance of (x, y) to the segment (x1,y1)-(x2,y2)
    //beyond p1: distance to p1 if flags bit 1 is set, else -1
    //beyond p2: distance to p2 if flags bit 2 is set, else -1
    static double dotLineDist2(double x1, double y1, double x2, double y2, double x, double y, byte flags){
        // Example: segment (0,0) to (10,0) and point (4,3) gives 25 - 40*40/100 = 9. Point (-3,4)
        // lies beyond p1 and gives 25 with flags 3, or -1 with flags 0.
        double dx1 = x - x1, dx2 = x - x2, dy1 = y - y1, dy2 = y - y2;
        double dist1 = dx1 * dx1 + dy1 * dy1, dist2 = dx2 * dx2 + dy2 * dy2;
        //direction of <p1 p2>
        double lx = x2 - x1, ly = y2 - y1;
        //vector p1->P
        double ux = x - x1, uy = y - y1;
        double dotP = ux*lx+uy*ly;
        if (dotP < 0){
            //left of p1
            return ((flags&1)==0)?-1:dist1;
        }
        ux = x - x2; uy = y - y2;
        if(ux*lx+uy*ly > 0){
            //right of p2
            return ((flags&2)==0)?-1:dist2;
        }
        double d = dist1 - dotP * dotP / (lx*lx+ly*ly);
        //round tiny values to 0
        if(d < 0.0001){
            return 0;
        }
        return d;
    }

    /**
     * `arrow_pts` runs before `gen`, because it removes points near the arrow ends that `gen_`
     * would otherwise build the stroke from. The invalidate redraws with the old bitmap until the
     * new one is swapped in.
     */
    void set_color_stroke(int new_color, byte new_stroke_width, short new_glowPer, int new_glowColor, byte new_arrow_flags, byte new_fhtype){
        color = new_color;
        stroke_width = new_stroke_width;
        arrow_flags = new_arrow_flags;
        glowPer = new_glowPer;
        glowColor = new_glowColor;
        fhtype = new_fhtype;
        //gen arrow pts
        arrow_pts();
        gen("FreeHand h");
        fv.invalidate();
    }

    //states: color, stroke, arrows, glow, type, text
    @Override
    String state(boolean hex){
        // Tab-separated fields: prefix, colour, stroke width, arrow flags, z, glow percent, glow
        // colour, type and text (empty when null). PolySel's point string is appended after them.
        String s = String.format(
                prefix +
                "\t%s\t%d\t%d\t%d" +
                "\t%d\t%s\t%d" +
                "\t%s",
                Text.colorStr(color), stroke_width, arrow_flags, z,
                glowPer, Text.colorStr(glowColor), fhtype,
                (text_ch==null)?"":text_ch
        );
        s += super.gen_Poly_str(hex);
        return(s);
    }

    //remove pts too close to an arrow
    void arrow_pts(){
        // Removes interior points within 2.5 stroke widths of an arrowed end, leaving room for the
        // arrow head. Example: width 8 gives a radius of 20 (400 squared). The first and last
        // points themselves are never checked.
        final int N = pts.size();

        ArrayList<PointF> toBeRemoved = new ArrayList<PointF>();
        float v = stroke_width * 2.5F, d = v * v;
        if((arrow_flags& Line.LineArrowA) > 0){
            //check from arrow head
            float x = pts.get(0).x, y = pts.get(0).y;
            for(int i = 1; i < N - 1; i++){
                PointF p = pts.get(i);
                float dx = x - p.x, dy = y - p.y;
                if(dx*dx+dy*dy <= d)
                    toBeRemoved.add(p);
            }
        }
        if((arrow_flags&Line.LineArrowB) > 0){
            //check from arrow tail
            float x = pts.get(N-1).x, y = pts.get(N-1).y;
            for(int i = 1; i < N - 1; i++){
                PointF p = pts.get(i);
                float dx = x - p.x, dy = y - p.y;
                if(dx*dx+dy*dy <= d)
                    toBeRemoved.add(p);
            }
        }
        pts.removeAll(toBeRemoved);
    }

    /**
     * Runs in three passes, then `arrow_pts`. First, a 1:5:1 weighted average with both
     * neighbours. Then points closer than the square root of 2 to the previous kept point are
     * dropped. Last, points that turn back sharply are dropped. A point pass is skipped whenever
     * it would leave fewer than 2 points, and `arrow_pts` is then not run either.
     */
    void smooth_pts(){
        if(pts.size() < 5)
            return;
        // Neighbours are read from this unchanged copy, so each point is smoothed from unsmoothed
        // neighbours. Example: (0,0), (7,7), (14,0) moves the middle point to (7,5).
        ArrayList<PointF> orig_pts = new ArrayList<PointF>();
        for(int i = 0; i < pts.size(); i++){
            PointF pt = pts.get(i);
            orig_pts.add(new PointF(pt.x, pt.y));
        }
        final int N = pts.size();
            for (int i = 1; i < N - 1; i++) {
                PointF p0 = orig_pts.get(i - 1), p1 = pts.get(i), p2 = orig_pts.get(i + 1);
                p1.x = (p0.x + 5F * p1.x + p2.x) / 7F;
                p1.y = (p0.y + 5F * p1.y + p2.y) / 7F;
            }

        //remove points too close to the previous kept point
        ArrayList<PointF> toBeRemoved = new ArrayList<PointF>();
        for(int i = 1; i < pts.size(); i++)
        {
            PointF p1 = pts.get(i), p0 = null;
            // Walks back to the nearest point not already marked, so distances are measured from
            // points that will remain.
            for(int k = i; k-- > 0;){
                p0 = pts.get(k);
                if(k <= 0 || !toBeRemoved.contains(p0)){
                    break;
                }
            }
            float dx = p0.x - p1.x, dy = p0.y - p1.y;
            //points are too close to each other
            if(dx*dx + dy*dy < 2.0F)
                toBeRemoved.add(p1);

        }
        if((pts.size()-toBeRemoved.size()) < 2)
            return;
        pts.removeAll(toBeRemoved);
        toBeRemoved.clear();

        //check angle, if below 90 degrees, this is a sharp corner, remove
        for(int i = 1; i < pts.size() - 1; i++){
            PointF p1 = pts.get(i), p2 = pts.get(i+1), p0 = null;
            for(int k = i; k-- > 0;){
                p0 = pts.get(k);
                if(k <= 0 || !toBeRemoved.contains(p0)){
                    break;
                }
            }
            float dx1 = p0.x - p1.x, dy1 = p0.y - p1.y;
            float dx2 = p2.x - p1.x, dy2 = p2.y - p1.y;
            float dot_product = dx1 * dx2 + dy1 * dy2;
            // A positive dot product means the vectors to the previous and next points form an
            // angle under 90 degrees, i.e. a sharp turn-back.
            if(dot_product > 0)
                toBeRemoved.add(p1);
        }
        //also remove the last point of long lines
        if(pts.size() > 20)
            toBeRemoved.add(pts.get(pts.size()-1));

        if((pts.size()-toBeRemoved.size()) < 2)
            return;

        pts.removeAll(toBeRemoved);

        arrow_pts();
    }

    /**
     * Copies the shape's current colour, width and arrows into the activity's dialog fields and
     * builds the style dialog. The glow colour row is visible only when a glow percent is chosen;
     * spinner position 0 means none.
     */
    static void showDialog(JpgEditActivity act, FreeHand fh){
        act.dialog_color = fh.color;

        //glow values
        short glowPer = fh.glowPer;
        int glowColor = fh.glowColor;

        act.dialog_stroke_width = fh.stroke_width;
        act.dialog_arrow_flags = fh.arrow_flags;
        act.color_sel = new ColorSel(act, JpgEditActivity.REQ_COLOR, false);

        act.dialog = new Dialog(act, android.R.style.Theme_Holo_Dialog);
        act.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.freehand_sel, null);
        // Index 1 places the colour selector right after the layout's first child.
        ll.addView(act.color_sel.top, 1);
        act.dialog.setContentView(ll);

        //disp stroke/brush selection
        act.disp_stroke_selection();

        act.color_sel_bg = new ColorSel(act, JpgEditActivity.REQ_COLOR_BG, false);
        LinearLayout llGlowColor = ll.findViewById(R.id.llGlowColor);
        llGlowColor.addView(act.color_sel_bg.top);
        Util.set_vi(llGlowColor, glowPer > 0);
        act.color_sel_bg.set_current(glowColor);

        Spinner spinnerGlowPerc = ll.findViewById(R.id.spinnerGlowPerc);
        spinnerGlowPerc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //0 is "none"
                Util.set_vi(llGlowColor, (position > 0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Settings.set_spinner_val(act, spinnerGlowPerc, R.array.glowPercent, glowPer);

        Spinner spinnerType = ll.findViewById(R.id.spinnerType);
        // Selecting by `fhtype` works only because the type codes equal the spinner positions.
        spinnerType.setSelection(fh.fhtype);

        EditText editText = ll.findViewById(R.id.editText);
        boolean showEdit = (fh.fhtype == TEXT);

        spinnerType.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> p, View v, int pos, long l) {
                        boolean b = (pos >= TEXT_HEART && pos <= TEXT);
                        Util.set_vi(editText, b);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );
        Util.set_vi(editText, showEdit);
        if(showEdit){
            editText.setText(fh.text_ch);
        }

        act.dialog.show();
        // Called after `show`, once the dialog's window exists.
        Line.dialogMaxBottom(act.dialog);

        act.color_sel.set_current(act.dialog_color);
    }

    @Override
    PolySel copyPS(float x_off, float y_off){ //map original points to new polygon

        //get cloned points and generate the polygon drawing (contour) points
        PolySel ps = new PolySel(fv);
        ps.pts = gen_pts(pts, stroke_width);
        for(PointF p: ps.pts){
            p.x += x_off; p.y += y_off;
        }
        ps.gen_bmp();
        return(ps);
    }

    @Override
    void stop_thread(String caption){
        // Nothing to do when no generator exists or it has already finished. Otherwise it
        // interrupts and waits for it; if the caller itself is interrupted while waiting, it logs
        // and returns without waiting further.
        if(thread == null)
            return;

        if(thread != null && !thread.isAlive())
            return;

        //interrupt image calculation thread.
        thread.interrupt();
        try {
            if(thread != null)
                thread.join(); //wait for the end of the thread
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //changes the bitmap offsets
    @Override
    void set(float lx, float ty, float width, float height, boolean move_gen){
        // Sizes below 1 are raised to 1. When the size is unchanged only the position moves, and
        // the stroke is not regenerated.
        if(width < 1) width = 1;
        if(height < 1) height = 1;
        //same size: just move
        if(width == w && height == h){
            move(lx, ty, false);
            return;
        }

        super.set(lx, ty, width, height, move_gen);
    }

    @Override
    void move(float x, float y, boolean move_gen){
        // The offset is taken from `x0`, `y0` before `super.move` runs. `glbbox` is then shifted
        // by the same amount, so the glow bitmap follows without regenerating.
        final float xofs = x - x0, yofs = y - y0;

        super.move(x, y, false);

        if(glbbox != null){
            glbbox.left += xofs;
            glbbox.top += yofs;
            glbbox.right += xofs;
            glbbox.bottom += yofs;
        }
    }

    @Override
    void onDestory(){
        // The generator is stopped first so it is not still drawing into `tbmp`. The shared-object
        // check prevents recycling one bitmap twice.
        stop_thread("onDestroy FreeHand");
        if(tbmp == bmp)
            tbmp = null;
        else {
            if (tbmp != null) {
                tbmp.recycle();
                tbmp = null;
            }
        }
        if(bmp != null) {
            bmp.recycle();
            bmp = null;
        }
    }

    @Override
    void editPos(){
        // Rectangle mode uses the text position editor; otherwise PolySel's point editor.
        if(rect_mode)
            Text.editPos(this);
        else //points mode
            super.editPos();
    }

    @Override
    RectF get_bbox(){
        // The outline box as last set by `gen_rect`, which includes the stroke width but not the
        // glow.
        return(bbox);
    }
}
