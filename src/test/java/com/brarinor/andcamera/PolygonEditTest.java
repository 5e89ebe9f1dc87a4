package com.brarinor.andcamera;

import static com.brarinor.andcamera.Media.click;
import static com.brarinor.andcamera.Media.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.IntPredicate;

/**
 * Polygon selections, the polygon library, free-hand strokes and the mesh warp, run from the
 * editor's menus, dialogs and touches on a picture opened as the viewer opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PolygonEditTest {
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    File dir;

    @Before
    public void setUp() throws IOException {
        dir = Media.pictures();
        Media.picture(dir, "pic.png", 160, 120, Color.WHITE, System.currentTimeMillis());
    }

    /** pic.png: the left half red and the right half blue, with a white 40x30 box at (60,45) when boxed. */
    void halves(boolean boxed) throws IOException {
        Bitmap bm = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 160; x++)
                bm.setPixel(x, y, boxed && x >= 60 && x < 100 && y >= 45 && y < 75 ? Color.WHITE : x < 80 ? RED : BLUE);
        try (FileOutputStream os = new FileOutputStream(new File(dir, "pic.png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** The editor as the viewer opens it (JpgViewActivity.open_editor), or on a saved design. */
    JpgEditActivity open(String key, String name) {
        JpgEditActivity a = Media.editor(key, new File(dir, name));
        Media.idleFor(300);
        return a;
    }

    JpgEditActivity open() { return open(JpgEditActivity.FNAME, "pic.png"); }

    JpgEditActivity reopen() { return open(JpgEditActivity.ACNAME, "pic.acedit2"); }

    static void touch(JpgEditActivity a, int action, float bx, float by) {
        PointF p = a.tiv.pt_bmp_iv(bx, by);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, p.x, p.y, 0);
        a.filterView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A drag through the image points x0,y0,x1,y1,...; one point is a tap. */
    static void drag(JpgEditActivity a, float... xy) {
        touch(a, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(a, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(a, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        Media.idleFor(400);
    }

    /** Saves picture and design as the toolbar's save button does; returns the saved picture. */
    Bitmap save(JpgEditActivity a) {
        File f = new File(dir, "pic_e.png");
        f.delete();
        click(a, R.id.imageButtonSave);
        Media.waitFor(f::exists);
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    /** The selected polygon becomes a shape (a half transparent yellow fill), then all is saved. */
    Bitmap shapeAndSave(JpgEditActivity a) {
        menu(a, R.id.MakeShape);
        Obj r = a.filterView.selected_obj;
        assertEquals(Obj.TypeMRect, r.type);
        Media.waitFor(() -> ((MRect) r).thread == null || !((MRect) r).thread.isAlive());
        return save(a);
    }

    static void assertPt(float x, float y, PointF p) {
        assertEquals(x, p.x, 0.05);
        assertEquals(y, p.y, 0.05);
    }

    /** The first x on row y, from x0 on, inside the polygon. */
    static int firstInside(PolySel ps, float y) {
        int x = (int) ps.x0;
        while (!ps.inside(x, y)) x++;
        return x;
    }

    static boolean reddish(int c) {
        return Color.red(c) > 200 && Color.green(c) < 180 && Color.blue(c) < 180;   // a 1 px line may be blended
    }

    static boolean white(int c) { return (c & 0xFFFFFF) == 0xFFFFFF; }

    static ArrayList<PolySel> polys(JpgEditActivity a) {
        ArrayList<PolySel> l = new ArrayList<>();
        for (Obj o : a.filterView.objList) if (o.type == Obj.TypePolySel) l.add((PolySel) o);
        return l;
    }

    static PolySel shape(JpgEditActivity a, int button) {
        click(a, R.id.imageButtonPolygon);
        a.dialog.findViewById(button).performClick();
        return (PolySel) a.filterView.selected_obj;
    }

    /** The picture and the editor's drawing over it, as the screen shows them: a pixel within r px of the image point passes. */
    static boolean drawn(JpgEditActivity a, float bx, float by, int r, IntPredicate ok) {
        View v = (View) a.filterView.getParent();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        PointF p = a.tiv.pt_bmp_iv(bx, by);
        for (int y = -r; y <= r; y++)
            for (int x = -r; x <= r; x++)
                if (ok.test(b.getPixel((int) p.x + x, (int) p.y + y))) return true;
        return false;
    }

    static boolean drawnRed(JpgEditActivity a, float bx, float by) {
        return drawn(a, bx, by, 2, PolygonEditTest::reddish);
    }

    @Test
    public void presetShapesAreDrawnKeptAndFillTheSavedPicture() {
        JpgEditActivity a = open();
        PolySel cross = shape(a, R.id.buttonCross), hex = shape(a, R.id.buttonHexagon);
        PolySel star = shape(a, R.id.buttonStar);
        assertEquals(13, cross.pts.size());
        assertEquals(6, hex.pts.size());
        assertEquals(10, star.pts.size());
        // hexagon of radius 20 around the middle of the view: its edge is drawn
        assertEquals(100, hex.pts.get(0).x, 0.01);
        assertTrue(drawnRed(a, 95, 68.66f));
        String outlines = cross.pts + " " + hex.pts + " " + star.pts;
        Bitmap out = shapeAndSave(a);
        assertFalse(white(out.getPixel(80, 60)));
        assertTrue(white(out.getPixel(80, 75)));     // between the star's legs, inside the hexagon
        JpgEditActivity b = reopen();
        ArrayList<PolySel> ps = polys(b);
        assertEquals(2, ps.size());
        assertEquals(outlines, ps.get(0).pts + " " + ps.get(1).pts + " " + b.filterView.objList.get(2).opolySel.pts);
    }

    @Test
    public void cardSuitsAreCurvedOutlinesOfHalfTheWindowHeight() {
        JpgEditActivity a = open();
        int[] ids = {R.id.imageButtonSpade, R.id.imageButtonHeart, R.id.imageButtonDiamond, R.id.imageButtonClub};
        for (int id : ids) shape(a, id);
        ArrayList<PolySel> ps = polys(a);
        assertEquals(4, ps.size());
        for (PolySel p : ps) {
            assertTrue(p.isbz());
            assertEquals(0, p.x0, 0.5);
            assertEquals(0, p.y0, 0.5);
            assertEquals(60, p.w, 1);
            assertEquals(60, p.h, 1);
        }
        assertTrue(ps.get(1).inside(30, 30));
        assertSame(ps.get(3), a.filterView.selected_obj);
        assertTrue(ps.get(3).inside(30, 30));
        Bitmap out = shapeAndSave(a);
        assertFalse(white(out.getPixel(30, 30)));
        assertTrue(white(out.getPixel(1, 1)));
        ArrayList<PolySel> ps2 = polys(reopen());
        assertEquals(3, ps2.size());
        for (int i = 0; i < 3; i++) assertEquals(ps.get(i).pts.toString(), ps2.get(i).pts.toString());
    }

    /** Text to polygon through the font dialog; with font, the font list's pick comes back as request 109. */
    Obj text2poly(JpgEditActivity a, String text, String font) {
        return text2poly(a, text, font, false);
    }

    /** With merge, the box that merges overlapping glyphs is ticked. */
    Obj text2poly(JpgEditActivity a, String text, String font, boolean merge) {
        menu(a, R.id.Text2Poly);
        ((EditText) a.dialog.findViewById(R.id.editText)).setText(text);
        ((EditText) a.dialog.findViewById(R.id.editTextFontSize)).setText("60");
        ((CheckBox) a.dialog.findViewById(R.id.checkBoxScriptFontMerge)).setChecked(merge);
        if (font != null) {
            a.dialog.findViewById(R.id.buttonChooseUserFont).performClick();
            ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(109, req.requestCode);
            TTFMenuActivity m = Robolectric.buildActivity(TTFMenuActivity.class, req.intent).setup().get();
            ListView lv = m.findViewById(R.id.listView);
            int row = 0;
            while (!m.flist.get(row).path.endsWith(font)) row++;
            lv.performItemClick(null, row, row);
            assertTrue(m.isFinishing());
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(m).getResultIntent());
            assertEquals(font.substring(0, 8), ((Button) a.dialog.findViewById(R.id.buttonChooseUserFont)).getText().toString());
        }
        a.dialog.findViewById(R.id.buttonOK).performClick();
        Media.idleFor(0);
        return a.filterView.selected_obj;
    }

    @Test
    public void textBecomesGlyphOutlinesWithHolesInTheDefaultFont() {
        JpgEditActivity a = open();
        PolySel o = (PolySel) text2poly(a, "O", null);
        assertEquals(1, polys(a).size());
        assertEquals(1, o.holes.size());
        float cx = (o.x0 + o.x1) / 2, cy = (o.y0 + o.y1) / 2;
        assertFalse(o.inside(cx, cy));
        assertEquals(80, cx, 2);
        Bitmap out = shapeAndSave(a);
        assertTrue(white(out.getPixel((int) cx, (int) cy)));
        assertFalse(white(out.getPixel(firstInside(o, cy) + 1, (int) cy)));
        JpgEditActivity b = reopen();
        assertEquals(1, b.filterView.objList.get(0).opolySel.holes.size());
        text2poly(b, "IL", null);
        assertEquals(Obj.TypeGroup, b.filterView.selected_obj.type);
        assertEquals(2, polys(b).size());
    }

    @Test
    public void oneOutlineWithGlyphsMergedIsAddedAndSelected() {
        JpgEditActivity a = open();
        PolySel t = (PolySel) text2poly(a, "T", null, true);
        assertEquals(1, polys(a).size());
        assertSame(polys(a).get(0), t);
        assertTrue(t.inside(80, (t.y0 + t.y1) / 2));
    }

    @Test
    public void textInAFontPickedFromTheFontListUsesThatFont() {
        JpgEditActivity a = open();
        PolySel regular = (PolySel) text2poly(a, "O", null);
        PolySel bold = (PolySel) text2poly(a, "O", "DancingScript-Bold.ttf");
        assertEquals("/system/fonts/DancingScript-Bold.ttf", a.fontPath);
        // the bold italic ring is thicker: its hole is narrower
        assertTrue(bold.holes.get(0).w < regular.holes.get(0).w - 1);
        assertEquals("/system/fonts/DancingScript-Bold.ttf", new JpgEditDef(a).fontPath);
        save(a);
        assertEquals(2, polys(reopen()).size());
    }

    @Test
    public void anEmptyFontSizeKeepsTheSizeShown() {
        JpgEditActivity a = open();
        menu(a, R.id.Text2Poly);
        EditText size = a.dialog.findViewById(R.id.editTextFontSize);
        String shown = size.getText().toString();
        ((EditText) a.dialog.findViewById(R.id.editText)).setText("I");
        size.setText("");
        a.dialog.findViewById(R.id.buttonOK).performClick();
        Media.idleFor(0);
        assertEquals(1, polys(a).size());
        assertEquals(shown, "" + a.def.text_poly_font_size);
    }

    /** A square moved by (10,6), then a second one in place; both selected, the moved one first. */
    JpgEditActivity twoSquaresSelected() {
        Media.app().getSharedPreferences("SettingsJpgEdit", 0).edit()
            .putInt("tb2flags", SettingsJpgEdit.TB2_multiObj).commit();
        JpgEditActivity a = open();
        shape(a, R.id.buttonSquare);
        drag(a, 80, 60, 85, 63, 90, 66);
        shape(a, R.id.buttonSquare);
        drag(a, 10, 10);
        click(a, R.id.imageButtonMultiObj);
        drag(a, 100, 78);
        drag(a, 70, 50);
        assertEquals(2, a.filterView.selected_objs.size());
        click(a, R.id.imageButtonMultiObj);
        return a;
    }

    @Test
    public void orMergesTheSelectedPolygons() {
        JpgEditActivity a = twoSquaresSelected();
        menu(a, R.id.PolyOR);
        ArrayList<PolySel> ps = polys(a);
        assertEquals(1, ps.size());
        assertEquals(65.86, ps.get(0).x0, 0.1);
        assertEquals(104.14, ps.get(0).x1, 0.1);
        drag(a, 80, 60);
        Bitmap out = shapeAndSave(a);
        assertFalse(white(out.getPixel(67, 60)));
        assertFalse(white(out.getPixel(102, 60)));
        assertTrue(white(out.getPixel(106, 60)));
    }

    @Test
    public void notSubtractsTheSecondSelectedFromTheFirst() {
        JpgEditActivity a = twoSquaresSelected();
        menu(a, R.id.PolyNOT);
        ArrayList<PolySel> ps = polys(a);
        assertEquals(1, ps.size());
        assertEquals(75.86, ps.get(0).x0, 0.1);
        assertEquals(51.86, ps.get(0).y0, 0.1);
        drag(a, 100, 60);
        Bitmap out = shapeAndSave(a);
        assertFalse(white(out.getPixel(100, 60)));
        assertFalse(white(out.getPixel(80, 78)));
        assertTrue(white(out.getPixel(80, 60)));
        assertEquals(75.86, reopen().filterView.objList.get(0).opolySel.x0, 0.1);
    }

    @Test
    public void aPolygonInsideAnotherBecomesItsHoleAndIsReleased() {
        JpgEditActivity a = open();
        PolySel hex = shape(a, R.id.buttonHexagon);
        shape(a, R.id.buttonSquare);
        drag(a, 65.86f, 45.86f, 70, 48, 72, 50);     // frame knobs: a smaller square inside
        drag(a, 94.14f, 74.14f, 90, 72, 88, 70);
        menu(a, R.id.Hole);
        assertEquals(1, polys(a).size());
        assertEquals(1, hex.holes.size());
        assertFalse(hex.inside(80, 60));
        assertSame(hex, a.filterView.selected_obj);
        assertTrue(drawnRed(a, 72, 60));                // the hole's outline
        Bitmap out = shapeAndSave(a);
        assertTrue(white(out.getPixel(80, 60)));
        assertFalse(white(out.getPixel(66, 60)));
        JpgEditActivity b = reopen();
        PolySel hex2 = b.filterView.objList.get(0).opolySel;
        assertEquals(1, hex2.holes.size());
        drag(b, 80, 60);                               // a tap in the hole selects it
        assertSame(hex2.holes.get(0), b.filterView.selected_obj);
        menu(b, R.id.Hole);
        assertEquals(1, polys(b).size());
        assertTrue(hex2.inside(80, 60));
    }

    @Test
    public void anAnchorOfACurvedHoleIsPlacedByNumber() {
        JpgEditActivity a = open();
        PolySel hex = shape(a, R.id.buttonHexagon);
        shape(a, R.id.buttonSquare);
        drag(a, 65.86f, 45.86f, 70, 48, 72, 50);     // a square (72,50) - (88,70) inside
        drag(a, 94.14f, 74.14f, 90, 72, 88, 70);
        menu(a, R.id.Hole);
        menu(a, R.id.EditPoints);
        drag(a, 80, 70);                               // the hole's bottom edge becomes a curve
        menu(a, R.id.EdgeQuad);
        menu(a, R.id.EditPos);                         // its anchor (88,70) placed at (84,66)
        ((EditText) a.findViewById(R.id.editTextX)).setText("84");
        ((EditText) a.findViewById(R.id.editTextY)).setText("66");
        click(a, R.id.buttonOK);
        PolySel h = hex.holes.get(0);
        assertTrue(h.isbz());
        assertTrue(h.pts.toString(), h.pts.contains(new PointF(84, 66)));
        assertTrue(hex.inside(87, 69));                 // no longer in the hole
        assertFalse(hex.inside(80, 60));
    }

    @Test
    public void aCrossingWithNoShortSideAndADuplicatePointLeaveTheOtherPoints() {
        // a bow tie: edges 0-1 and 2-3 cross, the loops on either side have 2 points each
        ArrayList<PointF> tie = new ArrayList<>(java.util.Arrays.asList(new PointF(0, 0), new PointF(10, 10),
            new PointF(10, 0), new PointF(0, 10)));
        assertEquals(4, PolyLib.delCycles(tie, 1).size());
        ArrayList<PointF> sq = new ArrayList<>(java.util.Arrays.asList(new PointF(0, 0), new PointF(10, 0),
            new PointF(10, 0), new PointF(10, 10), new PointF(0, 10)));
        PolyLib.del_adj_same_pts(sq);
        assertEquals("[PointF(0.0, 0.0), PointF(10.0, 0.0), PointF(10.0, 10.0), PointF(0.0, 10.0)]", sq.toString());
    }

    @Test
    public void aHoleDrawnBeforeItsOutlineGoesIntoItAndALonePolygonStaysAsItIs() {
        JpgEditActivity a = open();
        PolySel sq = shape(a, R.id.buttonSquare);
        PolySel hex = shape(a, R.id.buttonHexagon);
        drag(a, 60, 42.68f, 50, 34, 40, 25);           // the hexagon's frame knobs outwards
        drag(a, 100, 77.32f, 110, 86, 120, 95);
        menu(a, R.id.SelectOverlapping);              // the square under it, from the list
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) d.findViewById(R.id.llList)).getChildAt(1).performClick();
        assertSame(sq, a.filterView.selected_obj);
        menu(a, R.id.Hole);
        assertEquals(1, polys(a).size());
        assertSame(sq, hex.holes.get(0));
        assertSame(hex, a.filterView.selected_obj);
        menu(a, R.id.Hole);                           // the hexagon lies in no other polygon
        assertEquals(1, polys(a).size());
        assertSame(sq, hex.holes.get(0));
    }

    /** A hexagon of radius 20 around (80,60) in point editing; vertex 0 at (100,60), counterclockwise on screen. */
    JpgEditActivity hexagonPoints() {
        JpgEditActivity a = open();
        shape(a, R.id.buttonHexagon);
        menu(a, R.id.EditPoints);
        assertFalse(((PolySel) a.filterView.selected_obj).rect_mode);
        return a;
    }

    @Test
    public void addOrDeleteAPointWithNothingSelectedAsksForAPolygon() {
        JpgEditActivity a = open();
        menu(a, R.id.AddDelPoint);
        assertEquals(Util.Rstr(a, R.string.SelectPS), ShadowToast.getTextOfLatestToast());
    }

    /** The polygon menu's shrink / grow dialog: a number of pixels, then Grow or Shrink. */
    static void shrinkGrow(JpgEditActivity a, String px, int button) {
        menu(a, R.id.ShrinkGrow);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(px);
        Media.press(d, button);
    }

    @Test
    public void shrinkGrowChangesEachPolygonOfTheSelectedGroup() {
        JpgEditActivity a = open();
        a.findViewById(R.id.imageViewMenuOverflow).performClick();
        assertFalse(a.gmenu.findItem(R.id.ShrinkGrow).isEnabled());
        a = twoSquaresSelected();
        menu(a, R.id.Group);
        ArrayList<PolySel> ps = polys(a);
        float w = ps.get(0).w, x0 = ps.get(1).x0;
        shrinkGrow(a, "4", AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.gmenu.findItem(R.id.ShrinkGrow).isEnabled());
        assertEquals(w + 8, ps.get(0).w, 0.5);
        assertEquals(x0 - 4, ps.get(1).x0, 0.5);
        shrinkGrow(a, "6", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(w - 4, ps.get(0).w, 0.5);
        shrinkGrow(a, "six", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Util.Rstr(a, R.string.InvalidFloat), ShadowToast.getTextOfLatestToast());
        assertEquals(w - 4, ps.get(0).w, 0.5);
    }

    @Test
    public void pointsAreDraggedAddedDeletedAndPlacedByNumber() {
        JpgEditActivity a = hexagonPoints();
        PolySel ps = (PolySel) a.filterView.selected_obj;
        drag(a, 100, 60, 105, 60, 110, 60);
        assertPt(110, 60, ps.pts.get(0));
        assertTrue(ps.inside(107, 60));
        drag(a, 100, 68.66f);                           // the edge from (110,60) to (90,77.3)
        assertTrue(ps.sel_edge);
        click(a, R.id.imageButtonAddDelPoint);
        assertEquals(7, ps.pts.size());
        assertPt(100, 68.66f, ps.pts.get(1));
        click(a, R.id.imageButtonAddDelPoint);          // the new point is selected: delete it
        assertEquals(6, ps.pts.size());
        drag(a, 70, 42.68f);
        click(a, R.id.imageButtonAddDelPoint);
        assertEquals(5, ps.pts.size());
        drag(a, 60, 60);
        assertTrue(drawn(a, 60, 60, 5, c -> Color.red(c) > 120 && Color.green(c) > 120 && Color.blue(c) < Color.red(c) - 60));
        menu(a, R.id.EditPos);
        ((EditText) a.findViewById(R.id.editTextX)).setText("50");
        ((EditText) a.findViewById(R.id.editTextY)).setText("62");
        click(a, R.id.buttonOK);
        assertPt(50, 62, ps.pts.get(3));
        assertEquals(View.GONE, a.findViewById(R.id.llBottom).getVisibility());
        String pts = ps.pts.toString();
        Bitmap out = shapeAndSave(a);
        assertFalse(white(out.getPixel(106, 60)));
        assertFalse(white(out.getPixel(54, 61)));
        assertEquals(pts, reopen().filterView.objList.get(0).opolySel.pts.toString());
    }

    @Test
    public void edgesBecomeCurvesAndBackAndTheEditIsKept() {
        JpgEditActivity a = hexagonPoints();
        PolySel ps = (PolySel) a.filterView.selected_obj;
        drag(a, 95, 68.66f);
        menu(a, R.id.EdgeQuad);
        assertEquals(2, ps.bz.get(0).bpts.length);
        assertFalse(ps.inside(98, 70));
        drag(a, 95, 68.66f, 100, 72, 105, 75);         // the curve's middle drags its control point
        assertPt(105, 75, ps.bz.get(0).bpts[1]);
        assertTrue(ps.inside(98, 70));
        assertTrue(drawnRed(a, 100, 71.8f));            // the curve, bent out of the old edge
        menu(a, R.id.EdgeCubic);
        assertEquals(3, ps.bz.get(0).bpts.length);
        save(a);
        JpgEditActivity b = reopen();
        PolySel ps2 = (PolySel) b.filterView.selected_obj;   // still in point editing, segment 0 selected
        assertFalse(ps2.rect_mode);
        assertEquals(3, ps2.bz.get(0).bpts.length);
        menu(b, R.id.EdgeLine);
        assertNull(ps2.bz);
        assertEquals(6, ps2.pts.size());
    }

    @Test
    public void anEdgeOfNoLengthBecomesACurveAndTheOtherEdgesStay() {
        JpgEditActivity a = hexagonPoints();
        PolySel ps = (PolySel) a.filterView.selected_obj;
        drag(a, 100, 60);
        PointF p1 = ps.pts.get(1);
        menu(a, R.id.EditPos);                          // point 0 put on point 1
        ((EditText) a.findViewById(R.id.editTextX)).setText(Float.toString(p1.x));
        ((EditText) a.findViewById(R.id.editTextY)).setText(Float.toString(p1.y));
        click(a, R.id.buttonOK);
        menu(a, R.id.EdgeQuad);
        assertEquals(6, ps.pts.size());
        menu(a, R.id.EdgeCubic);
        assertEquals(6, ps.pts.size());
        assertTrue(ps.inside(80, 60));
    }

    @Test
    public void trimDeletesThePointsBetweenTwoMarks() {
        JpgEditActivity a = hexagonPoints();
        PolySel ps = (PolySel) a.filterView.selected_obj;
        menu(a, R.id.Trim);
        drag(a, 100, 60);
        drag(a, 90, 77.32f);                            // next to the first mark: nothing between
        assertEquals(a.getString(R.string.NoPointsToTrim), ShadowToast.getTextOfLatestToast());
        assertEquals(6, ps.pts.size());
        drag(a, 60, 60);
        assertEquals(4, ps.pts.size());
        assertPt(60, 60, ps.pts.get(1));
        assertEquals(FilterView.MODE_NORMAL, a.filterView.mode);
        save(a);
        assertEquals(4, polys(reopen()).get(0).pts.size());
    }

    @Test
    public void aLinkedCopySharesTheOutlineAndIsSavedAsALink() {
        JpgEditActivity a = open();
        PolySel ps = shape(a, R.id.buttonSquare);
        menu(a, R.id.ShadowCopy);
        PolySel c = (PolySel) a.filterView.selected_obj;
        assertNotSame(ps, c);
        assertSame(ps.pts, c.pts);
        assertEquals(ps.x0, c.x0, 0);
        menu(a, R.id.EditPoints);
        drag(a, 94.14f, 74.14f, 100, 80, 104, 84);      // a corner of the copy
        assertEquals(104, ps.pts.get(0).x, 0.05);
        assertTrue(ps.inside(100, 80));
        assertTrue(ps.state(false).startsWith("polysel\t"));
        assertEquals("polysel\t!\t0", c.state(false));
        Bitmap out = shapeAndSave(a);
        assertFalse(white(out.getPixel(100, 80)));
        JpgEditActivity b = reopen();
        PolySel ps2 = polys(b).get(0);
        assertSame(ps2.pts, b.filterView.objList.get(1).opolySel.pts);
        assertEquals(2, ps2.shadows.size());
    }

    /** Pixels of the stroke: opaque in its colour, partly transparent, and of other colours. */
    static int[] strokeCounts(FreeHand fh) {
        int full = 0, part = 0, other = 0;
        for (int y = 0; y < fh.bmp.getHeight(); y++)
            for (int x = 0; x < fh.bmp.getWidth(); x++) {
                int p = fh.bmp.getPixel(x, y);
                if (p == 0) continue;
                if ((p & 0xFFFFFF) != (fh.color & 0xFFFFFF)) other++;
                else if (Color.alpha(p) == 255) full++;
                else part++;
            }
        return new int[]{full, part, other};
    }

    /** The style dialog of the selected stroke: width, brush type (a FreeHand type) and glow, then OK. */
    static int[] style(JpgEditActivity a, FreeHand fh, String width, int type, String glow) {
        Bitmap old = fh.bmp;
        click(a, R.id.imageButtonProperties);
        Spinner w = a.dialog.findViewById(R.id.spinnerLineWidth);
        JpgEditActivity.set_spinner_str(w, width);
        ((Spinner) a.dialog.findViewById(R.id.spinnerType)).setSelection(type);
        JpgEditActivity.set_spinner_str(a.dialog.findViewById(R.id.spinnerGlowPerc), glow);
        a.dialog.findViewById(R.id.buttonOK).performClick();
        Media.waitFor(() -> fh.bmp != old && fh.bmp != null);
        return strokeCounts(fh);
    }

    @Test
    public void freeHandStrokesOfEachBrushGroupWithTheStyleDialog() {
        JpgEditActivity a = open();
        click(a, R.id.imageButtonFreehand);
        touch(a, MotionEvent.ACTION_DOWN, 30, 30);
        for (int x = 50; x <= 130; x += 20) touch(a, MotionEvent.ACTION_MOVE, x, 30 + x / 10 % 4);
        assertTrue(drawnRed(a, 80, 31));                // the stroke while it is drawn
        touch(a, MotionEvent.ACTION_UP, 130, 32);
        click(a, R.id.imageButtonFreehand);
        FreeHand fh = (FreeHand) a.filterView.objList.get(0);
        Media.waitFor(() -> fh.bmp != null);
        drag(a, 80, 31);
        assertSame(fh, a.filterView.selected_obj);
        int[] plain = style(a, fh, "10", FreeHand.Plain, "0");
        float plainW = fh.glbbox.width();
        assertEquals(0, plain[2]);
        assertTrue(plain[0] > 800 && plain[1] < plain[0] / 3);
        int[] crayon = style(a, fh, "10", FreeHand.Crayon, "0");
        assertTrue(crayon[1] > plain[0] / 2);
        for (int t : new int[]{FreeHand.H4_4, FreeHand.ST3, FreeHand.DOT_40}) {
            int[] n = style(a, fh, "10", t, "0");
            assertTrue(n[0] < plain[0] * 0.8 && n[0] > plain[0] * 0.2);
        }
        for (int t : new int[]{FreeHand.RAINBOW3, FreeHand.RAINBOW_L}) {
            int[] n = style(a, fh, "10", t, "0");
            assertTrue(n[2] > plain[0] / 2);
        }
        int[] heart = style(a, fh, "10", FreeHand.TEXT_HEART, "0");
        assertEquals(FreeHand.TEXT, fh.fhtype);
        assertEquals("♥", fh.text_ch);
        int n = heart[0] + heart[1] + heart[2];
        assertTrue(n > 50 && n < plain[0]);
        style(a, fh, "10", FreeHand.Plain, "50");
        assertEquals(plainW + 10, fh.glbbox.width(), 1);
        assertEquals(50, a.def.freeHandGlowPer);
        Bitmap out = save(a);
        assertEquals(RED, out.getPixel(80, 31));
        assertTrue(white(out.getPixel(80, 50)));
        FreeHand fh2 = (FreeHand) reopen().filterView.objList.get(0);
        assertEquals(fh.pts.toString(), fh2.pts.toString());
        assertEquals(50, fh2.glowPer);
        assertEquals(10, fh2.stroke_width);
    }

    @Test
    public void theMagicWandSelectsTheRegionOfTheTouchedColour() throws IOException {
        halves(true);
        JpgEditActivity a = open();
        menu(a, R.id.MagicWand);
        drag(a, 80, 60);
        ColorAdjPolySel w = (ColorAdjPolySel) a.filterView.selected_obj;
        Media.waitFor(() -> !w.flood_thread.isAlive());
        Media.idleFor(100);
        assertEquals(FilterView.MODE_NORMAL, a.filterView.mode);
        assertEquals(60, w.x0, 1);
        assertEquals(100, w.x1, 1);
        assertEquals(45, w.y0, 1);
        assertEquals(75, w.y1, 1);
        Bitmap out = shapeAndSave(a);
        assertFalse(white(out.getPixel(80, 60)));
        assertEquals(RED, out.getPixel(55, 60));
        assertEquals(60, reopen().filterView.objList.get(0).opolySel.x0, 1);
    }

    @Test
    public void theMagicWandMovedFromARingToItsHoleSelectsTheHoleAlone() throws IOException {
        Bitmap bm = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bm.eraseColor(RED);
        new Canvas(bm).drawRect(60, 45, 100, 75, new android.graphics.Paint());   // black
        try (FileOutputStream os = new FileOutputStream(new File(dir, "pic.png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        JpgEditActivity a = open();
        menu(a, R.id.MagicWand);
        touch(a, MotionEvent.ACTION_DOWN, 20, 20);
        ColorAdjPolySel w = (ColorAdjPolySel) a.filterView.selected_obj;
        Media.waitFor(() -> !w.flood_thread.isAlive());
        assertEquals(1, w.holes.size());              // the red ring has the black box as its hole
        touch(a, MotionEvent.ACTION_MOVE, 80, 60);
        touch(a, MotionEvent.ACTION_UP, 80, 60);
        Media.waitFor(() -> !w.flood_thread.isAlive());
        assertNull(w.holes);
        assertTrue(w.inside(80, 60));
    }

    @Test
    public void aMeshWarpsTheAreaUnderIt() throws IOException {
        Locale.setDefault(Locale.GERMANY);                // a decimal comma (Robolectric resets it)
        halves(false);
        JpgEditActivity a = open();
        menu(a, R.id.AddMesh);
        Mesh m = (Mesh) a.filterView.selected_obj;
        assertNotNull(a.viewMeshMenu);
        click(a, R.id.checkBoxMeshVertex);
        assertFalse(m.rect_mode);
        drag(a, 80, 60, 90, 60, 100, 60);
        assertEquals(100, m.verts[8], 0.01);
        assertTrue(drawn(a, 92, 61, 0, c -> c == RED));         // the warp on the screen
        click(a, R.id.buttonOK);
        assertNull(a.viewMeshMenu);
        Bitmap out = save(a);
        assertEquals(RED, out.getPixel(90, 60));
        assertEquals(BLUE, out.getPixel(90, 2));
        assertEquals(100, ((Mesh) reopen().filterView.objList.get(0)).verts[8], 0.01);
    }

    @Test
    public void fewerMeshRowsAndColumnsLetGoOfTheSelectedPoint() {
        JpgEditActivity a = open();
        menu(a, R.id.AddMesh);
        Mesh m = (Mesh) a.filterView.selected_obj;
        click(a, R.id.checkBoxMeshVertex);
        drag(a, 80, 60);                                // the middle point of 2 x 2 cells
        assertEquals(8, m.selected_idx);
        for (int id : new int[]{R.id.spinnerLineXgrid, R.id.spinnerLineYgrid})
            ((Spinner) a.viewMeshMenu.findViewById(id)).setSelection(0);
        Media.idleFor(0);
        assertEquals(8, m.verts.length);
        click(a, R.id.buttonL);
        menu(a, R.id.EditPos);
        assertEquals(View.VISIBLE, a.llBottom.getVisibility());
    }

    @Test
    public void perspectiveAndBarrelCorrectionsWarpTheWholePicture() throws IOException {
        halves(false);
        JpgEditActivity a = open();
        menu(a, R.id.Perspective);
        Mesh m = (Mesh) a.filterView.selected_obj;
        assertEquals(4, m.verts.length / 2);
        assertFalse(a.filterView.sel_enabled);
        drag(a, 160, 0, 180, 0, 200, 0);               // the top right corner outwards
        Bitmap out = save(a);
        assertEquals(RED, out.getPixel(90, 1));
        assertEquals(BLUE, out.getPixel(90, 118));
        assertEquals(RED, out.getPixel(75, 60));
        JpgEditActivity b = reopen();
        menu(b, R.id.Barrel);
        assertEquals(6, ((Mesh) b.filterView.selected_obj).verts.length / 2);
        assertEquals("2", ((Spinner) b.viewMeshMenu.findViewById(R.id.spinnerLineYgrid)).getSelectedItem());
        drag(b, 0, 60, -30, 60, -60, 60);              // the left middle outwards
        out = save(b);
        assertEquals(BLUE, out.getPixel(75, 60));
        assertEquals(RED, out.getPixel(75, 1));
    }
}
