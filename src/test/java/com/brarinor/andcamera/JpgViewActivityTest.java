/*
 * Exercises the picture viewer under Robolectric. Most tests open it as the gallery does: they tap
 * a cell of the three-picture folder from GalleryActivityTest and replay the intent the gallery
 * started. Others hand it a VIEW or SEND intent through the local documents provider. Static
 * helpers fake user input, namely key presses, one-finger slides, two-finger pinches dispatched as
 * MotionEvents, and the positive button of the latest dialog. Assertions read the shown name, the
 * bitmap, view visibility, the "JpgView" preferences and the activity's result.
 * JpgEditCropActivityTest reuses slide and pinch.
 */
package com.brarinor.andcamera;

import static com.brarinor.andcamera.Media.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.SystemClock;
import android.print.IPrintManager;
import android.provider.DocumentsContract;
import android.view.*;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import host.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class JpgViewActivityTest {
    File dir;

    @Before
    public void setUp() throws IOException {
        // Each test gets a fresh folder holding beach.jpg, cat.png and dog.jpg.
        dir = GalleryActivityTest.threePictures();
    }

    /** The gallery's tap on a picture, and the viewer that the gallery starts for it. */
    static ActivityController<JpgViewActivity> open(GalleryActivity g, String name) {
        GalleryActivityTest.cell(g, name).performClick();
        ShadowActivity.IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
        // The gallery must start the viewer for result with its JPG_VIEW code, so that the
        // viewer's result flows back to it.
        assertEquals(GalleryActivity.JPG_VIEW, r.requestCode);
        // The controller is returned rather than the activity, so that tests can pause, resume or
        // recreate the viewer.
        ActivityController<JpgViewActivity> c = Robolectric.buildActivity(JpgViewActivity.class, r.intent).setup();
        Media.idleFor(300);
        return c;
    }

    static JpgViewActivity viewer(Intent i) {
        return Robolectric.buildActivity(JpgViewActivity.class, i).setup().get();
    }

    /** The gallery's view of its selection, beach.jpg and dog.jpg: the intent it starts. */
    static Intent viewSelections() {
        GalleryActivity g = GalleryActivityTest.start();
        // The long click on beach.jpg and the click on dog.jpg leave both selected before the menu
        // item runs.
        GalleryActivityTest.cell(g, "beach.jpg").performLongClick();
        GalleryActivityTest.cell(g, "dog.jpg").performClick();
        menu(g, R.id.ViewSelections);
        return shadowOf(g).getNextStartedActivityForResult().intent;
    }

    static JpgViewActivity view(String name) {
        return open(GalleryActivityTest.start(), name).get();
    }

    /** Another app's VIEW of a file, through the storage provider. */
    static Intent viewIntent(File f, String type) {
        // The document ID is the file's absolute path under the local provider's authority.
        // setClass skips intent resolution, so the viewer starts directly.
        Uri doc = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, f.getAbsolutePath());
        return new Intent(Intent.ACTION_VIEW).setDataAndType(doc, type).setClass(Media.app(), JpgViewActivity.class);
    }

    static Bitmap bmp(JpgViewActivity v) {
        return v.touchImageView.get_bmp();
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The tests below read the keys dispImgSelBar, dispFileName,
        // maxPix and showPrevNext here.
        return Media.app().getSharedPreferences("JpgView", 0);
    }

    static String shown(JpgViewActivity v) {
        return ((TextView) v.findViewById(R.id.textViewFileName)).getText().toString();
    }

    /** A finger across v in ms milliseconds: a swipe, or slower a drag. */
    static void slide(View v, float x0, float x1, int ms) {
        // The slide runs along the vertical middle of v.
        slide(v, x0, v.getHeight() / 2f, x1, v.getHeight() / 2f, ms);
    }

    static void slide(View v, float x0, float y0, float x1, float y1, int ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Each of the five moves covers a fifth of the way in a fifth of ms. For example, slide(v,
        // 300, 20, 50) passes x = 244, 188, 132, 76, 20 at 10, 20, 30, 40 and 50 ms.
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 5, MotionEvent.ACTION_MOVE,
                x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        // The finger lifts at the end point 10 ms after the last move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms + 10, MotionEvent.ACTION_UP, x1, y1, 0));
        Media.idleFor(0);
    }

    /** Two fingers about the view's centre that spread from d0 to d1 apart. */
    static void pinch(View v, float d0, float d1) {
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - d0 / 2, cy, 0));
        // The pointer index sits in the action's upper bits; index 1 marks the second finger as
        // the one going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The second finger goes down with both d0 apart, so the first finger stays where it
        // touched, at cx - d0 / 2.
        v.dispatchTouchEvent(two(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, cx, cy, d0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(two(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, d0 + (d1 - d0) * i / 5));
        v.dispatchTouchEvent(two(t, t + 130, MotionEvent.ACTION_POINTER_UP | second, cx, cy, d1));
        // The first finger lifts alone at the spot where two() last placed it, cx - d1 / 2.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, cx - d1 / 2, cy, 0));
        Media.idleFor(0);
    }

    /**
     * Builds a two-pointer event with pointer 0 at cx - d / 2 and pointer 1 at cx + d / 2 on the
     * same row. For d = 300 about a centre of 200, they sit at 50 and 350.
     */
    static MotionEvent two(long down, long t, int action, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            (pp[i] = new MotionEvent.PointerProperties()).id = i;
            (pc[i] = new MotionEvent.PointerCoords()).x = cx + (i == 0 ? -d : d) / 2;
            pc[i].y = cy;
            pc[i].pressure = pc[i].size = 1;
        }
        // The remaining arguments give no meta or button state, precision 1 on both axes, and zero
        // for device, edge flags, source and flags.
        return MotionEvent.obtain(down, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Confirms whichever alert dialog opened last.
     */
    static void yes() {
        Media.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    static void key(JpgViewActivity v, int code) {
        // Calls onKeyDown directly instead of dispatching through the window, then idles before
        // the caller asserts.
        v.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Media.idleFor(0);
    }

    @Test
    public void tapOnAPictureShowsItFittedWithItsName() {
        JpgViewActivity v = view("beach.jpg");
        // beach.jpg has a blue channel near 0xC0; the tolerance of 8 absorbs JPEG loss.
        assertEquals(0xC0, Color.blue(bmp(v).getPixel(32, 24)), 8);
        assertEquals("beach.jpg", shown(v));
        assertEquals(View.GONE, vis(v, R.id.imageViewChessGrid));
        // fitted to the width, and centred
        TouchImageView tiv = v.touchImageView;
        // The scale is the view width over 64 picture pixels, and picture point (32, 24) maps to
        // the view's vertical middle.
        assertEquals(tiv.getWidth() / 64f, tiv.scale_bmp_iv(), 0.001);
        assertEquals(tiv.getHeight() / 2f, tiv.pt_bmp_iv(32, 24).y, 0.5);
    }

    @Test
    public void viewsOnlyTheSelectedFiles() {
        JpgViewActivity v = viewer(viewSelections());
        String first = shown(v);
        // Two steps return to the first file, so only the two selected files take turns.
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(Set.of("beach.jpg", "dog.jpg"), Set.of(first, shown(v)));
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(first, shown(v));
    }

    @Test
    public void selectionKeepsTheFileShownAcrossSettingsAndRotation() {
        ActivityController<JpgViewActivity> c = Robolectric.buildActivity(JpgViewActivity.class,
            viewSelections()).setup();
        key(c.get(), KeyEvent.KEYCODE_VOLUME_UP);
        String second = shown(c.get());
        // back from the settings screen, then turned
        c.pause().resume();
        c.recreate();
        JpgViewActivity v = c.get();
        // The second file, reached before the pause and the recreate, must still show, and Back
        // must return its path under PATH.
        assertEquals(second, shown(v));
        v.onBackPressed();
        assertTrue(shadowOf(v).getResultIntent().getStringExtra(DateSelectActivity.PATH).endsWith(second));
    }

    @Test
    public void showsASentPictureWhenReadingStorageIsRefused() {
        // With storage reading denied, the viewer asks for it. A refusal must not trigger a second
        // request, and the picture sent through the provider must still load 40 pixels wide.
        shadowOf(Media.app()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        JpgViewActivity v = viewer(viewIntent(new File(dir, "cat.png"), "image/png"));
        ShadowActivity.PermissionsRequest asked = shadowOf(v).getLastRequestedPermission();
        v.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(v).getLastRequestedPermission());
        assertEquals(40, bmp(v).getWidth());
    }

    @Test
    public void showsAPictureThatAnotherAppSends() {
        Intent view = viewIntent(new File(dir, "cat.png"), "image/png");
        Uri doc = view.getData();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, doc);
        // The VIEW intent loses its component, so the package manager resolves it by its filters,
        // as it does the SEND intent. Both must land on the viewer.
        for (Intent i : new Intent[]{view.setComponent(null), send}) {
            String name = Media.app().getPackageManager().resolveActivity(i, 0).activityInfo.name;
            assertEquals(JpgViewActivity.class.getName(), name);
            JpgViewActivity v = viewer(i.setClassName(Media.app(), name));
            assertEquals(40, bmp(v).getWidth());
            // the transparent picture shows the chess grid under it
            assertEquals(View.VISIBLE, vis(v, R.id.imageViewChessGrid));
            // no folder: the arrows stay where they are
            v.findViewById(R.id.imageViewNext).performClick();
            // The viewer's uri stays on the sent document.
            assertEquals(doc, v.uri);
        }
    }

    @Test
    public void stepsToTheNextAndPreviousFileAndWrapsAround() {
        JpgViewActivity v = view("cat.png");
        // Files step in the order cat.png, beach.jpg, dog.jpg. Next and volume up go forward; Prev
        // and volume down go back.
        v.findViewById(R.id.imageViewNext).performClick();
        assertEquals("beach.jpg", shown(v));
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("dog.jpg", shown(v));
        assertEquals(48, bmp(v).getWidth());
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("beach.jpg", shown(v));
        v.findViewById(R.id.imageViewPrev).performClick();
        assertEquals("cat.png", shown(v));
        // a swipe from right to left brings the next file, the other way the previous one
        slide(v.touchImageView, 300, 20, 50);
        assertEquals("beach.jpg", shown(v));
        slide(v.touchImageView, 20, 300, 50);
        assertEquals("cat.png", shown(v));
        // zoomed in, a swipe moves the picture instead
        key(v, KeyEvent.KEYCODE_PLUS);
        slide(v.touchImageView, 300, 20, 50);
        assertEquals("cat.png", shown(v));
    }

    @Test
    public void zoomShowsTheOverviewWithAFrameAroundTheVisiblePart() {
        JpgViewActivity v = view("beach.jpg");
        View overview = v.findViewById(R.id.imageViewPanning), frame = v.findViewById(R.id.llPanning);
        TouchImageView tiv = v.touchImageView;
        float fit = tiv.scale_bmp_iv();
        key(v, KeyEvent.KEYCODE_PLUS);
        key(v, KeyEvent.KEYCODE_PLUS);
        Media.idleFor(300);
        // View.VISIBLE is 0, so the OR is 0 only when both the overview and its frame are visible.
        assertEquals(View.VISIBLE, overview.getVisibility() | frame.getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // zoomed 1.5625 times about the centre: the frame covers 64% of the width, in the middle
        assertEquals(overview.getWidth() * 0.64f, lp.width, 1.5);
        // 1 / 1.5625 = 0.64 and (1 - 0.64) / 2 = 0.18; the 1.5-pixel tolerance allows for
        // rounding.
        assertEquals(overview.getWidth() * 0.18f, lp.leftMargin, 1.5);
        // Panning right moves the frame right. The slow drag to the right below moves the picture
        // back and the frame left again.
        key(v, KeyEvent.KEYCODE_DPAD_RIGHT);
        Media.idleFor(300);
        int right = ((FrameLayout.LayoutParams) frame.getLayoutParams()).leftMargin;
        assertTrue(right > lp.leftMargin);
        slide(tiv, 100, 200, 1000);
        Media.idleFor(300);
        assertTrue(((FrameLayout.LayoutParams) frame.getLayoutParams()).leftMargin < right);
        key(v, KeyEvent.KEYCODE_MINUS);
        key(v, KeyEvent.KEYCODE_MINUS);
        // GONE is 8, INVISIBLE 4 and VISIBLE 0, so the AND equals GONE only when both views are
        // gone.
        assertEquals(View.GONE, overview.getVisibility() & frame.getVisibility());
        // Fingers spread from 180 to 300 apart, zooming in beyond 1.25 times the fitted scale.
        pinch(tiv, 180, 300);
        assertTrue(tiv.scale_bmp_iv() > fit * 1.25f);
    }

    @Test
    public void thumbnailStripShowsTheFolderAndATapShowsThatFile() {
        JpgViewActivity v = view("cat.png");
        LinearLayout row = v.findViewById(R.id.ll_sel_row);
        // The strip shows the folder's three files, the choice is stored and the item checked; its
        // first cell is dog.jpg.
        menu(v, R.id.dispImgSelBar);
        Media.idleFor(300);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(3, row.getChildCount());
        assertTrue(prefs().getBoolean("dispImgSelBar", false) && v.gmenu.findItem(R.id.dispImgSelBar).isChecked());
        FrameLayoutFile dog = (FrameLayoutFile) row.getChildAt(0);
        assertNotNull(dog.get_ivbm().getDrawable());
        dog.performClick();
        assertEquals("dog.jpg", shown(v));
    }

    @Test
    public void flingOnAShortThumbnailStripKeepsItsFiles() {
        JpgViewActivity v = view("cat.png");
        LinearLayout row = v.findViewById(R.id.ll_sel_row);
        menu(v, R.id.dispImgSelBar);
        Media.idleFor(300);
        // The strip has more columns than the folder has files.
        assertTrue(v.colN > 3);
        // A quick slide on the first cell acts as a fling, and the strip must still hold its three
        // files.
        slide(row.getChildAt(0), 5, 200, 50);
        assertEquals(3, row.getChildCount());
    }

    @Test
    public void fileNameShowsAndHides() {
        JpgViewActivity v = view("dog.jpg");
        View name = v.findViewById(R.id.textViewFileName);
        // Each choice of ShowFileName flips the name's visibility; the first one stores
        // dispFileName as true.
        menu(v, R.id.ShowFileName);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertTrue(prefs().getBoolean("dispFileName", false) && v.gmenu.findItem(R.id.ShowFileName).isChecked());
        menu(v, R.id.ShowFileName);
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void aTapOnThePictureOpensTheMenu() {
        JpgViewActivity v = view("dog.jpg");
        assertNull(v.gmenu);
        // A slide that starts and ends at x = 100 is a tap; the menu exists only after it.
        slide(v.touchImageView, 100, 100, 40);
        Media.idleFor(400);
        assertNotNull(v.gmenu);
        assertTrue(v.gmenu.findItem(R.id.Print).isVisible());
    }

    @Test
    public void settingsScreenChangesTheLimitAndTheIcons() throws IOException {
        Media.picture(dir, "wide.jpg", 1600, 1000, 0xFF808080, 1000);
        ActivityController<JpgViewActivity> c = open(GalleryActivityTest.start(), "dog.jpg");
        JpgViewActivity v = c.get();
        assertEquals(View.VISIBLE, vis(v, R.id.imageViewTrash));
        menu(v, R.id.Settings);
        Intent i = shadowOf(v).getNextStartedActivity();
        JpgViewSettingsActivity s = Robolectric.buildActivity(JpgViewSettingsActivity.class, i).setup().get();
        Spinner max = s.findViewById(R.id.spinnerMaxPixel);
        // The spinner starts on "7"; its first entry stores maxPix 1.
        assertEquals("7", max.getSelectedItem());
        max.setSelection(0);
        ((CheckBox) s.findViewById(R.id.checkBoxShowTrashIcon)).setChecked(false);
        s.findViewById(R.id.buttonOK).performClick();
        assertTrue(s.isFinishing());
        assertEquals(1, prefs().getInt("maxPix", 0));
        // Back keeps a change too, and closes
        s = Robolectric.buildActivity(JpgViewSettingsActivity.class, i).setup().get();
        ((CheckBox) s.findViewById(R.id.checkBoxShowPrevNext)).setChecked(false);
        s.onBackPressed();
        assertTrue(s.isFinishing() && !prefs().getBoolean("showPrevNext", true));
        // Resuming rereads the settings, so the trash icon and the arrows hide.
        c.pause().resume();
        assertEquals(View.GONE, vis(v, R.id.imageViewTrash) & vis(v, R.id.imageViewNext));
        // 1.6 MP is over the new limit of 1 MP: the picture is read at half size
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("wide.jpg", shown(v));
        // Half of 1600 is 800, and shrink records the factor 2.
        assertEquals(800, bmp(v).getWidth());
        assertEquals(2, v.touchImageView.shrink);
    }

    @Test
    public void galleryItemReturnsToTheGalleryInANewTask() {
        JpgViewActivity v = view("dog.jpg");
        menu(v, R.id.Gallery);
        Intent i = shadowOf(v).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), i.getComponent().getClassName());
        // The flags must be exactly these two, so the gallery starts in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
    }

    @Test
    public void renamesTheFileShown() {
        JpgViewActivity v = view("dog.jpg");
        menu(v, R.id.RenameFile);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editTextFileName)).setText("puppy");
        // The typed name gets the .jpg extension. Volume up from the renamed file still reaches
        // cat.png, so the file list follows the rename.
        Media.press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "puppy.jpg").exists() && !new File(dir, "dog.jpg").exists());
        assertEquals("puppy.jpg", shown(v));
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("cat.png", shown(v));
    }

    @Test
    public void deletesAfterConfirmationShowsTheNextAndClosesWhenNoneIsLeft() {
        JpgViewActivity v = view("beach.jpg");
        v.findViewById(R.id.imageViewTrash).performClick();
        yes();
        // Deletion happens after the dialog is confirmed; the test polls until the file is gone.
        Media.waitFor(() -> !new File(dir, "beach.jpg").exists());
        // the last one went: the new last one shows
        assertEquals("cat.png", shown(v));
        for (String n : new String[]{"cat.png", "dog.jpg"}) {
            menu(v, R.id.DeleteFile);
            yes();
            Media.waitFor(() -> !new File(dir, n).exists());
        }
        // Once the folder is empty, the viewer finishes.
        assertTrue(v.isFinishing());
    }

    @Test
    public void sharesTheFileShown() {
        JpgViewActivity v = view("dog.jpg");
        menu(v, R.id.ShareFile);
        // The started intent wraps the SEND under EXTRA_INTENT. The SEND carries the shown file's
        // URI and a read grant.
        Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(v.currentFile.Uri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void printsThePictureShown() {
        JpgViewActivity v = view("dog.jpg");
        // the device's print service, bound to the activity: it takes the job, then shows its dialog
        List<Object[]> jobs = new ArrayList<>();
        // A proxy for the print manager's service interface records the arguments of each print
        // call and returns null for every method.
        Object service = Proxy.newProxyInstance(IPrintManager.class.getClassLoader(), new Class<?>[]{IPrintManager.class},
            (p, m, args) -> { if (m.getName().equals("print")) jobs.add(args); return null; });
        Object pm = v.getSystemService(Context.PRINT_SERVICE);
        // The activity's PrintManager gets the proxy as its service and the activity as its
        // context.
        ReflectionHelpers.setField(pm, "mService", service);
        ReflectionHelpers.setField(pm, "mContext", v);
        menu(v, R.id.Print);
        assertEquals(1, jobs.size());
        // The first print argument is the job name, here the file name. The second carries the
        // document adapter, whose bitmap must be the one shown.
        assertEquals("dog.jpg", jobs.get(0)[0]);
        Object adapter = ReflectionHelpers.getField(jobs.get(0)[1], "mDocumentAdapter");
        assertSame(bmp(v), ReflectionHelpers.getField(adapter, "mBitmap"));
    }

    @Test
    public void reloadsThePictureWhenItChangedMeanwhile() throws IOException {
        ActivityController<JpgViewActivity> c = open(GalleryActivityTest.start(), "dog.jpg");
        JpgViewActivity v = c.get();
        c.pause();
        // dog.jpg is rewritten as 30 by 20 with a later time while the viewer is paused; resuming
        // must reload it.
        Media.picture(dir, "dog.jpg", 30, 20, 0xFF00FF00, System.currentTimeMillis() + 5000);
        c.resume();
        assertEquals(30, bmp(v).getWidth());
    }

    @Test
    public void backReturnsTheLastFileViewedAndTheGalleryShowsIt() throws IOException {
        GalleryActivity g = GalleryActivityTest.start();
        // One extra picture per gallery cell pushes the folder past one page. Their times run
        // 1000, 2000 and so on, so old0.jpg is the oldest.
        for (int i = 0; i < g.cellN; i++) Media.picture(dir, "old" + i + ".jpg", 8, 8, 0xFF000000, 1000L * (i + 1));
        menu(g, R.id.OrdByModDec);
        // The gallery lists the cellN old files plus the three pictures once its reload finishes.
        Media.waitFor(() -> g.files.length == g.cellN + 3);
        JpgViewActivity v = open(g, "dog.jpg").get();
        // the oldest, on the gallery's last page
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("old0.jpg", shown(v));
        v.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        Intent r = shadowOf(v).getResultIntent();
        // The result names the folder as a document URI. Fed back to the gallery, it must bring up
        // the page that holds old0.jpg.
        assertEquals(Media.documentUri(dir), r.getStringExtra(DateSelectActivity.DIR));
        shadowOf(g).receiveResult(new Intent(g, JpgViewActivity.class), Activity.RESULT_OK, r);
        assertTrue(GalleryActivityTest.cells(g).stream().anyMatch(cell -> "old0.jpg".equals(cell.f.getName())));
    }

    @Test
    public void keepsTheFileShownAcrossRotation() {
        ActivityController<JpgViewActivity> c = open(GalleryActivityTest.start(), "dog.jpg");
        // Volume up from dog.jpg wraps to cat.png. After recreate, the viewer must still show it
        // at its 40-pixel width and keep stepping from there to beach.jpg.
        key(c.get(), KeyEvent.KEYCODE_VOLUME_UP);
        c.recreate();
        JpgViewActivity v = c.get();
        assertEquals("cat.png", shown(v));
        assertEquals(40, bmp(v).getWidth());
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("beach.jpg", shown(v));
    }
}
