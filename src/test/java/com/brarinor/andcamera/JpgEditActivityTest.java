/*
 * Robolectric tests that drive JpgEditActivity end to end. Each test starts the editor in one of
 * three ways: from the picture viewer's Edit menu, from the gallery in its drawing mode, or from a
 * blank canvas. It then adds or changes objects with buttons, menus, dialogs and touches given in
 * image coordinates, and checks object fields together with pixels of the rendered or saved
 * bitmaps. setUp makes a fresh blue 200 by 100 picture before every test. Any pixel check must
 * come after rendered(), which waits out the objects' render threads. near() and count() compare
 * colours within a tolerance, so small blending differences do not fail a test.
 */
package com.brarinor.andcamera;

import static com.brarinor.andcamera.Media.click;
import static com.brarinor.andcamera.Media.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JpgEditActivityTest {
    /**
     * Colour of the test picture; pixel checks outside every object expect it.
     */
    static final int BLUE = 0xFF2060C0;
    /**
     * Folder and picture made again in setUp for each test; saved files are looked up in dir.
     */
    File dir;
    File pic;

    @Before
    public void setUp() throws IOException {
        dir = Media.pictures();
        // 200 by 100 in BLUE: the width asserts of 200 and the near(BLUE, ...) checks rely on this
        // size and colour.
        pic = Media.picture(dir, "beach.jpg", 200, 100, BLUE, System.currentTimeMillis());
    }

    /**
     * Shorthand for controller(i).get(), for tests that never pause or resume the editor.
     */
    static JpgEditActivity start(Intent i) {
        return controller(i).get();
    }

    static ActivityController<JpgEditActivity> controller(Intent i) {
        // Fails here with a clear message when the viewer or gallery started some other activity,
        // rather than failing later on a cast.
        assertEquals(JpgEditActivity.class.getName(), i.getComponent().getClassName());
        // setup() runs create, start and resume; visible() attaches the window so views get a
        // size, which touch mapping through tiv needs.
        ActivityController<JpgEditActivity> c = Robolectric.buildActivity(JpgEditActivity.class, i).setup().visible();
        // Idle time so posted work has run before the test looks at the editor.
        Media.idleFor(100);
        return c;
    }

    /** The viewer as the gallery starts it, then its Edit menu item. */
    JpgEditActivity fromViewer() {
        return start(viewerEdit());
    }

    /**
     * Builds the intent the viewer itself sends on Edit, so the editor is tested with the viewer's
     * own extras, not hand-made ones.
     */
    Intent viewerEdit() {
        Intent v = new Intent(Media.app(), JpgViewActivity.class)
            .putExtra(JpgViewActivity.FNAME, Media.docUri(pic)).putExtra(JpgViewActivity.DIR, Media.documentUri(dir));
        JpgViewActivity view = Robolectric.buildActivity(JpgViewActivity.class, v).setup().get();
        // Choosing Edit in the viewer only records the next started activity; Robolectric does not
        // launch it, so the intent is read back below.
        menu(view, R.id.EditFile);
        return shadowOf(view).getNextStartedActivity();
    }

    /** The gallery in the editor's mode ("Drawings"). */
    GalleryActivity drawings() {
        // The Editor extra puts the gallery in the drawings mode that lists .acedit2 files.
        Intent i = new Intent(Media.app(), GalleryActivity.class).putExtra(GalleryActivity.Editor, true);
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, i).setup().get();
        // files becomes non-null once the gallery has listed the folder; cells looked up before
        // that would be missing.
        Media.waitFor(() -> g.files != null);
        return g;
    }

    /**
     * Clicks the first swatch whose colour matches exactly, alpha included.
     */
    static void pick(ColorSel cs, int color) {
        for (ColorSel.Swatch s : cs.swatches) if (s.color == color) { s.performClick(); return; }
        // No match, for example after a palette change, fails with the colour in hex rather than
        // silently picking nothing.
        throw new AssertionError("no swatch " + Integer.toHexString(color));
    }

    static void touch(JpgEditActivity a, long down, int action, float bx, float by) {
        // Maps image (bitmap) coordinates to view coordinates, so tests can name points on the
        // picture whatever the view's zoom.
        PointF p = a.tiv.pt_bmp_iv(bx, by);
        // Every event of one gesture shares the same down time; the event time is now. The event
        // goes to filterView, which handles object touches.
        a.filterView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
    }

    /** A finger drag in image coordinates. */
    static void drag(JpgEditActivity a, float x0, float y0, float x1, float y1) {
        // Time of the DOWN, kept for every event of this drag.
        long t = SystemClock.uptimeMillis();
        touch(a, t, MotionEvent.ACTION_DOWN, x0, y0);
        // Four MOVE steps at quarter points, 20 ms apart. Example: x0 100 to x1 50 moves through
        // 87.5, 75, 62.5 and 50.
        for (int i = 1; i <= 4; i++) {
            Media.idleFor(20);
            touch(a, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(a, t, MotionEvent.ACTION_UP, x1, y1);
        // Long idle after UP so delayed handling has finished before the test reads object fields.
        Media.idleFor(400);
    }

    /**
     * DOWN and UP at one point with no MOVE; on empty space this clears the selection, on an
     * object it selects it.
     */
    static void tap(JpgEditActivity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(a, t, MotionEvent.ACTION_DOWN, x, y);
        touch(a, t, MotionEvent.ACTION_UP, x, y);
        Media.idleFor(400);
    }

    /** Waits for the objects' render threads. */
    static void rendered(JpgEditActivity a) {
        // Polls until no object in objList has a live render thread, then idles 100 ms more before
        // pixels are read.
        Media.waitFor(() -> a.filterView.objList.stream().noneMatch(JpgEditActivityTest::busy));
        Media.idleFor(100);
    }

    static boolean busy(Obj o) {
        // Only MRect, Oval, Text and Group threads are checked; any other type, a Line for
        // instance, never counts as busy.
        Thread t = o instanceof MRect ? ((MRect) o).thread : o instanceof Oval ? ((Oval) o).thread
            : o instanceof Text ? ((Text) o).thread : o instanceof Group ? ((Group) o).thread : null;
        // A null thread, not yet started or never needed, counts as idle.
        return t != null && t.isAlive();
    }

    Bitmap saved(String name) {
        File f = new File(dir, name);
        // Fails with the file name when the save did not write it, instead of a null bitmap later.
        assertTrue(name + " written", f.exists());
        return BitmapFactory.decodeFile(f.getPath());
    }

    static void near(int expected, int actual) {
        // Sums the absolute differences of all four channels. Example: 0xFF8FAF60 against
        // 0xFF90B060 gives 1+1+0+0 = 2.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
            + Math.abs(Color.blue(expected) - Color.blue(actual)) + Math.abs(Color.alpha(expected) - Color.alpha(actual));
        // A limit of 40 allows blending and compression noise. Because alpha is included, a fully
        // transparent pixel is never near an opaque colour.
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), d < 40);
    }

    /**
     * Viewer to editor to save. buttonRectColor adds a rectangle and selects it. The expected fill
     * 0xFF8FAF60 is yellow at half alpha over BLUE: red (255+32)/2 = 143 = 0x8F, green (255+96)/2
     * = 175 = 0xAF, blue (0+192)/2 = 96 = 0x60. Saving writes the _e.jpg picture and the .acedit2
     * design, then finishes into the viewer.
     */
    @Test
    public void editsAPictureFromTheViewerAndSavesItWithARectangle() {
        JpgEditActivity a = fromViewer();
        assertEquals("beach.jpg", a.fname_nd);
        assertEquals(200, a.jpg_bmp.getWidth());
        click(a, R.id.buttonRectColor);
        MRect r = (MRect) a.filterView.selected_obj;
        assertEquals(r, a.filterView.objList.get(0));
        rendered(a);
        click(a, R.id.imageButtonSave);
        Bitmap out = saved("beach_e.jpg");
        assertEquals(200, out.getWidth());
        // (10,10) lies outside the new rectangle, so it still shows the picture's blue after
        // saving.
        near(BLUE, out.getPixel(10, 10));
        // the default fill, yellow at half alpha, over the blue
        near(0xFF8FAF60, out.getPixel((int) (r.x0 + r.w / 2), (int) (r.y0 + r.h / 2)));
        assertTrue(new File(dir, "beach.acedit2").exists());
        // save and exit: the viewer shows the new picture
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(JpgViewActivity.class.getName(), v.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void opensAHandWrittenDrawingFromTheGalleryEditorMode() throws IOException {
        // Writes a design file by hand, so loading is tested without going through the editor's
        // own saving. The loaded rectangle must have x0 10 and height 40, and the line's end b
        // must be at x 90, as the asserts below read back.
        try (FileWriter w = new FileWriter(new File(dir, "plan.acedit2"))) {
            w.write("shrink\t1\nout_png\tt\nbcanvas\t100\t80\tx" + Integer.toHexString(Color.WHITE) + "\nhex\tf\ncount\t2\n"
                + "o0\tr3\t10\t20\t30\t40\tx" + Integer.toHexString(Color.BLACK) + "\tx" + Integer.toHexString(Color.GREEN)
                + "\t0\t0\t0\t0\txffff0000\t0\n"
                + "o1\tl\t50\t70\t90\t70\txffff0000\t6\t0\t0\t0\n");
        }
        GalleryActivity g = drawings();
        GalleryActivityTest.cell(g, "plan.acedit2").performClick();
        JpgEditActivity a = start(shadowOf(g).getNextStartedActivity());
        assertEquals(100, a.jpg_bmp.getWidth());
        assertEquals(2, a.filterView.objList.size());
        MRect r = (MRect) a.filterView.objList.get(0);
        assertEquals(10, r.x0, 0);
        assertEquals(40, r.h, 0);
        Line l = (Line) a.filterView.objList.get(1);
        assertEquals(90, l.b.x, 0);
        // Loading a design leaves nothing selected.
        assertNull(a.filterView.selected_obj);
        rendered(a);
        // The design asks for PNG output, so the saved file is plan_e.png.
        menu(a, R.id.SaveImage);
        Bitmap out = saved("plan_e.png");
        // (25,40) is inside the rectangle's green fill, (70,70) is on the red line at y 70, and
        // (70,40) is white canvas.
        near(Color.GREEN, out.getPixel(25, 40));
        near(Color.RED, out.getPixel(70, 70));
        near(Color.WHITE, out.getPixel(70, 40));
    }

    /** The gallery's NewBlankCanvas, then the canvas dialog answered with a size and a colour. */
    JpgEditActivity blankCanvas(String w, String h, int color) {
        // Blank canvas: the editor is started from the gallery's drawing mode, then answers its
        // canvas dialog.
        GalleryActivity g = drawings();
        menu(g, R.id.NewBlankCanvas);
        JpgEditActivity a = start(shadowOf(g).getNextStartedActivity());
        // img_res set shows the editor started without a picture file, for a canvas.
        assertNotNull(a.img_res);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editTextWidth)).setText(w);
        ((EditText) d.findViewById(R.id.editTextHeight)).setText(h);
        // The colour comes from the editor's palette in the dialog.
        pick(a.color_sel, color);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Media.idleFor(100);
        // A good answer closes the dialog; tests that follow use the new canvas.
        assertFalse(d.isShowing());
        return a;
    }

    /**
     * 2560 by 1920 asked is halved to 1280 by 960, keeping the 4:3 ratio. A transparent canvas
     * gives alpha 0, turns on PNG output and shows the chess grid behind it. The latest dialog's
     * message begins with the FreeMax text filled in with the capped size.
     */
    @Test
    public void blankCanvasFromTheGalleryIsCappedForFreeUsers() {
        JpgEditActivity a = blankCanvas("2560", "1920", ColorSel.TRANSPARENT);
        assertEquals(1280, a.jpg_bmp.getWidth());
        assertEquals(960, a.jpg_bmp.getHeight());
        assertEquals(0, Color.alpha(a.jpg_bmp.getPixel(5, 5)));
        assertTrue(a.out_png);
        assertEquals(View.VISIBLE, a.imageViewChessGrid.getVisibility());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
            .startsWith(String.format(Util.Rstr(a, R.string.FreeMax), 1280, 960)));
    }

    /**
     * Counts pixels in r, clipped to the bitmap, whose RGB distance to color is under 60; alpha is
     * ignored. Edges truncate, and right and bottom are exclusive. Example: RectF(-5, 0, 3, 2)
     * scans x 0 to 2 and y 0 to 1, six pixels at most.
     */
    static int count(Bitmap b, RectF r, int color) {
        int n = 0;
        for (int y = Math.max(0, (int) r.top); y < Math.min(b.getHeight(), (int) r.bottom); y++)
            for (int x = Math.max(0, (int) r.left); x < Math.min(b.getWidth(), (int) r.right); x++) {
                int p = b.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                    + Math.abs(Color.blue(p) - Color.blue(color)) < 60) n++;
            }
        return n;
    }

    /**
     * Text dialog: a string, a size of 40, yellow from the palette and no background. Choosing
     * Text.UserFont in the family spinner starts the font list for a result. The path picked there
     * ends up in both the activity and the new Text. Opening the text button again on the selected
     * text edits that object rather than adding one.
     */
    @Test
    public void addsTextInAFontFromTheFontListThenEditsIt() {
        JpgEditActivity a = fromViewer();
        click(a, R.id.imageButtonText);
        Dialog d = a.dialog;
        ((EditText) d.findViewById(R.id.editText)).setText("Hi");
        ((EditText) d.findViewById(R.id.editTextFontSize)).setText("40");
        d.findViewById(R.id.buttonColor).performClick();
        pick(a.color_sel, 0xFFFFFF00);
        d.findViewById(R.id.imageButtonBg).performClick();
        d.findViewById(R.id.imageButtonTextBgNone).performClick();
        ((Spinner) d.findViewById(R.id.spinnerFamily)).setSelection(Text.UserFont);
        // Runs queued main-looper tasks so the spinner's selection has started the font list
        // before it is read.
        Media.idleFor(0);
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        // The font list must come back with request code 109, the code the editor answers in its
        // result handling.
        assertEquals(109, f.requestCode);
        TTFMenuActivity fonts = Robolectric.buildActivity(TTFMenuActivity.class, f.intent).setup().get();
        fonts.listView.performItemClick(null, 0, 0);
        // Hands the font list's result back to the editor as the system would after it finishes.
        shadowOf(a).receiveResult(f.intent, shadowOf(fonts).getResultCode(), shadowOf(fonts).getResultIntent());
        assertEquals("/system/fonts/DancingScript-Regular.ttf", a.fontPath);
        d.findViewById(R.id.buttonOK).performClick();
        assertFalse(d.isShowing());
        Text t = (Text) a.filterView.selected_obj;
        assertEquals("Hi", t.s);
        assertEquals(a.fontPath, t.fontPath);
        assertEquals(0xFFFFFF00, t.color);
        assertEquals(Text.bgNone, t.bg_type);
        rendered(a);
        // More than 20 yellow pixels inside the text's box shows the string was drawn in its
        // colour.
        assertTrue(count(a.filterView.get_bitmap(), t.get_bbox(), 0xFFFFFF00) > 20);
        // the selected text opens with its own values; OK takes the new string
        click(a, R.id.imageButtonText);
        // The dialog opens filled from the selected text's own string.
        EditText e = a.dialog.findViewById(R.id.editText);
        assertEquals("Hi", e.getText().toString());
        e.setText("Ho");
        a.dialog.findViewById(R.id.buttonOK).performClick();
        // Still one object: OK changed the selected text in place.
        assertEquals(1, a.filterView.objList.size());
        assertEquals("Ho", t.s);
        assertEquals(a.fontPath, t.fontPath);
    }

    /**
     * A second buttonRectColor click with a rectangle selected opens its properties dialog. Child
     * 1 of the fill palette's top row starts RGBColorActivity, whose COLOR result becomes the
     * fill. The main palette sets the stroke, and spinner position 6 gives a stroke width of 6. OK
     * also stores the fill as the new rectangle default in JpgEditDef.
     */
    @Test
    public void rectanglePropertiesSetItsFillAndStroke() {
        JpgEditActivity a = fromViewer();
        click(a, R.id.buttonRectColor);
        MRect r = (MRect) a.filterView.selected_obj;
        click(a, R.id.buttonRectColor);
        Dialog d = a.dialog;
        // a fill of its own: the palette's RGB button, answered by RGBColorActivity's OK
        ((ViewGroup) a.color_sel_bg.top).getChildAt(1).performClick();
        ShadowActivity.IntentForResult rgb = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RGBColorActivity.class.getName(), rgb.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(rgb.intent, Activity.RESULT_OK, new Intent().putExtra(RGBColorActivity.COLOR, 0xFF336699));
        pick(a.color_sel, 0xFFFF0000);
        ((Spinner) d.findViewById(R.id.spinnerLineWidth)).setSelection(6);
        d.findViewById(R.id.buttonOK).performClick();
        // OK closes the dialog and clears the reference.
        assertNull(a.dialog);
        assertEquals(0xFF336699, r.bg);
        assertEquals(6, r.stroke_width, 0);
        assertEquals(0xFF336699, new JpgEditDef(a).rect_bg);
        rendered(a);
        Bitmap out = a.filterView.get_bitmap();
        near(0xFF336699, out.getPixel((int) (r.x0 + r.w / 2), (int) (r.y0 + r.h / 2)));
        // Two pixels inside the left edge is the red stroke; three pixels outside it is the
        // picture's blue.
        near(Color.RED, out.getPixel((int) r.x0 + 2, (int) (r.y0 + r.h / 2)));
        near(BLUE, out.getPixel((int) r.x0 - 3, (int) (r.y0 + r.h / 2)));
        // a glow width, then a hole in the canvas, which has no glow
        click(a, R.id.buttonRectColor);
        ((Spinner) a.dialog.findViewById(R.id.spinnerGlow)).setSelection(2);
        a.dialog.findViewById(R.id.checkBoxCanvasHole).performClick();
        a.dialog.findViewById(R.id.buttonOK).performClick();
        // With the canvas hole checked, flags holds only FLAG_CanvasHole and glowW ends at 0 even
        // though a glow was chosen.
        assertEquals(MRect.FLAG_CanvasHole, r.flags);
        assertEquals(0, r.glowW);
    }

    /**
     * The LineStyle menu sets the defaults that the next line takes: black, width position 5 and
     * an end arrow. Objects stay in the order added. The oval's default fill is the same yellow
     * over blue. Near a corner of its box, which lies outside the ellipse, the picture shows
     * through.
     */
    @Test
    public void linesTakeTheLineStyleAndOvalsTheirFill() {
        JpgEditActivity a = fromViewer();
        click(a, R.id.imageButtonOval);
        Oval o = (Oval) a.filterView.selected_obj;
        menu(a, R.id.LineStyle);
        pick(a.color_sel, 0xFF000000);
        ((Spinner) a.dialog.findViewById(R.id.spinnerLineWidth)).setSelection(5);
        a.dialog.findViewById(R.id.checkBoxArrowEnd).performClick();
        a.dialog.findViewById(R.id.buttonOK).performClick();
        click(a, R.id.imageButtonLine);
        Line l = (Line) a.filterView.selected_obj;
        assertEquals(0xFF000000, l.color);
        assertEquals(Line.LineArrowB, l.arrow_flags);
        assertEquals(List.of(o, l), a.filterView.objList);
        rendered(a);
        Bitmap out = a.filterView.get_bitmap();
        near(Color.BLACK, out.getPixel((int) (l.a.x + 5), (int) l.a.y));
        near(0xFF8FAF60, out.getPixel((int) (o.x0 + o.w / 2), (int) (o.y0 + o.h / 4)));
        near(BLUE, out.getPixel((int) o.x0 + 2, (int) o.y0 + 2));
        // its own dialog restyles the selected line
        click(a, R.id.imageButtonProperties);
        pick(a.color_sel, 0xFFFFFFFF);
        a.dialog.findViewById(R.id.buttonOK).performClick();
        assertEquals(0xFFFFFFFF, l.color);
        assertEquals(Line.LineArrowB, l.arrow_flags);
        // a drag on its end knob moves that end only
        float ax = l.a.x;
        // A drag that starts on end b moves b to the drop point. a stays put, and y1 still reaches
        // beyond b's new y.
        drag(a, l.b.x, l.b.y, 150, 80);
        assertEquals(150, l.b.x, 0.5);
        assertEquals(80, l.b.y, 0.5);
        assertEquals(ax, l.a.x, 0);
        assertTrue(l.y1 > 80);
    }

    /**
     * Outside tap clears the selection; centre tap selects again. A drag from the centre moves the
     * rectangle by (30, 10) with its width kept. A drag from corner (x1, y1) grows width and
     * height by (20, 5) while x0 stays. Afterwards the old top-left corner lies outside the
     * rectangle and shows blue.
     */
    @Test
    public void touchesSelectMoveAndResizeARectangle() {
        JpgEditActivity a = fromViewer();
        menu(a, R.id.AddRect);
        MRect r = (MRect) a.filterView.selected_obj;
        float x0 = r.x0, y0 = r.y0, w = r.w, h = r.h;
        tap(a, 10, 10);
        assertNull(a.filterView.selected_obj);
        tap(a, x0 + w / 2, y0 + h / 2);
        assertSame(r, a.filterView.selected_obj);
        drag(a, x0 + w / 2, y0 + h / 2, x0 + w / 2 + 30, y0 + h / 2 + 10);
        assertEquals(x0 + 30, r.x0, 0.5);
        assertEquals(y0 + 10, r.y0, 0.5);
        assertEquals(w, r.w, 0.01);
        drag(a, r.x1, r.y1, r.x1 + 20, r.y1 + 5);
        assertEquals(x0 + 30, r.x0, 0.5);
        assertEquals(w + 20, r.w, 0.5);
        assertEquals(h + 5, r.h, 0.5);
        rendered(a);
        Bitmap out = a.filterView.get_bitmap();
        near(0xFF8FAF60, out.getPixel((int) r.x1 - 4, (int) r.y1 - 4));
        near(BLUE, out.getPixel((int) x0 + 3, (int) y0 + 3));
        // the round knob above the frame turns it: a quarter turn about its centre
        float cx = (r.x0 + r.x1) / 2, cy = (r.y0 + r.y1) / 2;
        // The rotate knob sits 30 dp above the top centre in view coordinates, so its image point
        // is found through view space.
        PointF top = a.tiv.pt_bmp_iv(cx, r.y0);
        PointF knob = a.tiv.pt_iv_bmp(top.x, top.y - Util.dp2px(a, 30));
        // Dragging the knob from straight above the centre to its right is a quarter turn: width
        // and height swap, and the centre stays put.
        drag(a, knob.x, knob.y, cx + 40, cy);
        assertEquals(h + 5, r.w, 0.5);
        assertEquals(w + 20, r.h, 0.5);
        assertEquals(cx, (r.x0 + r.x1) / 2, 0.5);
        assertEquals(cy, (r.y0 + r.y1) / 2, 0.5);
    }

    /**
     * Rotate90 turns the level line about its centre into a vertical one at cx with the same
     * length. Flipping up and down then swaps its ends, so b takes a's old y. While the panel is
     * open the toolbar llTB is hidden; OK removes the panel and shows llTB again.
     */
    @Test
    public void orientationPanelRotatesAndFlipsALine() {
        JpgEditActivity a = fromViewer();
        click(a, R.id.imageButtonLine);
        Line l = (Line) a.filterView.selected_obj;
        menu(a, R.id.EditBoundary);             // one step wider: the level line has no height to scale
        a.llBottom.findViewById(R.id.buttonRR).performClick();
        a.llBottom.findViewById(R.id.buttonOK).performClick();
        assertEquals(l.a.y, l.b.y, 0);
        float cx = (l.a.x + l.b.x) / 2, cy = l.a.y, len = l.b.x - l.a.x;
        click(a, R.id.imageButtonOrient);
        assertEquals(View.GONE, a.llTB.getVisibility());
        a.viewObjOrientMenu.findViewById(R.id.buttonRotate90).performClick();
        assertEquals(cx, l.a.x, 0.5);
        assertEquals(cx, l.b.x, 0.5);
        assertEquals(len, Math.abs(l.b.y - l.a.y), 0.5);
        float ay = l.a.y;
        a.viewObjOrientMenu.findViewById(R.id.buttonFlipUpDown).performClick();
        assertEquals(ay, l.b.y, 0.01);
        a.viewObjOrientMenu.findViewById(R.id.buttonOK).performClick();
        assertNull(a.viewObjOrientMenu);
        assertEquals(View.VISIBLE, a.llTB.getVisibility());
        Bitmap out = a.filterView.get_bitmap();
        // A quarter length below the centre is on the new vertical line; a quarter length right of
        // it, on the old level line, is back to blue.
        near(Color.RED, out.getPixel((int) cx, (int) (cy + len / 4)));
        near(BLUE, out.getPixel((int) (cx + len / 4), (int) cy));
    }

    /**
     * Lower and Raise swap the selected oval with the rectangle in objList, whose order is the
     * drawing order. The delete button removes the selected object and clears the selection.
     * DeleteObj with nothing selected only shows SelectObjectFirst and keeps the list.
     */
    @Test
    public void deletesAndReordersObjects() {
        JpgEditActivity a = fromViewer();
        menu(a, R.id.AddRect);
        MRect r = (MRect) a.filterView.selected_obj;
        menu(a, R.id.AddOval);
        Oval o = (Oval) a.filterView.selected_obj;
        assertEquals(List.of(r, o), a.filterView.objList);
        menu(a, R.id.Lower);
        assertEquals(List.of(o, r), a.filterView.objList);
        menu(a, R.id.Raise);
        assertEquals(List.of(r, o), a.filterView.objList);
        click(a, R.id.imageButtonDelete);
        assertEquals(List.of(r), a.filterView.objList);
        assertNull(a.filterView.selected_obj);
        menu(a, R.id.DeleteObj);
        assertEquals(Util.Rstr(a, R.string.SelectObjectFirst), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(r), a.filterView.objList);
    }

    /**
     * Depth-first search of a view tree for the first Swatch of exactly this colour, or null. This
     * reaches palettes inside dialogs that are not the editor's color_sel.
     */
    static View swatch(View v, int color) {
        if (v instanceof ColorSel.Swatch && ((ColorSel.Swatch) v).color == color) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View s = swatch(((ViewGroup) v).getChildAt(i), color);
                if (s != null) return s;
            }
        return null;
    }

    static void multiObjButton() {
        // Writes the second-toolbar flags before the editor starts, so that its multi-object
        // button shows. It must be called before fromViewer; by default the button is gone.
        Media.app().getSharedPreferences("SettingsJpgEdit", 0).edit()
            .putInt("tb2flags", SettingsJpgEdit.TB2_multiObj).commit();
    }

    /**
     * The rectangle is dragged left so that it and the new oval sit apart. In multi-select mode
     * the selected oval comes first and a tap adds the rectangle. Group appends a Group after its
     * members and links each member to it. A tap on a member then selects the group, and a drag
     * moves both by 20. Ungroup removes the Group and leaves both members selected. A second
     * Ungroup has no group and only shows its message.
     */
    @Test
    public void groupsMovesAndUngroups() {
        multiObjButton();
        JpgEditActivity a = fromViewer();
        menu(a, R.id.AddRect);
        MRect r = (MRect) a.filterView.selected_obj;
        drag(a, 100, 50, 50, 50);
        menu(a, R.id.AddOval);
        Oval o = (Oval) a.filterView.selected_obj;
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageButtonMultiObj).getVisibility());
        // the oval, selected, is the first of the multi-selection
        click(a, R.id.imageButtonMultiObj);
        tap(a, 40, 50);
        assertEquals(List.of(o, r), a.filterView.selected_objs);
        click(a, R.id.imageButtonMultiObj);
        menu(a, R.id.Group);
        Group g = (Group) a.filterView.selected_obj;
        assertEquals(List.of(r, o, g), a.filterView.objList);
        assertSame(g, r.group);
        float ry = r.y0, oy = o.y0;
        tap(a, 10, 10);
        tap(a, 40, 50);
        assertSame(g, a.filterView.selected_obj);
        drag(a, 110, 50, 110, 70);
        assertEquals(ry + 20, r.y0, 0.5);
        assertEquals(oy + 20, o.y0, 0.5);
        menu(a, R.id.Ungroup);
        assertEquals(List.of(r, o), a.filterView.objList);
        assertEquals(List.of(o, r), a.filterView.selected_objs);
        assertNull(r.group);
        menu(a, R.id.Ungroup);
        assertEquals(Util.Rstr(a, R.string.SelectGroupToUngroup), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Paste places the copy one fifth of the source's width and height down and right, with the
     * same fill. Example: x0 50 and w 100 gives 70. Cut removes the selected paste and clears the
     * selection. The paste button then pastes the cut object, offset a fifth from where that
     * object was.
     */
    @Test
    public void copiesCutsAndPastesThroughTheClipboard() {
        JpgEditActivity a = fromViewer();
        menu(a, R.id.AddRect);
        MRect r = (MRect) a.filterView.selected_obj;
        menu(a, R.id.Copy);
        menu(a, R.id.Paste);
        MRect p = (MRect) a.filterView.selected_obj;
        assertEquals(List.of(r, p), a.filterView.objList);
        assertEquals(r.x0 + r.w / 5, p.x0, 0.01);
        assertEquals(r.y0 + r.h / 5, p.y0, 0.01);
        assertEquals(r.bg, p.bg);
        menu(a, R.id.Cut);
        assertEquals(List.of(r), a.filterView.objList);
        assertNull(a.filterView.selected_obj);
        click(a, R.id.imageButtonPaste);
        MRect q = (MRect) a.filterView.selected_obj;
        assertEquals(2, a.filterView.objList.size());
        assertEquals(p.x0 + p.w / 5, q.x0, 0.01);
        rendered(a);
        Bitmap out = a.filterView.get_bitmap();
        near(0xFF8FAF60, out.getPixel((int) q.x1 - 4, (int) q.y1 - 4));
    }

    @Test
    public void editsPositionAndEdgesByNumber() {
        JpgEditActivity a = fromViewer();
        menu(a, R.id.AddRect);
        MRect r = (MRect) a.filterView.selected_obj;
        menu(a, R.id.EditPos);
        assertEquals(View.VISIBLE, a.llBottom.getVisibility());
        // The skip-transparent button is hidden in this panel when editing a picture.
        assertEquals(View.GONE, a.llBottom.findViewById(R.id.buttonSkipTrans).getVisibility());
        ((EditText) a.llBottom.findViewById(R.id.editTextX)).setText("x");
        // Non-numeric x shows InvalidFloat and changes nothing; the panel stays open for
        // correction.
        a.llBottom.findViewById(R.id.buttonUpdate).performClick();
        assertEquals(Util.Rstr(a, R.string.InvalidFloat), ShadowToast.getTextOfLatestToast());
        ((EditText) a.llBottom.findViewById(R.id.editTextX)).setText("10");
        ((EditText) a.llBottom.findViewById(R.id.editTextY)).setText("20");
        ((EditText) a.llBottom.findViewById(R.id.editTextW)).setText("50");
        ((EditText) a.llBottom.findViewById(R.id.editTextH)).setText("30");
        a.llBottom.findViewById(R.id.buttonOK).performClick();
        assertEquals(View.GONE, a.llBottom.getVisibility());
        assertEquals(10, r.x0, 0);
        assertEquals(50, r.w, 0);
        menu(a, R.id.EditBoundary);
        // Each boundary button moves one edge out by one pixel. LL once gives x0 10 to 9 and w 50
        // to 51; BD twice gives h 30 to 32.
        a.llBottom.findViewById(R.id.buttonLL).performClick();
        a.llBottom.findViewById(R.id.buttonBD).performClick();
        a.llBottom.findViewById(R.id.buttonBD).performClick();
        a.llBottom.findViewById(R.id.buttonOK).performClick();
        assertEquals(9, r.x0, 0);
        assertEquals(51, r.w, 0);
        assertEquals(32, r.h, 0);
        rendered(a);
        Bitmap out = a.filterView.get_bitmap();
        // The rectangle now spans x 9 to 60 and y 20 to 52, so (30,40) is fill and (30,56), below
        // it, is blue.
        near(0xFF8FAF60, out.getPixel(30, 40));
        near(BLUE, out.getPixel(30, 56));
    }

    @Test
    public void trimsATransparentCanvasToItsDrawing() {
        JpgEditActivity a = blankCanvas("120", "90", ColorSel.TRANSPARENT);
        menu(a, R.id.AddRect);
        MRect r = (MRect) a.filterView.selected_obj;
        menu(a, R.id.EditPos);                  // to the bottom right corner: only the left and top edges move in
        // 70 + 50 = 120 and 50 + 40 = 90 put the rectangle exactly in the canvas's bottom right
        // corner.
        String[] xywh = {"70", "50", "50", "40"};
        int[] ids = {R.id.editTextX, R.id.editTextY, R.id.editTextW, R.id.editTextH};
        for (int i = 0; i < 4; i++) ((EditText) a.llBottom.findViewById(ids[i])).setText(xywh[i]);
        a.llBottom.findViewById(R.id.buttonOK).performClick();
        menu(a, R.id.SelWinPos);
        // Skipping transparency shrinks the selection window onto the drawn pixels, so its edges
        // match the rectangle's within one pixel.
        a.llBottom.findViewById(R.id.buttonSkipTrans).performClick();
        a.llBottom.findViewById(R.id.buttonOK).performClick();
        Obj sw = a.filterView.sel_win;
        assertEquals(r.x0, sw.x0, 1);
        assertEquals(r.x1, sw.x1, 1);
        assertEquals(r.y1, sw.y1, 1);
        menu(a, R.id.SaveImage);
        // The saved PNG is named after the design file, with .acedit2 replaced by _e.png.
        Bitmap out = saved(a.acedit_fname_nd.replace(".acedit2", "_e.png"));
        // The output size is the selection window's size passed through PolySel.snap.
        assertEquals(PolySel.snap(sw.w), out.getWidth());
        assertEquals(PolySel.snap(sw.h), out.getHeight());
        // Yellow at half alpha over a transparent canvas keeps the half alpha, 0x80, in the PNG.
        near(0x80FFFF00, out.getPixel(out.getWidth() / 2, out.getHeight() / 2));
    }

    @Test
    public void gridLinesAreDrawnOverTheImage() {
        JpgEditActivity a = fromViewer();
        menu(a, R.id.GridLine);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.spinnerLineXgrid)).setSelection(0);
        ((Spinner) d.findViewById(R.id.spinnerLineWidth)).setSelection(5);
        swatch(d.getWindow().getDecorView(), 0xFF00FF00).performClick();
        Media.press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, a.filterView.gridLine.x_N);
        // Draws filterView alone into a bitmap, so only what the view itself paints is seen.
        Bitmap shot = Bitmap.createBitmap(a.filterView.getWidth(), a.filterView.getHeight(), Bitmap.Config.ARGB_8888);
        a.filterView.draw(new Canvas(shot));
        PointF mid = a.tiv.pt_bmp_iv(100, 10), third = a.tiv.pt_bmp_iv(100 / 3f, 10);
        // Image x 100 is half of 200, on the grid line; image x 100/3 has no line, and the view
        // leaves that pixel fully transparent, 0.
        near(Color.GREEN, shot.getPixel((int) mid.x, (int) mid.y));
        assertEquals(0, shot.getPixel((int) third.x, (int) third.y));
        // The grid settings become part of the design text.
        assertTrue(a.design_state().contains("GridLine\t2 3 8 xff00ff00 t"));
    }

    @Test
    public void picksAnObjectFromTheListAndTheOverlappingOnes() {
        JpgEditActivity a = fromViewer();
        menu(a, R.id.AddRect);
        MRect r = (MRect) a.filterView.selected_obj;
        // The rectangle is moved left to x 30 so that it is not under the oval added at the
        // centre.
        drag(a, 100, 50, 30, 50);
        menu(a, R.id.AddOval);
        menu(a, R.id.SelectFromList);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout rows = d.findViewById(R.id.llList);
        assertEquals(2, rows.getChildCount());
        TextView t = rows.getChildAt(1).findViewById(R.id.textView);
        // The second row of the list is the rectangle; its label ends with the Rectangle string.
        assertTrue(t.getText().toString().endsWith(Util.Rstr(a, R.string.Rectangle)));
        // Clicking a row selects its object and closes the dialog.
        rows.getChildAt(1).performClick();
        assertFalse(d.isShowing());
        assertSame(r, a.filterView.selected_obj);
        menu(a, R.id.SelectOverlapping);
        rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.llList);
        // The overlapping list for the selected rectangle has a single row.
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void savesAScaledPngOfThePicture() {
        JpgEditActivity a = fromViewer();
        menu(a, R.id.AddRect);
        menu(a, R.id.OutputPNG);
        assertTrue(a.out_png);
        // Output scaling by width: 100 for a 200 by 100 picture gives 100 by 50, keeping the
        // ratio. The rectangle's centre lands at (50,25) and the corner (5,5) stays blue.
        menu(a, R.id.OutputScaling);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.radioButtonW).performClick();
        ((EditText) d.findViewById(R.id.editTextW)).setText("100");
        Media.press(d, DialogInterface.BUTTON_POSITIVE);
        rendered(a);
        menu(a, R.id.SaveImage);
        Bitmap out = saved("beach_e.png");
        assertEquals(100, out.getWidth());
        assertEquals(50, out.getHeight());
        near(0xFF8FAF60, out.getPixel(50, 25));
        near(BLUE, out.getPixel(5, 5));
    }

    /**
     * Builds one of each object type: a text with a background shadow, a rectangle turned 45
     * degrees, an oval and a line. The rectangle and oval are then multi-selected together with
     * the selected line and grouped, five objects in all. After SaveDesign the gallery reopens
     * beach.acedit2 in a second editor. That editor must give the same object state, a Group last,
     * and matching pixels.
     */
    @Test
    public void savesTheDrawingAndReopensItWithAllItsObjects() {
        multiObjButton();
        JpgEditActivity a = fromViewer();
        click(a, R.id.imageButtonText);
        ((EditText) a.dialog.findViewById(R.id.editText)).setText("Hi");
        ((Spinner) a.dialog.findViewById(R.id.spinnerBgShadow)).setSelection(3);
        a.dialog.findViewById(R.id.buttonOK).performClick();
        // bgShadow spinner position 3 is stored as 10.
        assertEquals(10, ((Text) a.filterView.selected_obj).bgShadow);
        // The tap at (5,95) on an empty spot clears the selection before the next object is added.
        tap(a, 5, 95);
        menu(a, R.id.AddRect);
        drag(a, 100, 50, 40, 70);
        // turned by 45 degrees with the orientation panel's slider, it becomes a polygon
        click(a, R.id.imageButtonOrient);
        SeekBar sb = a.viewObjOrientMenu.findViewById(R.id.seekBarRotate);
        // Progress 125 is the 45 degree turn; a turn that is not square gives the rectangle an
        // opolySel polygon.
        sb.setProgress(125);
        // The slider applies its turn when tracking stops, so the listener is called by hand.
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        a.viewObjOrientMenu.findViewById(R.id.buttonOK).performClick();
        assertNotNull(a.filterView.selected_obj.opolySel);
        menu(a, R.id.AddOval);
        drag(a, 100, 50, 160, 70);
        menu(a, R.id.AddLine);
        click(a, R.id.imageButtonMultiObj);
        tap(a, 40, 70);
        tap(a, 160, 70);
        click(a, R.id.imageButtonMultiObj);
        menu(a, R.id.Group);
        rendered(a);
        menu(a, R.id.SaveDesign);
        assertEquals(5, a.filterView.objList.size());
        GalleryActivity g = drawings();
        GalleryActivityTest.cell(g, "beach.acedit2").performClick();
        JpgEditActivity b = start(shadowOf(g).getNextStartedActivity());
        assertEquals("beach.jpg", b.fname_nd);
        // objects_state(true, false) must match between the saved editor and the reopened one.
        assertEquals(a.objects_state(true, false), b.objects_state(true, false));
        assertTrue(b.filterView.objList.get(4) instanceof Group);
        rendered(b);
        Bitmap x = a.filterView.get_bitmap(), y = b.filterView.get_bitmap();
        for (Obj o : b.filterView.objList)
            near(x.getPixel((int) (o.x0 + o.w / 2), (int) (o.y0 + o.h / 3)), y.getPixel((int) (o.x0 + o.w / 2), (int) (o.y0 + o.h / 3)));
        RectF t = b.filterView.objList.get(0).get_bbox();
        // Red pixel counts in the text's box may differ by at most 5.
        assertEquals(count(x, t, Color.RED), count(y, t, Color.RED), 5);
    }

    /**
     * A grow background with no text shadow but a 10 % background shadow must still cast a shadow
     * inside the text's own bitmap.
     */
    @Test
    public void growBackgroundCastsItsShadowWithoutATextShadow() {
        JpgEditActivity a = fromViewer();
        click(a, R.id.imageButtonText);
        ((EditText) a.dialog.findViewById(R.id.editText)).setText("Hi");
        ((EditText) a.dialog.findViewById(R.id.editTextFontSize)).setText("40");
        a.dialog.findViewById(R.id.imageButtonBg).performClick();
        a.dialog.findViewById(R.id.imageButtonTextBgGrow).performClick();
        ((Spinner) a.dialog.findViewById(R.id.spinnerShadow)).setSelection(0);
        ((Spinner) a.dialog.findViewById(R.id.spinnerBgShadow)).setSelection(3);    // 10 %
        a.dialog.findViewById(R.id.buttonOK).performClick();
        rendered(a);
        Text t = (Text) a.filterView.selected_obj;
        assertEquals(Text.bgGrow, t.bg_type);
        int grey = 0;    // the shadow's translucent grey beside the white background
        for (int y = 0; y < t.bmp.getHeight(); y++)
            for (int x = 0; x < t.bmp.getWidth(); x++) {
                int c = t.bmp.getPixel(x, y);
                // alpha % 255 > 0 keeps only translucent pixels: 0 and 255 both give 0. Equal red
                // and blue below 120 picks the grey, not the white background.
                if (Color.alpha(c) % 255 > 0 && Color.red(c) < 120 && Color.red(c) == Color.blue(c)) grey++;
            }
        assertTrue(grey > 20);
    }

    /**
     * The editor's controller is kept so that it can be paused while the settings screen runs and
     * resumed after it is destroyed, as in real use. The asserts after resume check that the
     * editor has applied the new toolbar flag, the JPEG quality and the date format. Quality is
     * checked both in the SettingsJpgEdit statics and in shared preferences.
     */
    @Test
    public void settingsScreenChangesTheSecondToolbarAndTheQuality() {
        ActivityController<JpgEditActivity> c = controller(viewerEdit());
        JpgEditActivity a = c.get();
        assertEquals(View.GONE, a.findViewById(R.id.imageButtonMultiObj).getVisibility());
        menu(a, R.id.Settings);
        Intent i = shadowOf(a).getNextStartedActivity();
        c.pause();
        ActivityController<JpgEditSettingsActivity> sc = Robolectric.buildActivity(JpgEditSettingsActivity.class, i).setup();
        PreferenceScreen ps = sc.get().getPreferenceScreen();
        ((CheckBoxPreference) ps.findPreference("TB2_multiObj")).setChecked(true);
        choose((ListPreference) ps.findPreference("jpg_quality"), "100");
        ListPreference seq = (ListPreference) ps.findPreference("dateFormatSeq");
        choose(seq, "2");
        // The list's summary shows the chosen entry.
        assertEquals(seq.getEntries()[2], seq.getSummary());
        sc.pause().stop().destroy();
        c.resume();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageButtonMultiObj).getVisibility());
        assertEquals(100, SettingsJpgEdit.jpg_quality);
        assertEquals(2, SettingsJpgEdit.dateFormatSeq);
        assertEquals(100, Media.app().getSharedPreferences("SettingsJpgEdit", 0).getInt("jpg_quality", 0));
    }

    /** What a list preference's dialog does with the entry picked. */
    static void choose(ListPreference p, String value) {
        Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
        if (l == null || l.onPreferenceChange(p, value)) p.setValue(value);
    }
}
