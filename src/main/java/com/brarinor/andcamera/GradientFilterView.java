/*
 * Draws a gradient's outline polygons and the selected gradient object over the image of a
 * TouchImageView, and turns touch events into selecting, dragging and deleting those objects.
 * Touches arrive in view pixels and are converted to bitmap pixels with pt_iv_bmp, while drawing
 * goes the other way with pt_bmp_iv and rect_bmp_iv. onDown records which knob was hit, the
 * object's origin and the touch start. onMove then applies the finger's offset from that start,
 * divided by the gradient's W and H, and calls the activity's gen. set_tiv must run before drawing
 * or touch handling, since it supplies the image view, the paint and the knob radius.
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

import java.util.ArrayList;

// 1. Display the gradient objects in the current image
// 2. Allow the user to pick an existing object
// 3. Allow the user to move it
//    For a line object: its end points or the whole line
//    For a point or spiral object: its bounding box
// 4. Allow the user to delete an existing object
// 5. Show a dialog with the properties of the selected object

public class GradientFilterView extends View {
  GradientEditActivity act;
  TouchImageView tiv;
  Gradient grad;
  Bitmap bmp;
  Paint paint;
  /**
   * Knob radius in view pixels, set to 30dp; onDown rescales it into bitmap pixels before hit
   * testing.
   */
  float rad;
  /**
   * Drag target set by onDown: onMove reads 1 as end point a (or a point or spiral drag), 2 as end
   * point b and 3 as the whole line; -1 means no drag.
   */
  int current_knob = -1;
  Gradient.Base selected_obj;

  public GradientFilterView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  Bitmap update_jpg_bmp() {
    if (tiv == null)
      return null;
    // Caches the image view's bitmap in bmp and returns it; returns null while no image view is
    // attached.
    return bmp = tiv.get_bmp();
  }

  void set_tiv(GradientEditActivity act, Gradient g) {
    this.act = act;
    tiv = act.tiv;
    this.grad = g;
    update_jpg_bmp();
    paint = this.act.paint;
    rad = Util.dp2px(this.act, 30);
  }

  /**
   * Strokes a closed polygon given in bitmap coordinates: (i + 1) % size wraps the last point back
   * to the first, and each edge is drawn twice, a 3px white line under a 1px blue one, giving blue
   * with a white halo.
   */
  void drawPoly(Canvas canvas, ArrayList<PointF> pts) {
    for (int i = 0; i < pts.size(); i++) {
      PointF pt0 = pts.get(i);
      pt0 = tiv.pt_bmp_iv(pt0);
      PointF pt = pts.get((i + 1) % pts.size());
      pt = tiv.pt_bmp_iv(pt);
      paint.setStrokeWidth(3);
      paint.setColor(Color.WHITE);
      canvas.drawLine(pt0.x, pt0.y, pt.x, pt.y, paint);
      paint.setStrokeWidth(1);
      paint.setColor(Color.BLUE);
      canvas.drawLine(pt0.x, pt0.y, pt.x, pt.y, paint);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Draws every outline polygon and its holes, then the handles of the selected object if there
    // is one: a line gets its segment plus a circle of radius rad at each end, and point and
    // spiral objects get their bounding box. Each shape is drawn in red and then again thinner or
    // one pixel inset in a second colour.
    Gradient.Base obj = selected_obj;
    if (grad != null && grad.polys != null) {
      for (Gradient.Poly poly : grad.polys) {
        drawPoly(canvas, poly.pts);
        if (poly.holes != null) {
          for (Gradient.Poly hole : poly.holes) {
            drawPoly(canvas, hole.pts);
          }
        }
      }
    }
    if (selected_obj == null)
      return;
    paint.setStyle(Paint.Style.STROKE);
    if (obj instanceof Gradient.LineBase) {
      Gradient.LineBase line = (Gradient.LineBase) obj;
      PointF a = new PointF((float) line._ax(), (float) line._ay());
      PointF b = new PointF((float) line._bx(), (float) line._by());
      a = tiv.pt_bmp_iv(a.x, a.y);
      b = tiv.pt_bmp_iv(b.x, b.y);
      paint.setStrokeWidth(3);
      paint.setColor(Color.RED);
      canvas.drawLine(a.x, a.y, b.x, b.y, paint);
      canvas.drawCircle(a.x, a.y, rad, paint);
      canvas.drawCircle(b.x, b.y, rad, paint);
      paint.setStrokeWidth(1);
      paint.setColor(Color.WHITE);
      canvas.drawLine(a.x, a.y, b.x, b.y, paint);
      canvas.drawCircle(a.x, a.y, rad, paint);
      canvas.drawCircle(b.x, b.y, rad, paint);
    } else if (obj instanceof Gradient.PointPower) {
      Gradient.PointPower pt = (Gradient.PointPower) obj;
      RectF r = pt.get_bbox();
      r = tiv.rect_bmp_iv(r);
      paint.setStrokeWidth(1);
      paint.setColor(Color.RED);
      canvas.drawOval(r, paint);
      // Shrinking the box by one pixel on each side puts the cyan oval just inside the red one,
      // giving a two-tone outline.
      r.left++;
      r.top++;
      r.right--;
      r.bottom--;
      paint.setColor(Color.CYAN);
      canvas.drawOval(r, paint);
    } else if (obj instanceof Gradient.Spiral) {
      Gradient.Spiral s = (Gradient.Spiral) obj;
      RectF r = s.get_bbox();
      r = tiv.rect_bmp_iv(r);
      paint.setStrokeWidth(1);
      paint.setColor(Color.RED);
      if (s.ovalBound)
        canvas.drawOval(r, paint);
      else
        canvas.drawRect(r, paint);
      r.left++;
      r.top++;
      r.right--;
      r.bottom--;
      paint.setColor(Color.CYAN);
      if (s.ovalBound)
        canvas.drawOval(r, paint);
      else
        canvas.drawRect(r, paint);
    }
  }

  // ondown must return true in order to receive subsequent events

  boolean onDown(float x, float y) {
    // Hit tests run in bitmap pixels, so the knob radius is multiplied by the view-to-bitmap
    // scale; with a scale of 0.5, a 90px radius covers 45 bitmap pixels.
    PointF pt = tiv.pt_iv_bmp(x, y);
    x = pt.x;
    y = pt.y;
    float rad = this.rad * tiv.scale_iv_bmp();
    // With nothing selected, the press is claimed only if it lands on some object, scanning
    // grad.arr from the last entry back. A line counts only when point_line_relation returns 3
    // with zero end tolerance. Nothing gets selected here; single_tap does that.
    if (selected_obj == null) {
      for (int i = grad.arr.size() - 1; i >= 0; i--) {
        Gradient.Base obj = grad.arr.get(i);
        if (obj instanceof Gradient.LineBase) {
          Gradient.LineBase line = (Gradient.LineBase) obj;
          PointF a = new PointF((float) line._ax(), (float) line._ay());
          PointF b = new PointF((float) line._bx(), (float) line._by());
          int res = Line.point_line_relation(a, b, rad, 0, pt, false);
          if (res == 3)
            return true;
        } else if (obj instanceof Gradient.PointPower) {
          if (((Gradient.PointPower) obj).inside(x, y))
            return true;
        } else if (obj instanceof Gradient.Spiral) {
          if (((Gradient.Spiral) obj).inside(x, y))
            return true;
        }
      }
      return false;
    }

    // For a selected line, the end tolerance is 2 * rad. A result of 0 means a miss and drops the
    // selection; any other result becomes the knob, and the smaller x and y of a and b become the
    // move origin.
    if (selected_obj instanceof Gradient.LineBase) {
      Gradient.LineBase line = (Gradient.LineBase) selected_obj;
      PointF a = new PointF((float) line._ax(), (float) line._ay());
      PointF b = new PointF((float) line._bx(), (float) line._by());
      int res = Line.point_line_relation(a, b, rad, 2f * rad, pt, true);
      if (res == 0) {
        unselect_obj();
        return false;
      }
      current_knob = res;
      current_X0 = Math.min(a.x, b.x);
      current_Y0 = Math.min(a.y, b.y);
      start_x = x;
      start_y = y;
    } else if (selected_obj instanceof Gradient.PointPower) {
      Gradient.PointPower pt0 = (Gradient.PointPower) selected_obj;
      // Point and spiral objects are hit only inside the box from _x0,_y0 to _x1,_y1; a miss
      // clears the selection.
      if (x >= pt0._x0() && x <= pt0._x1() && y >= pt0._y0() && y <= pt0._y1()) {
        current_knob = 1;
      } else {
        unselect_obj();
        return false;
      }
      current_X0 = pt0._x0();
      current_Y0 = pt0._y0();
      start_x = x;
      start_y = y;
    } else if (selected_obj instanceof Gradient.Spiral) {
      Gradient.Spiral pt0 = (Gradient.Spiral) selected_obj;
      if (x >= pt0._x0() && x <= pt0._x1() && y >= pt0._y0() && y <= pt0._y1()) {
        current_knob = 1;
      } else {
        unselect_obj();
        return false;
      }
      current_X0 = pt0._x0();
      current_Y0 = pt0._y0();
      start_x = x;
      start_y = y;
    }
    return true;
  }

  /**
   * Shows the property dialog for the object and redraws so its handles appear.
   */
  void select_obj(Gradient.Base obj) {
    selected_obj = obj;
    act.showDialog(obj);
    invalidate();
  }

  /**
   * Also ends any drag by resetting the knob before hiding the dialog and redrawing.
   */
  void unselect_obj() {
    current_knob = -1;
    selected_obj = null;
    act.hideDialog();
    invalidate();
  }

  /**
   * Selects the last object in grad.arr whose inside test accepts the tapped bitmap point; a tap
   * on empty space clears the selection.
   */
  boolean single_tap(float x, float y) {
    PointF pt = tiv.pt_iv_bmp(x, y);
    x = pt.x;
    y = pt.y;
    for (int i = grad.arr.size() - 1; i >= 0; i--) {
      Gradient.Base obj = grad.arr.get(i);
      if (obj.inside(x, y)) {
        select_obj(obj);
        return true;
      }
    }
    unselect_obj();
    return false;
  }

  /**
   * Move origin and touch start, both in bitmap pixels, written by onDown and read by onMove.
   */
  float current_X0, current_Y0;
  float start_x, start_y;
  
  boolean onMove(float x, float y) {
    if (selected_obj == null)
      return false;
    PointF pt = tiv.pt_iv_bmp(x, y);
    x = pt.x;
    y = pt.y;
    // Example: with an origin of 100, a start of 150 and the finger now at 170, diff is 20, so the
    // object moves to (100 + 20) / W, which is 0.12 on a gradient 1000 wide.
    float diff_x = x - start_x;
    float diff_y = y - start_y;
    if (selected_obj instanceof Gradient.LineBase) {
      Gradient.LineBase line = (Gradient.LineBase) selected_obj;
      // End points follow the finger directly and are stored as fractions of the gradient size.
      float xn = x / grad.W;
      float yn = y / grad.H;
      if (current_knob == 1) {
        line.ax = xn;
        line.ay = yn;
      } else if (current_knob == 2) {
        line.bx = xn;
        line.by = yn;
      } else if (current_knob == 3) {
        line.move((current_X0 + diff_x) / grad.W,
                  (current_Y0 + diff_y) / grad.H);
      } else return false;
    } else if (selected_obj instanceof Gradient.PointPower) {
      ((Gradient.PointPower) selected_obj).move((current_X0 + diff_x) / grad.W,
                                                (current_Y0 + diff_y) / grad.H);
    } else if (selected_obj instanceof Gradient.Spiral) {
      ((Gradient.Spiral) selected_obj).move((current_X0 + diff_x) / grad.W,
                                            (current_Y0 + diff_y) / grad.H);
    }
    act.gen();
    return true;
  }

  boolean onUp() {
    // Ends the drag but keeps the selection, so the next onDown tests against the same object.
    current_knob = -1;
    return false;
  }
  
  void deleteSelected() {
    if (selected_obj == null)
      return;
    grad.arr.remove(selected_obj);
    selected_obj = null;
    act.gen();
  }
}
