/*
 * Represents a rectangle or polygon shape on a FilterView, with an outline, a fill colour, a
 * gradient or group fill, edge effects, holes, an edge glow and an optional canvas-hole mask.
 * Property changes go through set_color_bg_stroke, and gen then starts a background thread. That
 * thread runs gen_, which builds the shape bitmap in stages and hands the result to the UI thread,
 * where it becomes poly_bmp and drawRectRaw draws it. Only one render thread is kept: stop_thread
 * interrupts and joins it before a new render starts or the geometry changes, and gen_ checks
 * isInterrupted often so it can stop early. state and parseState write and read the tab-separated
 * save line, and showDialog and onClickRectSel build the property dialog and apply its choices to
 * the selected shapes.
 */
package com.brarinor.andcamera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

class MRect extends Obj {

	/**
	 * First token of a save line. The poly names mark polygon-backed shapes and the r names mark
	 * plain rectangles. parseState reads the extra fields of the 2 and 3 forms, and state always
	 * writes the 3 forms.
	 */
	static final String POLY = "poly";
	static final String POLY2 = "poly2";
	static final String POLY3 = "poly3";
	static final String RECT = "r";
	static final String RECT2 = "r2";
	static final String RECT3 = "r3";

	/**
	 * Passed as the last argument to every FreeHand.proc_lines call in gen_.
	 */
	String text_ch = "\u2665";

	/**
	 * stroke_width is the outline thickness in pixels, and 0 takes the fill-only branch of gen_.
	 * flags is a bit set, and FLAG_CanvasHole is its only bit tested here. ow and oh keep the
	 * width and height given to the constructor.
	 */
	float stroke_width;
	int flags;
	float		  ow, oh;
	/**
	 * When set, gen_ builds eraser_bmp_tmp, and set_color_bg_stroke forces the glow width to 0.
	 */
	static final int FLAG_CanvasHole = 1;

	/**
	 * Working bitmap that gen_ draws into. If glow is on, it is replaced by the larger glow bitmap
	 * before being published.
	 */
	Bitmap tbmp; // for temp
	/**
	 * Finished render. It is only assigned inside the UI-thread runnable at the end of gen_, and
	 * drawRectRaw draws it when present.
	 */
	Bitmap poly_bmp;
	Bitmap eraser_bmp, eraser_bmp_tmp;
	/**
	 * Shape bounds grown by glowW on each side and snapped outward to whole pixels. It is null
	 * when there is no glow, and drawRectRaw then uses x0, y0 as the drawing origin instead of its
	 * top-left.
	 */
	RectF glbbox;
	int bg;	
	/**
	 * Edge-effect type, where 0 means none. Any value above 0 runs FreeHand.proc_lines along the
	 * outlines, and values above 1 also build an edge hash for hole outlines.
	 */
	byte fhtype = 0;
	/**
	 * Glow width in pixels; 0 turns the glow pass off.
	 */
	byte glowW = 0;
	int  glowColor = 0xFFFF0000;
	/**
	 * When set and the shape has no group, it is cast to ImageStamp and regenerated after each
	 * finished render.
	 */
	Obj  obj;

	Gradient grad;
	boolean group_assigned_grad;
	/**
	 * Current background render started by gen. stop_thread interrupts and joins it.
	 */
	Thread thread;
	
	/**
	 * Copies the geometry to opolySel when it already exists, and records the start size in ow,
	 * oh. Nothing is rendered here: the caller must call gen.
	 */
	MRect(FilterView v, float x, float y, float w, float h, int c, int f, float p, short z, byte t, byte pm, int pc, int flags) {
		super(v, TypeMRect);
		super.set(x, y, w, h, false);
		if(opolySel != null) 
			opolySel.set(x, y, w, h);		
		color= c;
		bg   = f;
		stroke_width = p;
		this.z = z;
		fhtype = t;
		glowW  = pm;
		glowColor = pc;
		this.flags = flags;

		ow = w;
		oh = h;

		move_gen = false;
	}
	
	///////////////////////////////////////utility///////////////////////////////////////////

	void stop_thread(String msg) {
		// Returns at once when no render exists or it has finished. Otherwise it interrupts the
		// thread and blocks until gen_ reaches its next isInterrupted check and returns. If the
		// caller is itself interrupted during join, the exception is only printed.
		if(thread == null) return;
		if(!thread.isAlive()) return;
		thread.interrupt();
		try {
			if(thread != null)
				thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	boolean gen(final String msg) {
		// The old render is cancelled first, so tbmp only ever has one writer. The method always
		// returns true, and the work finishes later on the new thread.
		stop_thread("MRect gen");
		thread = new Thread(() -> gen_(msg));
		thread.start();
		return true;
	}

	boolean isInterrupted() {
		// Tests the flag of the render thread stored in the field, not the calling thread. gen_
		// and its loops poll this to stop early.
		return thread != null && thread.isInterrupted();
	}
	
	boolean groupGrad() {
		// True when the group provides the gradient and this shape has none of its own. In that
		// case gen_ copies pixels from the group's rendered bitmap instead of painting.
		return group != null && group.grad != null && grad == null;
	}

	boolean need_gen() {
		return opolySel != null || grad != null || group_grad();
	}

	void gen_glbbox() {
		// Example: x0 = 10.4, x1 = 50.2 and glowW = 3 give left = floor(7.4) = 7 and right =
		// ceil(53.2) = 54.
		glbbox = new RectF((float)Math.floor(x0-glowW), (float)Math.floor(y0-glowW), 
				(float)Math.ceil(x1+glowW), (float)Math.ceil(y1+glowW));
	}
	
	///////////////////////////////////////modification///////////////////////////////////////////

	void gen_(String msg) { 

		// The source polygon is opolySel or, for a plain rectangle, a temporary PolySel built from
		// the four box corners with its mask bitmap. After this come fill and stroke, hole
		// clearing, glow, the canvas-hole mask and publishing, in that order. An interruption at
		// any stage returns without publishing.
		PolySel p = null;
		if(opolySel == null) {
			p = new PolySel(fv);
			p.pts = bbox2pts();
			p.gen_bmp(false);
		}
		else	
			p = opolySel;
		// The snapped mask size sets the size of tbmp. Mask pixel (j, i) and tbmp pixel (j, i)
		// share the shape origin.
		int tw = PolySel.snap(p.w);
		int th = PolySel.snap(p.h);

		if(isInterrupted()) return;
		tbmp  = Bitmap.createBitmap (tw,th,Bitmap.Config.ARGB_8888);
		// Pixels that are never painted stay transparent. Antialiasing is off while glow is on, so
		// edge pixels are fully opaque or fully transparent, which is what the glow pass's alpha
		// test separates.
		tbmp.eraseColor(Color.TRANSPARENT);
		Paint pt = new Paint();
		pt.setAntiAlias(glowW == 0);
		pt.setColor(color);
		pt.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(tbmp);
		// Sets the static view used by the shrink and grow calls below.
		PolyLib.fv = fv;

		ArrayList<PolySel> holes = p.holes;

		float ogx = 0, ogy = 0;
		Bitmap bg_b = null;
		// The group bitmap is awaited with this render thread passed in, so stop_thread can cancel
		// the wait. The short random sleep and the synchronized copy keep this render from reading
		// the shared bitmap while it is being written. The private copy is recycled at the end of
		// gen_.
		if(groupGrad()) {
			ogx = group.x0; ogy = group.y0;
			bg_b = group.wait_bmp(thread);
			if(isInterrupted()) return;
			if(bg_b != null) {
				SystemClock.sleep((int) (Math.random()*100));
				synchronized(bg_b) {
					Bitmap.Config c = bg_b.getConfig();
					bg_b = bg_b.copy(c, false);
				}
			}
			// Without group pixels there is nothing to fill, so the render stops and nothing is
			// published.
			if(bg_b == null || isInterrupted()) return;
		}
		
		String outlines = null;
		// Outlines are given in shape-local coordinates. Setting stroke_width to 0 overwrites the
		// field, so later renders and state also see no stroke.
		if(grad != null && grad.needOutlines()) {
			outlines = get_outlines(x0, y0);						
			stroke_width = 0;
		}
		if(stroke_width > 0) {
			// The outline is translated so the box's top-left is (0, 0), then every edge,
			// including the closing edge from the last point back to the first, goes into a grid
			// hash. The cell size is stroke_width / 2 + 1, for example 6 for a 10-pixel stroke.
			ArrayList<PointF> poly_a = opolySel == null ? bbox2pts() : opolySel.pts;
			ArrayList<PointF> spts = new ArrayList<PointF> ();
			for (PointF pp : poly_a) {
				float x2 = pp.x - x0, y2 = pp.y - y0;
				spts.add(new PointF(x2,y2));
			}


			float ox = tw, oy = th;
			int   hash_sz = (int)(stroke_width/2.f + 1);
			
			GridHash hash = new GridHash(ox, oy, hash_sz);
			int N = spts.size();
			for(int i = 0; i < N; i++) {
				PointF a = spts.get(i);
				PointF b = spts.get((i + 1) % N);
				hash.addEdge(a, b, i);
			}
			
			// Moves the outline inward by the stroke width to get the interior. A null result
			// takes the branch below, which fills the whole mask with the interior source and
			// draws no separate outline colour.
			ArrayList<PointF> shr_spts = PolyLib.shrink(p.pts, stroke_width, thread);
			if(shr_spts == null) {

				int tw2 = p.bmp.getWidth();
				int th2 = p.bmp.getHeight();

				// A mask pixel with red 0 is outside the shape. Inside pixels take the group pixel
				// at the same canvas position. Example: p.x0 = 120 and group x0 = 100 give gx1 =
				// 20, so mask column 0 reads group column 20.
				if(bg_b != null) {
					int gx1 = (int)(p.x0-ogx), gy1 = (int)(p.y0-ogy);
					for(int i = 0; i < th2; i++) {
						int k = i + gy1;
						if(isInterrupted()) return;
						for(int j = 0; j < tw2; j++) {
							int l = j + gx1;
							int pix = p.bmp.getPixel(j,i);
							if(Color.red(pix) == 0) continue;
							pix = bg_b.getPixel(l,k);							
							tbmp.setPixel(j, i, pix);
						}
					}	
				} else {
					// Paints the fill colour, or the gradient's base colour, then draws the
					// gradient through the mask.
					pt.setColor(grad == null ? bg : grad.bg);
					FilterView.drawPoly(canvas, pt, p.pts, p.x0, p.y0);
					if(grad != null) {
						pt.setXfermode(null);
						if(isInterrupted()) return;
						grad.set_bm(tw2, th2, outlines);
						grad.draw(fv.act, canvas, p.bmp, 0,0);
					}
				}
			}
			else {
				if(isInterrupted()) return;
				// The full polygon is painted in the stroke colour first, and the interior is then
				// painted over it. SRC mode makes the interior replace the stroke pixels, alpha
				// included, so only a ring of stroke width is left.
				FilterView.drawPoly(canvas, pt, p.pts, p.x0, p.y0);
				if(isInterrupted()) return;
				pt.setXfermode(new PorterDuffXfermode (android.graphics.PorterDuff.Mode.SRC)); 
				pt.setColor(bg);
				
				// bitmap of the outline shrunk by the stroke width, i.e. the interior
				PolySel pp = new PolySel(fv);
				pp.pts = shr_spts;
				pp.gen_bmp();
				int tw2 = pp.bmp.getWidth();
				int th2 = pp.bmp.getHeight();
				// Offset of the interior mask inside the outer mask. Example: p.x0 = 50 and pp.x0
				// = 56.3 give dx = 6.
				int dx = Math.round(pp.x0-p.x0), dy = Math.round(pp.y0-p.y0);			
				if(bg_b != null) {
					// Interior pixels are copied from the group bitmap at the interior's canvas
					// position, relative to the group origin.
					int g_x = (int)(pp.x0-ogx), g_y = (int)(pp.y0-ogy);  // gradient x, y
					for(int i = 0; i < th2; i++) {
						if(isInterrupted()) return;
						int k = i + g_y;
						for(int j = 0; j < tw2; j++) {
							int l = j + g_x;
							int pix = pp.bmp.getPixel(j,i);
							if(Color.red(pix) == 0) continue;
							pix = bg_b.getPixel(l,k);							
							tbmp.setPixel(j + dx, i + dy, pix);
						}															
					}				
				} else { // non-group
					// Lays the gradient's base colour over the interior pixels, then draws the
					// gradient through the interior mask at the same offset.
					if(grad != null) {
						pt.setXfermode(null);
						for(int i = 0; i < th2; i++) {
							if(isInterrupted()) return;
							for(int j = 0; j < tw2; j++) {
								int pix = pp.bmp.getPixel(j,i);
								if(Color.red(pix) == 0) continue;
								tbmp.setPixel(dx + j, dy + i, grad.bg); 
							}
						}

						String outlines2 = get_outlines(x0, y0);						
						grad.set_bm(tw2, th2, outlines2);
						grad.draw(fv.act, canvas, pp.bmp, dx,dy);

					} else
						FilterView.drawPoly(canvas, pt, shr_spts, p.x0, p.y0);
				}
				// Each hole is grown by the stroke width and painted in the stroke colour. The
				// hole itself is cleared to transparent later in gen_, so only a stroke ring
				// around it remains. If grow returns null, that hole's ring is skipped.
				pt.setColor(color);
				if(holes != null) {
					for (PolySel hole : holes) {
						if(isInterrupted()) return;
						ArrayList<PointF> pts = PolyLib.grow(hole.pts, stroke_width, thread);
						if(pts == null) continue;
						
						ArrayList<PointF> spts2 = new ArrayList<PointF>();
						for (PointF hpt : hole.pts) {
							float xx2 = hpt.x - x0, yy2 = hpt.y - y0;
							spts2.add(new PointF(xx2, yy2));
						}
						GridHash h2 = null;
						// The hole edge hash is only built for fhtype above 1. For type 1,
						// proc_lines gets a null hash.
						if(fhtype > 1) {
							hash_sz = (int)(stroke_width/2.f + 1);
							h2 = new GridHash(ox, oy, hash_sz);
							N = spts2.size();
							for(int i = 0; i < N; i++) {
								PointF a = spts2.get(i);
								PointF b = spts2.get((i + 1) % N);
								h2.addEdge(a, b, i);
							}
						}
						FilterView.drawPoly(canvas, pt, pts, p.x0, p.y0);						
						if(fhtype > 0) {
							float t = stroke_width;
							FreeHand.proc_lines(fhtype, tbmp, h2, spts2, thread, (byte)t, (byte)t, true, bg, text_ch);
						}
					} //for
				} //if(holes != null) 
			}// if(shr_spts == null), 
			
			// Runs the edge effect along the outer outline, using the edge hash built above.
			if(fhtype > 0) {
				float t = stroke_width;
				FreeHand.proc_lines(fhtype, tbmp, hash, spts, thread, (byte)t, (byte)t, true, bg, text_ch);					
			}

		}// if(stroke_width > 0)
		else {						
		
			// With no stroke, the whole mask is filled from one source: the group bitmap, then the
			// gradient, then the plain fill colour.
			int tw2 = p.bmp.getWidth();
			int th2 = p.bmp.getHeight();

			if(bg_b != null) {
				int gx1 = (int)(p.x0-ogx), gy1 = (int)(p.y0-ogy);
				int bg_w = bg_b.getWidth(), bg_h = bg_b.getHeight();
				for(int i = 0; i < th2; i++) {
					int k = i + gy1;
					for(int j = 0; j < tw2; j++) {
						if(thread.isInterrupted()) return;
						int l = j + gx1; // don't wrap around
						int pix = p.bmp.getPixel(j,i);
						if(Color.red(pix) == 0) continue;
						// Column and row are clamped to the last pixel of the group bitmap. Parts
						// of the shape past the group's right or bottom edge repeat the edge pixel
						// instead of reading past the end.
						if(l >= bg_w) l = bg_w - 1;
						if(k >= bg_h) k = bg_h - 1;
						pix = bg_b.getPixel(l,k);							
						tbmp.setPixel(j, i, pix);
					}
				}}
 			else if(grad != null) {
				for(int i = 0; i < th2; i++) {
					if(thread.isInterrupted()) return;
					for(int j = 0; j < tw2; j++) {
						int pix = p.bmp.getPixel(j,i);
						if(Color.red(pix) == 0) continue;
						tbmp.setPixel(j, i, grad.bg); 
					}
				}

				grad.set_bm(tw2, th2, outlines);
				grad.draw(fv.act, canvas, p.bmp, 0,0);

			} else {
				// Plain fill, with antialiasing off.
				pt.setColor(bg);
				pt.setStyle(Paint.Style.FILL);
				pt.setAntiAlias(false);
				FilterView.drawPoly(canvas, pt, p.pts, p.x0, p.y0);
			}					
			
		}//no shrink or paint
		if(isInterrupted()) return;
		
		// Clears each hole's mask area to transparent in tbmp, after the fill and rings are drawn.
		if(holes != null) {
			for (PolySel pp : holes) {
				if(isInterrupted()) return;
				int pw = PolySel.snap(pp.w);
				int ph = PolySel.snap(pp.h);

				// Limits are in hole-mask coordinates. A hole running past the shape's right or
				// bottom edge is cut at that edge.
				if(pp.y1 > y1) ph = (int)(y1 - pp.y0);
				if(pp.x1 > x1) pw = (int)(x1 - pp.x0);

				Bitmap bb = pp.bmp;
				int di = 0, dj = 0;
				int sx = Math.round(pp.x0-x0), sy = Math.round(pp.y0-y0);
				// A hole starting left of or above the shape skips those columns or rows and
				// shifts back by the same amount. Example: x0 = 100 and hole x0 = 95 give di = 5
				// and sx = -5, so hole column 5 writes tbmp column 0.
				if(pp.x0 < x0) { di = (int)(x0 - pp.x0); sx = -di; }
				if(pp.y0 < y0) { dj = (int)(y0 - pp.y0); sy = -dj; }
				// clear the hole region to transparent
				for(int i = dj; i < ph; i++) {
					for(int j = di; j < pw; j++) {
						int pix = bb.getPixel(j,i);
						int red = Color.red(pix);
						if(isInterrupted()) return;
						if(red == 0) continue;
						tbmp.setPixel(j + sx, i + sy, Color.TRANSPARENT);
					}}

			}
		}
		if(isInterrupted()) return;
		
		// Edge Glow
		if(glowW != 0) {
			ArrayList<PointF> spts;
			if(opolySel == null) {
				spts = bbox2pts();
			}
			else
				spts = opolySel.pts;

			gen_glbbox();
			int  gw   = (int)glbbox.width();
			int  gh   = (int)glbbox.height();
			int  hsize = glowW;
			GridHash hash = new GridHash(gw, gh, hsize);
			Bitmap 	 bs = Bitmap.createBitmap(gw,gh,Bitmap.Config.ARGB_8888);
			Canvas 	 cs = new Canvas(bs);
			// These locals hide the fields and hold the glow box's top-left. this.x0 is named
			// explicitly below when the field is meant.
			int x0 = (int)glbbox.left, y0 = (int)glbbox.top;
			int N = spts.size();
			ArrayList<PointF> spts2 = new ArrayList<PointF> ();
			for (PointF pp : spts) {
				float x2 = pp.x - x0, y2 = pp.y - y0;
				spts2.add(new PointF(x2, y2));
				if(isInterrupted()) return;
			}

			for(int i = 0; i < N; i++) {
				if(isInterrupted()) return;
				PointF a0 = spts2.get(i);
				PointF a1 = spts2.get((i + 1) % N);
				hash.addEdge(a0, a1, i);
			}
			
			if(holes != null) {
				for (PolySel hp : holes) {
					ArrayList<PointF> spts3 = new ArrayList<PointF> ();
					spts = hp.pts;
					N = spts.size();
					if(isInterrupted()) return;
					for (PointF pp : spts) {
						if(isInterrupted()) return;
						float x2 = pp.x - x0, y2 = pp.y - y0;
						spts3.add(new PointF(x2, y2));
					}
					for(int i = 0; i < N; i++) {
						if(isInterrupted()) return;
						PointF a0 = spts3.get(i);
						PointF a1 = spts3.get((i + 1) % N);
						hash.addEdge(a0, a1, i);
					}
				}				
			}

			// Places the shape render at its offset inside the glow bitmap. SRC mode copies alpha
			// exactly, so transparent pixels stay transparent.
			float xx2 = this.x0 - glbbox.left, yy2 = this.y0 - glbbox.top;
			pt.setXfermode(new PorterDuffXfermode (PorterDuff.Mode.SRC)); 			
			pt.setAntiAlias(false);
			Canvas canvas2 = new Canvas(bs);
			canvas2.drawBitmap(tbmp, xx2,yy2, pt);

			// each worker thread handles every cpuN-th row
			byte  cpuN = fv.act.cpuN;
			Bitmap[] mtb = new Bitmap[cpuN];
			Thread[] threads = new Thread[cpuN];
			int  m = glowW*glowW;
			for(int i = 0; i < cpuN && !this.thread.isInterrupted(); i++) {
				final int fi = i;
				mtb[i] = bs.copy(bs.getConfig(), false);
				threads[i] = new Thread( 
						() -> {
							Paint gp = new Paint();
							Bitmap mt = mtb[fi];
							for(int ii = fi; ii < gh; ii += cpuN) {
								for(int j = 0; j < gw; j++) {
									if(threads[fi].isInterrupted()) return;
									int pix = mt.getPixel(j,ii);
									int ac  = Color.alpha(pix);
									// For each transparent pixel, the squared distance to the
									// nearest edge in range is found, and negative results are
									// ignored. Pixels with no edge found, or farther than glowW
									// (more than m = glowW² squared), get no glow.
									if(ac <= 0) {
										double v = Integer.MAX_VALUE;
										for(GridHash.Edge e : hash.find(j, ii, glowW)) {
											if(threads[fi].isInterrupted()) return;
											PointF a0 = e.a, a1 = e.b;
											double r = FreeHand.dotLineDist2(a0.x, a0.y, a1.x, a1.y, j, ii, (byte)3);
											if(r < 0) continue;
											if(v - r > 0)
												v = r;
										}
										if(v < 0 || v > m) continue;
										if(threads[fi].isInterrupted()) return;
										v = (float)Math.sqrt(v);
										double k = glowW;
										// Alpha falls off linearly with distance. Example: glow
										// alpha 255, glowW 8 and distance 2 give 255 × 0.75 + 0.5
										// = 191.75, stored as 191, then clamped to 0–255.
										int AA = (int)(Color.alpha(glowColor) * (1 - (v/k)) + .5);
										if(AA > 0xFF) AA = 0xFF;
										if(AA < 0)    AA = 0;
										gp.setARGB(AA, Color.red(glowColor), 
												Color.green(glowColor), Color.blue(glowColor));
										cs.drawPoint(j, ii, gp);
									}
								}
							}
						}
						);
				threads[fi].start();
			}

			// If the render thread is interrupted while joining a worker, the join throws. The
			// remaining workers are then interrupted and joined, and the render returns without
			// publishing.
			boolean canceled = false;
			for(int i = 0; i < cpuN; i++) {
				if(threads[i] == null) continue;
				if(!threads[i].isAlive()) continue;
				try {			
					threads[i].join();
				} catch (Exception e) {
					canceled = true;
					break;
				}
			}
			
			if(canceled) {
				for(int i = 0; i < cpuN; i++) {
					if(threads[i] == null) continue;
					if(!threads[i].isAlive()) continue;
					threads[i].interrupt();
					try{ threads[i].join(); } 
					catch (InterruptedException e) {}
				}
				return;
			}

			// From here on, the published bitmap is the glow bitmap, drawn at glbbox's top-left.
			tbmp = bs;
		} 		
		else
			glbbox = null;

		// Canvas hole: the chess_grid drawable is scaled to the snapped box size. For polygons,
		// pixels outside the mask become transparent and pixels inside are painted in the fill
		// colour. For rectangles, the whole area is painted.
		if((flags & FLAG_CanvasHole) != 0) {

			Bitmap bim = BitmapFactory.decodeResource(fv.act.getResources(), R.drawable.chess_grid);
			int bw = PolySel.snap(w);
			int bh = PolySel.snap(h);
			eraser_bmp_tmp = Bitmap.createScaledBitmap(bim, bw, bh, false);
			eraser_bmp_tmp.setHasAlpha(true);
			Canvas canvas3 = new Canvas(eraser_bmp_tmp);
			
			if(opolySel != null) {
				Bitmap bmp = opolySel.bmp;
				for(int i = 0; i < bh; i++) {
					if(isInterrupted()) return;
					for(int j = 0; j < bw; j++) {
						int pix = bmp.getPixel(j,i);
						if(Color.red(pix) == 0) 
							eraser_bmp_tmp.setPixel(j,i,Color.TRANSPARENT);
						else {
							pt.setColor(bg);
							canvas3.drawPoint(j, i, pt);
						}
					}
				}
			}
			else { // rect
				pt.setColor(bg);
				canvas3.drawRect(0,0,bw,bh, pt);
			}
		} else {
			eraser_bmp_tmp = null;
		}			
		
		if(isInterrupted()) return;

		// The finished bitmaps are swapped in on the UI thread. An old bitmap is recycled only if
		// it is not the new one. Then the group is told this member is done, or the linked stamp
		// is regenerated, and the view is invalidated. The group copy bg_b is not used by the
		// runnable, so it can be recycled right away.
		final Bitmap new_bmp = tbmp, new_eraser_bmp = eraser_bmp_tmp;
		fv.act.runOnUiThread( 			
			() -> {
				if(poly_bmp != null && new_bmp != poly_bmp)
					poly_bmp.recycle();
				poly_bmp = new_bmp;

				if(group != null) {
					group.checkComplete(this);
				}
				else if(obj != null) {
					((ImageStamp)obj).gen();
				}

				if(eraser_bmp != null && eraser_bmp != new_eraser_bmp)
					eraser_bmp.recycle();

				eraser_bmp = new_eraser_bmp;
				
				fv.invalidate();
			});			

		if(bg_b != null)
			bg_b.recycle();
	}

	void set_color_bg_stroke(int c, int f, short p, Gradient gg, byte t, byte pm
			, int pc, int flags) { 	
		// Negative widths become 0, and a canvas hole always turns the glow off. When no render is
		// needed, a linked ImageStamp is regenerated here. onClickRectSel calls gen right after
		// this method.
		if(p < 0) p = 0;
		if((flags & FLAG_CanvasHole) != 0) pm = 0;
		color= c;
		stroke_width = p;
		bg = f;
		grad = gg;
		fhtype = t;
		glowW = pm;
		glowColor = pc;
		this.flags = flags;
		if(!need_gen() && obj != null) {
			((ImageStamp)obj).gen();
		}
		fv.invalidate();		
	}
	
	
	///////////////////////////////////////events///////////////////////////////////////////
	static void rect_cp(RectF r1, RectF r2) {
		// Copies all four edges of r2 into r1.
		r1.left = r2.left;
		r1.right = r2.right;
		r1.bottom = r2.bottom;
		r1.top  = r2.top;		
	}

	/**
	 * Fallback drawing used before any render exists. It shrinks the caller's r in place by c on
	 * each side and fills it, then draws four stroke strips of width c. Example: r from 0 to 100
	 * with c = 10 gives an inner area of 10–90; the left strip spans x 0–10 and y 10–90, and the
	 * top strip spans x 0–100 and y 0–10.
	 */
	void drawRect(Canvas g, RectF r, float c) { 
		Paint pt = new Paint();
		r.left += c; r.right -= c; r.top += c; r.bottom -= c;
		pt.setColor(bg);
		pt.setStyle(Paint.Style.FILL);
		g.drawRect(r, pt);
		
		RectF rtg = new RectF();
		pt.setColor(color);
		pt.setStyle(Paint.Style.FILL);
		
		rect_cp(rtg, r);
		rtg.left   = r.left-c; rtg.right = r.left;
		g.drawRect(rtg,pt);
		rtg.left   = r.right; rtg.right = r.right+c;
		g.drawRect(rtg,pt);
		rtg.left   = r.left-c; rtg.right = r.right+c;
		rtg.top    = r.top-c;  rtg.bottom = r.top;
		g.drawRect(rtg,pt);
		rtg.top  = r.bottom;   rtg.bottom = r.bottom+c;
		g.drawRect(rtg,pt);		
	}

	/**
	 * mx and my are subtracted from every canvas position. The rendered bitmap is drawn when
	 * present, and drawRect is used otherwise.
	 */
	void drawRectRaw(Canvas g,float mx, float my) {
		Paint pt = new Paint();	

		if(poly_bmp != null) {
			if(poly_bmp != null) {
				if(glbbox == null) 
					g.drawBitmap(poly_bmp,x0-mx, y0-my, pt);
				else
					g.drawBitmap(poly_bmp, glbbox.left-mx, glbbox.top-my, pt);
			}
		} else {	
			drawRect(g, new RectF(x0-mx, y0-my, 
					x1-mx, y1-my), stroke_width); 
		}
	}

	/**
	 * Tab-separated line. The poly3 form holds the colour, fill, stroke, z, fhtype, glowW, glow
	 * colour and hex flags, followed by the polygon string. The r3 form puts x0, y0, w and h
	 * before the same fields.
	 */
	String state(boolean hex) {
		if(opolySel != null)
			return String.format(POLY3 + "\t%s\t%s\t%s\t%d\t%d\t%d\t%s\t%x", 
				Text.colorStr(color), Text.colorStr(bg), 
				fstr(stroke_width,hex), z, fhtype, glowW, Text.colorStr(glowColor), flags)
				+ opolySel.gen_Poly_str(hex);
		else
			return String.format(RECT3 + "\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%d\t%d\t%d\t%s\t%x",
				fstr(x0,hex), fstr(y0,hex), fstr(w,hex), fstr(h,hex), 
				Text.colorStr(color), Text.colorStr(bg), 
				fstr(stroke_width,hex), z, fhtype, glowW, Text.colorStr(glowColor), flags);
	}
	static short toshort(String s) {
		return LoadState.toshort(s);
	}
	static float tofloat(String s) {
		return LoadState.tofloat(s);
	}
	
	/**
	 * Field indices match state. For the r forms, a[1] to a[4] are the geometry, a[5] and a[6] the
	 * colours, a[7] the stroke, a[8] z, a[9] to a[11] the effect and glow, and a[12] the flags.
	 * Forms without those fields default to no effect, no glow, opaque red glow and no flags. The
	 * polygon string starts after 5, 8 or 9 header fields.
	 */
	static MRect parseState(ArrayList<Obj> list, int n, FilterView v, 
			String[] a, boolean gen, boolean fvb) {
		JpgEditActivity act = v.act;
		MRect box = null;
		String type = a[0];
		
		if (type.equals(POLY) || type.equals(POLY2) || type.equals(POLY3)) {
			boolean poly2 = type.equals(POLY2);
			boolean poly3 = type.equals(POLY3);

			PolySel p_sel = new PolySel(v);
			PolySel.add_Poly_str(v, p_sel, a, !poly3 ? (poly2 ? 8 : 5) : 9, fvb);

			byte fhtype = 0, glowW = 0;
			int glowColor = 0xFFFF0000;
			if(poly2 || poly3) {
				fhtype = LoadState.tobyte(a[5]);
				glowW  = LoadState.tobyte(a[6]);
				glowColor = LoadState.parseColor(a[7]);
			}
            int flags = 0;
            if(poly3)
                flags = LoadState.hexToInt(a[8]);
			// The addPolySel overload without a PolySel argument takes its polygon from
			// v.getSelectedPurePolySel(), so the parsed polygon is selected first.
			v.selected_obj = p_sel;
			box = MRect.addPolySel(v, list, n, LoadState.parseColor(a[1]), 
					LoadState.parseColor(a[2]), LoadState.todim(act, a[3], fvb), 
					toshort(a[4]), gen, fhtype, glowW, glowColor, flags);

		}  else {
			byte fhtype = 0, glowW = 0;
			int glowColor = 0xFFFF0000;
			if(type.equals("r2") || type.equals("r3")) {
				fhtype = LoadState.tobyte(a[9]);
				glowW  = LoadState.tobyte(a[10]);
				glowColor = LoadState.parseColor(a[11]);
			}	
            int flags = 0;
            if(type.equals("r3"))
                flags = LoadState.hexToInt(a[12]);

            box = MRect.add(v, list, n, LoadState.todim(act, a[1], fvb), 
                    LoadState.todim(act, a[2], fvb), LoadState.todim(act, a[3], fvb), 
                    LoadState.todim(act, a[4], fvb), LoadState.parseColor(a[5]), 
                    LoadState.parseColor(a[6]), LoadState.todim(act, a[7], fvb), 
                    toshort(a[8]), fhtype, glowW, glowColor, flags);
		}
		
		return box;
	}
	
	void flipLeftRight() { 
		// Only polygon shapes flip. The render is stopped before the points change, and a new one
		// is started afterwards.
		if(opolySel == null) return;
		stop_thread("flip");
		opolySel.flipLeftRight();
		gen("flipLeftRight");
	}
	void flipUpDown() { 
		if(opolySel == null) return;
		stop_thread("flip");
		opolySel.flipUpDown();
		gen("flipUpDown");
	}
	///////////////////////////////////////utility///////////////////////////////////////////
	boolean rotate(short r, float x, float y) {
		rectObjRotate(r,x,y);
		return true;
		
	}
	
	void rotate(short r) {
		rectObjRotate(r);		
	}
	
	///////////////////////////////////////utility///////////////////////////////////////////
	
	void set(float x, float y, float w, float h, boolean gen) {
		// Width and height are at least 1. An unchanged size is handled as a plain move, with no
		// new render.
		if(w < 1) w = 1;
		if(h < 1) h = 1;
		if(w == this.w && h == this.h) {
			move(x, y, false);
			return;
		}
		stop_thread("MRect set");
		super.set(x,y,w,h, true);
		// The polygon's resulting box is copied back into this shape's bounds. For a plain
		// rectangle, a render starts only when gen is true.
		if(opolySel != null) {
			opolySel.set(x, y, w, h, gen);
			x0 = opolySel.x0; y0 = opolySel.y0;
			x1 = opolySel.x1; y1 = opolySel.y1;
			this.w = opolySel.w; this.h = opolySel.h;
		}
		else if(gen)
			gen("MRect set");
	}

	static void showDialog(JpgEditActivity act, int mode, int mid, int pid) {
		// The target is the selected rectangle or oval. For a group, it is the group's first
		// member, along with the group's gradient. The method returns when there is no target and
		// no group gradient.
		MRect rect = act.selected_rect();
		Oval  oval = act.selected_oval();
		boolean sel_grp = act.selected_type(TypeGroup);
		Gradient group_grad = null;
		if(sel_grp) {
			Group grp = (Group)act.filterView.selected_obj;
			if(grp.grad != null) group_grad = grp.grad;
			Obj obj = grp.objs.get(0); // first obj
			if(obj.type == TypeMRect) { 
				rect = (MRect)obj;
			}
			else if(obj.type == TypeOval) { 
				oval = (Oval)obj;
			}
		}

		if(rect == null && oval == null && group_grad == null) return;
		int ow = (int)act.filterView.selected_obj.w; 
		int oh = (int)act.filterView.selected_obj.h;
		// Sizes are at least 1 before they are passed to the gradient menu.
		if(ow <= 0) ow = 1; if(oh <= 0) oh = 1;

		if(rect != null) {
			act.dialog_color = rect.color;
			act.dialog_rect_bg = rect.bg;
			act.dialog_stroke_width = (byte)rect.stroke_width;
			if(group_grad == null) group_grad = rect.grad;
		}
		else if(oval != null) {
			act.dialog_color = oval.color;
			act.dialog_rect_bg = oval.bg;
			act.dialog_stroke_width = (byte)oval.stroke_width;
			if(group_grad == null) group_grad = oval.grad;
		}
		else {
			// With no shape, the dialog starts from the saved defaults.
			act.dialog_color = act.def.rect_color;
			act.dialog_rect_bg = act.def.rect_bg;
			act.dialog_stroke_width = act.def.rect_strokeWidth;			
		}
		act.dialog = new Dialog(act, android.R.style.Theme_Holo_Dialog);
		act.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater factory = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout)factory.inflate(R.layout.rect_sel, null);
		
		final Spinner spLw = layout.findViewById(R.id.spinnerLineWidth);
		Settings.set_spinner_val(act, spLw, R.array.OutlineStrokeWidth, act.dialog_stroke_width);		
		
		act.color_sel = new ColorSel(act,JpgEditActivity.REQ_COLOR,false);
		LinearLayout top = layout.findViewById(R.id.llColor);
		top.addView(act.color_sel.top);
		CheckBox cb_CH = layout.findViewById(R.id.checkBoxCanvasHole);

		final Spinner spinnerType = layout.findViewById(R.id.spinnerType);
		if(spinnerType != null) {
			if(rect != null)
				spinnerType.setSelection(rect.fhtype);
			if(oval != null)
				spinnerType.setSelection(oval.fhtype);
		}
		ColorSel cs_bg = act.color_sel_bg = new ColorSel(act, JpgEditActivity.REQ_COLOR_BG, true);
		LinearLayout llbg = layout.findViewById(R.id.ll_bg);
		llbg.addView(cs_bg.top);

		final LinearLayout llGradientRow = layout.findViewById(R.id.llGradientRow);
		int gradient_fg = act.def.gradient_fg;
		Gradient.genMRectMenu(act,llGradientRow,gradient_fg,mid,group_grad,ow,oh);
		act.color_sel_glow = new ColorSel(act, JpgEditActivity.REQ_COLOR_GLOW, false);
		LinearLayout llGlowColor = layout.findViewById(R.id.llGlowColor);
		llGlowColor.addView(act.color_sel_glow.top);
		
		act.color_sel_bg.setOnClickListener(new ColorSel.OnClickListener() {
			public void onClick(int color) {
				Gradient.set_bg(act, llGradientRow, color);
			}
		},false);

		Spinner spinnerGlow = layout.findViewById(R.id.spinnerGlow);
		boolean is_glb = false;
		if(rect != null) {
			Settings.set_spinner_val(act, spinnerGlow, R.array.glowPixW, rect.glowW);
			is_glb = (rect.flags & FLAG_CanvasHole) != 0;
			act.color_sel_glow.set_current(rect.glowColor);
		}
		if(oval != null) {
			Settings.set_spinner_val(act, spinnerGlow, R.array.glowPixW, oval.glowW);
			is_glb = (oval.flags & FLAG_CanvasHole) != 0;
			act.color_sel_glow.set_current(oval.glowColor);
		}
		cb_CH.setChecked(is_glb);

		Util.set_vi(act.color_sel_glow.top, rect != null && rect.glowW > 0 && !is_glb);
		spLw.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long itemID) 
			{ JpgEditActivity.set_vi(act.color_sel.top, pos > 0 && !cb_CH.isChecked());
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});	
		spinnerGlow.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long itemID) 
			{ Util.set_vi(act.color_sel_glow.top, pos > 0 && !cb_CH.isChecked());
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});	

		act.dialog.setContentView(layout);
		act.dialog.show();

		act.color_sel.set_current(act.dialog_color);
		if(group_grad != null) 
			act.color_sel_bg.set_current(group_grad.bg);
		else
			act.color_sel_bg.set_current(act.dialog_rect_bg);

		LinearLayout llLineWidth = layout.findViewById(R.id.llLineWidth);
		TextView tvGlowPixel = layout.findViewById(R.id.textViewGlow);
		
		// A checked canvas-hole box hides the gradient, colour, stroke and glow controls. The
		// stroke and glow colour pickers show only when their width spinner is past its first
		// item.
		Util.set_vi(llGradientRow, !is_glb);
		Util.set_vi(top, !is_glb);
		Util.set_vi(llLineWidth, !is_glb);
		Util.set_vi(tvGlowPixel, !is_glb);
		Util.set_vi(spinnerGlow, !is_glb);
		Util.set_vi(act.color_sel.top, !is_glb && spLw.getSelectedItemPosition() > 0);
		Util.set_vi(act.color_sel_glow.top, !is_glb && spinnerGlow.getSelectedItemPosition() > 0);

		cb_CH.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Util.set_vi(llGradientRow, !isChecked);
						Util.set_vi(top, !isChecked);
						Util.set_vi(llLineWidth, !isChecked);
						Util.set_vi(tvGlowPixel, !isChecked);
						Util.set_vi(spinnerGlow, !isChecked);
						Util.set_vi(act.color_sel.top, !isChecked && spLw.getSelectedItemPosition() > 0);
						Util.set_vi(act.color_sel_glow.top, !isChecked && spinnerGlow.getSelectedItemPosition() > 0);
					}
				}
				);
		Line.dialogMaxBottom(act.dialog);
	}

	public static void onClickRectSel(JpgEditActivity act,View v) {
		LinearLayout llGradRow;

		switch(v.getId()) {		
		// OK reads every control, applies the values, and then falls through into the Cancel case
		// to close the dialog. Unknown ids return before the gradient menu threads are stopped.
		case R.id.buttonOK:	  {
			act.get_line_width();
			act.dialog_color = act.color_sel.get_selected_color();
			act.dialog_rect_bg = act.color_sel_bg.get_selected_color();

			llGradRow = act.dialog.findViewById(R.id.llGradientRow);
			Gradient gg = Gradient.getSelctedGradient(llGradRow);

			Spinner spinnerType = act.dialog.findViewById(R.id.spinnerType);
			int flags = 0;
			CheckBox cb = act.dialog.findViewById(R.id.checkBoxCanvasHole);
			if(cb.isChecked()) {
				flags = FLAG_CanvasHole;
				act.out_png = true;
			}
			
			byte fhtype = 0, glowW = 0;
			if(spinnerType != null) {
				fhtype = (byte)spinnerType.getSelectedItemPosition();
			}
			
			Spinner spinnerGlow = act.dialog.findViewById(R.id.spinnerGlow);
			if(spinnerGlow != null) {
				glowW = (byte)Settings.get_spinner_val(act, spinnerGlow, R.array.glowPixW);
			}
			JpgEditDef def = act.def;
			int rectGlowColor = def.rectGlowColor;
			if(act.color_sel_glow != null)
				rectGlowColor = act.color_sel_glow.get_selected_color();

			Obj oobj = act.filterView.selected_obj;
			Obj sobj = act.get_sel_list1();
			
			// The group's render is stopped before its gradient is replaced.
			if(oobj != null && oobj.type == TypeGroup) {
				Group grp = (Group)act.filterView.selected_obj;
				if(grp.thread != null) 
					grp.stop_thread("MRect a");
				grp.grad = gg;
			}
			
			if(sobj != null) {
	            // If the first selected object is not a rectangle or oval, only the defaults are
	            // updated.
	            if(sobj.type != TypeMRect && sobj.type != TypeOval) {
	                def.rect_strokeWidth = act.dialog_stroke_width;
	                def.rect_color = act.dialog_color;
	                def.rect_bg = act.dialog_rect_bg;
				} else {
					ArrayList<Obj> objs = act.get_sel_list();	
					
					// With a group gradient, a gradient that needs outlines is copied for each
					// member, since each member's outlines differ. Otherwise the group renders the
					// gradient once, and members get no gradient, so groupGrad makes them copy the
					// group's pixels.
					if(oobj != null && oobj.type == TypeGroup
							&& gg != null) {
						Group grp = (Group)act.filterView.selected_obj;
						if(!gg.needOutlines()) {
							grp.grad = gg;
							grp.bg = act.dialog_rect_bg;
							grp.gen("Mrect A");
						}

						for(Obj obj : objs) {
			    			if(obj.type == TypeMRect) {
			    				MRect rect = (MRect)obj;
			    				Gradient g = gg.needOutlines() ? gg.copy(act) : null;
			    				def.rect_color = act.dialog_color;
			    				def.rect_bg = act.dialog_rect_bg;
			    				def.rect_strokeWidth = act.dialog_stroke_width;
			    				def.rectGlowW = glowW;
			    				def.rectGlowColor = rectGlowColor;	    				
			                    rect.set_color_bg_stroke(act.dialog_color, act.dialog_rect_bg,
			                    		act.dialog_stroke_width, g, fhtype, glowW, rectGlowColor, flags);    				
			                    rect.gen("MRect E"); 
			    			} 
			    			else if(obj.type == TypeOval) {
			    				Oval oval = (Oval)obj;
			    				Gradient g = gg.needOutlines() ? gg.copy(act) : null;
			    				def.rect_color = act.dialog_color;
			    				def.rect_bg = act.dialog_rect_bg;
			    				def.rect_strokeWidth = act.dialog_stroke_width;
			    				def.rectGlowW = glowW;
			    				def.rectGlowColor = rectGlowColor;	    				
			    				oval.set_color_bg_stroke(act.dialog_color, act.dialog_rect_bg,
			    						act.dialog_stroke_width, g, fhtype, glowW, rectGlowColor, flags);				
			                    oval.gen("MRect B"); 
			    			}
			    		}  
					}
					else {
						// Outside a group, every rectangle and oval gets the same gradient
						// instance and starts its own render.
						for(Obj obj : objs) {
		                    if(obj.type == TypeMRect) {
		                        MRect rect = (MRect)obj;
		                        def.rect_color = act.dialog_color;
		                        def.rect_bg = act.dialog_rect_bg;
		                        def.rect_strokeWidth = act.dialog_stroke_width;
		                        def.rectGlowW = glowW;
		                        def.rectGlowColor = rectGlowColor;
		                        rect.set_color_bg_stroke(act.dialog_color, act.dialog_rect_bg,
		                                act.dialog_stroke_width, gg, fhtype, glowW, rectGlowColor, flags);
		                        rect.gen("MRect C");
		                    }
		                    else if(obj.type == TypeOval) {
		                        Oval oval = (Oval)obj;
		                        def.rect_color = act.dialog_color;
		                        def.rect_bg = act.dialog_rect_bg;
		                        def.rect_strokeWidth = act.dialog_stroke_width;
		                        def.rectGlowW = glowW;
		                        def.rectGlowColor = rectGlowColor;
		                        oval.set_color_bg_stroke(act.dialog_color, act.dialog_rect_bg,
		                                act.dialog_stroke_width, gg, fhtype, glowW, rectGlowColor, flags);
		                        oval.gen("MRect D");
		                    }
		                }
					}
				}
				
				// The defaults updated above are saved.
				act.checkModified();
				def.save(act);
				act.set_rect_button_color();
			}
		}
		case R.id.buttonCancel:act.dialog.dismiss(); act.dialog = null;
			break;
		default:
			return;
		}
		act.stop_gradientMenuThreads();
	}

	static MRect add(FilterView v, ArrayList<Obj> list, int n, float x, float y, float w, float h, int c, int f, float p
			,short z, byte fhtype, byte pm, int pc, int flags) { 
		// Builds the shape, stores it in the list at index n through LoadState.oset, and selects
		// it.
		MRect rect = new MRect(v, x, y, w, h, c, f, p, z, fhtype, pm, pc, flags);
		LoadState.oset(list,n,rect);
		v.select_obj(rect);
		return rect;
	}
	
	static MRect add(FilterView v,float x, float y, float w, float h, int c, int f, float p
			,short z, byte fhtype, byte pm, int pc, int flags) { 
		
		return add(v, v.objList, -1, x, y, w, h, c, f, p, z, fhtype, pm, pc, flags);
	}
	
	
	static MRect addPolySel(FilterView v, ArrayList<Obj> list, int n, PolySel p, int c, int f
				, float stroke_width, short z, boolean gen, byte fhtype, byte pm, int pc, int flags) {
		// The shape takes over the polygon. The two are linked both ways, the polygon is removed
		// from the view's list and replaced in its group, so only the shape stands for it.
		MRect rect = new MRect(v, p.x0, p.y0, p.w, p.h, c, f, stroke_width, z, fhtype, pm, pc, flags);		
		p.obj = rect;
		rect.opolySel = p;
		v.objList.remove(p);
		rect.opolySel.type = TypePolySel;
		LoadState.oset(list, n, rect);
		if(p.group != null)
			p.group.replace(p, rect);
		if(gen) 
			rect.gen("addPolySel");
		return rect;
	}
	
	static MRect addPolySel(FilterView v, ArrayList<Obj> list, int n, int c, int f
			, float stroke_width, short z, boolean gen, byte fhtype, byte pm, int pc, int flags) {
		return addPolySel(v, list, n, v.getSelectedPurePolySel(), c,f,stroke_width,z,gen, fhtype, pm, pc, flags);
	}

	///////////////////////////////////////utility///////////////////////////////////////////
	
	void onDestory() {
		// Stops any render, then recycles and nulls both published bitmaps, so drawRectRaw falls
		// back to drawRect.
		stop_thread("onDestroy");
		super.onDestory();
		if(poly_bmp != null) {
			poly_bmp.recycle();
			poly_bmp = null;
		}
		if(eraser_bmp != null) {
			eraser_bmp.recycle();
			eraser_bmp = null;
		}
	}

	///////////////////////////////////////override//////////////////////////////////////////////
	
	String get_outlines(float x, float y) {
		if(opolySel != null)
			return opolySel.get_outlines(x, y);
		
		// A plain rectangle gets its outlines from a temporary polygon built from the box corners.
		PolySel p = new PolySel(fv);
		p.pts = bbox2pts();
		return p.get_outlines(x, y);		
	}

	void move(float x, float y, boolean gen) {
		super.move(x, y, gen);
		// Keeps the glow bounds with the shape; they are only recomputed when glow is on.
		if(glbbox != null)
			gen_glbbox();	
	}
	void editPos() {
		// Opens the point editor when a vertex is selected on a polygon not in rect mode.
		// Otherwise it opens the width and height editor.
		if(opolySel != null && !opolySel.rect_mode && opolySel.hasSelected_pt())
			opolySel.editPos();
		else
			EditPos.editPosWH(this);
	}
	///////////////////////////////////////////////////////////////////////////////////////

    String selState() { 
    	// Plain rectangles have no selection state and return an empty string.
    	if(opolySel == null) return "";
    	return opolySel.selState();
    }
	///////////////////////////////////////////////////////////////////////////////////////

}
