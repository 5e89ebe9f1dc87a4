/*
 * Makes a uniform background transparent. gen samples the color at one chosen corner of the edited
 * bitmap, switches the editor to PNG output over a chess-grid backdrop, then starts one thread per
 * available processor, each calling the native eraseBack with its index and the thread count, and
 * joins them all before returning. state and parseState turn the corner and color into a
 * tab-separated string and back.
 */
package com.brarinor.andcamera;

import android.graphics.Bitmap;

public class EraseBack {
	native private void eraseBack(Thread th,Bitmap bmp,int id,int total,int bg,int color);
	EraseBack(byte pos,int color,PolySel polySel)
	{
		this.pos=pos;
		this.color=color;
		this.polySel=polySel;
	}
	void gen(JpgEditActivity jeActivity)
	{
		Bitmap bmp=jeActivity.tiv.get_bmp();
		bmp.setHasAlpha(true);
		jeActivity.showChessGrid();
		jeActivity.out_png=true;
		jeActivity.disp_out_png();
		int w,h,i,pix,x,y,cpus;
		w=bmp.getWidth();
		h=bmp.getHeight();
		// the background color is sampled from the chosen corner
		switch(pos)
		{
			case LT:
				x=0;
				y=0;
				break;
			case RT:
				x=w-1;
				y=0;
				break;
			case LB:
				x=0;
				y=h-1;
				break;
			case RB:
			default:
				x=w-1;
				y=h-1;
				break;
		}
		pix = bmp.getPixel(x, y);

		cpus = Runtime.getRuntime().availableProcessors();
		if (threads == null)
			threads = new Thread[cpus];
		for (i = 0; i < cpus; i++) {
			final int fi = i;
			threads[fi] = new Thread(() -> eraseBack(threads[fi], bmp, fi, cpus, pix, color));
			threads[fi].start();
		}
		for (i = 0; i < cpus; i++) {
			if (threads[i] == null)
				continue;
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	static final char LT=0;
	static final char RT=1;
	static final char LB=2;
	static final char RB=3;
	byte pos;
	int color;
	PolySel polySel;
	Thread[] threads;

	static int[] ids={R.id.LTEraseBG,R.id.RTEraseBG,R.id.LBEraseBG,R.id.RBEraseBG};
	static final String EB="eb";
	String state()
	{
		return String.format("%d\t%s",pos, Text.colorStr(color));
	}
	static void parseState(JpgEditActivity jeActivity,String s)
	{
		String[] sl;
		sl=s.split("\t");
		// With no tab, the single field is read both as the corner and as the color.
		jeActivity.eraseBack=new EraseBack(LoadState.tobyte(sl[0]),LoadState.parseColor(sl.length>1?sl[1]:sl[0]),null);
	}
}
