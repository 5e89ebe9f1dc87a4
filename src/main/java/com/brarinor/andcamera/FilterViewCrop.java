/*
 * Draws and edits a rectangular crop selection over the image of a TouchImageView. The selection
 * sel_win lives in bitmap coordinates: touches are mapped in with pt_iv_bmp, and the box is mapped
 * out with rect_bmp_iv for drawing. onDown chooses a knob, onMove reshapes the box through
 * knob_handling within the bitmap bounds, and onUp ends the gesture. set_tiv has to run first,
 * since touch handling reads tiv and takes the bitmap size from jpg_bmp.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FilterViewCrop extends View {
	static final int MIN_WH=5;
	JpgEditCropActivity act;
	boolean is_xxhdpi;
	TouchImageView tiv;
/////////////////////////////////////////
	Paint paint;
	Bitmap jpg_bmp;
	/**
	 * A rectangle in bitmap coordinates. set and move recompute x1,y1 from the origin and size,
	 * while crop_out instead clamps the corners and recomputes w,h from them.
	 */
	class CObj
	{
		int color;
		boolean selectable=true;
		FilterViewCrop filterView;
		static final byte TypeSelWin=1;
		byte type;

		/**
		 * Widths or heights below MIN_WH are raised to it, so set(0,0,2,40) stores w 5.
		 */
		void set(float a,float b,float c,float d)
		{
			if (c < MIN_WH)
				c = MIN_WH;
			if (d < MIN_WH)
				d = MIN_WH;

			x0=a;
			y0=b;
			w=c;
			h=d;
			update_xy1();
		}
		void init(float a,float b,float c,float d,byte ctype)
		{
			set(a,b,c,d);
			type=ctype;
		}
		void move(float a,float b)
		{
			x0=a;
			y0=b;
			update_xy1();
		}
		CObj(FilterViewCrop fv,byte ctype)
		{
			filterView=fv;
			type=ctype;
		}
		void update_xy1()
		{
			x1=x0+w;
			y1=y0+h;
		}
		float x0,y0,x1,y1,w,h;
	}
	int obj_frame_color=Color.RED;
	int knob_sz,knob_sz2;
	int knob_radius_iv,line_knob_radius_iv;
	float knob_radius2,line_knob_radius2;
	int line_knob_radius;
	/**
	 * Knob positions in bitmap coordinates, filled by get_sel_pos. 0 to 2 run along the top from
	 * left to right, 3 and 4 sit at the middle of the left and right edges, and 5 to 7 run along
	 * the bottom.
	 */
	PointF knob[]=new PointF[8];
	/**
	 * -1 for no knob, 0 to 7 for an edge knob, KNOB_OBJ for a whole-box move.
	 */
	int current_knob=-1;
	private final int KNOB_OBJ=1000;
	/**
	 * Integer.MIN_VALUE marks that no whole-rectangle drag is in progress;
	 * onUp restores it.
	 */
	float current_X0=Integer.MIN_VALUE,start_x,start_y,current_Y0;
	CObj sel_win;

	int polySelR;

	public FilterViewCrop(Context context,AttributeSet attrs) {
		super(context, attrs);
		init();
		act=(JpgEditCropActivity)context;
		is_xxhdpi=GalleryActivity.get_xxhdpi(act);
		polySelR=Util.dp2px(act,4);
		sel_win=new CObj(this,CObj.TypeSelWin);
	}
	void init()
	{
		paint=new Paint();
		paint.setColor(Color.rgb(255,0,0));

		paint.setAntiAlias(true);
		paint.setTextSize(100);
		paint.setStrokeWidth(0);
		for(int i=0;i<knob.length;i++)
			knob[i]=new PointF();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas!=null)
			super.onDraw(canvas);
		if (tiv==null)
			return;

		knob_sz=Util.dp2px(getContext(),10);
		knob_sz2=knob_sz/2;

		knob_radius_iv=Util.dp2px(getContext(),20);
		// The touch radius is a view-space size scaled into bitmap units and squared, so
		// get_sel_pos can compare squared distances without a square root. It is only set here, so
		// hit-testing uses the value from the last draw.
		knob_radius2=knob_radius_iv*tiv.scale_iv_bmp();
		knob_radius2*=knob_radius2;

		line_knob_radius_iv=Util.dp2px(getContext(),4);
		line_knob_radius2=line_knob_radius_iv*tiv.scale_iv_bmp();
		line_knob_radius2*=line_knob_radius2;
		RectF r=tiv.rect_bmp_iv(sel_win.x0,sel_win.y0,sel_win.x1,sel_win.y1);
		if (SettingsJpgEdit.selectionBorder)
			drawCroppingFrame(canvas,r,0xffffffff,is_xxhdpi?6:3);
		drawCroppingFrame(canvas,r,0xff0000ff,is_xxhdpi?2:1);
		draw_knob(canvas,r);
	}
	void drawCroppingFrame(Canvas canvas,RectF r,int color,int w)
	{
		paint.setStyle(Paint.Style.STROKE);

		paint.setColor(color);
		paint.setPathEffect(null);
		paint.setStrokeWidth(w);

		canvas.drawRect(r.left,r.top,r.right,r.bottom,paint);
	}

	void draw_knob(Canvas canvas,RectF r)
	{
		float x,y;
		x=(r.left+r.right)/2;
		y=(r.top+r.bottom)/2;
		x-=knob_sz2;
		y-=knob_sz2;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(r.left,r.top,r.left+knob_sz,r.top+knob_sz,paint);
		canvas.drawRect(r.right-knob_sz,r.top,r.right,r.top+knob_sz,paint);
		canvas.drawRect(r.left,r.bottom-knob_sz,r.left+knob_sz,r.bottom,paint);
		canvas.drawRect(r.right-knob_sz,r.bottom-knob_sz,r.right,r.bottom,paint);

		canvas.drawRect(r.left,y,r.left+knob_sz,y+knob_sz,paint);
		canvas.drawRect(r.right-knob_sz,y,r.right,y+knob_sz,paint);
		canvas.drawRect(x,r.top,x+knob_sz,r.top+knob_sz,paint);
		canvas.drawRect(x,r.bottom-knob_sz,x+knob_sz,r.bottom,paint);
	}

	Bitmap get_bitmap()
	{
		return tiv.get_bmp();
	}
	Bitmap update_jpg_bmp()
	{
		if (tiv==null)
			return null;
		jpg_bmp=tiv.get_bmp();
		return jpg_bmp;
	}
	void set_tiv(JpgEditCropActivity from)
	{
		act=from;
		tiv=act.tiv;
		update_jpg_bmp();
	}
	void set_sel(float x0,float y0,float w,float h)
	{
		sel_win.set(x0,y0,w,h);
		invalidate();
	}
	boolean get_sel_pos(float x0,float y0,float x1,float y1,float px,float py,boolean out)
	{
		float xc,yc;
		xc=(x0+x1)/2;
		yc=(y0+y1)/2;
		knob[0].set(x0,y0);
		knob[1].set(xc,y0);
		knob[2].set(x1,y0);

		knob[3].set(x0,yc);
		knob[4].set(x1,yc);

		knob[5].set(x0,y1);
		knob[6].set(xc,y1);
		knob[7].set(x1,y1);
		current_knob=-1;
		// pick the nearest knob within the touch radius
		float dx,dy,distance2,mindist2=10000*1000;
		for(int i=0;i<knob.length;i++) {
			dx = knob[i].x - px;
			dy = knob[i].y - py;
			distance2 = dx * dx + dy * dy;
			if (distance2>knob_radius2)
				continue;
			if (distance2<mindist2) {
				current_knob=i;
				mindist2=distance2;
			}
		}
		if (current_knob>=0)
			return true;
		// With no knob hit, a point on or outside the border is rejected. Inside, a true out also
		// rejects. Otherwise the press position and box origin are saved so that KNOB_OBJ can
		// shift the box by the drag offset.
		if ((px<=x0)||(px>=x1)||(py<=y0)||(py>=y1))
			return false;
		if (out)
			return false;
		current_knob=KNOB_OBJ;
		start_x=px;
		start_y=py;
		current_X0=x0;
		current_Y0=y0;
		return true;
	}
	boolean get_sel_pos(CObj o,float px,float py)
	{
		// out is true whenever o is sel_win, so for the selection a press inside the box away from
		// every knob does not start a move.
		return get_sel_pos(o.x0,o.y0,o.x1,o.y1,px,py,o==sel_win);
	}
	boolean onDown(float x,float y)
	{
		PointF p=tiv.pt_iv_bmp(x,y);
		return get_sel_pos(sel_win,p.x,p.y);
	}
	/**
	 * Each knob moves only the edges it sits on and keeps the opposite edges fixed, with values
	 * truncated to int. For example, knob 0 dragged to (30,40) with x1 100 and y1 120 gives origin
	 * (30,40) and size 70 by 80.
	 */
	boolean knob_handling(CObj o,float x,float y)
	{
		if (current_knob<0)
			return false;
		int xi,yi,wi,hi;
		switch(current_knob)
		{
			case 0:
				xi=(int)x;
				yi=(int)y;
				wi=(int)(o.x1-xi);
				hi=(int)(o.y1-yi);
				break;
			case 1:
				xi=(int)o.x0;
				yi=(int)y;
				wi=(int)o.w;
				hi=(int)(o.y1-yi);
				break;
			case 2:
				xi=(int)o.x0;
				yi=(int)y;
				wi=(int)(x-xi);
				hi=(int)(o.y1-yi);
				break;
			case 3:
				xi=(int)x;
				yi=(int)o.y0;
				wi=(int)(o.x1-xi);
				hi=(int)o.h;
				break;
			case 4:
				xi=(int)o.x0;
				yi=(int)o.y0;
				wi=(int)(x-xi);
				hi=(int)o.h;
				break;
			case 5:
				xi=(int)x;
				yi=(int)o.y0;
				wi=(int)(o.x1-xi);
				hi=(int)(y-yi);
				break;
			case 6:
				xi=(int)o.x0;
				yi=(int)o.y0;
				wi=(int)(o.w);
				hi=(int)(y-yi);
				break;
			case 7:
				xi=(int)o.x0;
				yi=(int)o.y0;
				wi=(int)(x-xi);
				hi=(int)(y-yi);
				break;
			case KNOB_OBJ:
				float dx,dy;
				dx=x-start_x;
				dy=y-start_y;
				xi=(int)(current_X0+dx);
				yi=(int)(current_Y0+dy);
				wi=(int)(o.w);
				hi=(int)(o.h);
				break;
			default:
				xi=0;
				yi=1;
				wi=1;
				hi=1;
				break;
		}
		// The origin is clamped to 0 and the extent to the bitmap. For example, with width 100, xi
		// 90 and wi 20, wi becomes 10. Below 1 it becomes 1, and set then raises it to MIN_WH, so
		// near an edge the rectangle may still extend past the bitmap. A knob's edge stops at 0
		// and the opposite edge stays where it is; a moved box keeps its size.
		if (xi<0)
		{
			if (current_knob!=KNOB_OBJ)
				wi+=xi;
			xi=0;
		}
		if (yi<0)
		{
			if (current_knob!=KNOB_OBJ)
				hi+=yi;
			yi=0;
		}
		int w,h;
		w=jpg_bmp.getWidth();
		h=jpg_bmp.getHeight();
		if (xi+wi>w)
			wi=w-xi;
		if (yi+hi>h)
			hi=h-yi;
		if (wi<1)
			wi=1;
		if (hi<1)
			hi=1;
		o.set(xi,yi,wi,hi);
		return true;
	}
	boolean onMove(float x,float y)
	{
		PointF p=tiv.pt_iv_bmp(x,y);
		x=p.x;
		y=p.y;
		if (knob_handling(sel_win,x,y)) {
			invalidate();
			return true;
		}
		return false;
	}
	/**
	 * Maps the tap but changes no state; it only redraws and always reports the tap as unhandled.
	 */
	boolean single_tap(float x,float y)
	{
		PointF p=tiv.pt_iv_bmp(x,y);
		if (p==null)
			return false;
		x=p.x;
		y=p.y;
		invalidate();
		return false;
	}
	/**
	 * Clamps both corners of the selection into the bitmap, then recomputes w and h from them. It
	 * returns true when the bitmap is missing or the clamped area is empty. For example, x0 120
	 * and x1 150 on a 100-wide bitmap both become 100, giving w 0.
	 */
	boolean crop_out()
	{
		{
			Bitmap bmp = tiv.get_bmp();
			if (bmp==null)
				return true;
			int w,h;
			w= bmp.getWidth();
			h= bmp.getHeight();
			if (sel_win.x0<0)
				sel_win.x0=0;
			if (sel_win.y0<0)
				sel_win.y0=0;
			if (sel_win.x1<0)
				sel_win.x1=0;
			if (sel_win.y1<0)
				sel_win.y1=0;

			if (sel_win.x0>w)
				sel_win.x0=w;
			if (sel_win.x1>w)
				sel_win.x1=w;
			if (sel_win.y0>h)
				sel_win.y0=h;
			if (sel_win.y1>h)
				sel_win.y1=h;
			sel_win.w=sel_win.x1-sel_win.x0;
			sel_win.h=sel_win.y1-sel_win.y0;
		}
		invalidate();
		return sel_win.w==0||sel_win.h==0;
	}
	boolean onUp()
	{
		current_knob=-1;
		current_X0=Integer.MIN_VALUE;
		return false;
	}
	void onDestroy()
	{
		jpg_bmp=null;
	}
}
