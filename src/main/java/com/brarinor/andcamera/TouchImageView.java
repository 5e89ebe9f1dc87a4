package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one bitmap that the user can pinch-zoom, drag and fling. The bitmap is drawn through the
 * mapping view = bitmap * s + (tx, ty), with no rotation; the pt_/rect_/scale_ methods convert
 * between the two spaces, and overlay views of the same size pass their touch coordinates in
 * directly.
 */
public class TouchImageView extends ImageView {

	/**
	 * Told after every change of the zoom or the position: the visible part of the bitmap, as
	 * fractions 0..1 of its width and height.
	 */
	public interface PanningListener {
		void panning(PointF topLeft, PointF bottomRight);
	}
	/**
	 * Told when a horizontal fling asks for the previous or the next file.
	 */
	public interface PrevNextFileListener {
		void prevFile();
		void nextFile();
	}
	/**
	 * Told on a single tap, which asks for the options menu.
	 */
	public interface MenuListener {
		void showMenu();
	}

	static final float ZOOM_STEP = 1.25f;
	static final float MAX_ZOOM = 8f;
	// Lowest zoom, relative to the fit, when allow_smaller_than_screen is set.
	static final float SMALLER_MIN = 0.5f;
	// Zoom of smallerThanView(), relative to the fit.
	static final float SMALLER_VIEW = 0.75f;
	// Margin around the bitmap in cropping mode, so the knobs on its border can be reached.
	static final int CROP_MARGIN_DP = 24;

	/**
	 * How many times smaller the loaded bitmap is than the original image (1 = full size).
	 */
	public int shrink = 1;
	/**
	 * When true, zooming out below the fit is allowed.
	 */
	public boolean allow_smaller_than_screen;

	Bitmap bmp;
	int bmW, bmH;
	// view = bitmap * s + (tx, ty)
	float s = 1, tx, ty;
	final Matrix matrix = new Matrix();
	final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	boolean preserve_scale;
	boolean cropping;
	int crop_margin;
	boolean smaller;
	boolean smaller_pending;
	// A fit asked for before the view had a size; onSizeChanged does it.
	boolean need_fit;

	PanningListener panningListener;
	PrevNextFileListener prevNextFileListener;
	MenuListener menuListener;

	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;
	OverScroller scroller;
	Runnable flingRunnable;
	// Whether the bitmap touched the left or right view edge when the gesture began, and whether
	// a second finger took part in it.
	boolean edge_left_at_down, edge_right_at_down, multi_touch;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scroller = new OverScroller(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (bmp == null)
					return false;
				tx -= distanceX;
				ty -= distanceY;
				update();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (bmp == null)
					return false;
				// A horizontal one-finger fling pages when the bitmap already touched the edge
				// it moves away from (always so when it fits the width).
				if (prevNextFileListener != null && !multi_touch
						&& Math.abs(velocityX) > Math.abs(velocityY)) {
					if (velocityX < 0 && edge_right_at_down) {
						prevNextFileListener.nextFile();
						return true;
					}
					if (velocityX > 0 && edge_left_at_down) {
						prevNextFileListener.prevFile();
						return true;
					}
				}
				start_fling(velocityX, velocityY);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (menuListener != null) {
					menuListener.showMenu();
					return true;
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (!multi_touch)
					performLongClick();
			}
		});
	}

	// ------------------------------------------------------------------ listeners

	void set_PanningListener(PanningListener l) {
		panningListener = l;
	}

	void set_PrevNextFileListener(PrevNextFileListener l) {
		prevNextFileListener = l;
	}

	void set_MenuListener(MenuListener l) {
		menuListener = l;
	}

	// ------------------------------------------------------------------ coordinates

	/** View pixels per bitmap pixel (the zoom). */
	float scale_bmp_iv() {
		return s;
	}

	/** Bitmap pixels per view pixel. */
	float scale_iv_bmp() {
		return 1 / s;
	}

	/** View point to a new bitmap point; not clamped to the bitmap. */
	PointF pt_iv_bmp(float x, float y) {
		return new PointF((x - tx) / s, (y - ty) / s);
	}

	/** Bitmap point to a new view point. */
	PointF pt_bmp_iv(float x, float y) {
		return new PointF(x * s + tx, y * s + ty);
	}

	PointF pt_bmp_iv(PointF p) {
		return pt_bmp_iv(p.x, p.y);
	}

	/** Bitmap rectangle to a new view rectangle. */
	RectF rect_bmp_iv(float l, float t, float r, float b) {
		return new RectF(l * s + tx, t * s + ty, r * s + tx, b * s + ty);
	}

	RectF rect_bmp_iv(RectF r) {
		return rect_bmp_iv(r.left, r.top, r.right, r.bottom);
	}

	/** dp on the screen, in bitmap pixels at the current zoom. */
	float dp2bmp(Context c, int dp) {
		return Util.dp2px(c, dp) * scale_iv_bmp();
	}

	// ------------------------------------------------------------------ bitmap

	/** The bitmap shown (the very object given to setImageBitmap), or null. */
	Bitmap get_bmp() {
		return bmp;
	}

	/**
	 * Shows bm, or nothing for null. A bitmap of the same size as the one before keeps the zoom
	 * and position; any other is fitted to the view.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		stop_fling();
		boolean same = bmp != null && bm != null && bm.getWidth() == bmW && bm.getHeight() == bmH;
		bmp = bm;
		super.setImageBitmap(bm);
		if (bm == null) {
			bmW = bmH = 0;
			notify_panning();
			invalidate();
			return;
		}
		bmW = bm.getWidth();
		bmH = bm.getHeight();
		if (same && !need_fit)
			update();
		else
			fitImageToView();
	}

	/** Loads f within maxMP megapixels, turned upright by its EXIF orientation. */
	void setImageFilePath(Activity act, DIF f, int maxMP) {
		setImageFilePath(act, f, maxMP, true);
	}

	/**
	 * Loads f synchronously within maxMP megapixels (7 when maxMP is not positive) into a mutable
	 * bitmap and shows it fitted; rotate applies the EXIF orientation. shrink becomes the
	 * subsampling factor. On failure nothing is shown and get_bmp() is null.
	 */
	void setImageFilePath(Activity act, DIF f, int maxMP, boolean rotate) {
		int[] sample = new int[1];
		Bitmap bm = decode(act, f, null, mp2pix(maxMP), sample);
		if (rotate)
			bm = rotate_exif(act, bm, f);
		show_loaded(bm, sample[0]);
	}

	/**
	 * The same as setImageFilePath for a content or file Uri from another app.
	 */
	void setImageURI(Uri uri, int maxMP) {
		Context c = getContext();
		int[] sample = new int[1];
		Bitmap bm = decode(c, null, uri, mp2pix(maxMP), sample);
		if (bm != null) {
			InputStream is = null;
			try {
				is = c.getContentResolver().openInputStream(uri);
				if (is != null)
					bm = GalleryActivity.rotate_exif(bm, new ExifInterface(is));
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				close(is);
			}
		}
		show_loaded(bm, sample[0]);
	}

	void show_loaded(Bitmap bm, int sample) {
		if (bm != null && !bm.isMutable()) {
			try {
				Bitmap m = bm.copy(Bitmap.Config.ARGB_8888, true);
				if (m != null) {
					bm.recycle();
					bm = m;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		shrink = (bm == null || sample < 1) ? 1 : sample;
		setImageBitmap(bm);
	}

	static int mp2pix(int maxMP) {
		if (maxMP <= 0)
			maxMP = 7;
		return maxMP * 1000000;
	}

	/**
	 * Decodes f (or uri when f is null) into a new bitmap of at most maxPixels pixels, or returns
	 * null. With rotate, the EXIF orientation is applied. Never throws; safe on worker threads.
	 */
	static Bitmap get_bitmap(Activity act, DIF f, boolean rotate, int maxPixels) {
		Bitmap bm = decode(act, f, null, maxPixels, null);
		if (rotate)
			bm = rotate_exif(act, bm, f);
		return bm;
	}

	/**
	 * bmp turned upright by the EXIF orientation of f; bmp itself when there is none, and null
	 * for null. A turned bitmap replaces bmp, which is recycled.
	 */
	static Bitmap rotate_exif(Activity act, Bitmap bmp, DIF f) {
		if (bmp == null)
			return null;
		try {
			return GalleryActivity.rotate_exif(bmp, DF.getExif(act, f));
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
			return bmp.isRecycled() ? null : bmp;
		}
	}

	static InputStream open(Context c, DIF f, Uri uri) throws IOException {
		if (f != null && f.fi != null)
			return new FileInputStream(f.fi);
		return c.getContentResolver().openInputStream(f != null ? f.Uri() : uri);
	}

	static void close(InputStream is) {
		if (is == null)
			return;
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The smallest power of two that brings w x h to at most maxPixels pixels. For 4000 x 3000
	 * and 7,000,000 it is 2 (2000 x 1500).
	 */
	static int sample_size(int w, int h, long maxPixels) {
		if (maxPixels < 1)
			maxPixels = 1;
		int sample = 1;
		while ((long) ((w + sample - 1) / sample) * ((h + sample - 1) / sample) > maxPixels
				&& sample < (1 << 30))
			sample *= 2;
		return sample;
	}

	/**
	 * Decodes the bounds first, then the pixels subsampled to fit maxPixels, as a mutable
	 * ARGB_8888 bitmap. sample_out[0] receives the factor. null on any failure.
	 */
	static Bitmap decode(Context c, DIF f, Uri uri, int maxPixels, int[] sample_out) {
		InputStream is = null;
		try {
			if (f == null && uri == null)
				return null;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			is = open(c, f, uri);
			if (is == null)
				return null;
			BitmapFactory.decodeStream(is, null, o);
			close(is);
			is = null;
			if (o.outWidth <= 0 || o.outHeight <= 0)
				return null;

			int sample = sample_size(o.outWidth, o.outHeight, maxPixels);
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			o.inMutable = true;
			is = open(c, f, uri);
			if (is == null)
				return null;
			Bitmap bm = BitmapFactory.decodeStream(is, null, o);
			if (bm != null && sample_out != null)
				sample_out[0] = sample;
			return bm;
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			close(is);
		}
	}

	// ------------------------------------------------------------------ zoom limits

	/** The zoom that fits the bitmap into the view less margin on every side. */
	float fit_scale(int margin) {
		float w = getWidth() - 2 * margin, h = getHeight() - 2 * margin;
		if (w < 1 || h < 1) {
			w = getWidth();
			h = getHeight();
		}
		if (bmW <= 0 || bmH <= 0 || w <= 0 || h <= 0)
			return 1;
		return Math.min(w / bmW, h / bmH);
	}

	/** The fit of fitImageToView: with the cropping margin in cropping mode. */
	float home_scale() {
		return fit_scale(cropping ? crop_margin : 0);
	}

	float min_scale() {
		float fit = fit_scale(0);
		float min = fit;
		if (cropping)
			min = Math.min(min, fit_scale(crop_margin));
		if (smaller)
			min = Math.min(min, fit * SMALLER_VIEW);
		if (allow_smaller_than_screen)
			min = Math.min(min, fit * SMALLER_MIN);
		return min;
	}

	float max_scale() {
		return Math.max(Math.max(fit_scale(0) * MAX_ZOOM, MAX_ZOOM), min_scale());
	}

	boolean laid_out() {
		return getWidth() > 0 && getHeight() > 0;
	}

	/**
	 * Keeps the bitmap where it belongs: centred on each axis where it is smaller than the view
	 * (less the margin), otherwise covering the view (up to the margin).
	 */
	void clamp_translation() {
		int m = cropping ? crop_margin : 0;
		tx = clamp_axis(tx, bmW * s, getWidth(), m);
		ty = clamp_axis(ty, bmH * s, getHeight(), m);
	}

	static float clamp_axis(float t, float content, float view, int m) {
		if (content <= view - 2 * m)
			return (view - content) / 2;
		float lo = view - m - content, hi = m;
		if (lo > hi)
			return (view - content) / 2;
		return Math.max(lo, Math.min(hi, t));
	}

	/** Clamps, applies the mapping, redraws and tells the panning listener. */
	void update() {
		if (bmp != null && laid_out())
			clamp_translation();
		matrix.setScale(s, s);
		matrix.postTranslate(tx, ty);
		invalidate();
		notify_panning();
	}

	void notify_panning() {
		if (panningListener == null)
			return;
		if (bmp == null || bmW <= 0 || bmH <= 0 || !laid_out()) {
			panningListener.panning(new PointF(0, 0), new PointF(1, 1));
			return;
		}
		float l = Math.max(0, -tx / s) / bmW;
		float t = Math.max(0, -ty / s) / bmH;
		float r = Math.min(bmW, (getWidth() - tx) / s) / bmW;
		float b = Math.min(bmH, (getHeight() - ty) / s) / bmH;
		panningListener.panning(new PointF(clamp01(l), clamp01(t)), new PointF(clamp01(r), clamp01(b)));
	}

	static float clamp01(float v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	// ------------------------------------------------------------------ zoom and pan

	/** Multiplies the zoom by factor about the view point (fx, fy), within the limits. */
	void zoom(float factor, float fx, float fy) {
		if (bmp == null || !laid_out())
			return;
		float ns = Math.max(min_scale(), Math.min(max_scale(), s * factor));
		float k = ns / s;
		tx = fx - (fx - tx) * k;
		ty = fy - (fy - ty) * k;
		s = ns;
		update();
	}

	void zoomIn() {
		stop_fling();
		zoom(ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
	}

	void zoomOut() {
		stop_fling();
		zoom(1 / ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
	}

	/** Pans by a quarter of the view width: right shows more of the right side. */
	void move_screenLR(boolean right) {
		if (bmp == null)
			return;
		stop_fling();
		float step = getWidth() / 4f;
		tx += right ? -step : step;
		update();
	}

	/** Pans by a quarter of the view height: down shows more of the lower side. */
	void move_screenUD(boolean down) {
		if (bmp == null)
			return;
		stop_fling();
		float step = getHeight() / 4f;
		ty += down ? -step : step;
		update();
	}

	/** Zooms so the whole bitmap fits (with the margin in cropping mode) and centres it. */
	void fitImageToView() {
		if (bmp == null)
			return;
		if (!laid_out()) {
			need_fit = true;
			return;
		}
		need_fit = false;
		stop_fling();
		s = home_scale();
		if (smaller_pending) {
			smaller_pending = false;
			s = fit_scale(0) * SMALLER_VIEW;
		}
		tx = (getWidth() - bmW * s) / 2;
		ty = (getHeight() - bmH * s) / 2;
		update();
	}

	/** Raises the zoom to the minimum for the current view size. */
	void setMinZoom() {
		if (bmp == null || !laid_out())
			return;
		float min = min_scale();
		if (s < min)
			zoom(min / s, getWidth() / 2f, getHeight() / 2f);
		else
			update();
	}

	/** true: a new view size keeps the zoom and the bitmap point at the centre; false: refit. */
	void set_preserve_scale(boolean keep) {
		preserve_scale = keep;
	}

	/**
	 * Shows the whole bitmap with a margin on every side, so handles on its border can be
	 * reached, and allows zooming out to that.
	 */
	void set_for_cropping() {
		cropping = true;
		crop_margin = Util.dp2px(getContext(), CROP_MARGIN_DP);
		fitImageToView();
	}

	/** Shows the bitmap clearly smaller than the view, centred, and allows that zoom. */
	void smallerThanView() {
		smaller = true;
		smaller_pending = true;
		fitImageToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (bmp == null || w <= 0 || h <= 0)
			return;
		if (need_fit || !preserve_scale || oldw <= 0 || oldh <= 0) {
			fitImageToView();
			return;
		}
		// The bitmap point at the old centre goes to the new centre.
		float cx = (oldw / 2f - tx) / s, cy = (oldh / 2f - ty) / s;
		float min = min_scale();
		if (s < min)
			s = min;
		tx = w / 2f - cx * s;
		ty = h / 2f - cy * s;
		update();
	}

	// ------------------------------------------------------------------ touch

	void start_fling(float vx, float vy) {
		if (!laid_out())
			return;
		stop_fling();
		int m = cropping ? crop_margin : 0;
		float cw = bmW * s, ch = bmH * s;
		int minX = (int) Math.min(tx, getWidth() - m - cw), maxX = (int) Math.max(tx, m);
		int minY = (int) Math.min(ty, getHeight() - m - ch), maxY = (int) Math.max(ty, m);
		scroller.fling((int) tx, (int) ty, (int) vx, (int) vy, minX, maxX, minY, maxY);
		flingRunnable = new Runnable() {
			@Override
			public void run() {
				if (flingRunnable != this || bmp == null)
					return;
				if (scroller.computeScrollOffset()) {
					tx = scroller.getCurrX();
					ty = scroller.getCurrY();
					update();
					postOnAnimation(this);
				} else
					flingRunnable = null;
			}
		};
		postOnAnimation(flingRunnable);
	}

	void stop_fling() {
		if (flingRunnable != null) {
			removeCallbacks(flingRunnable);
			flingRunnable = null;
		}
		if (scroller != null)
			scroller.forceFinished(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stop_fling();
				multi_touch = false;
				edge_left_at_down = tx >= -1;
				edge_right_at_down = tx + bmW * s <= getWidth() + 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				multi_touch = true;
				break;
		}
		scaleDetector.onTouchEvent(e);
		gestureDetector.onTouchEvent(e);
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		stop_fling();
		super.onDetachedFromWindow();
	}

	// ------------------------------------------------------------------ drawing

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap is drawn from the object itself each time, so pixels that callers change in
		// place show after invalidate().
		if (bmp == null || bmp.isRecycled())
			return;
		canvas.drawBitmap(bmp, matrix, paint);
	}
}
