/*
 * Previews a font by drawing, in red at 30dp, the string returned by the native sampleText, using
 * the typeface loaded from the path given to set(). Because set() only stores the path, the paint
 * and the text are rebuilt from it on each measure and draw.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class TTFView extends View {
	Paint paint;
	String ttfPath;
	String sampleText;
    int textSize(){
    	return Util.dp2px(context,30);
    }
	/**
	 * Rebuilt on every measure and draw. When no path is set or the file is missing, the typeface
	 * is left unset and sampleText is empty.
	 */
	void init(){
		paint=new Paint();
		paint.setColor(Color.rgb(0xFF, 0, 0));
		paint.setAntiAlias(true);
		paint.setTextSize(textSize());
		paint.setStrokeWidth(0);
		sampleText="";
		if(ttfPath==null||!new File(ttfPath).exists()){
			return;
		}

		Typeface tf = Typeface.createFromFile(ttfPath);
		paint.setTypeface(tf);
        sampleText=sampleText(ttfPath);
	}
	Context context;
	public TTFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		init();
		// Height spans ascent to descent, and width fits the sample text, which is 0 when no font
		// is loaded.
		int h=(int) (paint.descent() - paint.ascent());
		int w=(int) paint.measureText(sampleText);
		int height = resolveSize(h, heightMeasureSpec);
		int width = resolveSize(w, widthMeasureSpec);
		setMeasuredDimension(width, height);
	}
	@Override
	protected void onDraw(Canvas canvas) {
	    if(ttfPath==null){
	    	return;
	    }
		init();
		// Placing the baseline at -ascent puts the tops of the glyphs at y=0, which fits the
		// height measured in onMeasure.
		canvas.drawText(sampleText, 0, -paint.ascent(), paint);
	}
	void set(String ttfPath){
	    this.ttfPath=ttfPath;
	}
	private native String sampleText(String ttf);
}
