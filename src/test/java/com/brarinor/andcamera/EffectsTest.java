/*
 * Robolectric tests that write a small generated PNG, open it in JpgEditActivity and work menus,
 * list dialogs, seek bars and text fields the way a user would. They then compare the composed
 * output bitmap pixel by pixel with values computed from the same generator functions. Each UI
 * step is followed by settle, so pixels are read only once the refresh and any live Blur worker
 * have finished. Several tests end with savedAndReopened, which saves, decodes the written PNG and
 * reopens the saved drawing the way the gallery does, so each checked state must survive a round
 * trip.
 */
package com.brarinor.andcamera;

import static com.brarinor.andcamera.Media.click;
import static com.brarinor.andcamera.Media.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntBinaryOperator;

/** The editor's effects and whole-image adjustments, each run from its menu and panel. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    /**
     * Set from Media.pictures() before each test; picture writes pic.png here, and the save checks
     * read pic_e.png and pic.acedit2 from the same folder.
     */
    File dir;

    /** Vertical stripes 5 px wide, reddish A and bluish B, each with a small gradient. */
    static int stripes(int x, int y) {
        // d steps through 0, 4, ..., 20 as (x + y) % 6 runs 0..5. For example, at (45, 30) 75 % 6
        // = 3, so d = 12.
        int d = (x + y) % 6 * 4;
        // An even x / 5 picks the reddish colour, so stripes change at x = 5, 10, .... Continuing
        // the example, 45 / 5 = 9 is odd, which gives rgb(40, 108, 206), the bluish pixel the
        // point colour test starts from.
        return (x / 5) % 2 == 0 ? Color.rgb(200 - d, 60 + d, 40) : Color.rgb(40, 120 - d, 200 + d / 2);
    }

    /** Red, green / blue, yellow quarters of a w x h picture. */
    static IntBinaryOperator quarters(int w, int h) {
        // w / 2 and h / 2 are integer halves, so for 90 x 60 the quarters meet at x = 45 and y =
        // 30.
        return (x, y) -> y < h / 2 ? (x < w / 2 ? Color.RED : Color.GREEN) : (x < w / 2 ? Color.BLUE : Color.YELLOW);
    }

    @Before
    public void setUp() throws IOException {
        dir = Media.pictures();
    }

    /**
     * Builds the bitmap one setPixel at a time. The same call makes both the file's content and
     * the expected picture that same() compares against.
     */
    static Bitmap bitmap(int w, int h, IntBinaryOperator f) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) b.setPixel(x, y, f.applyAsInt(x, y));
        return b;
    }

    /**
     * The name is always pic.png, so a second call in one test overwrites the first. PNG is
     * lossless, so the editor loads exactly the pixels the generator made.
     */
    File picture(int w, int h, IntBinaryOperator f) throws IOException {
        File pic = new File(dir, "pic.png");
        try (FileOutputStream os = new FileOutputStream(pic)) {
            bitmap(w, h, f).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return pic;
    }

    /** The editor as the viewer (FNAME) or the gallery (ACNAME) starts it: document Uris of the file and its folder. */
    JpgEditActivity open(String extra, File f) {
        // Settling here means the first result read after open already reflects the loaded
        // picture.
        JpgEditActivity a = Media.editor(extra, f);
        settle(a);
        return a;
    }

    JpgEditActivity open(int w, int h, IntBinaryOperator f) throws IOException {
        return open(JpgEditActivity.FNAME, picture(w, h, f));
    }

    /** Waits for the refresh cascade, the effects' workers and the regeneration queue. */
    static void settle(JpgEditActivity a) {
        // The condition holds only when no refresh cascade is set, the regeneration list is empty
        // and no Blur object has a running thread. Other object kinds are not waited on.
        Media.waitFor(() -> {
            if (a.cascade_wait != null) return false;
            if (a.filterView.pending_list != null && a.filterView.pending_list.size() > 0) return false;
            for (Obj o : a.filterView.objList)
                if (o instanceof Blur && ((Blur) o).thread != null && ((Blur) o).thread.isAlive()) return false;
            return true;
        });
    }

    /** A tap on an entry of the list dialog shown last. */
    static void pick(JpgEditActivity a, int which) {
        // The index is the list position. Callers pass Blur type constants directly for the effect
        // list, which relies on that list following the type numbering. The effect outside list is
        // reached through BlurOut.get_menu_by_type instead.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getListView().performItemClick(null, which, which);
        // Runs the main looper's posted tasks first, so work the click schedules has started
        // before settle polls.
        Media.idleFor(0);
        settle(a);
    }

    /** A drag of a panel's seek bar that ends at progress p. */
    static void seek(JpgEditActivity a, View panel, int id, int p) {
        SeekBar sb = panel.findViewById(id);
        // The registered listener is taken from the shadow and called around setProgress, so code
        // that reacts only to the start or end of tracking runs as it would in a real drag.
        SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(sb);
        sb.setProgress(p);
        l.onStopTrackingTouch(sb);
        Media.idleFor(0);
        settle(a);
    }

    /** Types text into a panel's field and presses Enter. */
    static void enter(JpgEditActivity a, View panel, int id, String text) {
        EditText et = panel.findViewById(id);
        et.setText(text);
        // Only the key-down event is sent, so the field's handler must act on ACTION_DOWN.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle(a);
    }

    /** The panel that the last step put on top of the image. */
    static View panel(JpgEditActivity a) {
        // Takes the last child, on the assumption that each new panel is added at the end of
        // llTop.
        return a.llTop.getChildAt(a.llTop.getChildCount() - 1);
    }

    /** The picture as the editor writes it: the image with every effect on it. */
    static Bitmap result(JpgEditActivity a) {
        return a.output_bitmap();
    }

    /**
     * Checks the sizes first, then reports the first differing pixel with both ARGB values in hex,
     * so alpha differences show too.
     */
    static void same(Bitmap e, Bitmap b) {
        assertEquals(e.getWidth(), b.getWidth());
        assertEquals(e.getHeight(), b.getHeight());
        for (int y = 0; y < e.getHeight(); y++)
            for (int x = 0; x < e.getWidth(); x++)
                if (e.getPixel(x, y) != b.getPixel(x, y))
                    throw new AssertionError("pixel " + x + "," + y + ": " + Integer.toHexString(e.getPixel(x, y))
                        + " != " + Integer.toHexString(b.getPixel(x, y)));
    }

    /**
     * The save button writes pic_e.png and the drawing pic.acedit2: the written picture is the result,
     * and the drawing, opened again as the gallery opens it, gives the same picture. Returns that editor.
     */
    JpgEditActivity savedAndReopened(JpgEditActivity a) {
        // The result is taken before saving, so the comparison shows that the save wrote what the
        // editor showed.
        Bitmap r = result(a);
        click(a, R.id.imageButtonSave);
        // decodeFile gives null for a missing or undecodable file, hence the assertNotNull before
        // the comparison.
        Bitmap saved = BitmapFactory.decodeFile(new File(dir, "pic_e.png").getPath());
        assertNotNull(saved);
        same(r, saved);
        JpgEditActivity b = open(JpgEditActivity.ACNAME, new File(dir, "pic.acedit2"));
        same(saved, result(b));
        return b;
    }

    static int negative(int c) {
        // Color.rgb sets alpha to 255, for example (200, 60, 40) becomes (55, 195, 215).
        return Color.rgb(255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c));
    }

    static int plus(int c, int s) {
        // Each channel is raised by s and capped at 255. For stripes(40, 30) = (184, 76, 40) and s
        // = 50, the result is (234, 126, 90).
        return Color.rgb(Math.min(255, Color.red(c) + s), Math.min(255, Color.green(c) + s), Math.min(255, Color.blue(c) + s));
    }

    @Test
    public void eachEffectTypeChangesTheSelectedAreaOnly() throws IOException {
        // On 90 x 60 the middle third is x 30..59, y 20..39, which is 600 pixels. The loop takes
        // the types 0..TypeColorReduction as consecutive list positions.
        JpgEditActivity a = open(90, 60, EffectsTest::stripes);
        // with nothing selected the effect covers the middle third of the picture
        for (int t = 0; t <= Blur.TypeColorReduction; t++) {
            menu(a, R.id.AddEffect);
            pick(a, t);
            Bitmap r = result(a);
            int changed = 0;
            for (int y = 0; y < 60; y++)
                for (int x = 0; x < 90; x++) {
                    int o = stripes(x, y), p = r.getPixel(x, y);
                    // Every pixel outside the box must be untouched, whatever the type.
                    if (x < 30 || x >= 60 || y < 20 || y >= 40) {
                        assertEquals("type " + t + " outside at " + x + "," + y, o, p);
                        continue;
                    }
                    // changed > 300 below means more than half of the 600 box pixels differ.
                    if (p != o) changed++;
                    if (t == Blur.TypeGrey || t == Blur.TypePencilSketch)
                        assertTrue("type " + t, Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
                    else if (t == Blur.TypeBlackWhite || t == Blur.TypeBlackWhiteDithering || t == Blur.TypeBWPrint)
                        assertTrue("type " + t, p == Color.BLACK || p == Color.WHITE);
                    else if (t == Blur.TypeNegative)
                        assertEquals(negative(o), p);
                    else if (t == Blur.TypeIntensity)   // level 1: each channel one up
                        assertEquals(plus(o, 1), p);
                }
            // colour factors and colourfulness start neutral; the radial blur's worker leaves its area as it is
            if (t == Blur.TypeColorAdj || t == Blur.TypeColorfulness)
                assertEquals("type " + t, 0, changed);
            else if (t != Blur.TypeIncAverage)
                assertTrue("type " + t + " changed " + changed, changed > 300);
            // Deleting the selected effect must empty objList, so the next type starts from the
            // plain picture.
            click(a, R.id.imageButtonDelete);
            assertEquals(0, a.filterView.objList.size());
        }
        // After every type has been added and deleted, nothing may remain in the output.
        same(bitmap(90, 60, EffectsTest::stripes), result(a));
    }

    @Test
    public void effectOverAPolygonIsKeptInTheSavedPictureAndDrawing() throws IOException {
        JpgEditActivity a = open(90, 60, EffectsTest::stripes);
        menu(a, R.id.AddShape);
        // a.dialog is the shape dialog that AddShape opened. The triangle stays selected, so the
        // effect added next takes it as its area.
        a.dialog.findViewById(R.id.buttonTriangle).performClick();
        // a triangle pointing up, apex (45, 20), base y = 35 from x = 36.3 to 53.7
        menu(a, R.id.AddEffect);
        pick(a, Blur.TypeNegative);
        // opolySel is where the effect keeps that polygon, so it must be set here and again after
        // reopening.
        Blur b = (Blur) a.filterView.objList.get(0);
        assertNotNull(b.opolySel);
        Bitmap r = result(a);
        // (45, 30) and (40, 33) lie inside the triangle, (38, 22) lies inside its bounding box but
        // outside the slanted side, and (45, 40) lies below the base at y = 35.
        assertEquals(negative(stripes(45, 30)), r.getPixel(45, 30));
        assertEquals(negative(stripes(40, 33)), r.getPixel(40, 33));
        assertEquals(stripes(38, 22), r.getPixel(38, 22));   // in the box, outside the triangle
        assertEquals(stripes(45, 40), r.getPixel(45, 40));
        JpgEditActivity c = savedAndReopened(a);
        assertNotNull(((Blur) c.filterView.objList.get(0)).opolySel);
    }

    /** Adds an effect of type t over the middle third and opens its settings with the properties button. */
    static View settings(JpgEditActivity a, int t) {
        menu(a, R.id.AddEffect);
        pick(a, t);
        // The child count is taken before the properties click, so exactly one new panel is
        // expected and the toolbar llTB is hidden while it shows.
        int n = a.llTop.getChildCount();
        click(a, R.id.imageButtonProperties);
        assertEquals(View.GONE, a.llTB.getVisibility());
        assertEquals(n + 1, a.llTop.getChildCount());
        return panel(a);
    }

    static void closePanel(JpgEditActivity a, View panel) {
        // OK must remove the panel from llTop (indexOfChild gives -1) and bring the toolbar back.
        panel.findViewById(R.id.buttonOK).performClick();
        Media.idleFor(0);
        assertEquals(View.VISIBLE, a.llTB.getVisibility());
        assertEquals(-1, a.llTop.indexOfChild(panel));
    }

    @Test
    public void settingsPanelsSetColoursBrightnessAndColourFactors() throws IOException {
        JpgEditActivity a = open(90, 60, EffectsTest::stripes);
        View p = settings(a, Blur.TypeColorReduction);
        Spinner sp = p.findViewById(R.id.spinner);
        // Position 2 is expected to mean 4 colours. The box x 30..59, y 20..39 must then hold
        // exactly 4 distinct pixel values.
        sp.setSelection(2);   // 4 colours
        Media.idleFor(0);
        settle(a);
        Set<Integer> colours = new HashSet<>();
        Bitmap r = result(a);
        for (int y = 20; y < 40; y++)
            for (int x = 30; x < 60; x++) colours.add(r.getPixel(x, y));
        assertEquals(4, colours.size());
        closePanel(a, p);
        click(a, R.id.imageButtonDelete);

        p = settings(a, Blur.TypeIntensity);
        // The plus bar is offset so that progress 255 means +0, so 305 means +50. At (40, 30),
        // (184, 76, 40) becomes (234, 126, 90).
        seek(a, p, R.id.seekBarPlus, 255 + 50);
        assertEquals(plus(stripes(40, 30), 50), result(a).getPixel(40, 30));
        closePanel(a, p);
        click(a, R.id.imageButtonDelete);

        p = settings(a, Blur.TypeColorAdj);
        // 2000 gives factor 2 and 500 gives 0.5. Reddish (184, 76, 40) at (40, 30) gives red 368,
        // capped at 255, and blue 20. Bluish (40, 108, 206) at (45, 30) gives (80, 108, 103).
        seek(a, p, R.id.seekBarR, 2000);   // red times 2
        seek(a, p, R.id.seekBarB, 500);    // blue times 0.5
        int o = stripes(40, 30), q = stripes(45, 30);
        r = result(a);
        assertEquals(Color.rgb(255, Color.green(o), Color.blue(o) / 2), r.getPixel(40, 30));
        assertEquals(Color.rgb(Color.red(q) * 2, Color.green(q), Color.blue(q) / 2), r.getPixel(45, 30));
        // y = 10 is above the box, so this pixel keeps its original colour.
        assertEquals(stripes(45, 10), r.getPixel(45, 10));
        closePanel(a, p);
        JpgEditActivity b = savedAndReopened(a);
        // The reopened effect must carry the red factor back as exactly 2.
        assertEquals(2f, ((Blur) b.filterView.objList.get(0)).colorAdj.r, 0);
    }

    @Test
    public void levelAndColourfulnessBarsSetWhatTheirEffectsRead() throws IOException {
        JpgEditActivity a = open(90, 60, EffectsTest::stripes);
        // the level bar gives sharp_level 1..11, the colourfulness bar 0..5 over 0..2000
        int[] levels = {Blur.TypeMosaic, Blur.TypeSharpening, Blur.TypeHexagon};
        for (int t : levels) {
            View p = settings(a, t);
            Bitmap before = result(a);
            // Progress 6 must give sharp_level 7, the bar plus one, and must visibly change the
            // output.
            seek(a, p, R.id.seekBar, 6);
            assertEquals(7f, ((Blur) a.filterView.selected_obj).sharp_level, 0);
            assertTrue("type " + t, !result(a).sameAs(before));
            closePanel(a, p);
            click(a, R.id.imageButtonDelete);
        }
        int[] colourful = {Blur.TypePencilSketch, Blur.TypeColorfulness, Blur.TypePointillism};
        for (int t : colourful) {
            View p = settings(a, t);
            // 400 out of 2000 over a 0..5 range is colourfulness 1, the neutral start. Setting 0
            // removes all colour.
            assertEquals(400, ((SeekBar) p.findViewById(R.id.seekBar)).getProgress());
            seek(a, p, R.id.seekBar, 0);
            assertEquals(0f, ((Blur) a.filterView.selected_obj).colorfulness, 0);
            // no colour left: grey, and the pencil sketch's grey times 0 is black
            int c = result(a).getPixel(45, 30);
            assertTrue("type " + t, Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c)
                && (t != Blur.TypePencilSketch || c == Color.BLACK));
            closePanel(a, p);
            click(a, R.id.imageButtonDelete);
        }
    }

    @Test
    public void rotateAnyAngleOpensAgainAfterBack() throws IOException {
        // The rotation panel lives in llBottom. Back hides it, and the second menu call must show
        // it again with its seek bar in place.
        JpgEditActivity a = open(90, 60, quarters(90, 60));
        menu(a, R.id.RotateAnyAngle);
        a.onBackPressed();
        assertEquals(View.GONE, a.llBottom.getVisibility());
        menu(a, R.id.RotateAnyAngle);
        assertEquals(View.VISIBLE, a.llBottom.getVisibility());
        assertNotNull(a.llBottom.getChildAt(0).findViewById(R.id.seekBar));
    }

    @Test
    public void effectOutsideProtectedAreasEachKind() throws IOException {
        JpgEditActivity a = open(160, 110, EffectsTest::stripes);
        menu(a, R.id.AddShape);
        a.dialog.findViewById(R.id.buttonSquare).performClick();
        // the selected square, about (67, 42) - (93, 68), is the protected area
        for (int k = 1; k < BlurOut.menu.length; k++) {
            menu(a, R.id.EffectOutside);
            pick(a, k);
            int t = BlurOut.menu[k], changed = 0;
            Bitmap r = result(a);
            for (int y = 0; y < 110; y++)
                for (int x = 0; x < 160; x++) {
                    int o = stripes(x, y), p = r.getPixel(x, y);
                    // The inner test area 70..89 x 45..64 lies inside the square with a margin,
                    // and the outer one lies beyond 60..99 x 35..74. The band between them is not
                    // checked, which leaves room for edge rounding.
                    if (x >= 70 && x < 90 && y >= 45 && y < 65)
                        assertEquals("kind " + t + " inside at " + x + "," + y, o, p);
                    else if (x < 60 || x >= 100 || y < 35 || y >= 75) {
                        if (p != o) changed++;
                        if (t == Blur.TypeGrey)
                            assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
                        else if (t == Blur.TypeBlackWhite || t == Blur.TypeBlackWhiteDithering)
                            assertTrue(p == Color.BLACK || p == Color.WHITE);
                        else if (t == Blur.TypeNegative)
                            assertEquals(negative(o), p);
                    }
                }
            // brightness starts neutral (times 1, plus 0)
            if (t == Blur.TypeIntensity)
                assertEquals(0, changed);
            else
                assertTrue("kind " + t + " changed " + changed, changed > 4000);
        }
        menu(a, R.id.EffectOutside);
        // Effect outside settings opens the panel for the effect outside. +30 must brighten (10,
        // 10) but not the square's middle.
        pick(a, BlurOut.get_menu_by_type(Blur.TypeIntensity));
        menu(a, R.id.EffectOutsideSettings);
        View p = panel(a);
        seek(a, p, R.id.seekBarPlus, 255 + 30);
        closePanel(a, p);
        Bitmap r = result(a);
        assertEquals(plus(stripes(10, 10), 30), r.getPixel(10, 10));
        assertEquals(stripes(80, 55), r.getPixel(80, 55));
        JpgEditActivity b = savedAndReopened(a);
        // The protected polygon must be stored in the drawing and come back as one entry.
        assertEquals(1, b.blurOut.polys.size());
    }

    @Test
    public void effectOutsideAnAreaPastTheLeftEdgeKeepsThatAreaOnly() throws IOException {
        JpgEditActivity a = open(160, 110, EffectsTest::stripes);
        menu(a, R.id.AddShape);
        a.dialog.findViewById(R.id.buttonSquare).performClick();
        // The drag moves the selected square so that its left side lies past x = 0, which the x0
        // check confirms.
        PolygonEditTest.drag(a, 80, 55, 40, 55, 5, 55);   // the square, about (-8, 42) - (18, 68)
        PolySel ps = (PolySel) a.filterView.selected_obj;
        assertTrue(ps.x0 < -5);
        menu(a, R.id.EffectOutside);
        pick(a, BlurOut.get_menu_by_type(Blur.TypeNegative));
        Bitmap r = result(a);
        // (5, 55) is inside the moved square and stays as it was, while the pixel two past its
        // right edge is negated.
        assertEquals(stripes(5, 55), r.getPixel(5, 55));
        assertEquals(negative(stripes((int) ps.x1 + 2, 55)), r.getPixel((int) ps.x1 + 2, 55));
    }

    @Test
    public void pointColourAdjustmentWithItsMiddleOffThePictureOpensNoPanel() throws IOException {
        JpgEditActivity a = open(90, 60, EffectsTest::stripes);
        menu(a, R.id.AddPointColorAdj);
        // The drag takes the adjustment's middle past the left edge. Properties must then add no
        // panel and leave the toolbar visible.
        PolygonEditTest.drag(a, 45, 30, 20, 30, -5, 30);
        int n = a.llTop.getChildCount();
        click(a, R.id.imageButtonProperties);
        assertEquals(n, a.llTop.getChildCount());
        assertEquals(View.VISIBLE, a.llTB.getVisibility());
    }

    @Test
    public void contrastFromItsPanel() throws IOException {
        JpgEditActivity a = open(90, 60, EffectsTest::stripes);
        menu(a, R.id.Contrast);
        View p = panel(a);
        seek(a, p, R.id.seekBarMulti, 700);   // contrast e^1.2, about 3.3
        closePanel(a, p);
        Bitmap r = result(a);
        // around the mean grey (about 100) the reddish stripes go to full red, the bluish to no red
        assertEquals(255, Color.red(r.getPixel(2, 10)));
        assertEquals(0, Color.red(r.getPixel(7, 10)));
        assertEquals(255, Color.blue(r.getPixel(7, 10)));
        JpgEditActivity b = savedAndReopened(a);
        // Cancel in the reopened drawing drops it
        menu(b, R.id.Contrast);
        panel(b).findViewById(R.id.buttonCancel).performClick();
        settle(b);
        same(bitmap(90, 60, EffectsTest::stripes), result(b));
    }

    @Test
    public void brightnessFromItsPanel() throws IOException {
        JpgEditActivity a = open(90, 60, EffectsTest::stripes);
        menu(a, R.id.Intensity);
        View p = panel(a);
        seek(a, p, R.id.seekBarPlus, 255 + 20);
        // The expected output is plus 40, not plus 60, so each move is applied to the original
        // picture.
        seek(a, p, R.id.seekBarPlus, 255 + 40);   // from the picture again, not on top of +20
        closePanel(a, p);
        same(bitmap(90, 60, (x, y) -> plus(stripes(x, y), 40)), result(a));
        savedAndReopened(a);
    }

    @Test
    public void pointColourAdjustmentAndItsSettings() throws IOException {
        JpgEditActivity a = open(90, 60, EffectsTest::stripes);
        menu(a, R.id.AddPointColorAdj);
        // its point is the middle of the picture: (45, 30), a bluish pixel (40, 108, 206)
        click(a, R.id.imageButtonProperties);
        View p = panel(a);
        // (45, 30) is (40, 108, 206), so its red doubles to 80. (46, 30) is (40, 104, 208), close
        // enough to double too. Reddish (42, 30), (200, 60, 40), is too far from it to change.
        seek(a, p, R.id.seekBarR, 2000);   // red times 2 where the colour is within 20 of it
        Bitmap r = result(a);
        assertEquals(Color.rgb(80, 108, 206), r.getPixel(45, 30));
        assertEquals(Color.red(stripes(46, 30)) * 2, Color.red(r.getPixel(46, 30)));
        assertEquals(stripes(42, 30), r.getPixel(42, 30));   // reddish: left alone
        // With the green tolerance at 0, (46, 30) with green 104 no longer matches 108 and goes
        // back to its original colour.
        seek(a, p, R.id.seekBarTG, 0);      // green must now be 108 exactly
        r = result(a);
        assertEquals(Color.rgb(80, 108, 206), r.getPixel(45, 30));
        assertEquals(stripes(46, 30), r.getPixel(46, 30));
        closePanel(a, p);
        JpgEditActivity b = savedAndReopened(a);
        // still selected in the reopened drawing; deleted, it leaves the picture as it was
        assertTrue(b.filterView.selected_obj instanceof PGcolorAdj);
        click(b, R.id.imageButtonDelete);
        settle(b);
        same(bitmap(90, 60, EffectsTest::stripes), result(b));
    }

    @Test
    public void eraseBackgroundFromEachCorner() throws IOException {
        IntBinaryOperator q = quarters(90, 60);
        // each quarter in one colour, varied a little: within the tolerance of its corner's colour
        JpgEditActivity a = open(90, 60, (x, y) -> q.applyAsInt(x, y) ^ (x + y) % 4 * 0x040404);
        int[] corners = {R.id.LTEraseBG, R.id.RTEraseBG, R.id.LBEraseBG, R.id.RBEraseBG};
        int[][] middles = {{22, 15}, {67, 15}, {22, 45}, {67, 45}};
        for (int i = 0; i < 4; i++) {
            menu(a, corners[i]);
            // Erasing must switch the output to PNG, which keeps transparency.
            assertTrue(a.out_png);
            Bitmap r = result(a);
            for (int j = 0; j < 4; j++) {
                int x = middles[j][0], y = middles[j][1];
                // Only the current corner's quarter is expected to be fully transparent (0).
                // Earlier quarters must show their colours again, so each erase replaces the one
                // before.
                assertEquals("corner " + i + " quarter " + j, j == i ? 0 : q.applyAsInt(x, y) ^ (x + y) % 4 * 0x040404, r.getPixel(x, y));
            }
        }
        savedAndReopened(a);
    }

    @Test
    public void rotateByAnyAngle() throws IOException {
        JpgEditActivity a = open(90, 60, quarters(90, 60));
        menu(a, R.id.RotateAnyAngle);
        View p = a.llBottom.getChildAt(0);
        // Rotating about (45, 30), red's centre (22, 15) goes to (60, 7). The rotated picture is
        // 60 wide, covering x 15..75, so (5, 30) is left transparent.
        seek(a, p, R.id.seekBar, 250);   // 90 degrees clockwise about the middle
        p.findViewById(R.id.buttonOK).performClick();
        Bitmap r = result(a);
        assertEquals(Color.RED, r.getPixel(60, 10));
        assertEquals(Color.GREEN, r.getPixel(60, 50));
        assertEquals(Color.BLUE, r.getPixel(30, 10));
        assertEquals(Color.YELLOW, r.getPixel(30, 50));
        assertEquals(0, Color.alpha(r.getPixel(5, 30)));
        savedAndReopened(a);
    }

    @Test
    public void shiftAndScaleTheInputImage() throws IOException {
        JpgEditActivity a = open(90, 60, quarters(90, 60));
        menu(a, R.id.ShiftScale);
        View p = panel(a);
        // Horizontal scale 2 stretches the left half of the picture over the whole width, and the
        // 10 px vertical shift leaves the top rows transparent.
        enter(a, p, R.id.editTextHScale, "2");
        enter(a, p, R.id.editTextVShift, "10");
        closePanel(a, p);
        Bitmap r = result(a);
        // twice as wide, 10 px down: the left half fills the picture
        assertEquals(Color.RED, r.getPixel(85, 20));
        assertEquals(Color.BLUE, r.getPixel(60, 45));
        assertEquals(0, Color.alpha(r.getPixel(45, 5)));
        savedAndReopened(a);
    }

    @Test
    public void theRefreshBrightensThenAppliesTheEffectOutsideThenTheObjects() throws IOException {
        JpgEditActivity a = open(90, 60, EffectsTest::stripes);
        menu(a, R.id.AddEffect);
        // The box negative, the square protecting its middle, the negative outside the square and
        // +40 brightness are stacked, so the expected values show the order in which the refresh
        // applies them.
        pick(a, Blur.TypeNegative);   // over (30, 20) - (60, 40)
        menu(a, R.id.AddShape);
        a.dialog.findViewById(R.id.buttonSquare).performClick();   // about (38, 23) - (52, 37)
        menu(a, R.id.EffectOutside);
        pick(a, BlurOut.get_menu_by_type(Blur.TypeNegative));
        menu(a, R.id.Intensity);
        seek(a, panel(a), R.id.seekBarPlus, 255 + 40);
        Bitmap r = result(a);
        // (10, 10) is outside the box and the square, so only the outside negative applies, after
        // the brightening.
        assertEquals(negative(plus(stripes(10, 10), 40)), r.getPixel(10, 10));
        // (32, 22) is in the box but outside the square, so it is negated twice and shows only the
        // brightening.
        assertEquals(plus(stripes(32, 22), 40), r.getPixel(32, 22));
        // (45, 30) is inside the square, so only the box negative applies, again after the
        // brightening.
        assertEquals(negative(plus(stripes(45, 30), 40)), r.getPixel(45, 30));
    }
}
