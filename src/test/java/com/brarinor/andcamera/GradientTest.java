/*
 * Exercises the picture editor's gradients under Robolectric: the gradient row of a shape's
 * dialog, the list and edit activities, saved gradient menus, and the pixels of the filled shapes
 * once saved. Each test opens JpgEditActivity on a grey 120x90 sea.png, adds a rectangle or an
 * oval from its menu, and opens the shape dialog. Other screens are built from the intent the
 * editor started, and their results are handed back with receiveResult. Shapes and gradient
 * previews render on their own threads, so drawn and rendered wait for those threads and idle the
 * main looper before any field or pixel is read.
 */
package com.brarinor.andcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import host.LocalDocumentsProvider;

/** The gradient row of the shape dialog, the gradient editor, list and store, run from the editor. */
@RunWith(RobolectricTestRunner.class)
public class GradientTest {
    /**
     * Opaque primaries, used both to pick swatches and to compare decoded pixels.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    /**
     * A fresh folder for each test holding sea.png; saved pictures and the gradient menu file land
     * there.
     */
    File dir;
    String folder;  // the default folder: a document tree, or a path in file mode

    @Before
    public void setUp() throws IOException {
        // Each test makes a new folder with sea.png and sets it as the default folder as a
        // document tree; the false means not file mode.
        Media.storage();
        Media.grantStorage();
        dir = Media.folder();
        Media.picture(dir, "sea.png", 120, 90, 0xFF808080, System.currentTimeMillis());
        folder = Media.documentUri(dir);
        Media.defaultFolder(folder, false);
    }

    /** The uri of a file of the folder, as the gallery hands it on. */
    String doc(String name) {
        String path = new File(dir, name).getAbsolutePath();
        // A folder that starts with a slash means file mode, where the plain path names the file.
        // Otherwise this builds a document uri under the folder's tree whose document id is the
        // absolute path.
        return folder.startsWith("/") ? path
            : DocumentsContract.buildDocumentUriUsingTree(LocalDocumentsProvider.treeUri(dir), path).toString();
    }

    /** The editor on sea.png, started as the viewer starts it (FNAME and dir). */
    JpgEditActivity editor() {
        Intent i = new Intent(Media.app(), JpgEditActivity.class)
            .putExtra(JpgEditActivity.FNAME, doc("sea.png")).putExtra(JpgEditActivity.DIR, folder);
        JpgEditActivity a = Robolectric.buildActivity(JpgEditActivity.class, i).setup().get();
        // The 300 ms idle lets the editor finish loading the picture before any menu is clicked.
        Media.idleFor(300);
        return a;
    }

    /** Adds a shape from the menu (0: none) and opens the selected shape's dialog. */
    static Dialog dialog(JpgEditActivity ed, int addId) {
        // An addId of 0 skips adding, so the dialog opens on the shape already selected. The open
        // dialog is kept in ed.dialog, which is null again after OK.
        if (addId != 0) shadowOf(ed).clickMenuItem(addId);
        shadowOf(ed).clickMenuItem(R.id.ObjProperties);
        Media.idleFor(0);
        return ed.dialog;
    }

    static View cell(Dialog d, int id) {
        LinearLayout ll = d.findViewById(R.id.llGradient);
        for (int i = 0; i < ll.getChildCount(); i++) {
            Gradient g = (Gradient) ll.getChildAt(i).getTag();
            // The none cell carries no Gradient tag and is asked for with id 0; every other cell
            // matches on its tag's id.
            if (g == null ? id == 0 : g.id == id) return ll.getChildAt(i);
        }
        throw new AssertionError("no cell " + id);
    }

    /** Takes a cell of the gradient row, then OK; the shape is drawn again. */
    static Obj choose(JpgEditActivity ed, int id) {
        cell(ed.dialog, id).findViewById(R.id.radioButton).performClick();
        ed.dialog.findViewById(R.id.buttonOK).performClick();
        // OK closes the dialog and redraws the selected shape, and drawn waits for that redraw
        // before it is returned.
        return drawn(ed.filterView.selected_obj);
    }

    static Obj drawn(Obj o) {
        // Treats each object as an MRect, or else as an Oval. A missing or finished thread means
        // drawing is done, and the 100 ms idle lets its result post to the main thread.
        Media.waitFor(() -> { Thread t = o instanceof MRect ? ((MRect) o).thread : ((Oval) o).thread; return t == null || !t.isAlive(); });
        Media.idleFor(100);
        return o;
    }

    static Bitmap saved(File f) {
        assertTrue(f.getName(), f.exists());
        // The existence check comes first, with the file name as the failure message, so a missing
        // file fails plainly instead of decoding to null.
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    static GradientEditActivity openEditor(JpgEditActivity ed) {
        return editorController(ed).get();
    }

    static ActivityController<GradientEditActivity> editorController(JpgEditActivity ed) {
        ShadowActivity.IntentForResult next = shadowOf(ed).getNextStartedActivityForResult();
        // Fails unless the latest activity started for a result used request code 105. The
        // controller is returned so a test can recreate it.
        assertEquals(105, next.requestCode);
        ActivityController<GradientEditActivity> c = Robolectric.buildActivity(GradientEditActivity.class, next.intent).setup();
        rendered(c.get());
        return c;
    }

    static void rendered(GradientEditActivity g) {
        Media.idleFor(100);
        // Idles, waits for the render thread, then idles again so the new bitmap is in place
        // before pixels are read.
        Media.waitFor(() -> !g.thread.isAlive());
        Media.idleFor(200);
    }

    /** OK of the open panel, if any, then the editor's OK: its result goes to the shape editor. */
    static void useEdited(JpgEditActivity ed, GradientEditActivity g) {
        // An open panel is confirmed first, so its changes reach the gradient before the editor
        // returns it.
        if (g.dialog != null) g.dialog.findViewById(R.id.buttonOK).performClick();
        g.findViewById(R.id.buttonOK).performClick();
        assertTrue(g.isFinishing());
        // The gradient editor's own result code and intent go to the shape editor, as the system
        // would deliver them.
        shadowOf(ed).receiveResult(g.getIntent(), shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        Media.idleFor(0);
    }

    /** The add button's sample menu, paged to the sample, and a tap on it. */
    static void addSample(GradientEditActivity g, int id) {
        // Samples are numbered from 1 and shown a page at a time from page_ofs, counted from 0.
        // For example, with page_ofs 12, sample 22 is the ivs button at index 22-1-12 = 9.
        g.findViewById(R.id.imageButtonAdd).performClick();
        while (id - 1 < g.page_ofs) g.buttonPrevPage.performClick();
        while (id - 1 >= g.page_ofs + g.page_len) g.buttonNextPage.performClick();
        g.menu_top.findViewById(Gradient.ivs[id - 1 - g.page_ofs]).performClick();
        rendered(g);
    }

    /** A finger from one point of the picture to another (the same point: a tap). */
    static void drag(GradientEditActivity g, float x, float y, float x2, float y2) {
        // Converts picture coordinates to view coordinates with pt_bmp_iv, so callers give points
        // in the gradient's own pixels.
        PointF a = g.tiv.pt_bmp_iv(x, y), b = g.tiv.pt_bmp_iv(x2, y2);
        long t = SystemClock.uptimeMillis();
        g.fv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.x, a.y, 0));
        // A move is sent only when the points differ; equal points make a tap, which places a
        // sample or selects one.
        if (x != x2 || y != y2) g.fv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, b.x, b.y, 0));
        g.fv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, b.x, b.y, 0));
        // The 400 ms idle lets the touch be handled and the panel open before rendering is
        // awaited.
        Media.idleFor(400);
        rendered(g);
    }

    static void other(GradientEditActivity g, int id) {
        g.findViewById(R.id.imageViewMenuOverflow).performClick();
        // Actions such as saving to the menu sit in otherToosDialog, which the overflow icon
        // opens.
        g.otherToosDialog.findViewById(id).performClick();
        Media.idleFor(0);
    }

    /**
     * Matches a swatch by exact colour and fails with the colour in hex when the palette has none.
     */
    static void pick(ColorSel cs, int color) {
        for (ColorSel.Swatch s : cs.swatches)
            if (s.color == color) { s.performClick(); return; }
        throw new AssertionError("no swatch " + Integer.toHexString(color));
    }

    static boolean near(int p, int c) {
        // Each of red, green and blue must be within 39 of the target, and alpha is ignored; for
        // example 0xFF2828F0 is near BLUE.
        return Math.abs(Color.red(p) - Color.red(c)) < 40 && Math.abs(Color.green(p) - Color.green(c)) < 40
            && Math.abs(Color.blue(p) - Color.blue(c)) < 40;
    }

    @Test
    public void fillsAnOvalWithABuiltInGradient() {
        JpgEditActivity ed = editor();
        Dialog d = dialog(ed, R.id.AddOval);
        // the row: no gradient yet, so the "none" cell is checked; built-ins 1..10 follow it
        assertTrue(((RadioButton) cell(d, 0).findViewById(R.id.radioButton)).isChecked());
        assertEquals(11, ((LinearLayout) d.findViewById(R.id.llGradient)).getChildCount());
        // Taking built-in 7 closes the dialog, so ed.dialog is null, and the oval carries id 7.
        Oval o = (Oval) choose(ed, 7);
        assertEquals(7, o.grad.id);
        assertNull(ed.dialog);
        // Saving writes sea_e.png beside sea.png in the folder.
        shadowOf(ed).clickMenuItem(R.id.SaveImage);
        // built-in 7: the blue line across the middle, fading to the half yellow fill over grey
        Bitmap out = saved(new File(dir, "sea_e.png"));
        // (60,45) is the centre of the 120x90 picture and lies on the blue line; 12 px higher the
        // fill is reddish with little blue.
        assertTrue(near(out.getPixel(60, 45), BLUE));
        int top = out.getPixel(60, 33);
        assertTrue(Color.red(top) > 150 && Color.blue(top) < 120);
    }

    @Test
    public void takesAGradientFromTheList() {
        JpgEditActivity ed = editor();
        dialog(ed, R.id.AddRect).findViewById(R.id.imageViewMore).performClick();
        ShadowActivity.IntentForResult next = shadowOf(ed).getNextStartedActivityForResult();
        // The list is started with request code 110 and must carry the shape's outlines as an
        // extra.
        assertEquals(110, next.requestCode);
        assertNotNull(next.intent.getStringExtra("outlines"));
        GradientListActivity list = Robolectric.buildActivity(GradientListActivity.class, next.intent).setup().get();
        // nothing saved: "none" and built-ins 1..28, a page of twelve
        assertEquals(29, list.ls.size());
        list.buttonNextPage.performClick();
        list.findViewById(Gradient.ivs[15 - list.page_ofs]).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(ed).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        Media.idleFor(0);
        // The gradient taken from the list is kept as the tag of flC in the shape dialog until OK
        // applies it.
        assertEquals(15, ((Gradient) ed.dialog.findViewById(R.id.flC).getTag()).id);
        ed.dialog.findViewById(R.id.buttonOK).performClick();
        MRect r = (MRect) drawn(ed.filterView.selected_obj);
        assertEquals(15, r.grad.id);
        // Built-in 15's first part is a LineRainbow.
        assertTrue(r.grad.arr.get(0) instanceof Gradient.LineRainbow);
    }

    @Test
    public void listNoneClearsTheGradientAndBackKeepsIt() {
        JpgEditActivity ed = editor();
        dialog(ed, R.id.AddRect);
        MRect r = (MRect) choose(ed, 7);
        dialog(ed, 0).findViewById(R.id.imageViewMore).performClick();
        ShadowActivity.IntentForResult next = shadowOf(ed).getNextStartedActivityForResult();
        GradientListActivity list = Robolectric.buildActivity(GradientListActivity.class, next.intent).setup().get();
        // Back from the list returns without a new gradient, so after OK the shape still carries
        // built-in 7.
        list.onBackPressed();
        shadowOf(ed).receiveResult(next.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Media.idleFor(0);
        ed.dialog.findViewById(R.id.buttonOK).performClick();
        drawn(r);
        assertEquals(7, r.grad.id);

        dialog(ed, 0).findViewById(R.id.imageViewMore).performClick();
        next = shadowOf(ed).getNextStartedActivityForResult();
        list = Robolectric.buildActivity(GradientListActivity.class, next.intent).setup().get();
        // ivs[0] on the first page is none. Its result has no state extra, the none cell becomes
        // checked, and OK clears the shape's gradient.
        list.findViewById(Gradient.ivs[0]).performClick();
        assertNull(shadowOf(list).getResultIntent().getStringExtra("state"));
        shadowOf(ed).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        Media.idleFor(0);
        assertTrue(((RadioButton) cell(ed.dialog, 0).findViewById(R.id.radioButton)).isChecked());
        ed.dialog.findViewById(R.id.buttonOK).performClick();
        drawn(r);
        assertNull(r.grad);
    }

    @Test
    public void editsAGradientWithColoursBackgroundAndPictureAndUsesIt() throws IOException {
        Media.picture(dir, "pic.png", 20, 20, 0xFFFF00FF, System.currentTimeMillis());
        JpgEditActivity ed = editor();
        // a long press on a cell edits the shape's gradient: none yet, so built-in 1 in its colour
        cell(dialog(ed, R.id.AddRect), 7).findViewById(R.id.imageView).performLongClick();
        // The copy being edited is 40 px wide and carries the shape's outline polygons, and its
        // selected part is a PointPower.
        GradientEditActivity g = openEditor(ed);
        assertEquals(40, g.grad.W);
        assertNotNull(g.grad.polys);
        Gradient.Base pp = g.fv.selected_obj;
        assertTrue(pp instanceof Gradient.PointPower);
        // Red reaches the PointPower once the colour panel's OK is pressed; green from
        // color_sel_bg becomes the background seen at pixel (0,0).
        pick(g.color_sel, RED);
        g.dialog.findViewById(R.id.buttonOK).performClick();
        pick(g.color_sel_bg, GREEN);
        rendered(g);
        assertEquals(RED, pp.fg);
        assertEquals(GREEN, g.bm.getPixel(0, 0));

        // a picture stamp along a line, its picture from the system picker, dragged up
        addSample(g, 22);
        // A tap at (20,15) places sample 22, a LinePic, and opens its panel.
        drag(g, 20, 15, 20, 15);
        Gradient.LinePic lp = (Gradient.LinePic) g.fv.selected_obj;
        g.dialog.findViewById(R.id.imageViewPic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(g).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // In document mode the picture comes from ACTION_OPEN_DOCUMENT: its uri is kept, and its
        // width of 20 px is read from it.
        shadowOf(g).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(doc("pic.png"))));
        assertEquals(doc("pic.png"), lp.uri);
        assertEquals(20, lp.bmW);
        g.dialog.findViewById(R.id.buttonOK).performClick();
        // Dragging from (20,15) to (20,0) moves the stamp up, so near the top at (20,2) the
        // magenta picture shows, while low on the left it stays green.
        drag(g, 20, 15, 20, 0);
        assertTrue(near(g.bm.getPixel(20, 2), 0xFFFF00FF));
        assertEquals(GREEN, g.bm.getPixel(1, 28));

        useEdited(ed, g);
        // the row shows the edited gradient; the built-ins now take its colour
        assertEquals(RED, ((Gradient) cell(ed.dialog, 7).getTag()).arr.get(0).fg);
        // On the saved 120x90 picture, the rectangle shows the stamp near (60,34), the green
        // background at (44,57), and red well above green lower down at (60,55).
        ed.dialog.findViewById(R.id.buttonOK).performClick();
        MRect r = (MRect) drawn(ed.filterView.selected_obj);
        assertEquals(GREEN, r.grad.bg);
        shadowOf(ed).clickMenuItem(R.id.SaveImage);
        Bitmap out = saved(new File(dir, "sea_e.png"));
        assertTrue(near(out.getPixel(60, 34), 0xFFFF00FF));
        assertEquals(GREEN, out.getPixel(44, 57));
        int p = out.getPixel(60, 55);
        assertTrue(Color.red(p) > Color.green(p) + 40 && Color.blue(p) < 40);
    }

    @Test
    public void everyObjectKindHasItsPanelAndComesBackInTheResult() throws IOException {
        // in file mode, where pictures are picked in the app's own gallery
        Media.picture(dir, "pic.png", 20, 20, 0xFFFF00FF, System.currentTimeMillis());
        // A plain path together with true switches to file mode, so doc returns paths and pictures
        // are picked through the gallery.
        folder = dir.getAbsolutePath();
        Media.defaultFolder(folder, true);
        JpgEditActivity ed = editor();
        cell(dialog(ed, R.id.AddRect), 7).findViewById(R.id.imageView).performLongClick();
        GradientEditActivity g = openEditor(ed);
        g.dialog.findViewById(R.id.buttonOK).performClick();
        // the outline shrink, added after the outlines were set, shades along the edge
        addSample(g, 23);
        // Sample 23 shades along the outlines, so the pixel beside the left edge is much bluer
        // than it is red.
        int edge = g.bm.getPixel(1, 15);
        assertTrue(Color.blue(edge) > Color.red(edge) + 40);
        other(g, R.id.buttonEditOutlinesShrink);
        pick(g.color_sel, GREEN);
        g.dialog.findViewById(R.id.buttonOK).performClick();

        // sample id, its kind, a view only its panel has
        Object[][] kinds = {{3, Gradient.LinePower.class, R.id.checkBoxA}, {15, Gradient.LineRainbow.class, R.id.seekBarAlpha},
            {19, Gradient.Spiral.class, R.id.spinnerArms}, {20, Gradient.LineText.class, R.id.buttonHeart},
            {22, Gradient.LinePic.class, R.id.imageViewPic}, {24, Gradient.LineGrid.class, R.id.editTextRow},
            {25, Gradient.LineStripe.class, R.id.editTextStripes}};
        // Each sample is placed with a tap and must come out as its expected class with a panel
        // holding its own view. Panels with a foreground row take green. The picture part is
        // picked through the gallery in pick mode, and LinePower's spinner at position 1 sets N to
        // 2.
        for (Object[] k : kinds) {
            addSample(g, (Integer) k[0]);
            drag(g, 20, 15, 20, 15);
            assertEquals(k[1], g.fv.selected_obj.getClass());
            assertNotNull(g.dialog.findViewById((Integer) k[2]));
            if (g.dialog.findViewById(R.id.llFGcolor) != null) {
                pick(g.color_sel, GREEN);
                assertEquals(GREEN, g.fv.selected_obj.fg);
            }
            if (k[1] == Gradient.LinePic.class) {
                g.dialog.findViewById(R.id.imageViewPic).performClick();
                ShadowActivity.IntentForResult pick = shadowOf(g).getNextStartedActivityForResult();
                // In file mode the picture is chosen in GalleryActivity with PickPic true, and its
                // path comes back in the same extra.
                assertEquals(GalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
                assertTrue(pick.intent.getBooleanExtra(GalleryActivity.PickPic, false));
                shadowOf(g).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(GalleryActivity.PickPic, doc("pic.png")));
                assertEquals(20, ((Gradient.LinePic) g.fv.selected_obj).bmW);
            }
            if (k[1] == Gradient.LinePower.class) {
                ((Spinner) g.dialog.findViewById(R.id.spinnerN)).setSelection(1);
                Media.idleFor(10);
                assertEquals(2, ((Gradient.LinePower) g.fv.selected_obj).N);
            }
            g.dialog.findViewById(R.id.buttonOK).performClick();
        }
        // every kind's fields are read back in the order they were written
        String state = g.grad.state();
        // Writing, reading and writing again must give the same string, so any field added to a
        // part has to be both written and read.
        assertEquals(state, Gradient.fromState(g, state).state());
        useEdited(ed, g);
        Gradient back = (Gradient) ed.dialog.findViewById(R.id.flC).getTag();
        // Eight parts: the seven samples added above plus the one the edit began with. The outline
        // shrink is held apart and keeps its green.
        assertEquals(8, back.arr.size());
        assertEquals(GREEN, back.outlinesShrink.fg);
    }

    @Test
    public void theShapesOutlineShadesTheGradientAfterARotation() {
        JpgEditActivity ed = editor();
        cell(dialog(ed, R.id.AddRect), 7).findViewById(R.id.imageView).performLongClick();
        ActivityController<GradientEditActivity> c = editorController(ed);
        c.get().dialog.findViewById(R.id.buttonOK).performClick();
        addSample(c.get(), 23);
        int edge = c.get().bm.getPixel(1, 15);
        assertTrue(Color.blue(edge) > Color.red(edge) + 40);
        // After recreate the editor must still hold the outlines and render the same edge pixel.
        c.recreate();
        GradientEditActivity g = c.get();
        rendered(g);
        assertNotNull(g.outlines);
        assertEquals(edge, g.bm.getPixel(1, 15));
    }

    @Test
    public void theOutlineShadingFillsAnOvalInsideItsStroke() {
        JpgEditActivity ed = editor();
        cell(dialog(ed, R.id.AddOval), 7).findViewById(R.id.imageView).performLongClick();
        GradientEditActivity g = openEditor(ed);
        g.dialog.findViewById(R.id.buttonOK).performClick();
        addSample(g, 23);
        useEdited(ed, g);
        ((android.widget.Spinner) ed.dialog.findViewById(R.id.spinnerLineWidth)).setSelection(8);   // 10 px
        Media.idleFor(0);
        ed.dialog.findViewById(R.id.buttonOK).performClick();
        drawn(ed.filterView.selected_obj);
        shadowOf(ed).clickMenuItem(R.id.SaveImage);
        // the oval (40,30) - (80,60): its inside, 20 px across at the middle, is shaded blue to its stroke
        int p = saved(new File(dir, "sea_e.png")).getPixel(60, 45);
        assertTrue(Integer.toHexString(p), Color.blue(p) > Color.red(p) + 100);
    }

    @Test
    public void savesGradientsToTheMenuListsDeletesAndOpensThemAfterARestart() {
        JpgEditActivity ed = editor();
        cell(dialog(ed, R.id.AddRect), 7).findViewById(R.id.imageView).performLongClick();
        GradientEditActivity g = openEditor(ed);
        // Saving to the menu writes the gradients file under .andcamera in the folder and toasts
        // Saved.
        other(g, R.id.buttonSaveToMenu);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, ".andcamera/gradients").exists());
        useEdited(ed, g);
        // the row lists the saved one (id 1) beside the built-ins
        assertNotNull(cell(ed.dialog, 1));
        choose(ed, 7);
        // imageButtonEdit opens the shape's current gradient, built-in 7. It is coloured red and
        // saved as a second menu entry.
        dialog(ed, 0).findViewById(R.id.imageButtonEdit).performClick();
        g = openEditor(ed);
        assertEquals(7, g.grad.id);
        pick(g.color_sel, RED);
        other(g, R.id.buttonSaveToMenu);
        other(g, R.id.buttonEditGradientMenu);
        // The store activity is started with a plain intent, not for a result.
        GradientStoreActivity st = Robolectric.buildActivity(GradientStoreActivity.class,
            shadowOf(g).getNextStartedActivity()).setup().get();
        // newest first; a checked row cannot leave the list, moves up, and is deleted
        assertEquals(2, st.llGrad.getChildCount());
        ((CheckBox) st.llGrad.getChildAt(1).findViewById(R.id.checkBox)).setChecked(true);
        // The checked row is the older entry, id 1, and is last, so down leaves it there. Up moves
        // it to the top, and delete removes it, leaving only the red one.
        st.findViewById(R.id.imageButtonDown).performClick();
        assertEquals(1, ((Gradient) st.llGrad.getChildAt(1).getTag()).id);
        st.findViewById(R.id.imageButtonUp).performClick();
        assertEquals(1, ((Gradient) st.llGrad.getChildAt(0).getTag()).id);
        st.findViewById(R.id.imageButtonDelete).performClick();
        st.findViewById(R.id.buttonOK).performClick();
        assertTrue(st.isFinishing());

        // after a restart the editor's row holds the one kept, and takes it
        Settings.df = null;
        // Clearing Settings.df makes the new editor read the default folder and its saved
        // gradients again, as after a restart.
        ed = editor();
        dialog(ed, R.id.AddOval);
        // The row holds the one kept gradient plus none and built-ins 1..10; cell 7 takes red, the
        // kept gradient's colour.
        assertEquals(1 + 11, ((LinearLayout) ed.dialog.findViewById(R.id.llGradient)).getChildCount());
        assertEquals(RED, ((Gradient) cell(ed.dialog, 7).getTag()).arr.get(0).fg);
        Oval o = (Oval) choose(ed, 7);
        assertEquals(RED, o.grad.arr.get(0).fg);
    }

    @Test
    public void keepsTheGradientInTheSavedDrawing() {
        JpgEditActivity ed = editor();
        dialog(ed, R.id.AddRect);
        MRect r = (MRect) choose(ed, 2);
        // the state less its pixel size, which each drawing sets
        String state = r.grad.state().split("\t", 8)[7];
        shadowOf(ed).clickMenuItem(R.id.SaveImage);
        Bitmap out = saved(new File(dir, "sea_e.png"));
        // built-in 2 grows from the middle to full blue at the edge of its ellipse
        int mid = out.getPixel(60, 45), edge = out.getPixel(44, 45);
        // The rectangle's centre (60,45) is compared with (44,45) near its left edge; the edge
        // must be more than 60 bluer.
        assertTrue(Color.blue(edge) > Color.blue(mid) + 60);

        // Reopening the saved drawing sea.acedit2 through ACNAME rebuilds its objects, and the
        // last MRect found is the one checked.
        Intent i = new Intent(Media.app(), JpgEditActivity.class)
            .putExtra(JpgEditActivity.ACNAME, doc("sea.acedit2")).putExtra(JpgEditActivity.DIR, folder);
        JpgEditActivity again = Robolectric.buildActivity(JpgEditActivity.class, i).setup().get();
        MRect r2 = null;
        for (Obj x : again.filterView.objList) if (x instanceof MRect) r2 = (MRect) x;
        // split with limit 8 leaves everything after the seventh tab as one string, so both sides
        // drop the same leading fields.
        assertEquals(state, r2.grad.state().split("\t", 8)[7]);
        drawn(r2);
        shadowOf(again).clickMenuItem(R.id.SaveImage);
        // The second save takes the next free name, sea_e_1.png, and matches the first save pixel
        // for pixel.
        Bitmap out2 = saved(new File(dir, "sea_e_1.png"));
        assertEquals(mid, out2.getPixel(60, 45));
        assertEquals(edge, out2.getPixel(44, 45));
    }

    @Test
    public void aNewFillColourRedrawsTheBuiltInsAndGoesWithTheChosenOne() {
        JpgEditActivity ed = editor();
        Dialog d = dialog(ed, R.id.AddRect);
        // A new fill colour redraws the built-in thumbnails on gradientMenuThreads; the wait
        // covers every one of them before cell 7 is read.
        pick(ed.color_sel_bg, GREEN);
        Media.waitFor(() -> { for (Thread t : ed.gradientMenuThreads) if (t.isAlive()) return false; return true; });
        Media.idleFor(0);
        View c = cell(d, 7);
        assertEquals(GREEN, ((Gradient) c.getTag()).bg);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) c.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // The thumbnail's corner is near green, and the chosen gradient keeps green as its
        // background.
        assertTrue(near(thumb.getPixel(1, 1), GREEN));
        MRect r = (MRect) choose(ed, 7);
        assertEquals(GREEN, r.grad.bg);
    }
}
