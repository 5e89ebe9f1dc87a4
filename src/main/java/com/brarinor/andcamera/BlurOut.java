/*
 * Applies one chosen image effect to the editor's current bitmap on a background worker,
 * optionally keeping polygon areas unchanged. gen() stops any earlier worker and prepares the
 * working bitmap bmp for the effect. It then starts a worker that crops the protected polygons
 * from the original, runs the effect, and scales any bmp result back to full size. The worker
 * pastes the crops back and posts the result to the UI thread, which shows it only if that worker
 * is still the current one. The fields thread and bmp are shared by gen(), the worker, its helper
 * threads and the UI callback. dispBlurAdj() shows a control for the current effect, and each
 * change stores a setting and calls regenAll().
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Random;

/**
 * Holds one effect's settings and the bitmaps and threads of its latest run.
 */
class BlurOut extends Obj {
  /**
   * Compared against the Blur type constants to pick the preparation and processing branch in
   * gen() and the control in dispBlurAdj().
   */
  int      btype;     // blur type
  /**
   * Truncated to the int radius R for the average, old photo, dark grow, dark shrink and smooth
   * effects; the seek bar keeps it between 1 and 11.
   */
  float    blur_level;   // only for avg blur
  /**
   * Passed to pencil sketch and pointillism, and used as the Intensity multiplier; its seek bar
   * maps it onto 0..5.
   */
  float    colorfulness = 1f;
  /**
   * Cast to int and used as the Intensity shift, the Hexagon argument and the ColorReduction color
   * scheme.
   */
  float    sharp_level;
  /**
   * Red, green and blue weights for the grey effect; its state is also written by state().
   */
  ColorAdj colorAdj = new ColorAdj();
  /**
   * Pixel caps for the Fog and Mosaic downscale; gen() reads the entry at index btype.
   */
  int[]    bm_pixMap = {16384, 256 * 1024 * 1};  // resize bitmap to quick calc
  /**
   * Each protected polygon gives a bounding box and mask; the original pixels inside it are pasted
   * back over the effect.
   */
  ArrayList<PolySel> polys;  // if not null, these areas are kept unblurred
  /**
   * Working bitmap shared by gen(), the worker, its helpers and the UI callback; set to null once
   * recycled or handed to the view.
   */
  Bitmap bmp;
  /**
   * Current worker, or null when idle; the UI callback compares against it to drop stale results.
   */
  Thread thread;
  /**
   * Copied from x0, y0, x1 and y1 on the UI thread when a result is shown, so they describe the
   * region the shown image was made for.
   */
  float  ox0, oy0, ox1, oy1;  //generated image's orig x0 y0 x1 y1
  /**
   * Position-to-type table searched by get_menu_by_type().
   */
  static final int[]    menu = {
     -1, 5, 1, 3, 0, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
     20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30
  };

  /**
   * A null list means nothing is protected. The cheap bounding-box test runs before
   * PolySel.inside(), so points far from every polygon never reach the exact test.
   */
  static boolean inside_polys(ArrayList<PolySel> _polys, float x0, float y0) {
    if (_polys == null) return false;
    for (PolySel ps : _polys) {
      if (x0 > ps.x1 || x0 < ps.x0 || y0 > ps.y1 || y0 < ps.y0) continue;
      if (ps.inside(x0, y0)) return true;
    }
    return false;
  }

  /**
   * Tests against this object's own polygons; always false when polys is null.
   */
  private boolean inside_polys(float x0, float y0) {
    return inside_polys(polys, x0, y0);
  }

  /**
   * Linear search; a type not in the table gives 0, the same result as the first entry.
   */
  static int get_menu_by_type(int type) {
    for (int i = 0; i < menu.length; i++) {
      if (menu[i] == type) return i;
    }
    return 0;
  }

  /**
   * The list is kept by reference, and each polygon is flagged as a blur-out protect area of type
   * TypePolySel.
   */
  BlurOut(FilterView fv, int type,
          float blur_level, float colorfulness, float _sharp_level, ArrayList<PolySel> _polys) {
    super(fv, Obj.TypeBlurOut);
    this.btype = type;
    this.blur_level = blur_level;
    this.colorfulness = colorfulness;
    this.sharp_level = _sharp_level;
    if (_polys != null) {
      this.polys = _polys;
      for (PolySel ps : polys) {
        ps.blurOut = true;
        ps.type = Obj.TypePolySel;  // protect area
      }
    }
  }

  /**
   * Returns the part of jpg under polygon idx's bounding box, with pixels outside the mask made
   * transparent. Returns null when the polygon has no points or the crop cannot be made.
   */
  Bitmap mask_poly_to_bmp(Bitmap jpg, int idx) {
    Bitmap rv;
    PolySel p = polys.get(idx);
    if (p.pts == null) return null;
    Bitmap mask = p.bmp;
    int w_bmp = jpg.getWidth(), h_bmp = jpg.getHeight(), w_raw, h_raw;
    w_raw = (int)p.w;     // orig poly rect dimension
    h_raw = (int)p.h;
    int x0 = (int)p.x0;
    int y0 = (int)p.y0;
    // Clamped to the bitmap so createBitmap gets a rectangle inside jpg_bmp. gen() clamps the draw
    // position the same way so the crop lands where it was taken. A cut-off left or top part
    // narrows the crop, and the mask is read from (mx, my), the crop's place in it.
    int mx = 0, my = 0;
    // Example: x0 = -10 and w = 100 give mx = 10, w_raw = 90 and x0 = 0, so mask column 10 lines
    // up with crop column 0.
    if (x0 < 0) { mx = -x0; w_raw += x0; x0 = 0; }
    if (y0 < 0) { my = -y0; h_raw += y0; y0 = 0; }
    if (x0 + w_raw > w_bmp) w_raw = w_bmp - x0;
    if (y0 + h_raw > h_bmp) h_raw = h_bmp - y0;
    try {
      // A null matrix with no filtering is a plain crop. It throws when the clamped width or
      // height is zero or less, for example for a polygon entirely off the bitmap.
      rv = Bitmap.createBitmap(jpg, x0, y0, w_raw, h_raw, null, false);
    } catch (Exception e) {
      Util.msg(fv.act, e);
      return null;
    }
    // Makes the cleared pixels count as transparent, so drawing the crop back in gen() only
    // restores masked pixels.
    rv.setHasAlpha(true);
    if (mask != null) {
      for (int y = 0; y < h_raw; y++) {
        for (int x = 0; x < w_raw; x++) {
          // Only mask pixels with a nonzero red channel keep their original color; all others
          // become fully transparent.
          if (Color.red(mask.getPixel(x + mx, y + my)) == 0) rv.setPixel(x, y, 0);  // show in mask is only (x, y)
        }
      }
    }
    return rv;
  }

  /**
   * Blocks the caller until the worker has ended, so gen() never has two workers writing bmp or
   * jpg_bmp; join failures are ignored.
   */
  void stop_thread() {
    if (thread == null) return;
    thread.interrupt();
    try {
      thread.join();
    } catch (Exception e) {}
    thread = null;
  }

  /**
   * For a worker whose join was interrupted: stops and waits for its helpers, and sets its
   * interrupt again, so it stops before it reads or recycles what they write.
   */
  void stop_helpers(Thread[] threads) {
    for (Thread th : threads) {
      if (th == null) continue;
      th.interrupt();
      try {
        // Each helper is waited for in turn even if one join fails.
        th.join();
      } catch (InterruptedException e) {}
    }
    thread.interrupt();
  }

  /**
   * Splits one Blur.smooth pass over cpuN helper threads by cpu index and count, writing between
   * bmp and jpg_bmp. It reads the thread field, so it must run on the worker.
   */
  void smooth(final Bitmap jpg_bmp, final int W, final int H, final int R, final int step) {
    final int cpuN = fv.act.cpuN;
    final Thread[] threads = new Thread[cpuN];
    Runnable r;
    // An interrupted worker starts no helpers, and the loop stops starting more once it is
    // interrupted.
    if (thread.isInterrupted()) return;
    for (int i = 0; i < cpuN; i++) {
      if (thread.isInterrupted()) break;
      final int cpu = i;
      r = new Runnable() {
        @Override
        public void run() {
          // threads[cpu] is assigned before start(), so the helper sees its own Thread object.
          Blur.smooth(threads[cpu], bmp, null, jpg_bmp, W, H, R, step, cpu, cpuN);
        }
      };
      threads[i] = new Thread(r);
      threads[i].start();
    }
    // If the worker is interrupted while waiting, stop_helpers() stops the rest before the worker
    // goes on.
    for (int i = 0; i < cpuN; i++) {
      Thread th = threads[i];
      if (th != null && th.isAlive()) {
        try {
          th.join();
        } catch (Exception e) {
          stop_helpers(threads);
          break;
        }
      }
    }
  }

  /**
   * Same helper split as smooth(), running Blur.cartoon from src into dst.
   */
  void cartoon(final Bitmap src, final Bitmap dst, final int W, final int H) {
    final int cpuN = fv.act.cpuN;
    final Thread[] threads = new Thread[cpuN];
    Runnable r;
    if (thread.isInterrupted()) return;
    for (int i = 0; i < cpuN; i++) {
      if (thread.isInterrupted()) break;
      final int cpu = i;
      r = new Runnable() {
        @Override
        public void run() {
          Blur.cartoon(threads[cpu], src, null, dst, W, H, cpu, cpuN);
        }
      };
      threads[i] = new Thread(r);
      threads[i].start();
    }

    for (int i = 0; i < cpuN; i++) {
      Thread th = threads[i];
      if (th != null && th.isAlive()) {
        try {
          th.join();
        } catch (Exception e) {
          stop_helpers(threads);
          break;
        }
      }
    }
  }

  // live generate, show while calc
  @Override
  boolean gen(String args) {
    // Returns false only when the working bitmap cannot be made; otherwise it returns true at
    // once, and the result appears later on the UI thread.
    JpgEditActivity act = fv.act;

    // Ends the previous run before bmp and jpg_bmp are reused.
    stop_thread();
    Bitmap jpg_bmp = fv.update_jpg_bmp(); //don't recycle
    final int jpg_bmp_w = jpg_bmp.getWidth();
    final int jpg_bmp_h = jpg_bmp.getHeight();

    int W = jpg_bmp_w;
    int H  = jpg_bmp_h;
    // These effects get a full-size copy in bmp, and W and H stay the image size.
    if (btype == Blur.TypeAverage || btype == Blur.TypeWave || btype == Blur.TypeIncAverage || btype == Blur.TypeOldPhoto || btype == Blur.TypeDarkGrow || btype == Blur.TypeDarkShrink || btype == Blur.TypeCrayon
        || btype == Blur.TypeSmooth || btype == Blur.TypeWatercolor || btype == Blur.TypeCartoon || btype == Blur.TypeBWPrint) {
      try {
        bmp = Bitmap.createBitmap(jpg_bmp, 0, 0, jpg_bmp_w, jpg_bmp_h);
      } catch (Exception e) {
        Util.msg(act, e);
        return false;
      }
      W = jpg_bmp_w;
      H = jpg_bmp_h;
    } else if (btype == Blur.TypeLine || btype == Blur.TypeHeart || btype == Blur.TypeStar || btype == Blur.TypeTriangle || btype == Blur.TypeHexagon || btype == Blur.TypeColorReduction) {
      try {
        bmp = jpg_bmp.copy(jpg_bmp.getConfig(), true);
      } catch (Exception e) {
        Util.msg(act, e);
        return false;
      }
      W = jpg_bmp_w;
      H = jpg_bmp_h;
    } else if (btype == Blur.TypePointillism) {
      try {
        bmp = Bitmap.createBitmap(jpg_bmp, 0, 0, jpg_bmp_w / 2, jpg_bmp_h / 2);
      } catch (Exception e) {
        Util.msg(act, e);
        return false;
      }
    } else if (btype == Blur.TypeFog || btype == Blur.TypeMosaic) {
      // Example: a 2000x2000 image (4,000,000 pixels) with a cap of 16384 gives scale
      // sqrt(16384/4000000) = 0.064, so bmp is 128x128. An image under the cap keeps scale 1.
      int dda = jpg_bmp_w * jpg_bmp_h > bm_pixMap[btype] ? bm_pixMap[btype] : jpg_bmp_w * jpg_bmp_h;  //  resize smaller
      float scale = (float)Math.sqrt(dda / (float)(jpg_bmp_w * jpg_bmp_h));
      Matrix mat = new Matrix();
      mat.setScale(scale, scale);
      bmp = null;
      try {
        // Filtering is on, so the downscale averages pixels instead of sampling them.
        bmp = Bitmap.createBitmap(jpg_bmp, 0, 0, jpg_bmp_w, jpg_bmp_h, mat, true);
      } catch (Exception e) {
        Util.msg(act, e);
      }
      if (bmp == null) return false;
      // The worker processes the reduced size, and the later upscale restores full size. Mosaic
      // has no worker branch, so its blocks come only from this downscale and the unfiltered
      // upscale.
      W = bmp.getWidth();
      H = bmp.getHeight();
    }

    // Copied to finals so the anonymous runnables can read them.
    final int cpuN = act.cpuN;
    final int _W = W, _H = H;
    thread = new Thread(new Runnable() { public void run() {
      Runnable r;
      if (thread.isInterrupted()) return;
      ArrayList<Bitmap> jpg_bmps = null;
      // The crops are taken before any branch changes jpg_bmp in place, so they hold the original
      // pixels.
      if (polys != null) {
        jpg_bmps = new ArrayList<Bitmap>();
        Bitmap b1_v;
        for (int i = 0; i < polys.size(); i++) {
          // A failed crop ends the run, and nothing is shown.
          if ((b1_v = mask_poly_to_bmp(jpg_bmp, i)) == null) {
            fv.act.runOnUiThread(new Runnable() { public void run() {
            }});
            return;
          }
          jpg_bmps.add(b1_v);
        }
      }
      // Fog: for each interior pixel, two random pairs inside its 3x3 neighbourhood swap colors.
      // Starting at 1 and stopping at size minus 2 keeps the offsets -1..1 in bounds; x = 1, for
      // example, reaches columns 0..2.
      if (btype == Blur.TypeFog) {
        Random rnd = new Random();
        for (int y = 1; y < _H - 1; y++) {
          // Checked once per row so a cancel takes effect quickly.
          if (thread.isInterrupted()) return;
          for (int x = 1; x < _W - 1; x++) {
            for (int i = 0; i < 2; i++) {  // change twice
              int x0 = x + rnd.nextInt(3) - 1;
              int y0 = y + rnd.nextInt(3) - 1;
              int x1 = x + rnd.nextInt(3) - 1;
              int y1 = y + rnd.nextInt(3) - 1;
              int c = bmp.getPixel(x0, y0);
              int c_ = bmp.getPixel(x1, y1);
              bmp.setPixel(x0, y0, c_);
              bmp.setPixel(x1, y1, c);
            }
          }
        }
        if (thread.isInterrupted()) return;
      } else if (btype == Blur.TypePencilSketch) {  // pencil
        // A false result ends the run without showing anything; the other native and Blur calls
        // checked this way below do the same.
        if (!pencilSketchProc(thread, jpg_bmp, colorfulness)) return;
      } else if (btype == Blur.TypeGrey) {  // grey
        if (!greyProc(thread, jpg_bmp, colorAdj.r, colorAdj.g, colorAdj.b)) return;
      } else if (btype == Blur.TypeCartoon) { // Cartoon
        smooth(jpg_bmp, _W, _H, 20, 2);
        Blur.ColorReduction(thread, jpg_bmp, _W, _H, 256);
        cartoon(jpg_bmp, bmp, _W, _H);
      } else if (btype == Blur.TypeAverage || btype == Blur.TypeOldPhoto || btype == Blur.TypeDarkShrink || btype == Blur.TypeDarkGrow || btype == Blur.TypeCrayon || btype == Blur.TypeSmooth || btype == Blur.TypeWatercolor) {
        // Example: blur_level 9.7 gives R = 9, and since R > 8, step is 2.
        int R = (int)blur_level;   // blur range
        final int step = R > 8 ? 2 : 1;  // if level > 8. then 2 skip to calculate
        int i;
        if (btype == Blur.TypeCrayon) {
          // Without polygons Crayon runs on one thread. With polygons the native Crayon, which
          // takes the polygon list, is split over the helpers.
          if (polys == null) {
            if (!Blur.Crayon(thread, bmp, null, jpg_bmp, _W, _H)) return;
          } else {
            final Thread[] threads = new Thread[cpuN];
            for (i = 0; i < cpuN; i++) {
              final int cpu = i;
              r = new Runnable() {
                @Override
                public void run() {
                  Crayon(threads[cpu], bmp, polys, jpg_bmp, _W, _H, cpu, cpuN);
                }
              };
              threads[i] = new Thread(r);
              threads[i].start();
            }
            for (i = 0; i < cpuN; i++) {
              Thread p = threads[i];
              if (p != null && p.isAlive()) {
                try {
                  p.join();
                } catch (Exception e) {
                  stop_helpers(threads);
                  break;
                }
              }
            }
          }
        } else if (btype == Blur.TypeWatercolor) {
          // Watercolor uses a fixed smoothing radius 20 and step 2 and ignores blur_level, then
          // reduces to 1024 colors.
          smooth(jpg_bmp, _W, _H, 20, 2);
          Blur.ColorReduction(thread, jpg_bmp, _W, _H, 1024);
        } else if (btype == Blur.TypeSmooth) {
          smooth(jpg_bmp, _W, _H, R, step);
        } else  if (btype == Blur.TypeAverage) {
          // Each helper runs fullAverageBlur on its share, chosen by cpu index and count.
          final Thread[] threads = new Thread[cpuN];
          if (thread.isInterrupted()) return;
          for (i = 0; i < cpuN; i++) {
            if (thread.isInterrupted()) {
              break;
            }
            final int cpu = i;
            final int _R = R;
            final int _step = step;
            r = new Runnable() {
              @Override
              public void run() {
                fullAverageBlur(threads[cpu], bmp, jpg_bmp, _R, _step, cpu, cpuN);
              }
            };
            threads[i] = new Thread(r);
            threads[i].start();
          }
          for (i = 0; i < cpuN; i++) {
            Thread p = threads[i];
            if (p != null && p.isAlive()) {
              try {
                p.join();
              } catch (Exception e) {
                stop_helpers(threads);
                break;
              }
            }
          }
        } else if (btype == Blur.TypeDarkGrow) {
          // Dark grow and dark shrink pass the polygon list into the native code as well.
          final Thread[] threads = new Thread[cpuN];
          for (i = 0; i < cpuN; i++) {
            final int cpu = i;
            final int _R = R;
            final int _step = step;
            r = new Runnable() {
              @Override
              public void run() {
                darkGrow(threads[cpu], bmp, jpg_bmp, _R, _step, cpu, cpuN, polys);
              }
            };
            threads[i] = new Thread(r);
            threads[i].start();
          }
          for (i = 0; i < cpuN; i++) {
            Thread p = threads[i];
            if (p != null && p.isAlive()) {
              try {
                p.join();
              } catch (Exception e) {
                stop_helpers(threads);
                break;
              }
            }
          }
        } else if (btype == Blur.TypeDarkShrink) {
          final Thread[] threads = new Thread[cpuN];
          for (i = 0; i < cpuN; i++) {
            final int cpu = i;
            final int _R = R;
            final int _step = step;
            r = new Runnable() {
              @Override
              public void run() {
                darkShrink(threads[cpu], bmp, jpg_bmp, _R, _step, cpu, cpuN, polys);
              }
            };
            threads[i] = new Thread(r);
            threads[i].start();
          }
          for (i = 0; i < cpuN; i++) {
            Thread p = threads[i];
            if (p != null && p.isAlive()) {
              try {
                p.join();
              } catch (Exception e) {
                stop_helpers(threads);
                break;
              }
            }
          }
        } else {
          // Only TypeOldPhoto reaches this branch in this group.
          if (!oldPhoto(thread, bmp, jpg_bmp, R, step)) return;
        }
        // Recycling bmp here skips the upscale step, so these effects show jpg_bmp.
        if (bmp != null) {
          bmp.recycle();
          bmp = null;
        }
      } else if (btype == Blur.TypeWave) {  // 手绘脉冲
        // Wave: jitters a vertex grid of cells about 50 pixels wide and draws bmp (the original
        // copy) through it. Example: 1000x800 gives col = 20, row = 16 and 50x50 cells.
        int w = jpg_bmp_w;
        int h = jpg_bmp_h;
        int row = h / 50;
        if (row < 2) row = 2;
        int col = w / 50;
        if (col < 2) col = 2;
        int w_unit = w / col;
        int h_unit = h / row;
        boolean inpoly = false;
        // Two floats per vertex for (row+1) x (col+1) vertices, as drawBitmapMesh expects.
        float[] v = new float[2 * (row + 1) * (col + 1)];  // verts
        float x = 0;
        int row_y = 0;  // unjittered y of the current row
        int vidx = 0;
        for (int jj = 0; jj <= row; jj++) {
          x = 0;
          for (int ii = 0; ii <= col; ii++) {
            float y = row_y;
            float vx = x;
            inpoly = false;
            // A vertex stays put if it or any of its eight neighbours one cell away lies in a
            // protected polygon, so warping does not drag pixels across a protected area.
            if (inside_polys(x, y)) {
              inpoly = true;
            } else if (inside_polys(x - w_unit, y - h_unit)) {
              inpoly = true;
            } else if (inside_polys(x + w_unit, y - h_unit)) {
              inpoly = true;
            } else if (inside_polys(x - w_unit, y + h_unit)) {
              inpoly = true;
            } else if (inside_polys(x + w_unit, y + h_unit)) {
              inpoly = true;
            } else if (inside_polys(x, y - h_unit)) {
              inpoly = true;
            } else if (inside_polys(x, y + h_unit)) {
              inpoly = true;
            } else if (inside_polys(x + w_unit, y)) {
              inpoly = true;
            } else if (inside_polys(x - w_unit, y)) {
              inpoly = true;
            }
            if (!inpoly) {
              // Only interior vertices move, by up to half a cell each way, so the image edges
              // stay straight.
              if (ii > 0 && ii < col) vx = (float)(x + (Math.random() - 0.5) * w_unit);
              if (jj > 0 && jj < row) y = (float)(y + (Math.random() - 0.5) * h_unit);
            }
            v[vidx++] = vx;
            v[vidx++] = y;
            x +=w_unit;
          }
          row_y +=h_unit;
        }
        // The jittered grid redraws the unwarped copy in bmp onto jpg_bmp.
        new Canvas(jpg_bmp).drawBitmapMesh(bmp, col, row, v, 0, null, 0, null);
        bmp.recycle();bmp = null;
      } else if (btype == Blur.TypeIncAverage) {
        // The average grows outward from the image centre, or from the centre of the first
        // polygon's bounding box.
        final Thread[] threads = new Thread[cpuN];
        Thread p;
        final int center_x, center_y;
        float radius;
        if (polys == null) {
          center_x = jpg_bmp.getWidth() / 2;
          center_y = jpg_bmp.getHeight() / 2;
          // Integer division happens before the float conversion: 1200x800 gives centre (600, 400)
          // and radius 800 / 8 = 100.
          radius = Math.min(jpg_bmp.getHeight(), jpg_bmp.getWidth()) / 8;
        } else {
          PolySel p_ = polys.get(0);  // only one poly
          center_x = (int)(p_.x0 + p_.x1) / 2;
          center_y = (int)(p_.y0 + p_.y1) / 2;
          radius = Math.min(p_.w, p_.h) / 2.0f;
        }
        // Set when the worker is interrupted while waiting; every live helper is then interrupted
        // and joined, and the run ends without a result.
        boolean kill_all = false;
        int i;
        if (thread.isInterrupted()) return;
        for (i = 0; i < cpuN; i++) {
          if (thread.isInterrupted()) {
            break;
          }
          final int cpu = i;
          final float r_ = radius;
          r = new Runnable() {
            @Override
            public void run() {
              fullIncAverageBlur(thread, bmp, jpg_bmp, center_x, center_y, r_, cpu, cpuN);
            }
          };
          threads[i] = new Thread(r);
          threads[i].start();
        }
        for (i = 0; i < cpuN; i++) {
          p = threads[i];
          if (p != null && p.isAlive()) {
            try {
              p.join();
            } catch (Exception e) {
              kill_all = true;
              break;
            }
          }
        }
        if (kill_all) {
          for (i = 0; i < cpuN; i++) {
            p = threads[i];
            if (p != null && p.isAlive()) {
              p.interrupt();
              try {
                SystemClock.sleep(10);
                p.join();
              } catch (InterruptedException e) {}
            }
          }
        }
        // bmp is recycled whether or not the run was cancelled.
        bmp.recycle();bmp = null;
        if (kill_all) return;
      } else if (btype == Blur.TypePointillism) { // pointillism 点彩
        // Pointillism reads from a half-size scaled copy; its bmp output is scaled back to full
        // size below.
        int W1 = _W / 2;
        int H1 = _H / 2;
        Bitmap rr = Bitmap.createScaledBitmap(jpg_bmp, W1, H1, false);
        if (!Blur.pointillism(thread, rr, bmp, W1, H1, colorfulness)) {
          rr.recycle();return;
        }
        rr.recycle();
      } else if (btype == Blur.TypeBlackWhite) { // 黑白
        if (!Blur.BlackWhite(thread, jpg_bmp, jpg_bmp, _W, _H)) {
          return;
        }
      } else if (btype == Blur.TypeOilPainting) { // 油画
        // The returned bitmap becomes bmp, is scaled to the image size and is shown instead of
        // jpg_bmp.
        bmp = Blur.oilPainting(jpg_bmp, polys, thread);
      } else if (btype == Blur.TypeBlackWhiteDithering) { // 黑白抖动
        if (!Blur.blackWhiteDithering(thread, jpg_bmp, jpg_bmp, _W, _H)) return;
      } else if (btype == Blur.TypeDiagonal) { // 斜铺
        if (!Blur.Diagonal(thread, jpg_bmp, jpg_bmp, _W, _H)) return;
      } else if (btype == Blur.TypeNegative) { // 底片
        if (!Blur.Negative(thread, jpg_bmp, jpg_bmp, _W, _H)) return;
      } else if (btype == Blur.TypeIntensity) { // Intensity
        if (!Intensity(thread, jpg_bmp, _W, _H, colorfulness, (int)sharp_level)) return;
      } else if (btype == Blur.TypeLine) { // Line
        if (!Blur.Line(bmp, jpg_bmp, thread)) return;
        // bmp is recycled once the effect is done, so the shown result is jpg_bmp; the Heart,
        // Triangle, Hexagon and BWPrint branches do the same.
        bmp.recycle();bmp = null;
      } else if (btype == Blur.TypeHeart || btype == Blur.TypeStar) { // Heart / Star
        if (!Blur.Heart(bmp, jpg_bmp, thread, btype == Blur.TypeHeart ? "♥" : "★")) return;
        bmp.recycle();bmp = null;
      } else if (btype == Blur.TypeTriangle) { // Triangle
        if (!Blur.Triangle(bmp, jpg_bmp, thread)) return;
        bmp.recycle();bmp = null;
      } else if (btype == Blur.TypeHexagon) { // Hexagon 六边形
        if (!Blur.Hexagon(bmp, jpg_bmp, thread, (int)sharp_level)) return;
        bmp.recycle();bmp = null;
      } else if (btype == Blur.TypeBWPrint) { // 黑白印刷
        if (!Blur.BWprint(thread, fv.act, jpg_bmp, jpg_bmp, _W, _H)) return;
        bmp.recycle();bmp = null;
      } else if (btype == Blur.TypeColorReduction) { // ColorReduction
        // bmp is not needed here; color reduction works on jpg_bmp with sharp_level as its scheme.
        bmp.recycle();bmp = null;
        if (!Blur.ColorReduction(thread, jpg_bmp, _W, _H, (int)sharp_level)) return;
      }
      if (thread.isInterrupted()) return;
      // A bmp left by a branch is stretched to the image size, for example the 128x128 Fog bitmap
      // back to 2000x2000. Filtering is off, so pixels are copied as blocks.
      if (bmp != null) {
        Bitmap b1;
        try {
          b1 = Bitmap.createScaledBitmap(bmp, jpg_bmp_w, jpg_bmp_h, false);
        } catch (Exception e) {
          Util.msg(fv.act, e);
          b1 = null;
          fv.act.runOnUiThread(new Runnable() { public void run() {
          }});
        }
        // On failure bmp becomes null, and the code below falls back to jpg_bmp.
        if (bmp != null) bmp.recycle();
        bmp = b1;
      }

      // The protected crops are pasted onto whichever bitmap holds the result.
      Bitmap bmp_ = bmp != null ? bmp : jpg_bmp;
      Canvas draw = new Canvas(bmp_);  // to draw poly protect area
      Bitmap region_bmp;
      if (polys != null) {
        // Drawn at the same clamped corner the crop was taken from; transparent crop pixels leave
        // the effect visible.
        for (int i = 0; i < polys.size(); i++) {   // draw(copy) original pixels back to protect area
          region_bmp = jpg_bmps.get(i);
          PolySel p = polys.get(i);
          int x = (int)p.x0;
          int y = (int)p.y0;
          if (x < 0) x = 0;
          if (y < 0) y = 0;
          draw.drawBitmap(region_bmp, x, y, null);
        }
      }
      if (thread.isInterrupted()) return;
      // Captured so the UI callback can tell whether this worker is still current.
      final Thread self = thread;
      fv.act.runOnUiThread(new Runnable() { public void run() {
        // stop_thread() sets thread to null and gen() then starts another worker, so a result
        // posted before a cancel or a newer run is ignored here.
        if (thread != self) return;  // cancelled
        ox0 = x0;
        oy0 = y0;
        ox1 = x1;
        oy1 = y1;
        // Clearing the field stops this class from recycling the bitmap the view now shows.
        if (bmp != null) {
          fv.tiv.setImageBitmap(bmp);
          fv.act.update_bmp(false);
          bmp = null;
        }
        fv.invalidate();
        fv.act.post_cascade("BlurOut");
        // Marks the object idle once the result is shown.
        thread = null;
      }});
    }
    }); //new Thread()
    thread.start();
    return true;
  }

  /**
   * Tab-separated: type, polygon count, blur_level, colorfulness, sharp_level and the color
   * adjustment state.
   */
  String state() {
    Object[] os = {btype, polys == null ? 0 : polys.size(), blur_level, colorfulness, sharp_level, colorAdj.state()};
    return String.format("%d\t%d\t%f\t%f\t%f\t%s", os);
  }

  /**
   * Does nothing while the toolbar is hidden. Otherwise it adds the control for the current
   * effect, and each change stores one field and calls regenAll().
   */
  void dispBlurAdj() {
    final JpgEditActivity act = fv.act;
    if (act.llTB.getVisibility() == View.GONE) return;
    if (btype == Blur.TypeAverage || btype == Blur.TypeOldPhoto || btype == Blur.TypeDarkGrow || btype == Blur.TypeDarkShrink || btype == Blur.TypeSmooth) {
      act.set_llTB_fit(false);  // show SeekBar
      act.view_color_adj = ((LinearLayout) ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.jpg_edit_outside_poly_blur, null));
      act.llTop.addView(act.view_color_adj);
      // Progress is level minus 1, so level 5 shows as 4, and max 10 covers levels 1 to 11.
      int ii = (int)blur_level - 1;
      SeekBar sb = act.view_color_adj.findViewById(R.id.seekBar);
      sb.setMax(10);  // range 1 +10
      sb.setProgress(ii);
      sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        }
        public void onStartTrackingTouch(SeekBar seekbar) {
        }
        public void onStopTrackingTouch(SeekBar seekbar) {
          float f = seekbar.getProgress() + 1;
          // Releasing at the same value does not trigger a regeneration.
          if (f == blur_level) return;
          blur_level = f;
          regenAll();
        }
      });
    } else if (btype == Blur.TypePointillism || btype == Blur.TypePencilSketch) {
      act.set_llTB(false);  // show SeekBar
      act.view_color_adj = ((LinearLayout) ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.jpg_edit_outside_poly_blur, null));
      act.llTop.addView(act.view_color_adj);
      SeekBar sb = act.view_color_adj.findViewById(R.id.seekBar);
      sb.setMax(2000);
      // Maps 0..5 onto 0..2000; for example, colorfulness 1.0 becomes progress 400.
      sb.setProgress((int)(colorfulness * 2000 / 5.0f));  // reset the orig
      sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        }
        public void onStartTrackingTouch(SeekBar seekbar) {
        }
        public void onStopTrackingTouch(SeekBar seekbar) {
          // The inverse mapping: progress 400 gives 1.0.
          float f = seekbar.getProgress() * 5.0f / 2000;
          if (f == colorfulness) return;
          colorfulness = f;
          regenAll();
        }
      });
    } else if (btype == Blur.TypeIntensity) {
      // The shift callback sets sharp_level and the multiplier callback sets colorfulness, and
      // both regenerate.
      Intensity.showIntensitySeekBar(act, colorfulness, (int)sharp_level, new Intensity.ChangeCB() {
        @Override
        public void cb_shift(int i) {
          sharp_level = i;
          regenAll();
        }
        @Override
        public void cb_multi(float i) {
          colorfulness = i;
          regenAll();
        }
      }, false);
    } else if (btype == Blur.TypeGrey) {  // 彩色 - 灰色调
      // The grey controls edit colorAdj directly, and no regenAll() call is made here.
      Blur.dispColorAdj(act, colorAdj, null);
    } else if (btype == Blur.TypeColorReduction) {
      Blur.showColorReductionSelDialog(act, new Blur.ColorReductionSelCB() { public void colorChange(int new_color_scheme) {
        // The chosen scheme is stored in sharp_level; picking the current one again does nothing.
        if (sharp_level == new_color_scheme) return;
        sharp_level = new_color_scheme;
        regenAll();
      }}, (int)sharp_level);
    }
  }

  /**
   * Regeneration is left to the activity's refresh().
   */
  void regenAll() {
    fv.act.refresh();
  }

  /**
   * The polygon-aware Crayon used when protect areas exist, split by cpu index and count.
   */
  private static native boolean Crayon(Thread th,  Bitmap src, ArrayList<PolySel> polys, Bitmap dst, int w, int h, int cpu_idx, int cpu_cnt);

  private native boolean oldPhoto(Thread th, Bitmap src, Bitmap dst, int R, int step);
  private native boolean greyProc(Thread th, Bitmap ba, float r, float g, float b);
  private native boolean pencilSketchProc(Thread th, Bitmap ba, float gray_ratio);
  public static native boolean Intensity(Thread th, Bitmap ba, int w, int h, float multi, int shift);

  /**
   * cpu_idx and cpu_cnt select one helper's share; gen() passes indexes 0 to cpuN-1 with cpuN as
   * the count.
   */
  private native boolean fullAverageBlur(Thread th, Bitmap src, Bitmap dst, int R, int step, int cpu_idx, int cpu_cnt);
  private native boolean fullIncAverageBlur(Thread th, Bitmap src, Bitmap dst, int center_x, int center_y, float range, int cpu_idx, int cpu_cnt);
  private native boolean darkGrow(Thread th, Bitmap src, Bitmap dst, int R, int step, int cpu_idx, int cpu_cnt, ArrayList<PolySel> polys);
  private native boolean darkShrink(Thread th, Bitmap src, Bitmap dst, int R, int step, int cpu_idx, int cpu_cnt, ArrayList<PolySel> polys);

  /**
   * Single-method callback interface.
   */
  interface OnDone {
    void cb();
  }
}
