/*
 * Holds a set of parametric fill objects in relative 0..1 coordinates and renders them pixel by
 * pixel onto a Canvas of W×H pixels. The objects are point, line, rainbow, spiral, text, picture,
 * grid and stripe fills, plus an optional outline fade. Objects come from the add* methods, either
 * through the numbered presets in add_default or by parsing the tab-separated string that state()
 * writes, so each object's state() field order must match its parseState* reader. An optional mask
 * bitmap, whose red channel marks paintable pixels, limits drawing; for the outline fade, set_bm
 * or set_bm_poly must run first to supply W, H, polys and the grid hash. The static menu helpers
 * draw preview cells on background threads that check for interruption, and pass gradients to
 * editor activities as state strings.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

public class Gradient {
    /**
     * Highest preset number that add_default handles; presets 1..28 each add one object.
     */
    static final int MAX_BUILTIN=28;
    static int ivs[]={R.id.imageView0,R.id.imageView1,R.id.imageView2,R.id.imageView3,R.id.imageView4,R.id.imageView5,R.id.imageView6,R.id.imageView7,R.id.imageView8,R.id.imageView9,R.id.imageView10,R.id.imageView11,R.id.imageView12,R.id.imageView13,R.id.imageView14,R.id.imageView15,R.id.imageView16,R.id.imageView17,R.id.imageView18,R.id.imageView19,R.id.imageView20,R.id.imageView21,R.id.imageView22,R.id.imageView23,R.id.imageView24};
    static String PREFIX="grad";
    /**
     * Header keys that state() writes and parseState matches, always in the order id, bg, wh.
     */
    final String BG="bg";
    final String WH="wh";
    final String ID="id";
    /**
     * Preset ids are 1..28, and 0 means no gradient because create returns null for it; ids from
     * new_user_id are far larger, and set_bg treats ids above 1000 as user gradients.
     */
    int id;
    int bg=Color.WHITE;
    /**
     * Default color that add_default passes to most presets; each object then keeps its own fg.
     */
    int fg;
    /**
     * Pixel size of the target; pX and pY scale relative coordinates by these, and draw clips
     * drawn points and mask lookups against them.
     */
    int W,H;
    /**
     * Type codes stored in Base.type, written as the type field by state() and dispatched on in
     * draw; Inc and Dec choose the direction of the opacity curve.
     */
    static final byte PointPowerDec=0;
    static final byte PointPowerInc=1;
    static final byte LinePowerDec=2;
    static final byte LinePowerInc=3;
    static final byte LineRainbowGr=4;
    static final byte SpiralGr=5;
    static final byte LineTextGr=6;
    static final byte LinePicGr=7;
    static final byte LineGridGr=8;
    static final byte LineStripeGr=9;
    /**
     * Objects in drawing order; draw walks this list front to back and does not reorder it by z.
     */
    ArrayList<Base> arr;
    /**
     * Optional outline fade, kept outside arr; draw paints it before any object in arr.
     */
    OutlinesShrink outlinesShrink;

    Gradient(){
        arr=new ArrayList<>();
    }
    Gradient(int Id,int Bg){
        arr=new ArrayList<>();
        id=Id;
        bg=Bg;
    }
    Gradient(int Id,int Fg,int Bg){
        arr=new ArrayList<>();
        id=Id;
        bg=Bg;
        fg=Fg;
    }
    static float tofloat(String s){return LoadState.tofloat(s);}
    static int toint(String s){return LoadState.toint(s);}
    static byte tobyte(String s){return LoadState.tobyte(s);}
    static short toshort(String s){return LoadState.toshort(s);}
    /**
     * Builds a user id from the clock: whole seconds since the Unix epoch minus 40 × 365 days of
     * seconds (1,261,440,000), cast to int, which puts current ids far above the 1000 limit set_bg
     * uses to leave user gradients alone.
     */
    static int new_user_id() {
        long t = System.currentTimeMillis();
        return (int) (t / 1000 - (2010 - 1970) * 365 * 24 * 60 * 60);
    }
    /**
     * Common base of every object in arr: type selects the draw branch, base is the opacity floor
     * the curves fade toward, and fg supplies the color. The default move, get_bbox, inside and
     * state do nothing or return null or false, and subclasses override them.
     */
    class Base {
        byte type;
        float base;
        byte raise_lower;
        int fg;
        byte z;
        Base(byte Type,float base,int Fg,byte Z){
            type=Type;
            this.base=base;
            fg=Fg;
            z=Z;
        }
        void move(float x,float y){}
        RectF get_bbox(){return null;}
        boolean inside(float px,float py){return false;}
        String state(){return null;}
    }
    /**
     * One outline polygon with optional holes; x0, y0, x1, y1 hold valid values only after
     * gen_bbox has run on the current pts.
     */
    static class Poly {
        ArrayList<PointF> pts;
        void set_pts(ArrayList<PointF> p) {pts=p;}
        float x0,y0,x1,y1;
        void gen_bbox(){
            RectF b= PolyLib.get_bbox(pts);
            x0=b.left; y0=b.top;
            x1=b.right; y1=b.bottom;
        }
        Bitmap bmp;
        ArrayList<Poly> holes; // holes in this poly
        /**
         * Returns the smallest distance from (px,py) to any edge, with the modulo closing the last
         * point back to the first. Both end flags are set, so dotLineDist never returns −1 here
         * and always measures to the segment or its nearer endpoint. An empty point list returns
         * Integer.MAX_VALUE.
         */
        double mdist(float px, float py){
            double md=Integer.MAX_VALUE;
            int N=pts.size();
            for (int I=0;I<N;I++){
                PointF a=pts.get(I),b=pts.get((I+1)%N);
                double dis=dotLineDist(a.x,a.y,b.x,b.y,px,py,(byte)(LinePower.ON_A|LinePower.ON_B));
                if (dis<0) continue;
                if (!(md>=dis)) continue;
                md=dis;
            }
            return md;
        }
    }
    /**
     * Shared geometry of the line-based objects: segment A–B in relative coordinates and
     * half-width d, measured in units of AB's relative length (draw turns it into pixels as d ×
     * pixel length / relative length). pts is the outline quadrilateral that draw fills in, so
     * inside and get_bbox reflect the most recent draw and have no points before the first one.
     */
    class LineBase extends Base {
        float ax,ay,bx,by,d,d0;
        ArrayList<PointF> pts=new ArrayList<>();
        LineBase(byte Type,float base,int Fg,byte Z,float Ax,float Ay,float Bx,float By,float D){
            super(Type,base,Fg,Z);
            ax=Ax; ay=Ay; bx=Bx; by=By;
            // d0 records the half-width given at construction, while d can change afterwards.
            d=D; d0=D;
        }
        boolean inside(float px, float py) {
            return PolyLib.pointInside(pts,px,py);
        }
        /**
         * Translates the segment so the smaller x and smaller y of A and B land on (x,y), keeping
         * its shape; A(0.2,0.5), B(0.6,0.1) moved to (0.3,0.3) gives A(0.3,0.7), B(0.7,0.3).
         */
        void move(float x,float y){
            float xm=Math.min(ax,bx),ym=Math.min(ay,by);
            float dx=x-xm,dy=y-ym;
            ax+=dx; ay+=dy;
            bx+=dx; by+=dy;
        }
        double _ax(){return pX(ax);} double _bx(){return pX(bx);}
        double _ay(){return pY(ay);} double _by(){return pY(by);}
        RectF get_bbox() {
            return PolyLib.get_bbox(pts);
        }
    }
    /**
     * Band that fades with distance from AB, repeated N times side by side. ON_A and ON_B let the
     * band continue past that endpoint with a rounded end, because dotLineDist then measures to
     * the endpoint instead of returning −1. REV_REPEAT sends the repeats to the other side, and
     * spacing widens the step between repeats by that fraction.
     */
    class LinePower extends LineBase {
        float v;
        byte flags;
        byte N;
        static final byte ON_A=(1),ON_B=(1<<1),REV_REPEAT=(1<<2);
        float spacing;
        static final float MIN_D=0.01f;
        static final float MAX_V=5.0f;
        static final String PREFIX="lp";

        LinePower(byte Type,float base,int Fg,float Ax,float Ay,float Bx,float By,float d,float V,byte Flags,byte n,byte z,float spacing_){
            super(Type,base,Fg,z,Ax,Ay,Bx,By,d);
            v=V;
            flags=Flags;
            N=n;
            spacing=spacing_;
        }
        /**
         * parseStateLinePower reads these fields back in this order, so spacing is written before
         * d.
         */
        String state(){
            return String.format("%s\t%d\t%d\t%f\t%s\t%f\t%f\t%f\t%f\t%f\t%f\t%f\t%d\t%d"
                    ,PREFIX,type,z,base,Text.colorStr(fg),ax,ay,bx,by,spacing,d,v,flags,N);
        }
    }
    /**
     * Band over AB colored by position along AB through the rainbowSeg table, cycled N times, with
     * alpha as a fixed 0..255 opacity; the constructor raises N below 1 to 1.
     */
    class LineRainbow extends LineBase {
        static final String PREFIX="lr2";
        byte N;
        short alpha;
        byte rtype;
        LineRainbow(byte rtype,short alpha,int Fg,float Ax,float Ay,float Bx,float By,float D,byte N2,byte z){
            super(LineRainbowGr,0,Fg,z,Ax,Ay,Bx,By,D);
            this.alpha=alpha;
            N=N2;
            this.rtype=rtype;
            if (N2<1) N=1;
        }
        /**
         * rtype and alpha follow the type field; parseStateLineRainbow reads alpha only under this
         * prefix and uses 255 for the older "lr" tag.
         */
        String state(){
            return String.format("%s\t%d\t%d\t%d\t%d\t%s\t%f\t%f\t%f\t%f\t%f\t%d",
                    PREFIX,type,rtype,alpha,z,Text.colorStr(fg),ax,ay,bx,by,d,N);
        }
    }
    /**
     * Tiles a trimmed rendering of text over the AB band, with gaps and offsets. Options shift
     * every other row by half a tile and drop tiles that the band edge would cut.
     */
    class LineText extends LineBase {
        static final String PREFIX="lt2",LT="lt";
        boolean dropPartial;
        float gapH,gapV;
        float OfsH,OfsV;
        float fontSize;
        String text;
        boolean flipH;
        boolean flipV;
        boolean staggered;

        LineText(int Fg,float Ax,float Ay,float Bx,float By,float D,byte Z,boolean dropPartial,float gapH,float gapV,float ofsH,float ofsV,float fontSize,String text,boolean flipH,boolean flipV,boolean staggered){
            super(LineTextGr,0,Fg,Z,Ax,Ay,Bx,By,D);
            this.dropPartial=dropPartial;
            this.gapH=gapH;
            this.gapV=gapV;
            OfsH=ofsH;
            OfsV=ofsV;
            this.fontSize=fontSize;
            this.text=text;
            this.flipH=flipH;
            this.flipV=flipV;
            this.staggered=staggered;
        }
        /**
         * The booleans pass through Obj.b2str, and the text is written as one raw field between
         * fontSize and the flip flags.
         */
        String state(){
            return String.format("%s\t%d\t%d\t%s\t%f\t%f\t%f\t%f\t%f\t%s\t%f\t%f\t%f\t%f\t%f\t%s\t%s\t%s\t%s"
                    ,PREFIX,type,z,Text.colorStr(fg),ax,ay,bx,by,d,Obj.b2str(dropPartial),gapH,gapV,OfsH,OfsV,fontSize,text,Obj.b2str(flipH),Obj.b2str(flipV),Obj.b2str(staggered));
        }
    }
    /**
     * Checkerboard of rowN by colN cells laid over the AB band.
     */
    class LineGrid extends LineBase {
        static final String PREFIX="lgrid";
        int rowN,colN;

        LineGrid(int Fg,byte Z,float Ax,float Ay,float Bx,float By,float D,int rowN,int colN){
            super(LineGridGr,0,Fg,Z,Ax,Ay,Bx,By,D);
            this.rowN=rowN;
            this.colN=colN;
        }
        String state(){
            return String.format("%s\t%d\t%d\t%s\t%f\t%f\t%f\t%f\t%f\t%d\t%d"
                    ,PREFIX,type,z,Text.colorStr(fg),ax,ay,bx,by,d,rowN,colN);
        }

    }
    /**
     * stripeN stripes placed along the band's length, separated by gaps of gapLen times that
     * length.
     */
    class LineStripe extends LineBase {
        static final String PREFIX="lstripe";
        int stripeN;
        float gapLen;

        LineStripe(int Fg,byte Z,float Ax,float Ay,float Bx,float By,float D,int stripeN,float gapLen){
            super(LineStripeGr,0,Fg,Z,Ax,Ay,Bx,By,D);
            this.stripeN=stripeN;
            this.gapLen=gapLen;
        }
        String state(){
            return String.format("%s\t%d\t%d\t%s\t%f\t%f\t%f\t%f\t%f\t%d\t%f"
                    ,PREFIX,type,z,Text.colorStr(fg),ax,ay,bx,by,d,stripeN,gapLen);
        }
    }
    /**
     * Places a picture along AB, or a built-in logo when uri is null; pl, pt, pw, ph is the crop
     * rectangle in source pixels, and draw may rewrite it. draw also fills bw, bh with the target
     * size and bmW, bmH with the source size, and state() does not save these four.
     */
    class LinePic extends LineBase {
        static final String PREFIX="lpic";
        short alpha;
        String uri;
        boolean keepAspectRatio;
        short pl,pt,pw,ph;
        short bw,bh;
        short bmW,bmH;
        boolean flipH,flipV;

        LinePic(short alpha,int Fg,float Ax,float Ay,float Bx,float By,float D,byte Z,short pl,short pt,short pw,short ph,String uri,boolean ka,boolean flipH,boolean flipV){
            super(LinePicGr,0,Fg,Z,Ax,Ay,Bx,By,D);
            this.alpha=alpha;
            this.pl=pl;
            this.pt=pt;
            this.pw=pw;
            this.ph=ph;
            this.uri=uri;
            keepAspectRatio=ka;
            this.flipH=flipH;
            this.flipV=flipV;
        }
        /**
         * A null uri is written as an empty field, which addLinePic turns back into null on load.
         */
        String state(){
            return String.format("%s\t%d\t%d\t%d\t%s\t%f\t%f\t%f\t%f\t%f\t%d\t%d\t%d\t%d\t%s\t%s\t%s\t%s",
                    PREFIX,type,alpha,z,Text.colorStr(fg),ax,ay,bx,by,d,pl,pt,pw,ph,uri==null?"":uri.toString(),Obj.b2str(keepAspectRatio),Obj.b2str(flipH),Obj.b2str(flipV));
        }
    }
    /**
     * Adds an elliptical fade inside the rectangle (x0,y0,w,h), all relative to the image size.
     */
    void addPointPower(byte type,float base,int Fg,float x0,float y0,float w,float h,float v,byte z){
        PointPower pw=new PointPower(type,base,Fg,x0,y0,w,h,v,z);
        arr.add(pw);
    }
    /**
     * Elliptical fade whose ellipse is inscribed in the relative rectangle at (x0,y0) of size w×h;
     * v is the exponent of the opacity curve.
     */
    class PointPower extends Base {
        float x0,y0,w,h,v;
        static final String PREFIX="pp";
        PointPower(byte type,float base,int Fg,float x0,float y0,float w,float h,float v,byte z){
            super(type,base,Fg,z);
            this.x0=x0; this.y0=y0; this.w=w; this.h=h; this.v=v;
        }
        /**
         * The pixel bounding box comes straight from the stored rectangle, so unlike the line
         * objects it is valid before any draw.
         */
        RectF get_bbox(){
            return new RectF((float)pX(x0),(float)pY(y0),(float)pX(x0+w),(float)pY(y0+h));
        }
        /**
         * Hit test in pixel coordinates against the whole rectangle, not only the ellipse.
         */
        boolean inside(float px,float py) {
            return px>=_x0() && py >= _y0() && px<= _x1() && py<= _y1();
        }

        /**
         * Sets the top-left corner in relative units; width and height stay unchanged.
         */
        void move(float x,float y){
            x0=x; y0=y;
        }
        float _x0(){return (float)pX(x0);} float _x1(){return (float)pX(x0+w);}
        float _y0(){return (float)pY(y0);} float _y1(){return (float)pY(y0+h);}
        float cx(){return (x0+w)/2;}
        float cy(){return (y0+h)/2;}

        /**
         * parseStatePointPower reads and discards the trailing 0.0 field.
         */
        String state(){
            return String.format("%s\t%d\t%d\t%f\t%s\t%f\t%f\t%f\t%f\t%f\t%f",PREFIX,type,z,base,Text.colorStr(fg),x0,y0,w,h,v,0.0);
        }

    }
    /**
     * Angular fade around the center of its rectangle, split into arms equal sectors that each
     * fade from their middle toward their edges. The pattern twists by rotate_radian as the
     * normalized radius grows and is offset by iniRotateRadian; ovalBound limits it to the
     * inscribed ellipse.
     */
    class Spiral extends Base {
        float x0,y0,w,h,v;
        byte arms;
        float rotate_radian;
        static final String PREFIX="sp";
        boolean ovalBound;
        float iniRotateRadian;
        boolean clockwise;

        Spiral(float base,int Fg,float x0,float y0,float w,float h,float v,byte z,byte arms,boolean clockwise,float rotate_radian,boolean ovalBound,float iniRotateRadian){
            super(SpiralGr,base,Fg,z);
            this.x0=x0; this.y0=y0; this.w=w; this.h=h; this.v=v;
            this.arms=arms; this.clockwise=clockwise;
            this.rotate_radian=rotate_radian;
            this.ovalBound=ovalBound;
            this.iniRotateRadian=iniRotateRadian;
        }
        boolean inside(float px,float py) {
            return px>=_x0() && py >= _y0() && px<= _x1() && py<= _y1();
        }
        RectF get_bbox(){
            return new RectF((float)pX(x0),(float)pY(y0),(float)pX(x0+w),(float)pY(y0+h));
        }

        void move(float x,float y){
            x0=x; y0=y;
        }
        float _x0(){return (float)pX(x0);} float _x1(){return (float)pX(x0+w);}
        float _y0(){return (float)pY(y0);} float _y1(){return (float)pY(y0+h);}

        String state(){
            return String.format("%s\t%d\t%d\t%f\t%s\t%f\t%f\t%f\t%f\t%f\t%f\t%d\t%s\t%s\t%f",PREFIX,type,z,base,Text.colorStr(fg),x0,y0,w,h,v,rotate_radian,arms,Obj.b2str(clockwise),Obj.b2str(ovalBound),iniRotateRadian);
        }
    }
    /**
     * Fade along the inside of the outline polygons: each inside pixel gets its opacity from its
     * distance to the nearest edge, full at the edge and falling to base at distance d. It reads
     * polys, gridHash, W and H from the enclosing Gradient.
     */
    class OutlinesShrink {
        int fg;
        float d,v,base;
        static final String PREFIX="os";
        OutlinesShrink(int fg_,float d,float v,float base){
            fg=fg_; this.d=d; this.v=v; this.base=base;
        }
        String state(){
            return String.format("%s\t%f\t%s\t%f\t%f",PREFIX,base,Text.colorStr(fg),d,v);
        }
        /**
         * Uses bmp as the inside mask when one is given; otherwise it draws the polygons into
         * ponbmp and uses that. For each masked pixel, the nearest edge among those the grid hash
         * returns for radius d gives md, and pixels farther than d are skipped. Opacity is base +
         * (1−base)(1−md/d)^v, so base 0, v 1, d 16 and md 4 give 0.75 and alpha 191.
         */
        void draw(Activity act, Thread thrd, Canvas can, Bitmap bmp, float canvasOX, float canvasOY){
            Paint paint=new Paint();
            // Without polygons there is nothing to measure against, so nothing is drawn.
            if (polys==null) return;
            Bitmap pBm=bmp;
            if (pBm==null){
            // output whole image
                gen_ponbmp();
                pBm=ponbmp;
            }
            int r=Color.red(fg);
            int g=Color.green(fg);
            int bl=Color.blue(fg);
            float oneMinusBase=1-base;
            for (int y=0;y<H;++y) {
                // Checked once per row so an interrupted preview thread stops soon and leaves a
                // partial image.
                if (thrd.isInterrupted()) return;
                for (int x = 0; x < W; ++x) {
                    if (Color.red(pBm.getPixel(x, y)) == 0) continue;
                    // Starts at Integer.MAX_VALUE so that a pixel with no nearby edge fails the
                    // md>d test below.
                    double md=Integer.MAX_VALUE;
                    for (GridHash.Edge e:gridHash.find(x,y,d)){
                        PointF a=e.a,b1=e.b;
                        double dis=dotLineDist(a.x,a.y,b1.x,b1.y,x,y,(byte)(LinePower.ON_A|LinePower.ON_B));
                        if (dis<0) continue;
                        if (!(md>dis)) continue;
                        md=dis;
                    }
                    if (md<0) continue;
                    if (md>d) continue;
                    // The 1e-7 margin keeps the divisor above zero when md equals d.
                    double a=Math.pow(1/(1.0000001-md/d),v);
                    double opacityPercent=base+ (oneMinusBase) /a;
                    int alpha = (int) (opacityPercent * 255.0 + 0.5);
                    if (alpha>255) alpha=255;
                    if (alpha<0) alpha=0;
                    paint.setARGB(alpha,r,g,bl);
                    can.drawPoint(canvasOX+x, canvasOY+y, paint);
                }
            }
            // The generated mask is recycled after use; a bmp passed in by the caller is left
            // untouched.
            if (ponbmp!=null) {
                ponbmp.recycle(); ponbmp=null;
            }
        }
    }

    /**
     * Distance in pixels from P to segment AB. When P projects before A or beyond B, the result is
     * the distance to that endpoint if the matching ON_A/ON_B flag is set, else −1 so callers skip
     * the pixel; otherwise it is the perpendicular distance, with squared distances under 0.1
     * snapped to 0. Example: A(0,0), B(10,0), P(5,3) gives a=34, projection 50, c=100,
     * 34−2500/100=9, result 3; P(−4,3) gives 5 with ON_A and −1 without.
     */
    static double dotLineDist(double ax,double ay,double bx,double by,float px,float py,byte flags){
        double ax0=px-ax;
        double ay0=py-ay;
        double ax1=px-bx;
        double ay1=py-by;
        double a=ax0*ax0+ay0*ay0; // point a
        double b=ax1*ax1+ay1*ay1; // point b
        double c1x=bx-ax;
        double c1y=by-ay;
        double d0=ax0*c1x+ay0*c1y;
        // projection falls before a
        if (d0<0){
            if ((flags& LinePower.ON_A)==0) return -1;
            else return Math.sqrt(a);
        }
        // projection falls beyond b
        d0=ax1*c1x+ay1*c1y;
        if (d0>0){
            if ((flags& LinePower.ON_B)==0) return -1;
            return Math.sqrt(b);
        }
        double c=c1x*c1x+c1y*c1y;
        d0=ax0*c1x+ay0*c1y;
        // Squared distance to A minus the squared length of its projection on AB (d0²/c) leaves
        // the squared perpendicular distance.
        a=a-d0*d0/c;
        if (a<0.1) return 0;
        return Math.sqrt(a);
    }

    void addLinePower(byte type,float base,int Fg,float Ax,float Ay,float Bx,float By,float D,float V,byte flags,byte n,byte z,float spacing_){
        LinePower ln=new LinePower(type,base,Fg,Ax,Ay,Bx,By,D,V,flags,n,z,spacing_);
        arr.add(ln);
    }

    void addLineRainbow(byte rtype,short alpha,int Fg,float Ax,float Ay,float Bx,float By,float D,byte n,byte z){
        LineRainbow ln=new LineRainbow(rtype,alpha,Fg,Ax,Ay,Bx,By,D,n,z);
        arr.add(ln);
    }

    void addLineText(int Fg,float Ax,float Ay,float Bx,float By,float D,byte Z,boolean dropPartial,float gapH,float gapV,float ofsH,float ofsV,float fontSize,String text,boolean flipH,boolean flipV,boolean staggered){
        LineText ln=new LineText(Fg,Ax,Ay,Bx,By,D,Z,dropPartial,gapH,gapV,ofsH,ofsV,fontSize,text,flipH,flipV,staggered);
        arr.add(ln);
    }
    void addLinePic(short alpha,int Fg,float Ax,float Ay,float Bx,float By,float D,byte Z,short pl,short pt,short pw,short ph,String uri,boolean ka,boolean flipH,boolean flipV){
        // An empty uri is stored as null, so draw falls back to the built-in logo.
        LinePic ln=new LinePic(alpha,Fg,Ax,Ay,Bx,By,D,Z,pl,pt,pw,ph,(uri==null || uri.equals("")?null:uri),ka,flipH,flipV);
        arr.add(ln);
    }

    void addOutlinesShrink(int fg,float d,float v,float base){
        outlinesShrink=new OutlinesShrink(fg,d,v,base);
        // added after set_bm_poly (the editor's add menu): its grid is built now
        if (polys!=null) ini_hGrids();
    }

    void addLineGrid(int Fg,float Ax,float Ay,float Bx,float By,float D,byte z,int rowN,int colN){
        LineGrid g=new LineGrid(Fg,z,Ax,Ay,Bx,By,D,rowN,colN);
        arr.add(g);
    }
    void addLineStripe(int Fg,float Ax,float Ay,float Bx,float By,float D,byte z,int stripeN,float gapLen){
        LineStripe g=new LineStripe(Fg,z,Ax,Ay,Bx,By,D,stripeN,gapLen);
        arr.add(g);
    }
    /**
     * Recolors every object in arr; the outline fade keeps its own color.
     */
    void set_fg(int Fg){
        for (Base base:arr) base.fg=Fg;
    }

    /**
     * Parses an outline string (see parseOutlines) and installs it with the new pixel size; a null
     * string sets polys to null.
     */
    void set_bm(int w, int h, String poly_str) {
        ArrayList<Poly> polys=null;
        if (poly_str!=null) polys=parseOutlines(poly_str);
        set_bm_poly(w,h,polys);
    }
    /**
     * Always overwrites W and H. The grid hash is built only when polys is non-null and the
     * outline fade is present, since only the fade queries edges.
     */
    void set_bm_poly(int w, int h, ArrayList<Poly> polys) {
        W=w; H=h;
        this.polys=polys;
        if (polys!=null && needOutlines()){
            ini_hGrids();
        }
    }

    /**
     * Rebuilds the edge lookup from scratch out of every outer polygon and every hole, using W, H
     * and 8; polys must be non-null.
     */
    void ini_hGrids(){
        gridHash=new GridHash(W,H,8);
        for (Poly p:polys){
            gridHash.addGrid_pts(p.pts);
            if (p.holes!=null){
                for (Poly h:p.holes){
                    gridHash.addGrid_pts(h.pts);
                }
            }
        }
    }

    /**
     * Relative-to-pixel conversion; with W=200, x=0.25 maps to 50.
     */
    double pX(float x){return x*W;}
    double pY(float y){return y*H;}

    /**
     * Renders into can: first the outline fade, then each object of arr in list order. bmp, when
     * non-null, is a W×H mask whose pixels with zero red stay unpainted, and canvasOX/OY shift
     * where points land on can. The method returns as soon as the current thread is interrupted,
     * checked per row, and some failure cases below also return, which ends the whole draw.
     */
    void draw(Activity act, Canvas can, Bitmap bmp, float canvasOX, float canvasOY) {
        Paint paint=new Paint();
        paint.setStrokeWidth(1);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        Thread thrd=Thread.currentThread();
        if (outlinesShrink!=null) outlinesShrink.draw(act,thrd,can,bmp,canvasOX,canvasOY);

    // draw gradient objects
        for (Base bs:arr){
            // get rgb
            int r0=Color.red(bs.fg);
            int g0=Color.green(bs.fg);
            int b0=Color.blue(bs.fg);
            float oneMinusBase=1-bs.base;
            switch (bs.type){
            // Point Pow
            case PointPowerInc: case PointPowerDec:
            {
                // The ellipse's pixel box starts at x0,y0 with size d0×d1; ra and rb are the
                // semi-axes, and aa and bb their squares, giving the normalized squared radius
                // px²/aa+py²/bb.
                PointPower p=(PointPower)bs;
                // ellipse formula: (x-x0)^2/a^2 + (y-y0)^2/b^2==1
                int x0=(int)pX(p.x0);
                int y0=(int)pY(p.y0);
                double d0=pX(p.w);
                double d1=pY(p.h);
                double ra=d0/2;
                double rb=d1/2;
                double aa=ra*ra;
                double bb=rb*rb;
                int x_ofs=(int)canvasOX;
                int y_ofs=(int)canvasOY;

                // Increasing fade: opacity is base + (1−base)·r^v, where r is the normalized
                // squared radius. It is transparent at the center, full on the ellipse, and
                // clamped to 255 in the box corners outside it; base 0, v 0.5 and r 0.25 give 0.5
                // and alpha 128.
                if (bs.type==PointPowerInc) for (int y=0;y<d1;++y){
                    if (thrd.isInterrupted()) return;
                    for (int x=0;x<d0;++x){
                        // The mask is sampled at the unshifted position x0+x, while the point is
                        // drawn shifted by the canvas offset.
                        if (bmp!=null) {
                        // inside paint area?
                            int bmpX=x0+x;
                            int bmpY=y0+y;
                            if (bmpX<0) continue;
                            if (bmpX>=W || bmpY<0 || bmpY>=H || Color.red(bmp.getPixel(bmpX,bmpY))==0) continue;
                        }
                        int x1=x0+x_ofs+x;
                        int y1=y0+y_ofs+y;

                        // Drawn points are also kept inside the W×H area.
                        if (x1<0 || y1<0) continue;
                        if (x1>=W || y1>=H) continue;
                        double px=x-ra; double py=y-rb;
                        // The 1e-6 stops the center pixel (r=0) from dividing by zero.
                        double a=Math.pow(1/(px*px/aa+py*py/bb+1e-6),p.v);
                        double opacityPercent=p.base+ (oneMinusBase) /a;
                        int alpha = (int) (opacityPercent * 255.0 + 0.5);
                        if (alpha<0) alpha=0;
                        if (alpha>255) alpha=255;
                        paint.setARGB(alpha,r0,g0,b0);
                        can.drawPoint(x1,y1,paint);
                    }
                }
                else for (int y=0;y<d1;++y){
                    if (thrd.isInterrupted()) return;
                    for (int x=0;x<d0;++x){
                        if (bmp!=null) {
                            int bmpX=x0+x;
                            int bmpY=y0+y;
                            if (bmpX<0) continue;
                            if (bmpX>=W || bmpY<0 || bmpY>=H || Color.red(bmp.getPixel(bmpX,bmpY))==0) continue;
                        }
                        int x1=x0+x_ofs+x;
                        int y1=y0+y_ofs+y;
                        if (x1<0 || y1<0) continue;
                        if (x1>=W || y1>=H) continue;
                        // (x-x0)^2/a^2 + (y-y0)^2/b^2==1
                        double px=x-ra; double py=y-rb;
                        // Decreasing fade: only points inside the ellipse (r≤1) are drawn, with
                        // opacity base + (1−base)(1−r)^v; base 0, v 0.5 and r 0.25 give about
                        // 0.866 and alpha 221.
                        double d=px*px/aa+py*py/bb;
                        if (d>1) continue;
                        double a=Math.pow(1/(1.000001-d),p.v);
                        double opacityPercent=p.base+ oneMinusBase /a;
                        int alpha = (int) (opacityPercent * 255.0 + 0.5);
                        if (alpha<0) alpha=0;
                        if (alpha>255) alpha=255;
                        paint.setARGB(alpha,r0,g0,b0);
                        can.drawPoint(x1,y1,paint);
                    }
                }
                break;
            }
            case LinePowerInc: case LinePowerDec:
            {
                LinePower p=(LinePower)bs;
                // R is |AB| in relative units and R1 in pixels, so D = R1·d/R is the band
                // half-width in pixels. For a vertical A(0.5,0)–B(0.5,1) on a 100×50 image with d
                // 1, R=1, R1=50 and D=50.
                byte N=p.N;
                float dx=p.bx-p.ax;
                float dy=p.by-p.ay;
                // dx,dy: AB in relative coordinates
                double R=Math.sqrt(dx*dx+dy*dy);
                double ax=p._ax(),ay=p._ay();
                double bx=p._bx(),by=p._by();
                double vx=bx-ax;
                double vy=by-ay;
                // vx,vy: AB in pixels
                double RR=vx*vx+vy*vy;
                double R1=Math.sqrt(RR);

                // rotate the unit vector of AB by -90 deg
                PointF point=Line.rotate(vx/R1,vy/R1,0,-1);
                double D=R1*p.d/R;
                point.x*=D;
                point.y*=D;
                // pts is rebuilt on every draw as the quadrilateral covering all N repeats, which
                // inside and get_bbox then use.
                ArrayList<PointF> pts=p.pts;
                pts.clear();
                // Flipping the perpendicular sends the repeats to the other side of AB.
                boolean rev=(p.flags & p.REV_REPEAT)!=0;
                if (rev) {
                    point.x=-point.x;
                    point.y=-point.y;
                }
                pts.add(new PointF((float)(ax-point.x),(float)(ay-point.y)));
                pts.add(new PointF((float)(bx-point.x),(float)(by-point.y)));
                if (p.spacing>0.0){
                    point.x*=(1+p.spacing);
                    point.y*=(1+p.spacing);
                }
                // The far edge sits (2N−1) offsets from AB, so with N=2 and no spacing the outline
                // spans −D to +3D and covers the bands [−D,D] and [D,3D].
                int step=N*2-1;
                pts.add(new PointF((float)(bx+point.x*step),(float)(by+point.y*step)));
                pts.add(new PointF((float)(ax+point.x*step),(float)(ay+point.y*step)));
                // From here point is the shift between repeats: 2D, times 1+spacing when spacing
                // is set.
                point.x*=2;
                point.y*=2;
                if ((p.flags & p.ON_A)!=0){
                    double len=Math.sqrt(RR);
                    dx=(float)(dx/len);
                    dy=(float)(dy/len);
                    ax+=dx*D;
                    ay+=dy*D;
                }
                if ((p.flags & p.ON_B)!=0){
                    double a=ax-bx,b=ay-by;
                    double len=Math.sqrt(a*a+b*b);
                    bx+=(float)(dx/len)*D;
                    by+=(float)(dy/len)*D;
                }
                // Scan box around the current band, padded by D on each side; after each repeat,
                // the box and A, B all move by point.
                int _x0=(int)(Math.min(ax,bx)-D);
                int _y0=(int)(Math.min(ay,by)-D);
                int x1=(int)(Math.max(ax,bx)+D);
                int y1=(int)(Math.max(ay,by)+D);
                // Increasing fade: opacity is base + (1−base)(md/D)^v, transparent on AB and full
                // at distance D; base 0, v 1, D 50 and md 10 give 0.2 and alpha 51.
                if (bs.type== LinePowerInc){
                    for (int xi=0;xi<N;++xi){
                        for (float y=_y0;y<=y1;y+=1){
                            if (thrd.isInterrupted()) return;
                            for (float x=_x0;x<=x1;x+=1){
                                if (bmp!=null) {
                                    int bmpX=(int)x;
                                    int bmpY=(int)y;
                                    if (bmpX<0 || bmpY<0) continue;
                                    if (x>=W || y>=H || Color.red(bmp.getPixel(bmpX,bmpY))==0) continue;
                                }
                                // Passing p.flags gives square ends unless ON_A/ON_B is set,
                                // because pixels beyond an unflagged end get −1 and are skipped.
                                double md=dotLineDist(ax,ay,bx,by,x,y,p.flags);
                                if (md==-1) continue;
                                if (md>D) continue;
                                double a=Math.pow(1/(md/D+1e-6),p.v);
                                double opacityPercent=p.base+ (oneMinusBase) /a;
                                int alpha = (int) (opacityPercent * 255.0 + 0.5);
                                if (alpha<0) alpha=0;
                                if (alpha>255) alpha=255;
                                paint.setARGB(alpha, r0, g0, b0);
                                can.drawPoint(canvasOX+x, canvasOY+y, paint);
                            }
                        }
                        _x0+=point.x; x1+=point.x;
                        _y0+=point.y; y1+=point.y;
                        ax+=point.x; ay+=point.y;
                        bx+=point.x; by+=point.y;
                    }
                } else if (bs.type== LinePowerDec){
                    for (int xi=0;xi<N;++xi){
                        for (float y=_y0;y<=y1;y+=1){
                            if (thrd.isInterrupted()) return;
                            for (float x=_x0;x<=x1;x+=1){
                                if (bmp!=null) {
                                    int bmpX=(int)x;
                                    int bmpY=(int)y;
                                    if (bmpX<0 || bmpY<0) continue;
                                    if (x>=W || y>=H || Color.red(bmp.getPixel(bmpX,bmpY))==0) continue;
                                }
                                double md=dotLineDist(ax,ay,bx,by,x,y,p.flags);
                                if (md==-1) continue;
                                if (md>D) continue;
                                double a=Math.pow(1/(1.0000001-md/D),p.v);
                                double opacityPercent=p.base+ (oneMinusBase) /a;
                                int alpha = (int) (opacityPercent * 255.0 + 0.5);
                                if (alpha>255) alpha=255;
                                if (alpha<0) alpha=0;
                                paint.setARGB(alpha, r0, g0, b0);
                                can.drawPoint(canvasOX+x, canvasOY+y, paint);
                            }
                        }
                        _x0+=point.x; x1+=point.x;
                        _y0+=point.y; y1+=point.y;
                        ax+=point.x; ay+=point.y;
                        bx+=point.x; by+=point.y;
                    }
                }
                break;
            }
            case LineRainbowGr:
            {
                LineRainbow pp=(LineRainbow)bs;
                // D comes out as in the power line, and dx, dy become the unit direction of AB in
                // pixels, used to project each pixel onto AB.
                double dx=pp.bx-pp.ax,dy=pp.by-pp.ay;
                double R=Math.sqrt(dx*dx+dy*dy);
                double ax=pp._ax(),ay=pp._ay();
                double bx=pp._bx(),by=pp._by();
                dx=bx-ax; dy=by-ay;
                // make dx,dy a unit vector
                double ad=Math.sqrt(dx*dx+dy*dy);
                dx/=ad; dy/=ad;
                PointF point=Line.rotate(dx,dy,0,-1);
                // dx,dy rotate -90deg
                double D=pp.d*ad/R;
                point.x*=D;
                point.y*=D;
                ArrayList<PointF> pts=pp.pts;
                pts.clear();
                // The outline is a single band from −D to +D around AB.
                pts.add(new PointF((float)(ax-point.x),(float)(ay-point.y)));
                pts.add(new PointF((float)(bx-point.x),(float)(by-point.y)));
                pts.add(new PointF((float)(bx+point.x),(float)(by+point.y)));
                pts.add(new PointF((float)(ax+point.x),(float)(ay+point.y)));
                int _x0=(int)(Math.min(ax,bx)-D);
                int _y0=(int)(Math.min(ay,by)-D);
                int x1=(int)(Math.max(ax,bx)+D);
                int y1=(int)(Math.max(ay,by)+D);
                for (float y=_y0;y<=y1;y+=1){
                    if (thrd.isInterrupted()) return;
                    for (float x=_x0;x<=x1;x+=1){
                        if (bmp!=null) {
                            int bmpX=(int)x;
                            int bmpY=(int)y;
                            if (bmpX<0 || bmpY<0) continue;
                            if (x>=W || y>=H || Color.red(bmp.getPixel(bmpX,bmpY))==0) continue;
                        }
                        // Flags 0 rejects pixels whose projection falls outside AB, and the 0.01
                        // tolerance keeps pixels at exactly distance D.
                        double M=dotLineDist(ax,ay,bx,by,x,y,(byte)0);
                        if (M==-1) continue;
                        if (M-0.01>D) continue;
                        double px=x-ax; double py=y-ay;
                        // projection of the point onto AB
                        double p=px*dx+py*dy;
                        if (p<0) continue;
                        if (p>ad) continue;
                        // Position along AB maps onto the 6 intervals between the 7 rainbowSeg
                        // colors, times N for repeats, and the modulo wraps the index so rI+1
                        // stays in the table. With N=1, a point a quarter of the way along gives
                        // rF=1.5, blending (255,128,0) and (255,255,0) equally into (255,191,0);
                        // the far end p=ad wraps to red.
                        double _R=rainbowSegLen1;
                        double rF=(p/ad)*_R;
                        if (pp.N>1) rF*=pp.N;
                        int rI=(int)rF;
                        double rD=rF-(double)rI;
                        rI=rI%rainbowSegLen1;
                        // blend between segment colors rI and rI+1
                        paint.setARGB(pp.alpha,(int)(rainbowSeg[rI][0]*(1-rD)+rainbowSeg[rI+1][0]*rD),
                                (int)(rainbowSeg[rI][1]*(1-rD)+rainbowSeg[rI+1][1]*rD),
                                (int)(rainbowSeg[rI][2]*(1-rD)+rainbowSeg[rI+1][2]*rD));
                        can.drawPoint(canvasOX+x, canvasOY+y, paint);
                    }
                }
                break;
            }
            // Spiral, for arms==1 , can be used as a conical gradation
            case SpiralGr:
            {
                // Box and ellipse terms as in the point fade; d below is the normalized squared
                // radius, used both for the oval bound and to scale the twist.
                Spiral p=(Spiral)bs;
                // ellipse formula: ((x-x0)/a)^2 + ((y-y0)/b)^2==1
                int x0=(int)pX(p.x0);
                int y0=(int)pY(p.y0);
                double d0=pX(p.w);
                double d1=pY(p.h);
                double ra=d0/2;
                double rb=d1/2;
                double aa=ra*ra;
                double bb=rb*rb;
                // span, radian bewteen every 2 arms
                double span=Math.PI*2/p.arms;
                double half_span=span/2;
                for (int y=0;y<d1;++y) {
                    if (thrd.isInterrupted()) return;
                    for (int x = 0; x < d0; ++x) {
                        if (bmp != null) {
                            // inside paint area?
                            int bmpX = x0 + x;
                            int bmpY = y0 + y;
                            if (bmpX<0) continue;
                            if (bmpX >= W || bmpY < 0 || bmpY >= H || Color.red(bmp.getPixel(bmpX, bmpY)) == 0) continue;
                        }
                        int x1 = (int) (x0 + canvasOX + x);
                        int y1 = (int) (y0 + canvasOY + y);
                        if (x1>=W || y1>=H) continue;
                        double px = x - ra;
                        double py = y - rb;

                        double d = px * px / aa + py * py / bb;
                        if (p.ovalBound && d > 1) continue;
                        double r=Math.sqrt(px*px+py*py);
                        if (r==0) continue;
                        // theta is the angle of the pixel from the box center in [0, 2π), measured
                        // from +x with y growing downward; the exact center (r=0) is skipped
                        // above.
                        double theta = Math.acos(px/r);
                        if (py<0) theta = 2 * Math.PI - theta;
                        if (theta<0) theta+=2*Math.PI;
                        // The twist rotate_radian·d grows with the normalized squared radius and
                        // is added or subtracted according to clockwise; the loop then makes canon
                        // non-negative before the modulo.
                        double canon=p.iniRotateRadian+theta+(p.clockwise?p.rotate_radian:-p.rotate_radian)*d;
                        while (canon<0) canon+=Math.PI*2;
                        // rd is 0 in the middle of each arm's span and 1 at its edges, so opacity
                        // = base + (1−base)(1−rd)^v peaks mid-arm. With 6 arms the span is 60°,
                        // and canon 45° gives |45−30|/30 = 0.5; with base 0 and v 1 that is half
                        // of fg's alpha, 128 for an opaque fg.
                        double rd=Math.abs(canon%span-half_span)/half_span;
                        double a=Math.pow(1/(1.0000001-rd),p.v);
                        double opacityPercent=p.base+(oneMinusBase) /a;
                        // Unlike the other branches, this one scales the result by fg's own alpha.
                        int alpha = (int) (Color.alpha(p.fg)*opacityPercent+0.5);
                        if (alpha<0) alpha=0;
                        if (alpha>255) alpha=255;
                        paint.setARGB(alpha,r0,g0,b0);
                        can.drawPoint(x1, y1, paint);
                    }
                }
                break;
            }
            case LinePicGr: {
                LinePic p=(LinePic)bs;
                // ax,ay,bx,by --> A,B
                float dx=p.bx-p.ax;
                float dy=p.by-p.ay;
                // R: |AB|
                double R=Math.sqrt(dx*dx+dy*dy);
                double ax=p._ax(),ay=p._ay();
                double bx=p._bx(),by=p._by();
                double vx=bx-ax;
                double vy=by-ay;
                double R1=Math.sqrt(vx*vx+vy*vy);
                // make a unit
                double ux=vx/R1;
                PointF point=Line.rotate(ux,vy/R1,0,-1);
                double D=p.d*R1/R;
                // make |n|=D;
                point.x*=D;
                point.y*=D;
                // rot is the direction of AB in degrees within [0,360), with y growing downward;
                // the picture is rotated by it unless it is within 0.01°.
                double angle=Math.acos(ux);
                // dy>0: counter clockwise sign=+1; dy<0: clockwise sign=-1
                if (vy<0) angle=2*Math.PI-angle;
                double rot=angle*180/Math.PI;

                // Target size: w is the snapped pixel length of AB and h the snapped band height
                // 2D, and both are cached in the object.
                short w=(short)PolySel.snap((float) R1);
                p.bw=w;
                short h=p.bh=(short)PolySel.snap((float)(D*2));
                ArrayList<PointF> pts=p.pts;
                pts.clear();
                pts.add(new PointF((float) (ax - point.x), (float) (ay - point.y))); // A0
                pts.add(new PointF((float) (bx - point.x), (float) (by - point.y))); // B0
                pts.add(new PointF((float) (bx + point.x), (float) (by + point.y))); // B1
                pts.add(new PointF((float) (ax + point.x), (float) (ay + point.y))); // A1

                // Source image: the built-in logo when uri is null, else loaded from uri with a
                // fallback loader, each limited to maxImageStampPixN × 1024 × 1024 pixels. If
                // neither loads, the return ends the whole draw and skips the remaining objects.
                Bitmap bmp0=null;

                int pixN= SettingsJpgEdit.maxImageStampPixN *1024*1024;
                if (p.uri==null) bmp0= BitmapFactory.decodeResource(act.getResources(), com.brarinor.andcamera.R.drawable.logo_edit);
                else {
                    bmp0 = ImageStamp.get_uri_bitmap(act, p.uri, pixN);
                    if (bmp0 == null) bmp0 = ImageStamp.get_cur_bmp(act, p.uri, pixN);
                }
                if (bmp0==null) return;

                p.bmW=(short)bmp0.getWidth();
                p.bmH=(short)bmp0.getHeight();

                // A zero crop width stands for the whole source image.
                if (p.pw==0){
                    p.pw=p.bmW;
                    p.ph=p.bmH;
                }

                // Matches the crop's aspect ratio to the target's with ph = pw·bh/bw in integer
                // arithmetic, e.g. pw 512, bw 400, bh 100 give ph 128. If the crop then runs past
                // the bottom it is moved up, or clamped to the full height when moving is not
                // enough; pw is then recomputed from ph and shifted left the same way.
                if (p.keepAspectRatio){
                    // ph:pw=bh:bw
                    p.ph=(short)((p.pw*p.bh/p.bw));
                    if (p.pt+p.ph>p.bmH){
                        p.pt=(short)(p.bmH-p.ph);
                        if (p.pt<0) {
                            p.pt = 0;
                            p.ph = p.bmH;
                        }
                        p.pw=(short)((p.ph*p.bw/p.bh));
                        if (p.pl+p.pw>p.bmW){
                            p.pl=(short)(p.bmW-p.pw);
                            if (p.pl<0) {
                                p.pl = 0;
                                p.pw = p.bmW;
                            }
                        }
                    }
                }
                // Final clamp to the source bounds; the crop values stay in the object, so the
                // next state() saves them.
                if (p.pl+p.pw>p.bmW) p.pw=(short)(p.bmW-p.pl);
                if (p.pt+p.ph>p.bmH) p.ph=(short)(p.bmH-p.pt);

                // Crops only when the rectangle differs from the whole image, then scales to w×h
                // only when the sizes differ.
                if (p.pl!=0 || p.pt!=0 || p.pw!=p.bmW || p.ph!=p.bmH){
                    bmp0=Bitmap.createBitmap(bmp0,p.pl,p.pt,p.pw,p.ph);
                }

                if (p.pw!=w || p.ph!=h){
                    Bitmap bmp2=Bitmap.createScaledBitmap(bmp0,w,h,false);
                    bmp0.recycle(); bmp0=bmp2;
                }

                // Scales each pixel's own alpha by alpha/255, so 200 at alpha 128 becomes 100;
                // setHasAlpha keeps the bitmap from dropping the result.
                if (p.alpha<255) {
                    bmp0.setHasAlpha(true);
                    for (int y=0;y<h;++y) for (int x=0;x<w;++x){
                        int cl=bmp0.getPixel(x,y);
                        bmp0.setPixel(x,y,Color.argb(Color.alpha(cl)*p.alpha /255,Color.red(cl),Color.green(cl),Color.blue(cl)));
                    }
                }
                // Each flip and the rotation replace bmp0 only when the helper returns a bitmap,
                // and then recycle the previous one.
                if (p.flipH){
                    Bitmap bmp1=ImageStamp.flipLeftRight_(bmp0);
                    if (bmp1!=null){
                        bmp0.recycle(); bmp0=bmp1;
                    }
                }
                if (p.flipV){
                    Bitmap bmp1=ImageStamp.flipUpDown_(bmp0);
                    if (bmp1!=null){
                        bmp0.recycle(); bmp0=bmp1;
                    }
                }
                if (Math.abs(rot)>0.01){
                    Bitmap bmp2= ImageStamp.rotate_(bmp0, (float) rot);
                    if (bmp2!=null){
                        bmp0.recycle(); bmp0=bmp2;
                    }
                }
                // The picture is placed at the top-left of the outline's bounding box.
                RectF bbox=PolyLib.get_bbox(pts);
                // With a mask, the rows above and the columns left of the canvas edge (negative
                // bbox coordinates) are cleared first. Each pixel is then matched to the mask by
                // rounding bbox.left+x and bbox.top+y, and cleared where the mask's red is zero or
                // where it falls outside the mask area.
                if (bmp!=null) {
                    int W0=bmp0.getWidth();
                    int H0=bmp0.getHeight();
                    if (bbox.top<0){
                        int ht=(int)(-bbox.top+.99999);
                        for (int y=0;y<ht;++y){
                            for (int x=0;x<W0;++x){
                                bmp0.setPixel(x,y,0);
                            }
                        }
                    }
                    if (bbox.left<0){
                        int wd=(int)(-bbox.left+.99999);
                        for (int y=0;y<H0;++y){
                            for (int x=0;x<wd;++x){
                                bmp0.setPixel(x,y,0);
                            }
                        }
                    }
                    for (int y=0;y<H0;++y) for (int x=0;x<W0;++x){
                        int bmpX=Math.round(bbox.left+x);
                        int bmpY=Math.round(bbox.top+y);
                        if (bmpX<W && bmpY<H && bmpX>=0 && bmpY>=0){
                            if (Color.red(bmp.getPixel(bmpX,bmpY))==0) bmp0.setPixel(x,y,Color.TRANSPARENT);
                        }
                        else {
                            if (bmpX>=W || bmpY>=H) bmp0.setPixel(x,y,Color.TRANSPARENT);
                            if (bmpX>=0 && bmpY>=0) bmp0.setPixel(x,y,Color.TRANSPARENT);
                        }
                    }
                }
                // no paint: the shared one keeps the alpha of the last point an earlier object drew
                can.drawBitmap(bmp0,bbox.left+canvasOX, bbox.top+canvasOY, null);
                break;
            }
            case LineTextGr:
            {
                LineText l=(LineText)bs;
                float dx=l.bx-l.ax;
                float dy=l.by-l.ay;
                // R: |AB|
                double R=Math.sqrt(dx*dx+dy*dy);
                double ax=l._ax(),ay=l._ay();
                double bx=l._bx(),by=l._by();
                double vx=bx-ax;
                double vy=by-ay;
                double R1=Math.sqrt(vx*vx+vy*vy);
                // make a unit
                double ux=vx/R1;
                PointF point=Line.rotate(ux,vy/R1,0,-1);
                double D=l.d*R1/R;
                // make |n|=D;
                point.x*=D;
                point.y*=D;
                double angle=Math.acos(ux);
                // dy>0: counter clockwise sign=+1; dy<0: clockwise sign=-1
                if (vy<0) angle=2*Math.PI-angle;
                double rot=angle*180/Math.PI;
                ArrayList<PointF> pts=l.pts;
                pts.clear();
                pts.add(new PointF((float) (ax - point.x), (float) (ay - point.y))); // A0
                pts.add(new PointF((float) (bx - point.x), (float) (by - point.y))); // B0
                pts.add(new PointF((float) (bx + point.x), (float) (by + point.y))); // B1
                pts.add(new PointF((float) (ax + point.x), (float) (ay + point.y))); // A1

                int w=PolySel.snap((float) R1);
                int h=PolySel.snap((float)(D*2));

                // Band-sized transparent bitmap that receives the tiles before flipping and
                // rotating.
                Bitmap bmp1=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
                if (bmp1==null) return;
                Canvas can1=new Canvas(bmp1);
                bmp1.eraseColor(Color.TRANSPARENT);
                paint.setTextSize(l.fontSize);
                // The text is first drawn at its baseline (−ascent) into a box of measured width
                // by 1.2 × font size, then trimmed to its visible pixels. If none are visible,
                // x_max stays below 0 and the return ends the whole draw.
                int tw=(int)(paint.measureText(l.text)+0.999),th=(int)(l.fontSize*1.2);
                {
                    Bitmap bmp3 = Bitmap.createBitmap(tw,th, Bitmap.Config.ARGB_8888);
                    bmp3.eraseColor(Color.TRANSPARENT);
                    Canvas can2 = new Canvas(bmp3);
                    float ascent = paint.ascent();
                    paint.setColor(l.fg);
                    can2.drawText(l.text, 0, -ascent, paint);
                    // trim the rendered text to its visible pixels
                    int x_max = -1000, y_max = -1000;
                    int x_min = 1000, y_min = 1000;
                    for (int y = 0; y < th; ++y) {
                        for (int x = 0; x < tw; ++x) {
                            if (bmp3.getPixel(x, y) == 0) continue;
                            if (x_min>x) x_min=x;
                            if (x_max<x)x_max=x;
                            if (y_min>y) y_min=y;
                            if (y_max<y)y_max=y;
                        }
                    }
                    if (x_max<0) return;
                    tw=x_max-x_min+1; th=y_max-y_min+1;
                    Bitmap bmp2=Bitmap.createBitmap(bmp3,x_min,y_min,tw,th,null,false);
                    int stagger=0;
                    // Rows start at OfsV and step by tile height plus gapV, so h 100, th 20 and
                    // gapV 5 give rows at 0, 25, 50 and 75. Columns start at OfsH and step by tile
                    // width plus gapH, with every other row moved half a tile left when staggered.
                    // stagger toggles before the dropPartial test, so dropped rows still count in
                    // the alternation.
                    for (float i=l.OfsV;i<h;i+=th+l.gapV) {
                        if (l.staggered) stagger^=1;
                        if (l.dropPartial) {
                            if (i < 0) continue;
                            if (i + th > h) continue;
                        }
                        for (float j = l.OfsH-(stagger!=0?tw/2:0); j < w; j+=tw+l.gapH) {
                            if (l.dropPartial) {
                                if (j < 0) continue;
                                if (j + tw > w) continue;
                            }
                            // Tiles are drawn with the paint whose color was set to fg above.
                            can1.drawBitmap(bmp2,j,i,paint);
                        }
                    }
                }
                // Each flip keeps the old bitmap when the helper returns null, and recycles it
                // otherwise.
                Bitmap bmp2=bmp1;
                if (l.flipH){
                    bmp2=ImageStamp.flipLeftRight_(bmp2);
                    if (bmp2!=null) bmp1.recycle();
                    else bmp2=bmp1;
                }
                bmp1=bmp2;
                if (l.flipV){
                    bmp2=ImageStamp.flipUpDown_(bmp2);
                    if (bmp2!=null) bmp1.recycle();
                    else bmp2=bmp1;
                }
                bmp1=bmp2;

                if (Math.abs(rot)>0.01){
                    Bitmap bmp3=ImageStamp.rotate_(bmp1, (float) rot);
                    if (bmp3!=null){
                        bmp1.recycle(); bmp1=bmp3;
                    }
                }
                // Mask handling as in the picture branch: top and left strips off the canvas are
                // cleared, then pixels whose mask red is zero or that fall past the right or
                // bottom edge.
                RectF bbox=PolyLib.get_bbox(pts);
                if (bmp!=null) {
                    int W0 = bmp1.getWidth();
                    int H0 = bmp1.getHeight();
                    if (bbox.top < 0) {
                        int ht = (int) (-bbox.top + .99999);
                        for (int y = 0; y < ht; ++y) {
                            for (int x = 0; x < W0; ++x) {
                                bmp1.setPixel(x, y, 0);
                            }
                        }
                    }
                    if (bbox.left < 0) {
                        int wd = (int) (-bbox.left + .99999);
                        for (int y = 0; y < H0; ++y) {
                            for (int x = 0; x < wd; ++x) {
                                bmp1.setPixel(x, y, 0);
                            }
                        }
                    }
                    for (int y = 0; y < H0; ++y)
                        for (int x = 0; x < W0; ++x) {
                            int bmpX = Math.round(bbox.left + x);
                            int bmpY = Math.round(bbox.top + y);
                            if (bmpX < W && bmpY < H && bmpX >= 0 && bmpY >= 0) {
                                if (Color.red(bmp.getPixel(bmpX, bmpY)) == 0) bmp1.setPixel(x, y, Color.TRANSPARENT);
                            } else {
                                if (bmpX >= W || bmpY >= H) bmp1.setPixel(x, y, Color.TRANSPARENT);
                            }
                        }
                }
                // Drawn with the shared paint, whose color is fg at this point.
                can.drawBitmap(bmp1,bbox.left+canvasOX, bbox.top+canvasOY, paint);
                break;
            }
            case LineGridGr: {
                LineGrid l=(LineGrid) bs;
                float dx=l.bx-l.ax;
                float dy=l.by-l.ay;
                // R: |AB|
                double R=Math.sqrt(dx*dx+dy*dy);
                double ax=l._ax(),ay=l._ay();
                double bx=l._bx(),by=l._by();
                double vx=bx-ax;
                double vy=by-ay;
                double R1=Math.sqrt(vx*vx+vy*vy);
                // make a unit
                double ux=vx/R1;
                PointF point=Line.rotate(ux,vy/R1,0,-1);
                double D=l.d*R1/R;
                // make |n|=D;
                point.x*=D;
                point.y*=D;
                double angle=Math.acos(ux);
                // dy>0: counter clockwise sign=+1; dy<0: clockwise sign=-1
                if (vy<0) angle=2*Math.PI-angle;
                double rot=angle*180/Math.PI;
                ArrayList<PointF> pts=l.pts;
                pts.clear();
                pts.add(new PointF((float) (ax - point.x), (float) (ay - point.y))); // A0
                pts.add(new PointF((float) (bx - point.x), (float) (by - point.y))); // B0
                pts.add(new PointF((float) (bx + point.x), (float) (by + point.y))); // B1
                pts.add(new PointF((float) (ax + point.x), (float) (ay + point.y))); // A1

                // Snapped band size, kept at least 1×1 so createBitmap gets a valid size.
                int w=PolySel.snap((float) R1);
                int h=PolySel.snap((float)(D*2));
                if (w<1) w=1;
                if (h<1) h=1;

                Bitmap bmp1=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
                if (bmp1==null) return;
                Canvas can1=new Canvas(bmp1);
                bmp1.eraseColor(Color.TRANSPARENT);

                paint.setColor(l.fg);
                // Cell size in pixels; w 100 with colN 5 gives 20-pixel columns.
                float cw=(float)w/l.colN;
                float ch=(float)h/l.rowN;
                // checkerboard cells
                for (int i=0;i<l.rowN;++i){
                    for (int j=0;j<l.colN;++j){
                        // Fills the cells whose row and column parities differ, so (0,1) and (1,0)
                        // are filled and (0,0) stays empty.
                        if (((i&1)==0) ^ ((j&1)==0)) can1.drawRect(j*cw,i*ch,(j+1)*cw,(i+1)*ch,paint);
                    }
                }

                if (Math.abs(rot)>0.01){
                    Bitmap bmp3=ImageStamp.rotate_(bmp1, (float) rot);
                    if (bmp3!=null){
                        bmp1.recycle(); bmp1=bmp3;
                    }
                }
                RectF bbox=PolyLib.get_bbox(pts);
                if (bmp!=null) {
                    int W0 = bmp1.getWidth();
                    int H0 = bmp1.getHeight();
                    if (bbox.top < 0) {
                        int ht = (int) (-bbox.top + .99999);
                        for (int y = 0; y < ht; ++y) {
                            for (int x = 0; x < W0; ++x) {
                                bmp1.setPixel(x, y, 0);
                            }
                        }
                    }
                    if (bbox.left < 0) {
                        int wd = (int) (-bbox.left + .99999);
                        for (int y = 0; y < H0; ++y) {
                            for (int x = 0; x < wd; ++x) {
                                bmp1.setPixel(x, y, 0);
                            }
                        }
                    }
                    for (int y = 0; y < H0; ++y)
                        for (int x = 0; x < W0; ++x) {
                            int bmpX = Math.round(bbox.left + x);
                            int bmpY = Math.round(bbox.top + y);
                            if (bmpX < W && bmpY < H && bmpX >= 0 && bmpY >= 0) {
                                if (Color.red(bmp.getPixel(bmpX, bmpY)) == 0) bmp1.setPixel(x, y, Color.TRANSPARENT);
                            } else {
                                if (bmpX >= W || bmpY >= H) bmp1.setPixel(x, y, Color.TRANSPARENT);
                            }
                        }
                }
                can.drawBitmap(bmp1,bbox.left+canvasOX, bbox.top+canvasOY, paint);
                break;
            }
            case LineStripeGr: {
                LineStripe l=(LineStripe) bs;
                float dx=l.bx-l.ax;
                float dy=l.by-l.ay;
                // R: |AB|
                double R=Math.sqrt(dx*dx+dy*dy);
                double ax=l._ax(),ay=l._ay();
                double bx=l._bx(),by=l._by();
                double vx=bx-ax;
                double vy=by-ay;
                double R1=Math.sqrt(vx*vx+vy*vy);
                // make a unit
                double ux=vx/R1;
                PointF point=Line.rotate(ux,vy/R1,0,-1);
                double D=l.d*R1/R;
                // make |n|=D;
                point.x*=D;
                point.y*=D;
                double angle=Math.acos(ux);
                // dy>0: counter clockwise sign=+1; dy<0: clockwise sign=-1
                if (vy<0) angle=2*Math.PI-angle;
                double rot=angle*180/Math.PI;
                ArrayList<PointF> pts=l.pts;
                pts.clear();
                pts.add(new PointF((float) (ax - point.x), (float) (ay - point.y))); // A0
                pts.add(new PointF((float) (bx - point.x), (float) (by - point.y))); // B0
                pts.add(new PointF((float) (bx + point.x), (float) (by + point.y))); // B1
                pts.add(new PointF((float) (ax + point.x), (float) (ay + point.y))); // A1

                int w=PolySel.snap((float) R1);
                int h=PolySel.snap((float)(D*2));
                if (w<1) w=1;
                if (h<1) h=1;

                Bitmap bmp1=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
                if (bmp1==null) return;
                Canvas can1=new Canvas(bmp1);
                bmp1.eraseColor(Color.TRANSPARENT);

                paint.setColor(l.fg);

                // Gaps are gapLen times the band length, and the stripes share what is left after
                // stripeN−1 gaps; the pitch is gap plus stripe width, at least 2. With w 200, 10
                // stripes and gapLen 0.08: gap 16, remainder 200−144 = 56, stripe 5.6, pitch 21.6,
                // so the last stripe ends at 9·21.6+5.6 = 200.
                double stripedD=l.gapLen*w;
                double cM=w;
                double cLoss=(l.stripeN-1)*stripedD;
                cM-=cLoss;
                // width of one stripe
                double dd=cM/l.stripeN;
                stripedD+=dd;
                if (stripedD<2) stripedD=2;
                double endx=0;
                for (int i=0;i<l.stripeN;++i){
                    can1.drawRect((float)endx, 0, (float)(endx+dd), h, paint);
                    endx+=stripedD;
                }

                if (Math.abs(rot)>0.01){
                    Bitmap bmp3=ImageStamp.rotate_(bmp1, (float) rot);
                    if (bmp3!=null){
                        bmp1.recycle(); bmp1=bmp3;
                    }
                }
                RectF bbox=PolyLib.get_bbox(pts);
                if (bmp!=null) {
                    int W0 = bmp1.getWidth();
                    int H0 = bmp1.getHeight();
                    if (bbox.top < 0) {
                        int ht = (int) (-bbox.top + .99999);
                        for (int y = 0; y < ht; ++y) {
                            for (int x = 0; x < W0; ++x) {
                                bmp1.setPixel(x, y, 0);
                            }
                        }
                    }
                    if (bbox.left < 0) {
                        int wd = (int) (-bbox.left + .99999);
                        for (int y = 0; y < H0; ++y) {
                            for (int x = 0; x < wd; ++x) {
                                bmp1.setPixel(x, y, 0);
                            }
                        }
                    }
                    for (int y = 0; y < H0; ++y)
                        for (int x = 0; x < W0; ++x) {
                            int bmpX = Math.round(bbox.left + x);
                            int bmpY = Math.round(bbox.top + y);
                            if (bmpX < W && bmpY < H && bmpX >= 0 && bmpY >= 0) {
                                if (Color.red(bmp.getPixel(bmpX, bmpY)) == 0) bmp1.setPixel(x, y, Color.TRANSPARENT);
                            } else {
                                if (bmpX >= W || bmpY >= H) bmp1.setPixel(x, y, Color.TRANSPARENT);
                            }
                        }
                }
                can.drawBitmap(bmp1,bbox.left+canvasOX, bbox.top+canvasOY, paint);
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Appends the preset object numbered i; other numbers add nothing. pp and pp1 inset the point
     * and spiral presets when scale is below 1, and scale 1 gives x0=y0=0 and w=h=1. Line presets
     * take their half-width from LineBase_d_Calc so the band reaches the farthest corner, times
     * 1.4 for the diagonal ones.
     */
    void add_default(int i,float scale,int w,int h){
        float pp=(1-scale)/2;
        float pp1=1-pp;
        float d;
        switch (i){
            case 1:
                addPointPower(PointPowerDec,0, fg,pp ,pp ,pp1 ,pp1 ,0.5f ,(byte)0);
                break;
            case 2:
                addPointPower(PointPowerInc,0, fg,pp ,pp ,pp1 ,pp1 ,0.5f ,(byte)0);
                break;
            case 3: d=LineBase_d_Calc(w,h,0.5f,0,0.5f,1);
                addLinePower(LinePowerDec,0, fg,0.5f,0,0.5f,1, d,1,(byte)0, (byte) 1,(byte)0,0f);
                break;
            case 4:  d=LineBase_d_Calc(w,h,0,0,1,1);
                addLinePower(LinePowerDec,0, fg,0,0,1,1, d*1.4f,1,(byte)0,(byte) 1,(byte)0,0f);
                break;
            case 5: d=LineBase_d_Calc(w,h,1,0,0,1);
                addLinePower(LinePowerDec,0, fg,1,0,0,1, d*1.4f,1,(byte)0,(byte) 1,(byte)0,0f);
                break;
            case 6: d=LineBase_d_Calc(w,h,0.5f,0,0.5f,1);
                addLinePower(LinePowerInc,0, fg,0.5f,0,0.5f,1, d,1,(byte)0, (byte) 1,(byte)0,0f);
                break;
            case 7: d=LineBase_d_Calc(w,h,0,.5f,1,.5f);
                addLinePower(LinePowerDec,0, fg,0,.5f,1,.5f, d,1,(byte)0,(byte) 1,(byte)0,0f);
                break;
            case 8: d=LineBase_d_Calc(w,h,0,.5f,1,.5f);
                addLinePower(LinePowerInc,0, fg,0,.5f,1,.5f, d,1,(byte)0,(byte) 1,(byte)0,0f);
                break;
            case 9: d=LineBase_d_Calc(w,h,0,0,0,1);
                addLinePower(LinePowerInc,0, fg,0,0,0,1, d,1,(byte)0,(byte) 1,(byte)0,0f);
                break;
            case 10: d=LineBase_d_Calc(w,h,1,0,1,1);
                addLinePower(LinePowerInc,0, fg,1,0,1,1, d,1,(byte)0,(byte) 1,(byte)0,0f);
                break;
            case 11: d=LineBase_d_Calc(w,h,0,0,1,0);
                addLinePower(LinePowerInc,0, fg,0,0,1,0, d,1,(byte)0,(byte) 1,(byte)0,0f);
                break;
            case 12: d=LineBase_d_Calc(w,h,0,1,1,1);
                addLinePower(LinePowerInc,0, fg,0,1,1,1, d,1,(byte)0,(byte) 1,(byte)0,0f);
                break;
            // One third of the covering half-width, drawn as 2 repeats.
            case 13: d=LineBase_d_Calc(w,h,0.25f,0,0.25f,1)/3;
                addLinePower(LinePowerDec,0, fg,0.25f,0,0.25f,1, d,1,(byte)0,(byte) 2,(byte)0,0f);
                break;
            case 14: LineBase_d_Calc(w,h,1f,0.25f,0,.25f);
                // This preset uses a fixed half-width of 0.25 with 2 repeats.
                addLinePower(LinePowerDec,0, fg,1f,.25f,0,.25f, 0.25f,1,(byte)0,(byte) 2,(byte)0,0f);
                break;
            case 15: d=LineBase_d_Calc(w,h,0,0.5f,1,0.5f);
                addLineRainbow((byte)0,(short)255, fg,0,.5f,1,.5f, d,(byte)(1),(byte)0);
                break;
            case 16: d=LineBase_d_Calc(w,h,0.5f,0,0.5f,1);
                addLineRainbow((byte)0,(short)255, fg ,0.5f ,0 ,0.5f ,1 , d,(byte)1,(byte)0);
                break;
            case 17: d=LineBase_d_Calc(w,h,0,0,1,1);
                addLineRainbow((byte)0,(short)255, fg,0,0,1,1, d*1.4f,(byte)(1),(byte)0);
                break;
            case 18: d=LineBase_d_Calc(w,h,1,0,0,1);
                addLineRainbow((byte)0,(short)255, fg,1,0,0,1, d*1.4f,(byte)(1),(byte)0);
                break;
            case 19:
                addSpiral(0,fg,pp,pp,pp1,pp1,0.5f,(byte)0,(byte)6,true,(float)Math.PI,true,0);
                break;
            case 20:
                d=LineBase_d_Calc(w,h,0,0.5f,1,0.5f);
                addLineText(Color.RED, 0,.5f,1,.5f, d,(byte)0,false, 5,5,0,0,64,"\u2665",false,false,true);
                break;
            case 21:
                d=LineBase_d_Calc(w,h,0,0.5f,1,0.5f);
                addLineText(Color.RED, 0,.5f,1,.5f, d,(byte)0,false, 5,5,0,0,64,"\u25cf",false,false,true);
                break;
            case 22:
                // Picture preset: the null uri selects the built-in logo, with a 512×512 crop at
                // the origin and the aspect ratio kept.
                addLinePic((short)255,Color.RED,0,.5f,1,.5f,.5f,(byte)0,(short)0,(short)0,(short)512,(short)512,null,true,false,false);
                break;
            case 23:
                // Outline fade 16 pixels wide, full at the edge and fading to transparent (base
                // 0).
                addOutlinesShrink(Color.BLUE,16,1,0);
                break;
            case 24: d=LineBase_d_Calc(w,h,0,0.5f,1,0.5f);
                addLineGrid(Color.RED,0,.5f,1,.5f,d,(byte)0,5,5);
                break;
            case 25: d=LineBase_d_Calc(w,h,0,0.5f,1,0.5f);
                addLineStripe(Color.RED,0,.5f,1,.5f,d,(byte)0,10,0.08f);
                break;
            case 26: d=LineBase_d_Calc(w,h,0.5f,0,0.5f,1);
                addLineStripe(Color.RED,0.5f,0,0.5f,1,d,(byte)0,10,0.08f);
                break;
            case 27: d=LineBase_d_Calc(w,h,0,0,1,1);
                addLineStripe(Color.RED,0,0,1,1,d*1.4f,(byte)0,10,0.08f);
                break;
            case 28: d=LineBase_d_Calc(w,h,1,0,0,1);
                addLineStripe(Color.RED,1,0,0,1,d*1.4f,(byte)0,10,0.08f);
                break;
        }
    }
    /**
     * Uses the id as the preset number at full scale.
     */
    void init_builtin(int w,int h){
        add_default(id,1,w,h);
    }

    /**
     * Serializes as tab-separated tokens: the id, bg and wh headers, then the outline fade when
     * present, then each object's own fields, each part followed by a tab, so the string ends with
     * a tab.
     */
    String state(){
        String s=ID+"\t"+id+"\t"+BG+"\t"+Text.colorStr(bg)+"\t";
        s+=WH+"\t"+W+"\t"+H+"\t";
        if (outlinesShrink!=null) s+=outlinesShrink.state()+"\t";
        for (Base base:arr){
            s+=base.state()+"\t";
        }
        return s;
    }

    /**
     * Clears arr and rebuilds it from a state() string. The headers are optional but recognized
     * only in the order id, bg, wh. Each object starts with its prefix, and its reader returns the
     * index after its last field; an unknown prefix shows a message and stops, keeping the objects
     * parsed so far.
     */
    void parseState(Activity act,String text){
        arr.clear();
        String[] ss;
        // When the text starts with a tab, both its first and its last character are removed
        // before splitting.
        if (text.length()>0 && text.charAt(0)=='\t') text=text.substring(1,text.length()-1);
        ss=text.split("\t");
        int i=0;
        final int len=ss.length;

        if (ss[i].equals(ID)){
            ++i;
            id=toint(ss[i++]);
        }
        if (ss[i].equals(BG)){
            bg=LoadState.parseColor(ss[++i]);
            ++i;
        }
        if (ss[i].equals(WH)){
            float w=tofloat(ss[++i]);
            float h=tofloat(ss[++i]);
            W=(int)w;
            H=(int)h;
            ++i;
        }
        while (i<len){
            String s=ss[i++];
            // "lr" and "lt" are older tags; their readers skip the alpha and staggered fields
            // respectively.
            if (s.equals(PointPower.PREFIX)) i=parseStatePointPower(ss,i);
            else if (s.equals(LinePower.PREFIX)) i=parseStateLinePower(ss,i);
            else if (s.equals(LineRainbow.PREFIX) || s.equals("lr")) i=parseStateLineRainbow(s,ss,i);
            else if (s.equals(Spiral.PREFIX)) i=parseStateSpiral(ss,i);
            else if (s.equals(LineText.PREFIX) || s.equals(LineText.LT)) i=parseStateLineText(ss,i);
            else if (s.equals(LinePic.PREFIX)) i=parseStateLinePic(ss,i);
            else if (s.equals(OutlinesShrink.PREFIX)) i=parseStateOutlinesShrink(ss,i);
            else if (s.equals(LineGrid.PREFIX)) i=parseStateLineGrid(ss,i);
            else if (s.equals(LineStripe.PREFIX)) i=parseStateLineStripe(ss,i);
            else {
                Util.msg(act,i+" unknown obj "+s+"add new gradient to parseState()");
                return;
            }
        }
    }


    /**
     * Reads the fields in the order LinePower.state() writes them, starting just after the prefix,
     * so spacing comes before D.
     */
    int parseStateLinePower(String[] ss, int i) {
        byte type=tobyte(ss[i++]);
        byte z=tobyte(ss[i++]);
        float base=tofloat(ss[i++]);
        int Fg=LoadState.parseColor(ss[i++]);
        float ax=tofloat(ss[i++]);
        float ay=tofloat(ss[i++]);
        float bx=tofloat(ss[i++]);
        float by=tofloat(ss[i++]);
        float spaceing=tofloat(ss[i++]);
        float D=tofloat(ss[i++]);
        float v=tofloat(ss[i++]);
        byte flags=tobyte(ss[i++]);
        byte N=tobyte(ss[i++]);
        addLinePower(type,base,Fg,ax,ay,bx,by,D,v,flags,N,z,spaceing);
        return i;
    }

    boolean toboolean(String s){
        return LoadState.toboolean(s);
    }

    /**
     * The tag sets the layout: lr2 carries an alpha field, while lr has none and gets 255.
     */
    int parseStateLineRainbow(String tag,String[] ss, int i) {
        i++; // skip type
        byte rtype=tobyte(ss[i++]);
        short alpha=255;
        if (tag.equals(LineRainbow.PREFIX)) alpha=toshort(ss[i++]);
        byte z=tobyte(ss[i++]);
        int Fg=LoadState.parseColor(ss[i++]);
        float ax=tofloat(ss[i++]);
        float ay=tofloat(ss[i++]);
        float bx=tofloat(ss[i++]);
        float by=tofloat(ss[i++]);
        float D=tofloat(ss[i++]);
        byte n=tobyte(ss[i++]);
        addLineRainbow(rtype,alpha,Fg,ax,ay,bx,by,D,n,z);
        return i;
    }

    int parseStateLineText(String[] ss, int i) {
        // The token just before i is the prefix, so lt and lt2 share this reader.
        String tag=ss[i-1];
        // The first read consumes the type field; the second holds z.
        byte Z=tobyte(ss[i++]);
        Z=tobyte(ss[i++]);
        int Fg=LoadState.parseColor(ss[i++]);
        float ax=tofloat(ss[i++]);
        float ay=tofloat(ss[i++]);
        float bx=tofloat(ss[i++]);
        float by=tofloat(ss[i++]);
        float D=tofloat(ss[i++]);
        boolean dropPartial=toboolean(ss[i++]);
        float gapH=tofloat(ss[i++]);
        float gapV=tofloat(ss[i++]);
        float ofsH=tofloat(ss[i++]);
        float ofsV=tofloat(ss[i++]);
        float fontSize=tofloat(ss[i++]);
        String s=ss[i++];
        boolean flipH=false,flipV=false;
        // The flip flags are read only when tokens remain, and staggered only under the lt2 tag.
        if (i<ss.length){flipH=toboolean(ss[i++]); flipV=toboolean(ss[i++]);}
        boolean staggered=false;
        if (tag.equals(LineText.PREFIX)){
            // main prefix
            staggered=toboolean(ss[i++]);
        }
        addLineText(Fg,ax,ay,bx,by,D,Z,dropPartial,gapH,gapV,ofsH,ofsV,fontSize,s,flipH,flipV,staggered);
        return i;
    }

    int parseStateLinePic(String[] ss, int i) {
        i++; // skip type
        short alpha=toshort(ss[i++]);
        byte z=tobyte(ss[i++]);
        int Fg=LoadState.parseColor(ss[i++]);
        float ax=tofloat(ss[i++]);
        float ay=tofloat(ss[i++]);
        float bx=tofloat(ss[i++]);
        float by=tofloat(ss[i++]);
        float D=tofloat(ss[i++]);
        short pl=toshort(ss[i++]),pt=toshort(ss[i++]),pw=toshort(ss[i++]),ph=toshort(ss[i++]);
        String s=ss[i++]; // uri
        boolean keepAspectRatio=toboolean(ss[i++]);
        boolean flipH=false, flipV=false;
        // The flip flags are read only when tokens remain after keepAspectRatio.
        if (i<ss.length){
            flipH=toboolean(ss[i++]);
            flipV=toboolean(ss[i++]);
        }
        addLinePic(alpha,Fg,ax,ay,bx,by,D,z,pl,pt,pw,ph,s,keepAspectRatio,flipH,flipV);
        return i;
    }

    int parseStateLineGrid(String[] ss, int i) {
        // Discards the type field, since LineGrid's constructor fixes its type.
        tobyte(ss[i++]);
        byte z=tobyte(ss[i++]);
        int Fg=LoadState.parseColor(ss[i++]);
        float ax=tofloat(ss[i++]);
        float ay=tofloat(ss[i++]);
        float bx=tofloat(ss[i++]);
        float by=tofloat(ss[i++]);
        float D=tofloat(ss[i++]);
        int rowN=toint(ss[i++]);
        int colN=toint(ss[i++]);
        addLineGrid(Fg,ax,ay,bx,by,D,z,rowN,colN);
        return i;
    }

    int parseStateLineStripe(String[] ss, int i) {
        // Discards the type field, since LineStripe's constructor fixes its type.
        tobyte(ss[i++]);
        byte z=tobyte(ss[i++]);
        int Fg=LoadState.parseColor(ss[i++]);
        float ax=tofloat(ss[i++]);
        float ay=tofloat(ss[i++]);
        float bx=tofloat(ss[i++]);
        float by=tofloat(ss[i++]);
        float D=tofloat(ss[i++]);
        int stripeN=toint(ss[i++]);
        float gapLen=tofloat(ss[i++]);
        addLineStripe(Fg,ax,ay,bx,by,D,z,stripeN,gapLen);
        return i;
    }

    /**
     * The outline fade has no type or z field and starts with base, matching
     * OutlinesShrink.state(); addOutlinesShrink builds the grid hash only if polys is already set.
     */
    int parseStateOutlinesShrink(String[] ss, int i) {
        float base=tofloat(ss[i++]);
        int Fg=LoadState.parseColor(ss[i++]);
        float d=tofloat(ss[i++]);
        float v=tofloat(ss[i++]);
        addOutlinesShrink(Fg,d,v,base);
        return i;
    }

    int parseStateSpiral(String[] ss, int i) {
        tobyte(ss[i++]);
        byte z=tobyte(ss[i++]);
        float base=tofloat(ss[i++]);
        int Fg=LoadState.parseColor(ss[i++]);
        float x0=tofloat(ss[i++]);
        float y0=tofloat(ss[i++]);
        float w=tofloat(ss[i++]);
        float h=tofloat(ss[i++]);
        float v=tofloat(ss[i++]);
        float rotateRadian=tofloat(ss[i++]);
        byte arms=tobyte(ss[i++]);
        boolean clockwise=toboolean(ss[i++]);
        boolean ovalBound=true;
        // ovalBound defaults to true and iniRotateRadian to 0 when their fields are missing.
        if (i<ss.length) {ovalBound=toboolean(ss[i++]); }
        // for backward compatible
        float iniRotateRadian=0;
        if (i<ss.length) {iniRotateRadian=tofloat(ss[i++]); }
        addSpiral(base,Fg,x0,y0,w,h,v,z,arms,clockwise,rotateRadian,ovalBound,iniRotateRadian);
        return i;
    }

    int parseStatePointPower(String[] ss, int i) {
        byte type=tobyte(ss[i++]);
        byte z=tobyte(ss[i++]);
        float base=tofloat(ss[i++]);
        int Fg=LoadState.parseColor(ss[i++]);
        float x0=tofloat(ss[i++]);
        float y0=tofloat(ss[i++]);
        float w=tofloat(ss[i++]);
        float h=tofloat(ss[i++]);
        float v=tofloat(ss[i++]);
        // Discards the extra trailing field that PointPower.state() writes.
        tofloat(ss[i++]);
        addPointPower(type,base,Fg,x0,y0,w,h,v,z);
        return i;
    }

    void addSpiral(float base,int Fg,float x0,float y0,float w,float h,float v,byte z,byte arms,boolean clockwise,float rotateRadian,boolean ovalBound,float iniRotateRadian){
        Spiral p=new Spiral(base,Fg,x0,y0,w,h,v,z,arms,clockwise,rotateRadian,ovalBound,iniRotateRadian);
        arr.add(p);
    }

    /**
     * Null or empty text gives null rather than an empty gradient.
     */
    static Gradient fromState(Activity act,String s){
        if (s==null || s.length()==0) return null;
        Gradient g=new Gradient();
        g.parseState(act,s);
        return g;
    }

    /**
     * Returns the largest perpendicular distance from an image corner to AB, divided by AB's pixel
     * length, so a band with that relative half-width covers the image. Corners whose projection
     * falls outside AB are ignored because flags is 0. Example: W 100, H 50, A(0.5,0), B(0.5,1):
     * every corner is 50 px from the line and AB is 50 px long, so the result is 1.
     */
    static float LineBase_d_Calc(int W,int H,float ax,float ay,float bx,float by){
        double a=W*ax,b=H*ay,c=W*bx,d=H*by,d0,rt=0;

        d0=dotLineDist(a,b,c,d,0,0,(byte)0);
        if (rt<d0) rt=d0;

        d0=dotLineDist(a,b,c,d,W,0,(byte)0);
        if (rt<d0) rt=d0;

        d0=dotLineDist(a,b,c,d,0,H,(byte)0);
        if (rt<d0) rt=d0;

        d0=dotLineDist(a,b,c,d,W,H,(byte)0);
        if (rt<d0) rt=d0;


        // The floor keeps the result positive when every corner lies on AB or projects outside it.
        if (rt<0.00001f) rt=0.00001f;

        double dx=c-a;
        double dy=d-b;

        rt=rt/Math.sqrt(dx*dx+dy*dy);
        return (float)(rt);
    }

    /**
     * Id 0 means no gradient and returns null; other ids build that preset at the given size,
     * which the line presets use to compute their half-widths.
     */
    static Gradient create(int gradId,int fg,int bg,int w,int h){
        if (gradId==0) return null;
        Gradient gr=new Gradient(gradId, fg,bg);
        gr.W=w; gr.H=h;
        gr.init_builtin(w,h);
        return gr;
    }

    /**
     * Inflates the gradient edit menu layout without a parent.
     */
    static View gr_iv_list(Activity act){
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.gradient_edit_menu,null);
    }

    /**
     * Copies through a state() round trip, so the objects, id, bg, W and H are duplicated but
     * polys, gridHash and ponbmp are not.
     */
    Gradient copy(Activity act){
        Gradient ng=null;
        String stStr=state();
        ng=new Gradient();
        ng.parseState(act,stStr);
        return ng;
    }

    /**
     * Stops the running preview threads, then starts cls for a result, passing the gradient's
     * state. With a selected object, its outline and its gradient are used and sized to the
     * object; if it has no gradient, preset 1 in the object's color on black is used. The outline
     * also goes along as an extra, plus the stroke width as x and y offsets for stroked MRect
     * objects. Without a selection, a gradient whose id is 0 first gets a user id.
     */
    static void openGradAct(JpgEditActivity act,Gradient gr,int reqCode,Class<?> cls,int lpW,int lpH){
        Intent intent=new Intent(act,cls);
        Obj obj=act.filterView.selected_obj;
        act.stop_gradientMenuThreads();
        String outlines;
        Gradient g;
        if (obj!=null){
            outlines=obj.get_outlines(obj.x0,obj.y0);
            g=obj.getGradient();
            if (g==null) g=create(1,obj.color,Color.BLACK,lpW,lpH);
            g.set_bm(PolySel.snap(obj.w),PolySel.snap(obj.h),outlines);
        } else {
            if (gr!=null && gr.id==0) gr.id=new_user_id();
            g=gr;
            outlines="";
        }
        if (outlines.length()>0){
            intent.putExtra("outlines",outlines);
            if (obj.type==Obj.TypeMRect){
                MRect rct=(MRect)obj;
                if (rct.stroke_width>0){
                    intent.putExtra("xofs",rct.stroke_width);
                    intent.putExtra("yofs",rct.stroke_width);
                }
            }
        }
        if (g!=null) intent.putExtra("state",g.state());
        act.startActivityForResult(intent,reqCode);
    }

    static void openEdit(JpgEditActivity act, Gradient g,int lpW,int lpH){
        openGradAct(act,g,JpgEditActivity.REQ_GRAD_EDIT,GradientEditActivity.class,lpW,lpH);
    }
    static void openList(JpgEditActivity act,int lpW,int lpH){
        openGradAct(act,null,JpgEditActivity.REQ_GRAD_LIST,GradientListActivity.class,lpH,lpH);
    }

    /**
     * Replaces polys without rebuilding the grid hash; set_bm_poly does both.
     */
    void set_poly(ArrayList<Poly> polys){
        this.polys=polys;
    }
    boolean needOutlines(){
        if (outlinesShrink!=null) return true;
        return false;
    }

    /**
     * Reads a hex string as the raw bits of a float, e.g. "3f800000" gives 1.0f; parsing through
     * long lets values with the top bit set fit before the int cast.
     */
    static float h2float(String s){
        return Float.intBitsToFloat((int)Long.parseLong(s,16));
    }
    /**
     * Each line is one polygon of tab-separated tokens: token 0 is skipped, the rest are hex x,y
     * pairs, and a "!h" token starts a new hole whose points follow. Bounding boxes are computed
     * for the polygon and for each hole, and null or empty input returns null.
     */
    static ArrayList<Poly> parseOutlines(String s) {
        if (s==null || s.length()<1) return null;
        ArrayList<Poly> polys=new ArrayList<>();
        String[] ss=s.split("\n");
        for (String e:ss){
            String[] pts_hex=e.split("\t");
            if (pts_hex.length==0) continue;
            Poly poly=new Poly();
            polys.add(poly);
            ArrayList<PointF> pts=new ArrayList<>();
            poly.set_pts(pts);
            ArrayList<ArrayList<PointF>> holes=new ArrayList<>();
            for (int i=1;i<pts_hex.length;){
                if (pts_hex[i].equals("!h")){
                    ++i;
                    // following points belong to a hole
                    pts=new ArrayList<>();
                    holes.add(pts);
                    continue;
                }
                float x=h2float(pts_hex[i++]),y=h2float(pts_hex[i++]);
                pts.add(new PointF(x,y));
            }
            poly.gen_bbox();
            if (holes.size()>0) {
                poly.holes = new ArrayList<>();
                for (ArrayList<PointF> hole_pts : holes) {
                    Poly cp = new Poly();
                    cp.set_pts(hole_pts);
                    poly.holes.add(cp);
                    cp.gen_bbox();
                }
            }
        }
        return polys;
    }

    /**
     * Scales each point by wh0 in x and wh1 in y into np. The first point is always kept because
     * the previous point starts at Integer.MAX_VALUE; after it, (10,10) followed by (11,11) has
     * squared distance 2, so (11,11) is dropped. gen_bbox is not called on np.
     */
    static void scale_poly(Poly p,Poly np,float wh0,float wh1){
        np.pts=new ArrayList<>();
        float px=Integer.MAX_VALUE,py=Integer.MAX_VALUE;
        for (PointF pf:p.pts){
            pf=new PointF(pf.x*wh0,pf.y*wh1);
            float dx=pf.x-px,dy=pf.y-py;
            // drop points closer than 2 pixels to the previous one
            if (dx*dx+dy*dy<4) continue;
            np.pts.add(pf);
            px=pf.x; py=pf.y;
        }
    }

    /**
     * Builds scaled copies of every polygon and its holes, leaving the input lists unchanged.
     */
    static ArrayList<Poly> scale_polys(ArrayList<Poly> polys,float wh0,float wh1){
        ArrayList<Poly> rt=new ArrayList<>();
        for (Poly p:polys){
            Poly np=new Poly();
            rt.add(np);
            scale_poly(p,np,wh0,wh1);
            if (p.holes!=null){
                np.holes=new ArrayList<>();
                for (Poly poly:p.holes){
                    Poly hole=new Poly();
                    np.holes.add(hole);
                    scale_poly(poly,hole,wh0,wh1);
                }
            }
        }
        return rt;
    }

    /**
     * Repaints the current preview and every cell in llGradient with a new background. The drawing
     * threads started for them are stored so that stop_gradientMenuThreads can interrupt them.
     */
    static void set_bg(JpgEditActivity act,LinearLayout filter_view,int Bg){
        act.stop_gradientMenuThreads();
        FrameLayout flC=filter_view.findViewById(R.id.flC);
        ArrayList<Thread> list=new ArrayList<>();
        Thread thrd=set_bg(act,flC,Bg);
        if (thrd!=null) list.add(thrd);
        LinearLayout ll=filter_view.findViewById(R.id.llGradient);
        for (int i=0;i<ll.getChildCount();++i){
            View v=ll.getChildAt(i);
            thrd=set_bg(act,v,Bg);
            if (thrd!=null) list.add(thrd);
        }
        act.gradientMenuThreads=list;
    }

    /**
     * The preview bitmap comes from the cell's ImageView, and its Gradient is the view's tag.
     * Gradients with id 1000 or less get the new bg and are redrawn on a new thread, with
     * invalidate posted to the UI thread; larger ids are left unchanged and return null. Cells
     * without a gradient are just filled with Bg.
     */
    static Thread set_bg(Activity act,View v,int Bg){
        Gradient gr=(Gradient) v.getTag();
        ImageView iv=v.findViewById(R.id.imageView);
        Bitmap bmp=((BitmapDrawable)iv.getDrawable()).getBitmap();
        Canvas can=new Canvas(bmp);
        Thread rt=null;
        if (gr!=null){
            if (gr.id>1000) return null; // don't change gradient from user's
            bmp.eraseColor(Bg);
            gr.bg=Bg;
            rt=new Thread(new Runnable() {
                @Override
                public void run() {
                    gr.draw(act, can,null,0,0);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iv.invalidate();
                        }
                    });
                }
            });
            rt.start();
        } else {
            iv.invalidate();
            bmp.eraseColor(Bg);
        }
        return rt;
    }

    /**
     * Rebuilds the gradient menu: a copy of the current gradient in flC at w×w, then one cell for
     * each saved user gradient and each preset 0..10 except the current id. Previews are 60 dp
     * wide, their height follows lpH/lpW, and they are drawn on background threads collected into
     * act.gradientMenuThreads.
     */
    static void genMRectMenu(final JpgEditActivity act,LinearLayout filter_view,int color,int bg,final Gradient gr,final int lpW,final int lpH){
        act.stop_gradientMenuThreads();
        final LinearLayout ll=filter_view.findViewById(R.id.llGradient);
        int w= Util.dp2px(act, 60);
        int h=w*lpH/lpW;
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<Gradient> nGrad=GradientStore.load(act);
        ArrayList<Thread> thrds=new ArrayList<>();
        final Obj obj=act.filterView.selected_obj;
        String outlines=null;
        ArrayList<Poly> polys;
        if (obj!=null){
            outlines=obj.get_outlines(obj.x0,obj.y0);
        }
        // The selected object's outline is scaled to preview pixels, with both axes scaled against
        // w.
        if (outlines!=null){
            polys= parseOutlines(outlines);
            float wh0=(float)w/obj.w; float wh1=(float)w/obj.h;
            polys= scale_polys(polys,wh0,wh1);
        } else polys=null;
        ImageView iv=filter_view.findViewById(R.id.imageViewMore);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openList(act,lpW,lpH);
            }
        });
        final FrameLayout fl=filter_view.findViewById(R.id.flC);
        Bitmap bmp;
        bmp=Bitmap.createBitmap(w,w, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(bg);
        final ImageView ivc=fl.findViewById(R.id.imageView);
        ivc.setImageBitmap(bmp);
        Gradient cgr;

        // Preset cells take the current gradient's first color and its background, and the preview
        // draws a copy, so set_bm_poly here does not change gr's own size or outlines.
        if (gr!=null){
            if (gr.arr.size()>0) color=gr.arr.get(0).fg;
            bg=gr.bg;
            cgr=gr.copy(act);
            fl.setTag(cgr);
            final Canvas can=new Canvas(bmp);
            cgr.set_bm_poly(w,w,polys);

            Thread thrd=new Thread(new Runnable() {
                @Override
                public void run() {
                    cgr.draw(act, can,null,0,0);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivc.invalidate();
                        }
                    });
                }
            });
            thrd.start();
            thrds.add(thrd);
            ivc.setTag(gr);
            final ImageButton ivEdit=filter_view.findViewById(R.id.imageButtonEdit);
            ivEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEdit(act,cgr,lpW,lpH);
                }
            });
        }

        // create gives null for preset 0, which becomes the no-gradient cell.
        for (int i=0;i<=Math.min(MAX_BUILTIN,10);++i){
            if (gr!=null && i==gr.id) continue;
            Gradient g=create(i, color,bg, lpW, lpH);
            nGrad.add(g);
        }

        ll.removeAllViews();
            for (int I=0;I<nGrad.size();++I) {
                final Gradient g=nGrad.get(I);
                Bitmap bitmap=Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(bg);
                View cell;
                cell = inflater.inflate(R.layout.jpg_edit_gradient_sel_cell,null);

                final ImageView imageView = cell.findViewById(R.id.imageView);
                imageView.setImageBitmap(bitmap);
                final Canvas can=new Canvas(bitmap);
                if (g!=null) {
                    // Previews use a fade width of 15 dp instead of the stored value.
                    if (g.outlinesShrink!=null) g.outlinesShrink.d=Util.dp2px(act,15);
                    g.set_bm_poly(w,h,polys);
                    Thread thrd = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            g.draw(act, can, null,0,0);
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.invalidate();
                                }
                            });
                        }
                    });
                    thrd.start();
                    thrds.add(thrd);
                }
                final RadioButton radioButton=cell.findViewById(R.id.radioButton);
                // The radio buttons sit in separate cells, so selection is kept exclusive by
                // unchecking every cell before checking this one.
                View.OnClickListener oc=new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int j = 0; j < ll.getChildCount(); ++j) {
                            View child = ll.getChildAt(j);
                            final RadioButton rb2 = child.findViewById(R.id.radioButton);
                            rb2.setChecked(false);
                        }
                        radioButton.setChecked(true);
                    }
                };
                // The no-gradient cell is checked when there is no current gradient; otherwise the
                // cell whose id matches the current one is checked.
                if (gr==null && g==null) {
                    radioButton.setChecked(true);
                } else if (gr!=null && g!=null) {
                    if (gr.id==g.id) radioButton.setChecked(true);
                }
                imageView.setOnClickListener(oc);
                radioButton.setOnClickListener(oc);
                cell.setTag(g);
                ll.addView(cell);
                // A long press opens the editor for that gradient, passing the preview size.
                if (g!=null){
                    View.OnLongClickListener olc=new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            openEdit(act,g,w,h);
                            return true;
                        }
                    };
                    imageView.setOnLongClickListener(olc);
                    radioButton.setOnLongClickListener(olc);
                }
            }
        act.gradientMenuThreads=thrds;
    }

    /**
     * Returns the gradient tagged on the checked cell, where a checked no-gradient cell gives
     * null; when no cell is checked it returns the copy tagged on flC.
     */
    static Gradient getSelctedGradient(LinearLayout ll) {
        LinearLayout menuLL=ll.findViewById(R.id.llGradient);
        for (int i=0;i<menuLL.getChildCount();++i){
            View v=menuLL.getChildAt(i);
            RadioButton rb=v.findViewById(R.id.radioButton);
            if (rb.isChecked()){
                return (Gradient)v.getTag();
            }
        }
        FrameLayout fl=ll.findViewById(R.id.flC);
        return (Gradient)fl.getTag();
    }

    /**
     * Builds the W×H inside mask by filling the outer polygons in red and drawing the holes with
     * DST_OUT; callers test the red channel for paintable pixels.
     */
    void gen_ponbmp(){
        if (polys==null) return;
        if (ponbmp!=null) ponbmp.recycle();
        ponbmp=Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
        Canvas can=new Canvas(ponbmp);
        ponbmp.eraseColor(Color.TRANSPARENT);
        Paint paint=new Paint();
        paint.setAntiAlias(false);
        for (Poly p:polys){
            paint.setColor(Color.RED);
            FilterView.drawPoly(can,paint,p.pts,0,0);
            if (p.holes!=null){
                paint.setColor(Color.RED);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                for (Poly h:p.holes){
                    FilterView.drawPoly(can,paint,h.pts,0,0);
                }
                paint.setXfermode(null);
            }
        }
    }

    /**
     * Seven rainbow color stops; the rainbow branch of draw blends across the six intervals
     * between them.
     */
    static final short rainbowSeg[][]=new short[][]{
            {255,0,0},
            {255,128,0},
            {255,255,0},
            {0,255,0},
            {0,255,255},
            {0,0,255},
            {127,0,255}
    };
    static final int rainbowSegLen=rainbowSeg.length;
    static final int rainbowSegLen1=rainbowSegLen-1;

    /**
     * Temporary mask made by gen_ponbmp; the outline fade recycles it after drawing.
     */
    Bitmap ponbmp;
    /**
     * Outline polygons in W×H pixel units; gridHash indexes their edges for the outline fade.
     */
    ArrayList<Poly> polys;
    GridHash gridHash;
}
