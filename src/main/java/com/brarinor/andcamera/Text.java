/*
 * Defines a text object for the image editor. It holds a string and its look (colour, font,
 * background shape, shadows, outline, vertical layout), measures it, renders it into a cropped
 * bitmap on a worker thread, and saves and loads it as a tab-separated record. nl_measureText
 * fills tms with one ink box per line, and drawText reads tms by the same line index; both are
 * synchronized because gen_ runs off the UI thread. Background shapes come from gen_bg_poly as
 * point lists drawn through fv.drawPoly, and copyPS reuses the same outline. The static dialog
 * methods fill the controls from an existing Text or from saved defaults, and on OK they update
 * the selected texts or add a new one.
 */
package com.brarinor.andcamera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

class Text extends Obj{
	/**
	 * The grow halo radius is font_size divided by this, so a 40 px font gets a 2 px halo.
	 */
	final float bgGrow_extR = 20.0f;	// 大きくする半径の比
	/**
	 * Outline width in pixels; 0 draws no outline, and the stroke-only checkbox is only made
	 * visible when this is positive.
	 */
	byte strokeWidth = 0;
	
	/**
	 * Button images for the background shapes, listed position for position in the order of the bg
	 * type constants 0 to 18, as is bgIB.
	 */
	static final Integer[] bgPNG = {
		R.drawable.jpg_edit_text_bg_none,
			R.drawable.jpg_edit_text_bg_grow,
			R.drawable.jpg_edit_text_bg_rect,
			R.drawable.jpg_edit_text_bg_round_rect,
			R.drawable.jpg_edit_text_bg_round_rect_lt,
			R.drawable.jpg_edit_text_bg_round_rect_t,
			R.drawable.jpg_edit_text_bg_round_rect_rt,
			R.drawable.jpg_edit_text_bg_round_rect_lb,
			R.drawable.jpg_edit_text_bg_round_rect_b,
			R.drawable.jpg_edit_text_bg_round_rect_rb,
			R.drawable.jpg_edit_text_bg_round_rect_l,
			R.drawable.jpg_edit_text_bg_round_rect_r,
			R.drawable.jpg_edit_text_bg_oval,
			R.drawable.jpg_edit_text_bg_oval_lt,
			R.drawable.jpg_edit_text_bg_oval_t,
			R.drawable.jpg_edit_text_bg_oval_rt,
			R.drawable.jpg_edit_text_bg_oval_lb,
			R.drawable.jpg_edit_text_bg_oval_b,
			R.drawable.jpg_edit_text_bg_oval_rb,
	};
	
	static final Integer[] bgIB = {
		R.id.imageButtonTextBgNone, R.id.imageButtonTextBgGrow, R.id.imageButtonTextBgRect,
			R.id.imageButtonRoundRect,
			R.id.imageButtonTextBgRoundRectLT,R.id.imageButtonTextBgRoundRectT,R.id.imageButtonTextBgRoundRectRT,
			R.id.imageButtonTextBgRoundRectLB,R.id.imageButtonTextBgRoundRectB,R.id.imageButtonTextBgRoundRectRB,
			R.id.imageButtonTextBgRoundRectL,R.id.imageButtonTextBgRoundRectR,
			R.id.imageButtonTextBgOval,
			R.id.imageButtonTextBgOvalLT,R.id.imageButtonTextBgOvalT,R.id.imageButtonTextBgOvalRT,
			R.id.imageButtonTextBgOvalLB,R.id.imageButtonTextBgOvalB,R.id.imageButtonTextBgOvalRB,
	};
	
	/**
	 * Sentinel that toFloat returns when the field does not parse as a float.
	 */
	static final float INVALD_FLOAT = -1000000.0f;
	static final float Margin = 0.05f;
	String s;
	String fontPath;
	/**
	 * Background shape codes kept in bg_type and written as a plain number by state; gen_bg_poly
	 * turns codes 2 to 18 into outlines, while 0 and 1 yield no outline.
	 */
	static final int bgNone = 0;	static final int bgGrow = 1;	static final int bgRect = 2;
	static final int bgRoundRect = 3;
		static final int bgRoundRectLT = 4;		static final int bgRoundRectT = 5;		static final int bgRoundRectRT = 6;
		static final int bgRoundRectLB = 7;		static final int bgRoundRectB = 8;		static final int bgRoundRectRB = 9;
		static final int bgRoundRectL = 10;		static final int bgRoundRectR = 11;
		static final int bgOval = 12;
		static final int bgOvalLT = 13;			static final int bgOvalT = 14;			static final int bgOvalRT = 15;
		static final int bgOvalLB = 16;			static final int bgOvalB = 17;			static final int bgOvalRB = 18;
	/**
	 * bg is an ARGB colour and alpha 0 turns off any background; shadow and bgShadow are
	 * percentages of font_size giving how far the text and background shadows reach.
	 */
	int bg, bg_type, shadow;
	/**
	 * Cropped render made by gen_, swapped in on the UI thread and recycled by onDestory.
	 */
	Bitmap bmp;
	/**
	 * Worker running gen_; gen waits for the previous worker before starting a new one.
	 */
	Thread thread;
	int strokeColor = Color.YELLOW;
	boolean strokeOnly = false;
	/**
	 * When set, it is cast to ImageStamp and regenerated after each new bitmap is installed.
	 */
	Obj obj;
	
	/**
	 * Ink box of a string from myMeasure_: w and h are the painted size, and xofs and yofs are
	 * where the ink starts relative to a draw at x 0 with the top of the ascent at y 0.
	 */
	static class TM{
		float xofs;
		float yofs;
		float w;
		float h;
		
		TM(float w, float h, float xofs, float yofs){
			this.xofs = xofs; this.yofs = yofs;
			this.w = w; this.h = h;
		}
	}
	
	boolean vertical;
	/**
	 * One TM per line of s, rebuilt by nl_measureText.
	 */
	ArrayList<TM> tms = new ArrayList<TM>();

	static final String FONT_EXT = ".ttf .ttc .otf";
	int font_size;
	Text(FilterView fv, String s_, int font_size_, float x_, float y_,
			int color_, int bg_, int bg_type_, int shadow_, short zOrder_, boolean vertical,
			short family_, short style_, byte strokeWidth, int strokeColor_, boolean strokeOnly_,
			int bgShadow_, String fontPath) {
		super(fv, TypeText);
		s = s_;
		color = color_;
		font_size = font_size_;

		bg = bg_;
		this.z = zOrder_;
		bg_type = bg_type_;
		shadow = shadow_;
		this.vertical = vertical;
		family = family_;
		style = style_;
		this.strokeWidth = strokeWidth;
		strokeColor = strokeColor_;
		strokeOnly = strokeOnly_;
		this.bgShadow = bgShadow_;
		this.fontPath = fontPath;
		// Measuring reads the fields set above and fills tms before the first draw, and init then
		// takes the measured box size.
		PointF pt = nl_measureText(init_paint(true), this.s);
		init(x_, y_, pt.x, pt.y, TypeText);
		// Rendering runs on a separate thread, so bmp stays null until gen_ finishes.
		gen("Text a");
	}
	
	/**
	 * Width of a vertical column: s is cut into the pieces in EmojiMerge.build(s).out, and the TM
	 * of the widest piece is returned, or null when there are no pieces.
	 */
	TM measureTextV(Paint paint, String s){
		EmojiMerge merge = EmojiMerge.build(s);
		TM ans = null;
		for(int i = 0; i < merge.out.size(); ++i){
			String str = merge.out.get(i);
			TM tm = myMeasure_(paint, str);
			if(ans == null || ans.w < tm.w)
				ans = tm;
		}
		return ans;
	}
	
	/**
	 * Gap between vertical columns, half the font's descent.
	 */
	float vertical_x_space(Paint paint){
		return paint.descent() / 2.0f;
	}
	
	/**
	 * True when any single char of s is plain ASCII according to need_desc.
	 */
	boolean hasNeedDesc(String s){
		for(int i = 0; i < s.length(); ++i)
			if(need_desc(s.substring(i, i + 1)))
				return true;
		return false;
	}
	
	/* おおざっぱに計算してからbitmapに書き込む */
	static TM myMeasure_(Paint paint, String s){
		// Copies the paint so that the white fill set below leaves the caller's paint unchanged.
		// The string is drawn on a scratch bitmap 1.5 times its measured width and 1.3 times the
		// text size, at least 8 by 8, and every pixel is scanned for the ink box.
		paint = new Paint(paint);
		if(s == null || s.length() == 0)
			return new TM(0, 0, 0, 0);
		float w_ = paint.measureText(s), h_ = paint.getTextSize();
		int w = (int)(w_ * 1.5), h = (int)(h_ * 1.3);
		if(w < 8) w = 8; if(h < 8) h = 8;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.TRANSPARENT);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(bmp);
		// A baseline at -ascent puts the top of the font's ascent on row 0, so yofs counts from
		// there.
		canvas.drawText(s, 0, -paint.ascent(), paint);
		
		
		// The minimums start at the far edge and the maximums at 0, so the first painted pixel
		// sets all four. Example: ink in columns 3 to 22 and rows 6 to 31 gives TM(20, 26, 3, 6).
		int x_min = w, y_min = h, x_max = 0, y_max = 0;
		for(int y = 0; y < h; ++y)
			for(int x = 0; x < w; ++x)
				if(bmp.getPixel(x, y) != 0){
					if(x_min > x) x_min = x;
					if(x_max < x) x_max = x;
					if(y_min > y) y_min = y;
					if(y_max < y) y_max = y;
				}
		// The scratch bitmap is freed at once because drawTextV calls this method inside its
		// per-offset loops.
		bmp.recycle();
		
		return new TM(x_max - x_min + 1, y_max - y_min + 1,
				x_min, y_min);
	}
	
	/**
	 * Five percent of font_size, used as the gap between lines or stacked pieces and around the
	 * text; a 40 px font gives 2.
	 */
	float margin(){
		return font_size * 0.05f;
	}
	
	/**
	 * Rebuilds tms with one entry per line, in split order. drawText reads tms by the same line
	 * index, so s and tms must be measured together. String.split drops trailing empty strings, so
	 * trailing line breaks add no lines. Empty lines between text do stay as entries. Synchronized
	 * with drawText, as gen's render thread and the UI thread both measure and draw.
	 */
	synchronized PointF nl_measureText(Paint paint, String s){
		// Example, horizontal, font 40, shadow 5, no background: bg_ext = 2 and margin = 2. Two
		// lines with ink heights 30 and 28, the widest 100, give width 100 + 2 * (2 + 2) = 108 and
		// height (30 + 2) + (28 + 2) + 2 + 2 + 4 = 70.
		final String[] array = s.split("\n");
		tms.clear();

		boolean bb = Color.alpha(bg) != 0 && bg_type == bgGrow;	// 文字自身の背景
		float bg_ext = 0.0f;
		// The halo and the shadow overlap, so only the larger of the two pads the box.
		if(bb) bg_ext = font_size / bgGrow_extR;
		// shadow is a percentage of font_size: 5 with a 40 px font gives 2 px.
		float shadow_ext = (float)shadow * font_size / 100.0f;
		if(bg_ext < shadow_ext) bg_ext = shadow_ext;
		float margin = margin();
		
		float h_, w_;
		// In vertical mode each line is a column: the width adds up the column widths and the gaps
		// between them, and the height is that of the tallest column.
		if(vertical){
			w_ = 0.0f;
			for(String str : array) {
				if(str.length() == 0){
					// An empty line keeps a half-em column; font_size / 2 is integer division, so
					// 41 gives 20.
					w_ += font_size / 2;
					tms.add(new TM(font_size / 2, font_size, 0, 0));
				}else{
					TM size = measureTextV(paint, str);
					w_ += size.w;
					tms.add(size);
				}
			}
			// There are array.length - 1 gaps between columns.
			w_ += vertical_x_space(paint) * (array.length -1);
			
			h_ = 0.0f;
			for(String s_ : array){
				EmojiMerge merge = EmojiMerge.build(s_);
				float sum = margin;
				for(int i = 0; i < merge.outemoji.size(); ++i)
					sum += myMeasure_(paint, merge.out.get(i)).h + margin;
				if(h_ < sum) h_ = sum;
			}
		}else{
			h_ = 0.0f;
			w_ = 0.0f;
			for(String s_ : array) {
				if(s_.length() == 0) {	// 高さのある空白
					// An empty line advances by the ascent and gets a zero-width TM, so tms
					// indexes still match the split array.
					float sp = -paint.ascent();
					h_ += sp;
					tms.add(new TM(0, sp, 0, 0));
					continue;
				}
				TM size = myMeasure_(paint, s_);
				tms.add(size);
				
				if(w_ < size.w)
					w_ = size.w;
				h_ += size.h + bg_ext;
			}
			h_ += margin * (array.length - 1);
		}

		// Both orientations add margin and bg_ext on the left and right, but only horizontal adds
		// two margins to the height.
		return vertical ? new PointF(w_ + 2 * (margin + bg_ext), h_ + bg_ext) :
			new PointF(w_ + 2 * (bg_ext + margin), h_ + bg_ext + 2 * margin);
	}
	
	/**
	 * Height estimate of font_size per char, without measuring ink.
	 */
	float measureHeightV(String s){
		int len = s.length();
		return font_size * len;
	}
	
	/**
	 * Takes the same fields as the constructor, but the object already exists: only w and h are
	 * recomputed, update_xy1 runs on the new size, and gen rebuilds the bitmap in the background.
	 */
	void update(String s_, int font_size_, int color_, int bg_, int bg_type_, int shadow_,
			boolean vertical_, short family_, short style_, byte strokeWidth_, int strokeColor_,
			boolean strokeOnly_, int bgShadow_, String fontPath_)
	{
		s = s_;
		color = color_;
		bg = bg_;
		font_size = font_size_;
		bg_type = bg_type_;
		shadow = shadow_;
		vertical = vertical_;
		family = family_;
		style = style_;
		strokeWidth = strokeWidth_;
		strokeColor = strokeColor_;
		strokeOnly = strokeOnly_;
		bgShadow = bgShadow_;
		fontPath = fontPath_;
		Paint paint = init_paint(true);
		PointF pt = nl_measureText(paint, s);
		w = pt.x;
		h = pt.y;
		update_xy1();
		gen("Text update");
	}
	
	// angleStart から 90度分の角を 1/r 刻みで逆回りに生成
	private void gen_corner(float x0, float y0, float r, float angleStart, ArrayList<PointF> poly_bg){
		// Points lie on a circle of radius r centred on (x0, y0), sweeping from angleStart + 90
		// down to angleStart degrees, with y flipped for screen coordinates. A step of 1/r radians
		// spaces them about one pixel apart, so r = 6 gives about 10 points. Because the corners
		// are centred on the box corners, the rounded outline stands r outside the box.
		double start = angle2rad(angleStart), step = 1.0f / r;
		for (double t = (float)(angle2rad(90.0) + start); t >= start; t = (float)(t - step))
			poly_bg.add(new PointF((float)(x0 + r * Math.cos(t)), (float)(y0 - r * Math.sin(t))));
	}
	
	private void gen_oval(float left, float top, float right, float bottom,
			double angleStart, double angle, ArrayList<PointF> poly_bg){
		// rx0 and ry0 are the full width and height, so radii rx0/√2 and ry0/√2 make an ellipse
		// through the four box corners: at (w/2, h/2) each term is 1/2 and they sum to 1.
		float rx0 = right - left, ry0 = bottom - top, cx0 = (left + right) / 2.0f, cy0 = (top + bottom) / 2.0f;
		// The angle step is π / (width + height) radians; a 200 by 100 box gives about 0.0105 rad,
		// roughly 600 points around the ellipse.
		double d_ = Math.PI / (rx0 + ry0);
		double rx = rx0 / Math.sqrt(2.0), ry = ry0 / Math.sqrt(2.0);	// 円の内側の正方形に外接する楕円
		boolean edge_p = false;
		double a1 = angle2rad(angleStart), a2 = angle2rad(angle);
		for(double t = 0.0; t < 6.2831853071795862; t += d_){
			// Angles are in degrees with y pointing down, so 90 is the bottom and 270 the top.
			// Points inside [a1, a2] are dropped and replaced, once, by a tail tip at 1.5 times
			// the radius at the middle angle. With a1 = a2 = -1 no t falls inside, which gives a
			// plain ellipse.
			if(t < a1 || t > a2){
				poly_bg.add(new PointF((float)(cx0 + rx * Math.cos(t)),
					(float)(cy0 + ry * Math.sin(t))));
			}else if(!edge_p){
				double t_ = (a1 + a2) / 2.0;
				poly_bg.add(new PointF((float)(cx0 + rx * 1.5 * Math.cos(t_)),
					(float)(cy0 + 1.5 * ry * Math.sin(t_))));
				edge_p = true;
			}
		}
	}
	
	/**
	 * Traces the outline clockwise on screen: top-left, top-right, bottom-right, then bottom-left
	 * arc. Tail points are inserted between the arcs of the side that carries the tail, so the
	 * polygon stays in order. r is a fifteenth of the shorter side; a 150 by 90 box gives r = 6
	 * and a tail tip 4r = 24 px beyond the rounded edge. bgNone, bgGrow and unknown codes return
	 * an empty list.
	 */
	ArrayList<PointF> gen_bg_poly(float left, float top, float right, float bottom){
		final float rx = right - left, ry = bottom - top;
		ArrayList<PointF> poly_bg = new ArrayList<PointF>();
		final float r = Math.min(rx, ry) / 15.0f, cx0 = (left + right) / 2.0f, cy0 = (top + bottom) / 2.0f;
		switch(bg_type){
		case bgRoundRectT:{
			gen_corner(left, top, r, 90, poly_bg);
			float y2 = top - r;
			// The tail base spans 5% of the width on each side of the centre, on the outset top
			// edge at top - r, and the tip sits 4r above it.
			poly_bg.add(new PointF((float)(cx0 - 0.05 * rx), y2));
			poly_bg.add(new PointF(cx0, y2 - 4.0f * r));
			poly_bg.add(new PointF((float)(cx0 + 0.05 * rx), y2));
			gen_corner(right, top, r, 0, poly_bg);
			gen_corner(right, bottom, r, 270, poly_bg);
			gen_corner(left, bottom, r, 180, poly_bg);
		}break;
		case bgRoundRectLT:{
			gen_corner(left, top, r, 90, poly_bg);
			float y2 = top - r;
			poly_bg.add(new PointF((float)(left + 0.05 * rx), y2));
			// The tip leans out past the left edge by 1.5r while its base stays just inside the
			// left corner.
			poly_bg.add(new PointF((float)(left - r * 1.5), y2 - 4.0f * r));
			poly_bg.add(new PointF((float)(left + 0.15 * rx), y2));
			gen_corner(right, top, r, 0, poly_bg);
			gen_corner(right, bottom, r, 270, poly_bg);
			gen_corner(left, bottom, r, 180, poly_bg);
		}break;
		case bgRoundRectRT:{
			gen_corner(left, top, r, 90, poly_bg);
			float y2 = top - r;
			poly_bg.add(new PointF((float)(right - 0.15 * rx), y2));
			poly_bg.add(new PointF((float)(right + r * 1.5), y2 - 4.0f * r));
			poly_bg.add(new PointF((float)(right - 0.05 * rx), y2));
			gen_corner(right, top, r, 0, poly_bg);
			gen_corner(right, bottom, r, 270, poly_bg);
			gen_corner(left, bottom, r, 180, poly_bg);
		}break;
		case bgRoundRectB:{
			gen_corner(left, top, r, 90, poly_bg);
			gen_corner(right, top, r, 0, poly_bg);
			gen_corner(right, bottom, r, 270, poly_bg);
			float y2 = bottom + r;
			poly_bg.add(new PointF((float)(cx0 + 0.05 * rx), y2));
			poly_bg.add(new PointF(cx0, y2 + 4.0f * r));
			poly_bg.add(new PointF((float)(cx0 - 0.05 * rx), y2));
			gen_corner(left, bottom, r, 180, poly_bg);
		}break;
		case bgRoundRectLB:{
			gen_corner(left, top, r, 90, poly_bg);
			gen_corner(right, top, r, 0, poly_bg);
			gen_corner(right, bottom, r, 270, poly_bg);
			float y2 = bottom + r;
			poly_bg.add(new PointF((float)(left + 0.15 * rx), y2));
			poly_bg.add(new PointF((float)(left - r * 1.5), y2 + 4.0f * r));
			poly_bg.add(new PointF((float)(left + 0.05 * rx), y2));
			gen_corner(left, bottom, r, 180, poly_bg);
		}break;
		case bgRoundRectRB:{
			gen_corner(left, top, r, 90, poly_bg);
			gen_corner(right, top, r, 0, poly_bg);
			gen_corner(right, bottom, r, 270, poly_bg);
			float y2 = bottom + r;
			poly_bg.add(new PointF((float)(right - 0.05 * rx), y2));
			poly_bg.add(new PointF((float)(right + r * 1.5), y2 + 4.0f * r));
			poly_bg.add(new PointF((float)(right - 0.15 * rx), y2));
			gen_corner(left, bottom, r, 180, poly_bg);
		}break;
		case bgRoundRectL:{
			gen_corner(left, top, r, 90, poly_bg);
			gen_corner(right, top, r, 0, poly_bg);
			gen_corner(right, bottom, r, 270, poly_bg);
			gen_corner(left, bottom, r, 180, poly_bg);
			// Left tail points come after the bottom-left arc and lead back toward the top-left
			// arc where the list starts.
			float x2 = left - r;
			poly_bg.add(new PointF(x2, (float)(cy0 + 0.05 * ry)));
			poly_bg.add(new PointF(x2 - 4.0f * r, cy0));
			poly_bg.add(new PointF(x2, (float)(cy0 - 0.05 * ry)));
		}break;
		case bgRoundRectR:{
			gen_corner(left, top, r, 90, poly_bg);
			gen_corner(right, top, r, 0, poly_bg);
			float x2 = right + r;
			poly_bg.add(new PointF(x2, (float)(cy0 - 0.05 * ry)));
			poly_bg.add(new PointF(x2 + 4.0f * r, cy0));
			poly_bg.add(new PointF(x2, (float)(cy0 + 0.05 * ry)));
			gen_corner(right, bottom, r, 270, poly_bg);
			gen_corner(left, bottom, r, 180, poly_bg);
		}break;
		case bgRect:{
			// Sharp corners exactly at the box, with no outset.
			poly_bg.add(new PointF(left, top));
			poly_bg.add(new PointF(right, top));
			poly_bg.add(new PointF(right, bottom));
			poly_bg.add(new PointF(left, bottom));
		}break;
		case bgRoundRect:{
			gen_corner(left, top, r, 90, poly_bg);
			gen_corner(right, top, r, 0, poly_bg);
			gen_corner(right, bottom, r, 270, poly_bg);
			gen_corner(left, bottom, r, 180, poly_bg);
		}break;
		case bgOval:{
			gen_oval(left, top, right, bottom, -1, -1, poly_bg);
		}break;
		case bgOvalLT:{
			// The two angles bound the tail's gap in degrees; 225 to 240 points up and to the left
			// in screen coordinates, and 45 to 60 down and to the right.
			gen_oval(left, top, right, bottom, 225, 240, poly_bg);
		}break;
		case bgOvalT:{
			gen_oval(left, top, right, bottom, 265, 275, poly_bg);
		}break;
		case bgOvalRT:{
			gen_oval(left, top, right, bottom, 315, 330, poly_bg);
		}break;
		case bgOvalLB:{
			gen_oval(left, top, right, bottom, 135, 150, poly_bg);
		}break;
		case bgOvalB:{
			gen_oval(left, top, right, bottom, 85, 95, poly_bg);
		}break;
		case bgOvalRB:{
			gen_oval(left, top, right, bottom, 45, 60, poly_bg);
		}break;
		}
		return poly_bg;
	}

    /**
     * A single shared encoder; need_desc is synchronized because a CharsetEncoder keeps state
     * between calls.
     */
    static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    /**
     * True when every char of s can be encoded as US-ASCII.
     */
    public static synchronized boolean need_desc(String s){
        if (asciiEncoder.canEncode(s)) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Draws one column downward from y0. Each piece is centred on x0 by subtracting half its ink
	 * width and its xofs, drawn so its ink top sits at y, and y then moves down by the ink height
	 * plus margin.
	 */
	void drawTextV(Canvas canvas, Paint paint, String s, float x0, float y0, float font_size){
		float y = y0;
		EmojiMerge merge = EmojiMerge.build(s);
		float margin = margin();
		for(int i = 0; i < merge.out.size(); ++i){
			String s_ = merge.out.get(i);
			TM tm = myMeasure_(paint, s_);
			canvas.drawText(s_, x0 - tm.w / 2.0f - tm.xofs, y - paint.ascent() - tm.yofs, paint);
			y += tm.h + margin;
		}
	}
	
	/**
	 * Draws with anti-aliasing; gen_ renders through this overload.
	 */
	void drawText(Canvas canvas, float font_size, RectF pos){
		drawText(canvas, font_size, pos, true);
	}
	
	@Override
	void stop_thread(String name){
		// There is nothing to wait for when no render has started or the last one has ended.
		if(thread == null || !thread.isAlive()) return;
		thread.interrupt();
		try {
			// join waits for the running gen_ to return, so at most one render per Text runs at a
			// time.
			if(thread != null) thread.join();
		} catch (InterruptedException e) {e.printStackTrace();}
	}
	
	/**
	 * A fresh paint on each call means the STROKE style and width set for outlines never carry
	 * into another draw.
	 */
	Paint init_paint(boolean anti_alias){
		Paint paint = new Paint();
		set_typeface(paint);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(font_size);
		paint.setAntiAlias(anti_alias);
		return paint;
	}
	
	/**
	 * Runs off the UI thread. The scratch bitmap is 2.2 times the measured box in each direction
	 * (rounded by PolySel.snap) with the box centred, so halos, shadows and tails drawn outside
	 * the box are kept; the result is then cropped to its painted pixels.
	 */
	void gen_(){
		Paint paint = init_paint(true);
		PointF pt_ = nl_measureText(paint, s);
		float w = pt_.x, h = pt_.y;
		int w2 = PolySel.snap((float)(w * 2.2)), h2 = PolySel.snap((float)(h * 2.2));
		Bitmap bmp = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bmp);
		float x0 = (w2 - w) / 2.0f, y0 = (h2 - h) / 2.0f;
		drawText(canvas, font_size, new RectF(x0, y0, w + x0, h + y0));
		// The same scan as in myMeasure_, run over the whole scratch bitmap.
		int x_min = w2, y_min = h2, x_max = 0, y_max = 0;
		for(int y = 0; y < h2; ++y)
			for(int x = 0; x < w2; ++x)
				if(bmp.getPixel(x, y) != 0){
					if(x_min > x) x_min = x;
					if(x_max < x) x_max = x;
					if(y_min > y) y_min = y;
					if(y_max < y) y_max = y;
				}
		int w1 = x_max - x_min + 1;
		// If nothing was painted, x_min stays w2 and x_max stays 0, so w1 = 1 - w2 is negative and
		// the old bitmap is kept.
		if(w1 < 0) return;
		int h1 = y_max - y_min + 1;
		
		set(this.x0, this.y0, w1, h1);
		Bitmap bmp1 = Bitmap.createBitmap(bmp, x_min, y_min, w1, h1);
		bmp.recycle();
		// The swap runs on the UI thread, where fv draws; the old bitmap is recycled there only
		// when it differs from the new one.
		fv.act.runOnUiThread(() -> {
			if(this.bmp != null && this.bmp != bmp1)
				this.bmp.recycle();
			this.bmp = bmp1;
			fv.invalidate();
			// A linked ImageStamp is regenerated after the new bitmap is in place.
			if(obj != null)
				((ImageStamp)obj).gen();
		});
	}
	
	@Override
	boolean gen(String where){
		stop_thread("Text gen");
		thread = new Thread(() -> gen_());
		thread.start();
		return true;
	}
	
	/**
	 * Family values past the five in families: 5 picks the DancingScript system font, and 6 a user
	 * font file chosen in the dialog.
	 */
	static final int Cursive = 5;

	Typeface[] families = {
		Typeface.DEFAULT,
		Typeface.DEFAULT_BOLD,
		Typeface.MONOSPACE,
		Typeface.SERIF,
		Typeface.SANS_SERIF
	};
	static final int UserFont = 6;
	
	/**
	 * Indexed by style, 0 to 3.
	 */
	int[] styles = {
		Typeface.NORMAL,
		Typeface.BOLD,
		Typeface.ITALIC,
		Typeface.BOLD_ITALIC,
	};
	short family, style;
	int bgShadow;
	static final int defaultShadow = 5;
	
	/**
	 * A user font file that exists wins, with style applied only when non-zero; if it loads as
	 * null, the built-in family is used when family is one (0 to 4). Otherwise family indexes
	 * families (0 to 4), and Cursive uses a system font file if one is present. Anything else
	 * leaves the paint's default typeface.
	 */
	void set_typeface(Paint paint){
		Typeface tf = null;
		if(fontPath != null && new File(fontPath).exists()){
			tf = Typeface.createFromFile(fontPath);
			if(tf != null){
				// With style 0 the loaded file's face is used as it is.
				if(style != 0)
					tf = Typeface.create(tf, styles[style]);
			}else if(family < families.length)
				tf = Typeface.create(families[family], styles[style]);
		}else if(family < families.length)
			tf = Typeface.create(families[family], styles[style]);
		else if(family == Cursive){
			String path;
			// Any positive style picks the bold file.
			if(style > 0) path = "/system/fonts/DancingScript-Bold.ttf";
			else          path = "/system/fonts/DancingScript-Regular.ttf";
			if(new File(path).exists())
				tf = Typeface.createFromFile(path);
		}
		
		if(tf != null) paint.setTypeface(tf);
	}

    /**
     * Paints in up to three passes k over all lines, so each layer of every line lies under the
     * next layer: grow halo at k 0, text shadow at k shadow1, fill and outline at k1 - 1.
     * font_size here is the parameter, while margin comes from the field.
     */
    synchronized void drawText(Canvas canvas, float font_size, RectF pos, boolean anti_alias){
		String[] array = s.split("\n");
		Paint paint = init_paint(anti_alias);			
		float x, y, margin = this.font_size * 0.05f;
		
		// tms is empty when a draw comes before any measure, so it is filled from the current
		// paint.
		if(tms.size() == 0){
			nl_measureText(paint, s);	// 一旦作る
		}
		
		RectF pos2 = new RectF();
		// Polygon backgrounds are painted first, under all passes. bgRect is widened by one pixel
		// on each side, and its bottom edge is not truncated to an int.
		if(bg_type != bgGrow && bg_type != bgNone && Color.alpha(bg) != 0){
			paint.setStyle(Paint.Style.FILL);
			if(bg_type == Text.bgRect){
				pos2.left   = (int)pos.left - 1;
				pos2.top    = (int)pos.top - 1;
				pos2.right  = (int)pos.right + 1;
				pos2.bottom = pos.bottom + 1.0f;
			}else{
				pos2.left   = (int)pos.left;
				pos2.top    = (int)pos.top;
				pos2.right  = (int)pos.right;
				pos2.bottom = (int)pos.bottom;
			}
			ArrayList<PointF> poly_bg = gen_bg_poly(pos2.left, pos2.top, pos2.right, pos2.bottom);
			// Background shadow: the outline is redrawn at every whole-pixel offset in a width by
			// width square, in grey whose alpha falls from 30 at (0, 0) toward 0 at the far
			// corner; width 5 at (4, 4) gives 30 * (1 - 8/10) = 6.
			if(bgShadow > 0){
				float width = bgShadow * font_size / 100.0f;
				final ArrayList<PointF> newSel = new ArrayList<PointF>();
				for(PointF pt2: poly_bg)
					newSel.add(new PointF());
				for(float x0 = 0; x0 < width; x0 += 1)
					for(float y0 = 0; y0 < width; y0 += 1){
						for(int j = 0; j < poly_bg.size(); ++j){
							PointF pt3 = poly_bg.get(j), pt2 = newSel.get(j);
							pt2.x = pt3.x + x0; pt2.y = pt3.y + y0;
						}
						double alpha = 30 * (1.0 - (x0 + y0) / (2.0f * width));
						paint.setColor(Color.argb((int)(float)alpha, 79, 79, 79));
						fv.drawPoly(canvas, paint, newSel);
					}
			}
			paint.setColor(bg);
			fv.drawPoly(canvas, paint, poly_bg);
		}
		
		boolean bg1 = Color.alpha(bg) != 0 && bg_type == bgGrow;	// 文字自身の背景
		int shadow1 = shadow > 0 ? 1 : -1;
		
		// Pass count: with no halo and no shadow, 1 pass; halo alone, 2 (shadow1 stays -1 and
		// never matches); shadow alone, 2 with the shadow at 0; both, 3 with the halo at 0, the
		// shadow at 1 and the text at 2.
		int k1 = !bg1 && shadow == 0 ? 1 : 2;
		if(shadow > 0){
			if(Color.alpha(bg) != 0 && bg_type == bgGrow){
				k1 = 3; shadow1 = 1;
			}else{
				k1 = 2; shadow1 = 0;
			}
		}
		float bg_width = 0.0f;
		// bg_width is the larger of the halo and shadow extents, like bg_ext in nl_measureText.
		if(bg1) bg_width = font_size / bgGrow_extR;
		float bg_width_shadow = shadow * font_size / 100.0f;
		if(bg_width < bg_width_shadow) bg_width = bg_width_shadow;
		
		for(int k = 0; k < k1; ++k){
			if(vertical){
				// Columns are laid out left to right starting from the last line, so the first
				// line ends up rightmost.
				x = pos.left + margin + bg_width_shadow;
				y = pos.top + margin;
				for(int i = array.length -1; i >= 0; --i) {					
					String s_ = array[i];
					TM size = tms.get(i);
					// x0 is the column centre that drawTextV centres each piece on.
					float x0 = x + size.w / 2.0f;
					if(s_.length() == 0){
						x += size.w;
						continue;
					}
					if(k == 0){
						if(bg1){
							if(bgShadow > 0)
							for(float x0_ = 0; x0_ < bgShadow * font_size / 100.0f; x0_ += 1)
								for(float y0_ = 0; y0_ < bgShadow * font_size / 100.0f; y0_ += 1){
									double alpha = 30 * (1.0 - (x0_ + y0_) / (2.0f * (bgShadow * font_size / 100.0f)));
									paint.setColor(Color.argb((int)(float)alpha, 79, 79, 79));
									this.drawTextV(canvas, paint, s_,
											bg_width + x0 + x0_, bg_width + y + y0_, font_size);
								}
							paint.setColor(bg);
							
							// Halo: the text is drawn in bg at each pixel offset within ±bg_width;
							// bg_width 2 means 4 by 4 = 16 draws per line.
							for(float y0 = -bg_width; y0 < bg_width; y0 += 1.0f)
								for(float x0_ = -bg_width; x0_ < bg_width; x0_ += 1.0f) {
									this.drawTextV(canvas, paint, s_, x0 + x0_, y + y0 + margin, font_size);
								}
						} // if(bg1)
					}
					if(k == shadow1)
						for(float y0_ = 0; y0_ < bg_width_shadow; y0_ += 1)
							for (float x0_ = 0; x0_ < bg_width_shadow; x0_ += 1){
								double dx = (x0_ + y0_) / (2.0f * bg_width_shadow);
								double alpha = 30 * (1.0 - dx);
								paint.setColor(Color.argb((int)(float)alpha, 79, 79, 79));
								this.drawTextV(canvas, paint, s_, x0 + x0_, y + y0_, font_size);
							}
					// Final pass: the fill is drawn unless strokeOnly is set, and then the outline
					// is drawn over it when strokeWidth is positive.
					if(k == k1 - 1) {
						if(!strokeOnly){
							paint.setColor(color);
							this.drawTextV(canvas, paint, s_, x0, y, font_size);
						}
						
						if(strokeWidth > 0){
							paint.setStyle(Paint.Style.STROKE);
						    paint.setColor(strokeColor);
						    paint.setStrokeWidth(strokeWidth);
						    this.drawTextV(canvas, paint, s_, x0, y, font_size);
						}
					}
					x += size.w + vertical_x_space(paint);
				}
			}else{	// horizontal
				// Horizontal lines start inside the shadow extent and the margin.
				x = pos.left + bg_width_shadow + margin;
				y = pos.top + bg_width_shadow + margin;
				for(int i = 0; i < array.length; ++i){
					String s_ = array[i];
					TM size = tms.get(i);
					if(s_.length() == 0){
						y += size.h;
						continue;
					}
					if(k == 0){
						if(bg1){
							if(bgShadow > 0)
							for(float x0_ = 0; x0_ < bgShadow * font_size / 100.0f; x0_ += 1)
								for(float y0 = 0; y0 < bgShadow * font_size / 100.0f; y0 += 1){
									double alpha = 30 * (1.0 - (x0_ + y0) / (2.0f * (bgShadow * font_size / 100.0f)));
									paint.setColor(Color.argb((int)(float)alpha, 79, 79, 79));
									canvas.drawText(s_, bg_width + x - size.xofs + x0_, bg_width + y - paint.ascent() - size.yofs + y0, paint);
								}
							paint.setColor(bg);
							
							for(float y0 = -bg_width; y0 < bg_width; y0 += 1.0f)
								for(float x0 = -bg_width; x0 < bg_width; x0 += 1.0f) {
									// Subtracting xofs and yofs cancels the ink offset measured by
									// myMeasure_, so the ink's top-left corner lands at (x, y)
									// plus the halo offset.
									canvas.drawText(s_, x + x0 - size.xofs,
											y - paint.ascent() + y0 - size.yofs, paint);
								}
						} // if(bg1)
					}
					// Text shadow: the same fading grey as the background shadow, offset by 0 up
					// to bg_width_shadow down and to the right.
					if(k == shadow1)
						for (float x0 = 0; x0 < bg_width_shadow; x0 += 1)
							for(float y0 = 0; y0 < bg_width_shadow; y0 += 1){
								double dx = (x0 + y0) / (2.0f * bg_width_shadow);
								double alpha = 30 * (1.0 - dx);
								paint.setColor(Color.argb((int)(float)alpha, 79, 79, 79));
								canvas.drawText(s_, x + x0 - size.xofs,
										y - paint.ascent() + y0 - size.yofs, paint);
							}
					if(k == k1 - 1) {
						if(!strokeOnly){
							paint.setColor(color);
							canvas.drawText(s_, x - size.xofs, y - paint.ascent() - size.yofs, paint);
						}
						if(strokeWidth > 0){
							paint.setStyle(Paint.Style.STROKE);
						    paint.setColor(strokeColor);
						    paint.setStrokeWidth(strokeWidth);
						    canvas.drawText(s_, x - size.xofs, y - paint.ascent() - size.yofs, paint);
						}
					}
					y += size.h + bg_width_shadow + margin;
				}
			} // !v
		} // for(k)
	}

	/**
	 * Returns "x" followed by the lowercase hex of the ARGB int; opaque red 0xFFFF0000 gives
	 * "xffff0000".
	 */
	static String colorStr(int color){
		return String.format("x%x", color);
	}
	
	@Override
	String state(boolean hex) {
		return String.format("t\t%s\t%s\t%s\t%s\t%s\t%s\t%d\t%d\t%d\t%s\t%d\t%d\t%d\t%s\t%s\t%d\t%s", s.replace("\n", "\\n"),
				fstr(font_size, hex), fstr(x0, hex), fstr(y0, hex),
				colorStr(color), colorStr(bg), bg_type, shadow, this.z, Obj.b2str(vertical),
				family, style, strokeWidth, colorStr(strokeColor), Obj.b2str(strokeOnly),
				bgShadow, fontPath == null ? "-" : fontPath);
	}
	
	/**
	 * Builds the text dialog into act.top_view and act.dialog, which onClickText reads later; it
	 * is full width and anchored top-left, 100 px down. The colour picker is added hidden, and the
	 * colour and font choices are staged in act fields until OK.
	 */
	static void showDialog(JpgEditActivity act, Obj obj) {
		LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Text obj2 = null; 
		act.top_view = (LinearLayout)inflater.inflate(R.layout.jpg_edit_text, null);
		act.dialog = new Dialog(act, android.R.style.Theme_Holo_Dialog);
		act.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		act.dialog.setContentView(act.top_view);
		
		Window window = act.dialog.getWindow();
		
		WindowManager.LayoutParams p = window.getAttributes();
		p.screenBrightness = -1.0f;
		p.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.gravity = Gravity.LEFT | Gravity.TOP;
		p.x = 0;
		p.y = 100;
		window.setAttributes(p);
		
		final ColorSel sel = act.color_sel = new ColorSel(act, JpgEditActivity.REQ_COLOR, false);
		act.top_view.addView(sel.top);
		sel.top.setVisibility(View.GONE);
		EditText editTextFontSize = act.top_view.findViewById(R.id.editTextFontSize);
		act.imageButtonTextBg = act.top_view.findViewById(R.id.imageButtonBg);
		final Spinner spinnerShadow = act.top_view.findViewById(R.id.spinnerShadow);
		final Spinner spinnerBgShadow = act.top_view.findViewById(R.id.spinnerBgShadow);
		final Spinner spinnerFamily = act.top_view.findViewById(R.id.spinnerFamily);
		final Spinner spinnerStyle = act.top_view.findViewById(R.id.spinnerStyle);
		final Spinner spinnerLineWidth = act.top_view.findViewById(R.id.spinnerLineWidth);
		final CheckBox checkBoxVertical = act.top_view.findViewById(R.id.checkBoxVertical);
		final CheckBox checkBoxStrokeOnly = act.top_view.findViewById(R.id.checkBoxStrokeOnly);
		final Button buttonChooseUserFont = act.top_view.findViewById(R.id.buttonChooseUserFont);
		
		// Any object other than a Text, or none, opens the dialog for a new text filled from the
		// saved defaults.
		if(obj == null || obj.type != TypeText){
			final JpgEditDef def = act.def;
			Settings.set_spinner_val(act, spinnerShadow, R.array.shadowArr, def.text_shadow);
			Settings.set_spinner_val(act, spinnerBgShadow, R.array.shadowArr, def.bgShadow);
			act.set_dispDialogTextBgType(def.text_bg_type);
			editTextFontSize.setText(Integer.toString(def.text_font_size));
			act.text_color        = def.text_color;
			act.text_stroke_color = def.text_stroke_color;
			act.text_bg           = def.text_bg;
		}else{
			obj2 = (Text)obj;
			EditText editText = act.top_view.findViewById(R.id.editText);
			editText.setText(obj2.s);
			JpgEditActivity.set_vi(editText, act.filterView.selected_obj == obj);
			editTextFontSize.setText(Integer.toString(obj2.font_size));
			act.set_dispDialogTextBgType(obj2.bg_type);
			act.text_color        = obj2.color;
			act.text_bg           = obj2.bg;
			act.text_stroke_color = obj2.strokeColor;
			act.fontPath          = obj2.fontPath;
			spinnerFamily.setSelection(obj2.family);
			spinnerStyle.setSelection(obj2.style);
			Settings.set_spinner_val(act, spinnerShadow, R.array.shadowArr, obj2.shadow);
			Settings.set_spinner_val(act, spinnerBgShadow, R.array.shadowArr, obj2.bgShadow);
			Settings.set_spinner_val(act, spinnerLineWidth, R.array.OutlineStrokeWidth, obj2.strokeWidth);
			checkBoxVertical.setChecked(obj2.vertical);
			checkBoxStrokeOnly.setChecked(obj2.strokeOnly);
			JpgEditActivity.set_vi(checkBoxStrokeOnly, obj2.strokeWidth > 0);

			// A saved font path switches the family spinner to UserFont and labels the button with
			// the file name.
			if(obj2.fontPath != null){
				JpgEditActivity.set_vi(buttonChooseUserFont, true);
				buttonChooseUserFont.setText((new File(obj2.fontPath)).getName());
				spinnerFamily.setSelection(Text.UserFont);
			}
		}

		// Final copy for the listeners below; it is null when a new text is being added.
		final Text obj3 = obj2;
		spinnerLineWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				JpgEditActivity.set_vi(checkBoxStrokeOnly, pos > 0);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});

		spinnerFamily.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Leaving UserFont drops the staged font path, so OK saves no font file.
				boolean visible = (pos == Text.UserFont);
				JpgEditActivity.set_vi(buttonChooseUserFont, visible);
				if(!visible){
					act.fontPath = null;
					return;
				}
				// Picking the family an edited Text already has, or any pick while it has a font
				// file, does not open the chooser; the button still opens it.
				if(obj3 != null && pos == obj3.family || obj3 != null && obj3.fontPath != null)
					return; 
				Text.chooseFont(act, buttonChooseUserFont, obj3 == null ? null : obj3.fontPath);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		
		buttonChooseUserFont.setOnClickListener((v) -> {
			chooseFont(act, buttonChooseUserFont, obj3 == null ? null : obj3.fontPath);
		});
		// When the file exists, the label is shortened to at most 8 characters, replacing the full
		// name set above.
		if(obj3 != null && obj3.fontPath != null){
			File file = new File(obj3.fontPath);
			if(file.exists())
				dispFontPath(buttonChooseUserFont, file);
		}
		act.dialog.show();
	}
	
	static void chooseFont(JpgEditActivity act, Button button, String old_path){
		Intent intent = new Intent(act, TTFMenuActivity.class);
		// The result comes back through the activity under REQ_FONT.
		act.startActivityForResult(intent, JpgEditActivity.REQ_FONT);
	}
	
	static void dispFontPath(Button button, File font_file){
		String name = font_file.getName();
		// Shows the first 8 characters of the name; for example, MyFontBold.ttf shows as MyFontBo.
		button.setText(name.substring(0, Math.min(8, name.length())));
	}
	
	/**
	 * Handles the buttons of the dialog built by showDialog; a null act.dialog means no dialog is
	 * open. The three colour buttons point the shared ColorSel at the staged colour and its
	 * listener, then return with the dialog still open.
	 */
	public static void onClickText(JpgEditActivity act, View v){
		FilterView fv = act.filterView;
		Dialog dialog = act.dialog;
		if(dialog == null) return;
		View top_view = act.top_view;
		TouchImageView tiv = act.tiv;
		
		final ColorSel sel = act.color_sel;
		
		switch(v.getId()){
		case R.id.buttonColor:{
			sel.set_trans(false);
			sel.set_current(act.text_color);
			sel.setOnClickListener(act.ocl_color, true);
		}return;
		case R.id.buttonStrokeColor:{
			sel.set_trans(false);
			sel.set_current(act.text_stroke_color);
			sel.setOnClickListener(act.ocl_text_stroke_color, true);
		}return;
		case R.id.buttonBackground:{
			sel.set_trans(false);
			sel.set_current(act.text_bg);
			sel.setOnClickListener(act.ocl_bg, true);
		}return;
		// OK falls through into the cancel case, so the dialog is dismissed after OK, including
		// when the text is empty and nothing is saved.
		case R.id.buttonOK:{
			EditText editText = dialog.findViewById(R.id.editText);
			if(editText == null) return;
			String s = editText.getText().toString();
			if(s.length() > 0){
				Spinner spinnerShadow = top_view.findViewById(R.id.spinnerShadow);
				CheckBox checkBoxVertical = top_view.findViewById(R.id.checkBoxVertical);
				Spinner spinnerBgShadow = top_view.findViewById(R.id.spinnerBgShadow);
				Spinner spinnerFamily = top_view.findViewById(R.id.spinnerFamily);
				Spinner spinnerStyle = top_view.findViewById(R.id.spinnerStyle);
				Spinner spinnerLineWidth = top_view.findViewById(R.id.spinnerLineWidth);
				CheckBox checkBoxStrokeOnly = top_view.findViewById(R.id.checkBoxStrokeOnly);
				
				PointF pt = tiv.pt_iv_bmp(tiv.getWidth() / 2, tiv.getHeight() / 2);
				EditText editTextFontSize = dialog.findViewById(R.id.editTextFontSize);
				JpgEditDef def =  act.def;
				// The font size read from the field is clamped to at least 5.
				def.text_font_size = toint(editTextFontSize.getText().toString());
				if(def.text_font_size < 5) def.text_font_size = 5;
				int shadow  = Settings.get_spinner_val(spinnerShadow);
				int bgShadow = Settings.get_spinner_val(spinnerBgShadow);
				byte strokeWidth = (byte)Settings.get_spinner_val(spinnerLineWidth);
				boolean vertical_ = checkBoxVertical.isChecked();
				boolean strokeOnly = checkBoxStrokeOnly.isChecked();
				short family = (short)spinnerFamily.getSelectedItemPosition();
				short style  = (short)spinnerStyle.getSelectedItemPosition();
				
				// These choices become the defaults for the next new text and are saved below.
				def.text_color        = act.text_color;
				def.text_bg           = act.text_bg;
				def.text_stroke_color = act.text_stroke_color;
				def.text_bg_type      = act.dialogTextBgType;
				def.text_shadow       = shadow;
				def.bgShadow          = bgShadow;
				def.text_stroke_width = strokeWidth;

				// Editing applies to every selected Text: the one at index 0 of the list takes the
				// typed string, and the others keep their own string but take every other setting.
				Obj obj = act.get_sel_list1();
				if(obj != null && obj.type == TypeText){
					ArrayList<Obj> list = act.get_sel_list();
					for(Obj obj2: list)
						if(obj2.type == TypeText){
							Text obj3 = (Text)obj2;
							String s2 = list.indexOf(obj2) > 0 ? obj3.s : s;
							obj3.update(s2, def.text_font_size, act.text_color, act.text_bg, act.dialogTextBgType,
									shadow, vertical_, family, style, strokeWidth, act.text_stroke_color,
									strokeOnly, bgShadow, act.fontPath);
						}
				}else
					fv.select_obj(add(fv, s, def.text_font_size, pt.x, pt.y,
						act.text_color, act.text_bg, act.dialogTextBgType, shadow, (short)0,
						vertical_, family, style, strokeWidth, act.text_stroke_color, strokeOnly, bgShadow,
						act.fontPath));
				
				act.def.save(act);
				act.checkModified();
			}
        }
        case R.id.buttonCancel: dialog.dismiss(); break;
		}
	}
	
	static short toshort(String s){ return LoadState.toshort(s); }
	static int toint(String s)    { return LoadState.toint(s); }

	/**
	 * ss[0] is the tag that state writes. Shorter records take defaults: horizontal, family and
	 * style 0, no outline with a yellow stroke colour, no background shadow and no font file.
	 */
	static Text parseState(ArrayList<Obj> objList, int pos, FilterView fv, String[] ss, boolean hex){
		// s, font_size, cx, cy, color, bg, bg_type, shadow, zOrder, vertical
		JpgEditActivity act = fv.act;
		boolean vertical = ss.length > 10 ? LoadState.toboolean(ss[10]) : false;
		String s_ = ss[1].replace("\\n", "\n");
		
		int shadow = toint(ss[8]);
		
		short family, style;
		if(ss.length > 11){
			family = toshort(ss[11]);
			style = toshort(ss[12]);
		}else{
			family = style = 0;
		}
		byte strokeWidth;
		int strokeColor;
		boolean strokeOnly;
		int bgShadow = 0;
		if(ss.length > 13){
			strokeWidth = LoadState.tobyte(ss[13]);
			strokeColor = LoadState.parseColor(ss[14]);
			strokeOnly = LoadState.toboolean(ss[15]);
		}else{
			strokeWidth = 0;
			strokeColor = Color.YELLOW;
			strokeOnly = false;
		}
		if(ss.length > 16)
			bgShadow = toint(ss[16]);
		String fontPath = null;
		if(ss.length > 17){
			fontPath = ss[17];
			if(fontPath.equals("-"))
				fontPath = null;
		}
		// font_size goes through todim like x and y, and is then cast to int.
		return Text.add(fv, objList, pos, s_,
			(int)LoadState.todim(act, ss[2], hex), 	// font_size
			LoadState.todim(act, ss[3], hex),		// x
			LoadState.todim(act, ss[4], hex),		// y
			LoadState.parseColor(ss[5]),				// color
			LoadState.parseColor(ss[6]),				// bg
			toint(ss[7]),								// bg_type
			shadow,										// shadow
			toshort(ss[9]),								// zOrder
			vertical, family, style, strokeWidth, strokeColor, strokeOnly, bgShadow, fontPath);
	}

	/**
	 * Builds the Text, which starts its own render, and places it in objList through
	 * LoadState.oset at pos.
	 */
	static Text add(FilterView fv, ArrayList<Obj> objList, int pos, String s, int font_size, float x, float y,
		int color, int bg, int bg_type, int shadow, short zOrder, boolean vertical,
			short family, short style, byte strokeWidth, int strokeColor, boolean strokeOnly,
			int bgShadow, String fontPath) {
		Text obj = new Text(fv, s, font_size, x, y,
			color, bg, bg_type, shadow, zOrder, vertical, family, style, strokeWidth, strokeColor, strokeOnly, bgShadow, fontPath);
		LoadState.oset(objList, pos, obj);
		return obj;
	}

	static Text add(FilterView fv, String s, int font_size, float x, float y,
		int color, int bg, int bg_type, int shadow, short zOrder, boolean vertical,
			short family, short style, byte strokeWidth, int strokeColor, boolean strokeOnly,
			int bgShadow, String fontPath) {
		// Uses fv.objList with position -1.
		return add(fv, fv.objList, -1, s, font_size, x, y, color, bg, bg_type, shadow, zOrder, vertical,
				family, style, strokeWidth, strokeColor, strokeOnly, bgShadow, fontPath);
	}
	
	@Override
	void onDestory(){
		// Frees the rendered bitmap and clears the reference.
		if(bmp != null){
			bmp.recycle();
			bmp = null;
		}
	}

	static float toFloat(EditText view){
		String s = view.getText().toString();
		try{
			return Float.parseFloat(s);
		}catch(Exception e){ return INVALD_FLOAT; }
	}

	static void editPos(Obj obj){
		JpgEditActivity act = obj.fv.act;
		final PointF pt = new PointF(obj.x0, obj.y0);
		// The user edits the position through PolySel.edit_pos_xy; the callback moves obj to the
		// edited point and refreshes the view.
		PolySel.edit_pos_xy(act, pt, () -> {
			obj.move(pt.x, pt.y, false);
			obj.fv.act.check_invalidate();
		});
	}
	
	@Override
	void editPos(){ editPos(this); }

	@Override
	Obj copyPS(float dx, float dy){
		// Turns a visible polygon background into a PolySel shifted by dx and dy; texts with no
		// background, a grow halo or a transparent one give null. The outline is built the same
		// way drawText builds it, from a box at x0, y0 of the measured size, with the same
		// one-pixel widening for bgRect.
		if(bg_type == Text.bgGrow || bg_type == Text.bgNone || Color.alpha(bg) == 0)
			return null;
		PointF pt_ = nl_measureText(init_paint(true), s);
		float w = pt_.x, h = pt_.y;
		RectF pos_ = new RectF(x0, y0, x0 + w, y0 + h);
		RectF pos2 = new RectF();
		if(bg_type == Text.bgRect){
			pos2.left   = (int)pos_.left - 1;
			pos2.top    = (int)pos_.top - 1;
			pos2.right  = (int)pos_.right + 1;
			pos2.bottom = pos_.bottom + 1.0f;
		}else{
			pos2.left   = (int)pos_.left;
			pos2.top    = (int)pos_.top;
			pos2.right  = (int)pos_.right;
			pos2.bottom = (int)pos_.bottom;
		}
		PolySel polySel = new PolySel(fv);
		polySel.pts = gen_bg_poly(pos2.left, pos2.top, pos2.right, pos2.bottom);
		for(PointF pt_2: polySel.pts){
			pt_2.x += dx; pt_2.y += dy;
		}
		polySel.gen_bmp();
		return polySel;
	}

	/**
	 * Converts degrees to radians; 90 gives π/2.
	 */
	private double angle2rad(double angle){ return angle * Math.PI / 180.0; }
}
