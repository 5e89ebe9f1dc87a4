package com.brarinor.andcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.print.IPrintManager;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.view.Window;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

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

import host.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class JpgViewActivityTest {
    File dir;

    @Before
    public void setUp() throws IOException {
        Media.storage();
        Media.grantStorage();
        dir = Media.folder();
        long t = System.currentTimeMillis();
        Media.picture(dir, "beach.jpg", 64, 48, 0xFF2060C0, t - 3000);
        Media.picture(dir, "cat.png", 40, 40, 0x8000FF00, t - 2000);
        Media.picture(dir, "dog.jpg", 48, 64, 0xFFC02020, t - 1000);
        Media.defaultFolder(Media.documentUri(dir), false);
    }

    /** The gallery's tap on a picture, and the viewer that the gallery starts for it. */
    static ActivityController<JpgViewActivity> open(GalleryActivity g, String name) {
        GalleryActivityTest.cell(g, name).performClick();
        ShadowActivity.IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.JPG_VIEW, r.requestCode);
        ActivityController<JpgViewActivity> c = Robolectric.buildActivity(JpgViewActivity.class, r.intent).setup();
        Media.idleFor(300);
        return c;
    }

    static JpgViewActivity view(String name) {
        return open(GalleryActivityTest.start(), name).get();
    }

    static int centre(Bitmap bm) {
        return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
    }

    static String shown(JpgViewActivity v) {
        return ((TextView) v.findViewById(R.id.textViewFileName)).getText().toString();
    }

    static void menu(JpgViewActivity v, int id) {
        v.findViewById(R.id.imageViewMenuOverflow).performClick();
        v.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, v.gmenu.findItem(id));
        Media.idleFor(0);
    }

    /** A finger's swipe across v from x0 to x1 at mid height, in 50 ms. */
    static void swipe(View v, float x0, float x1) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
        Media.idleFor(0);
    }

    /** A finger held at x0 that slides slowly to x1. */
    static void drag(View v, float x0, float x1) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, y, 0));
        Media.idleFor(0);
    }

    /** Two fingers about the view's centre that spread from d0 to d1 apart. */
    static void pinch(View v, float d0, float d1) {
        long t = android.os.SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - d0 / 2, cy, 0));
        v.dispatchTouchEvent(two(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(two(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, d0 + (d1 - d0) * i / 5));
        v.dispatchTouchEvent(two(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, cx - d1 / 2, cy, 0));
        Media.idleFor(0);
    }

    static MotionEvent two(long down, long t, int action, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = cx + (i == 0 ? -d : d) / 2;
            pc[i].y = cy;
            pc[i].pressure = pc[i].size = 1;
        }
        return MotionEvent.obtain(down, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void key(JpgViewActivity v, int code) {
        v.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Media.idleFor(0);
    }

    @Test
    public void tapOnAPictureShowsItFittedWithItsName() {
        JpgViewActivity v = view("beach.jpg");
        Bitmap bm = v.touchImageView.get_bmp();
        assertEquals(64, bm.getWidth());
        assertEquals(48, bm.getHeight());
        assertTrue(Color.blue(centre(bm)) > 150);
        assertEquals("beach.jpg", shown(v));
        assertEquals(View.GONE, v.findViewById(R.id.imageViewChessGrid).getVisibility());
        TouchImageView tiv = v.touchImageView;
        assertEquals(Math.min(tiv.getWidth() / 64f, tiv.getHeight() / 48f), tiv.scale_bmp_iv(), 0.001);
        // centred: the bitmap's middle is the view's middle
        PointF mid = tiv.pt_bmp_iv(32, 24);
        assertEquals(tiv.getWidth() / 2f, mid.x, 0.5);
        assertEquals(tiv.getHeight() / 2f, mid.y, 0.5);
    }

    @Test
    public void viewsOnlyTheSelectedFiles() {
        GalleryActivity g = GalleryActivityTest.start();
        GalleryActivityTest.cell(g, "beach.jpg").performLongClick();
        GalleryActivityTest.cell(g, "dog.jpg").performClick();
        GalleryActivityTest.menu(g, R.id.ViewSelections);
        ShadowActivity.IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.JPG_VIEW, r.requestCode);
        JpgViewActivity v = Robolectric.buildActivity(JpgViewActivity.class, r.intent).setup().get();
        String first = shown(v);
        assertNotNull(v.touchImageView.get_bmp());
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        String second = shown(v);
        assertEquals(java.util.Set.of("beach.jpg", "dog.jpg"), java.util.Set.of(first, second));
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(first, shown(v));
    }

    @Test
    public void showsAPictureThatAnotherAppSends() {
        Uri doc = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, new File(dir, "cat.png").getAbsolutePath());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "image/png");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, doc);
        for (Intent i : new Intent[]{view, send}) {
            ResolveInfo ri = Media.app().getPackageManager().resolveActivity(i, 0);
            assertEquals(JpgViewActivity.class.getName(), ri.activityInfo.name);
            i.setClassName(Media.app(), ri.activityInfo.name);
            JpgViewActivity v = Robolectric.buildActivity(JpgViewActivity.class, i).setup().get();
            assertEquals(40, v.touchImageView.get_bmp().getWidth());
            // the transparent picture shows the chess grid under it
            assertEquals(View.VISIBLE, v.findViewById(R.id.imageViewChessGrid).getVisibility());
            // no folder: the arrows and swipes stay where they are
            v.findViewById(R.id.imageViewNext).performClick();
            swipe(v.touchImageView, 300, 20);
            assertEquals(doc, v.uri);
            assertNull(v.flist);
        }
    }

    @Test
    public void asksForTheReadPermissionBeforeShowingAnotherAppsPicture() {
        shadowOf(Media.app()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri doc = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, new File(dir, "dog.jpg").getAbsolutePath());
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "image/jpeg").setClass(Media.app(), JpgViewActivity.class);
        JpgViewActivity v = Robolectric.buildActivity(JpgViewActivity.class, i).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(v).getLastRequestedPermission();
        assertEquals(100, req.requestCode);
        assertNull(v.touchImageView.get_bmp());
        v.onRequestPermissionsResult(100, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(48, v.touchImageView.get_bmp().getWidth());
    }

    @Test
    public void stepsToTheNextAndPreviousFileAndWrapsAround() {
        JpgViewActivity v = view("cat.png");
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageViewChessGrid).getVisibility());
        v.findViewById(R.id.imageViewNext).performClick();
        assertEquals("beach.jpg", shown(v));
        assertEquals(View.GONE, v.findViewById(R.id.imageViewChessGrid).getVisibility());
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("dog.jpg", shown(v));
        assertEquals(48, v.touchImageView.get_bmp().getWidth());
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("beach.jpg", shown(v));
        v.findViewById(R.id.imageViewPrev).performClick();
        assertEquals("cat.png", shown(v));
        // a swipe from right to left brings the next file, the other way the previous one
        swipe(v.touchImageView, 300, 20);
        assertEquals("beach.jpg", shown(v));
        swipe(v.touchImageView, 20, 300);
        assertEquals("cat.png", shown(v));
        // zoomed in, a swipe moves the picture instead
        key(v, KeyEvent.KEYCODE_PLUS);
        swipe(v.touchImageView, 300, 20);
        assertEquals("cat.png", shown(v));
    }

    @Test
    public void zoomShowsTheOverviewWithAFrameAroundTheVisiblePart() {
        JpgViewActivity v = view("beach.jpg");
        View overview = v.findViewById(R.id.imageViewPanning), frame = v.findViewById(R.id.llPanning);
        assertEquals(View.GONE, overview.getVisibility());
        TouchImageView tiv = v.touchImageView;
        float fit = tiv.scale_bmp_iv();
        pinch(tiv, 180, 300);
        assertTrue(tiv.scale_bmp_iv() > fit * 1.25f);
        key(v, KeyEvent.KEYCODE_MINUS);
        key(v, KeyEvent.KEYCODE_MINUS);
        assertEquals(fit, tiv.scale_bmp_iv(), 0.001);
        key(v, KeyEvent.KEYCODE_PLUS);
        key(v, KeyEvent.KEYCODE_PLUS);
        assertEquals(fit * 1.5625f, tiv.scale_bmp_iv(), 0.001);
        Media.idleFor(300);
        assertEquals(View.VISIBLE, overview.getVisibility());
        assertEquals(View.VISIBLE, frame.getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // zoomed 1.5625 times about the centre: the frame covers 64% of the width, in the middle
        assertEquals(overview.getWidth() * 0.64f, lp.width, 1.5);
        assertEquals(overview.getWidth() * 0.18f, lp.leftMargin, 1.5);
        key(v, KeyEvent.KEYCODE_DPAD_RIGHT);
        Media.idleFor(300);
        int right = ((FrameLayout.LayoutParams) frame.getLayoutParams()).leftMargin;
        assertTrue(right > lp.leftMargin);
        drag(tiv, 100, 200);
        Media.idleFor(300);
        assertTrue(((FrameLayout.LayoutParams) frame.getLayoutParams()).leftMargin < right);
        key(v, KeyEvent.KEYCODE_MINUS);
        key(v, KeyEvent.KEYCODE_MINUS);
        assertEquals(View.GONE, overview.getVisibility());
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void thumbnailStripShowsTheFolderAndATapShowsThatFile() {
        JpgViewActivity v = view("cat.png");
        LinearLayout row = v.findViewById(R.id.ll_sel_row);
        assertEquals(View.GONE, row.getVisibility());
        menu(v, R.id.dispImgSelBar);
        Media.idleFor(300);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(3, row.getChildCount());
        assertTrue(Media.app().getSharedPreferences("JpgView", 0).getBoolean("dispImgSelBar", false));
        FrameLayoutFile dog = (FrameLayoutFile) row.getChildAt(0);
        assertNotNull(((BitmapDrawable) dog.get_ivbm().getDrawable()).getBitmap());
        dog.performClick();
        assertEquals("dog.jpg", shown(v));
        assertTrue(v.gmenu.findItem(R.id.dispImgSelBar).isChecked());
    }

    @Test
    public void fileNameShowsAndHidesAndIsKept() {
        JpgViewActivity v = view("dog.jpg");
        View name = v.findViewById(R.id.textViewFileName);
        assertEquals(View.GONE, name.getVisibility());
        menu(v, R.id.ShowFileName);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertTrue(v.gmenu.findItem(R.id.ShowFileName).isChecked());
        assertTrue(Media.app().getSharedPreferences("JpgView", 0).getBoolean("dispFileName", false));
        assertEquals(View.VISIBLE, view("beach.jpg").findViewById(R.id.textViewFileName).getVisibility());
        menu(v, R.id.ShowFileName);
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void aTapOnThePictureOpensTheMenu() {
        JpgViewActivity v = view("dog.jpg");
        assertNull(v.gmenu);
        TouchImageView tiv = v.touchImageView;
        long t = android.os.SystemClock.uptimeMillis();
        tiv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        tiv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Media.idleFor(400);
        assertNotNull(v.gmenu);
        assertTrue(v.gmenu.findItem(R.id.Print).isVisible());
    }

    @Test
    public void settingsScreenChangesTheLimitAndTheIcons() throws IOException {
        Media.picture(dir, "wide.jpg", 1600, 1000, 0xFF808080, 1000);
        ActivityController<JpgViewActivity> c = open(GalleryActivityTest.start(), "dog.jpg");
        JpgViewActivity v = c.get();
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageViewTrash).getVisibility());
        menu(v, R.id.Settings);
        Intent i = shadowOf(v).getNextStartedActivity();
        assertEquals(JpgViewSettingsActivity.class.getName(), i.getComponent().getClassName());
        JpgViewSettingsActivity s = Robolectric.buildActivity(JpgViewSettingsActivity.class, i).setup().get();
        Spinner max = s.findViewById(R.id.spinnerMaxPixel);
        assertEquals("7", max.getSelectedItem());
        max.setSelection(0);
        ((CheckBox) s.findViewById(R.id.checkBoxShowTrashIcon)).setChecked(false);
        s.findViewById(R.id.buttonOK).performClick();
        assertTrue(s.isFinishing());
        assertEquals(1, Media.app().getSharedPreferences("JpgView", 0).getInt("maxPix", 0));
        c.pause().resume();
        assertEquals(View.GONE, v.findViewById(R.id.imageViewTrash).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageViewNext).getVisibility());
        // 1.6 MP is over the new limit of 1 MP: the picture is read at half size
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("wide.jpg", shown(v));
        assertEquals(800, v.touchImageView.get_bmp().getWidth());
        assertEquals(2, v.touchImageView.shrink);
    }

    @Test
    public void settingsCancelAndBack() {
        JpgViewActivity v = view("dog.jpg");
        menu(v, R.id.Settings);
        Intent i = shadowOf(v).getNextStartedActivity();
        JpgViewSettingsActivity s = Robolectric.buildActivity(JpgViewSettingsActivity.class, i).setup().get();
        ((CheckBox) s.findViewById(R.id.checkBoxShowPrevNext)).setChecked(false);
        s.findViewById(R.id.buttonCancel).performClick();
        assertTrue(s.isFinishing());
        assertFalse(Media.app().getSharedPreferences("JpgView", 0).contains("showPrevNext"));
        s = Robolectric.buildActivity(JpgViewSettingsActivity.class, i).setup().get();
        ((CheckBox) s.findViewById(R.id.checkBoxShowPrevNext)).setChecked(false);
        s.onBackPressed();
        assertFalse(Media.app().getSharedPreferences("JpgView", 0).getBoolean("showPrevNext", true));
        assertTrue(s.isFinishing());
    }

    @Test
    public void galleryItemReturnsToTheGalleryInANewTask() {
        JpgViewActivity v = view("dog.jpg");
        menu(v, R.id.Gallery);
        Intent i = shadowOf(v).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
    }

    @Test
    public void renamesTheFileShown() {
        JpgViewActivity v = view("dog.jpg");
        menu(v, R.id.RenameFile);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = d.findViewById(R.id.editTextFileName);
        assertEquals("dog", name.getText().toString());
        name.setText("puppy");
        GalleryActivityTest.press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "puppy.jpg").exists());
        assertFalse(new File(dir, "dog.jpg").exists());
        assertEquals("puppy.jpg", shown(v));
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("cat.png", shown(v));
    }

    @Test
    public void deletesAfterConfirmationShowsTheNextAndClosesWhenNoneIsLeft() {
        JpgViewActivity v = view("beach.jpg");
        v.findViewById(R.id.imageViewTrash).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Util.Rstr(v, R.string.SureToDelete), shadowOf(d).getMessage().toString());
        GalleryActivityTest.press(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(dir, "beach.jpg").exists());
        v.findViewById(R.id.imageViewTrash).performClick();
        GalleryActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Media.waitFor(() -> !new File(dir, "beach.jpg").exists());
        // the last one went: the new last one shows
        assertEquals("cat.png", shown(v));
        for (String n : new String[]{"cat.png", "dog.jpg"}) {
            menu(v, R.id.DeleteFile);
            GalleryActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            Media.waitFor(() -> !new File(dir, n).exists());
        }
        assertTrue(v.isFinishing());
    }

    @Test
    public void sharesTheFileShown() {
        JpgViewActivity v = view("dog.jpg");
        menu(v, R.id.ShareFile);
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(v.currentFile.Uri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void printsThePictureShown() {
        JpgViewActivity v = view("dog.jpg");
        // the device's print service, bound to the activity as on a device: it takes the job, then
        // shows its own dialog
        List<Object[]> jobs = new ArrayList<>();
        Object service = Proxy.newProxyInstance(IPrintManager.class.getClassLoader(), new Class<?>[]{IPrintManager.class},
            (p, m, args) -> { if (m.getName().equals("print")) jobs.add(args); return null; });
        Object pm = v.getSystemService(Context.PRINT_SERVICE);
        ReflectionHelpers.setField(pm, "mService", service);
        ReflectionHelpers.setField(pm, "mContext", v);
        menu(v, R.id.Print);
        assertEquals(1, jobs.size());
        assertEquals("dog.jpg", jobs.get(0)[0]);
        Object adapter = ReflectionHelpers.getField(jobs.get(0)[1], "mDocumentAdapter");
        assertSame(v.touchImageView.get_bmp(), ReflectionHelpers.getField(adapter, "mBitmap"));
    }

    @Test
    public void reloadsThePictureWhenItChangedMeanwhile() throws IOException {
        ActivityController<JpgViewActivity> c = open(GalleryActivityTest.start(), "dog.jpg");
        JpgViewActivity v = c.get();
        c.pause();
        Media.picture(dir, "dog.jpg", 30, 20, 0xFF00FF00, System.currentTimeMillis() + 5000);
        c.resume();
        assertEquals(30, v.touchImageView.get_bmp().getWidth());
        assertTrue(Color.green(centre(v.touchImageView.get_bmp())) > 200);
    }

    @Test
    public void backReturnsTheLastFileViewedAndTheGalleryShowsIt() throws IOException {
        GalleryActivity g = GalleryActivityTest.start();
        for (int i = 0; i < g.cellN; i++) Media.picture(dir, "old" + i + ".jpg", 8, 8, 0xFF000000, 1000L * (i + 1));
        GalleryActivityTest.menu(g, R.id.OrdByModDec);
        Media.waitFor(() -> g.files.length == g.cellN + 3);
        JpgViewActivity v = open(g, "dog.jpg").get();
        // the previous of the newest is the oldest, on the last page of the gallery
        key(v, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("old0.jpg", shown(v));
        v.onBackPressed();
        assertTrue(v.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        Intent r = shadowOf(v).getResultIntent();
        assertEquals(Media.documentUri(dir), r.getStringExtra(DateSelectActivity.DIR));
        shadowOf(g).receiveResult(new Intent(g, JpgViewActivity.class), Activity.RESULT_OK, r);
        assertTrue(GalleryActivityTest.cells(g).stream().anyMatch(cell -> "old0.jpg".equals(cell.f.getName())));
    }

    @Test
    public void keepsTheFileShownAcrossRotation() {
        ActivityController<JpgViewActivity> c = open(GalleryActivityTest.start(), "dog.jpg");
        key(c.get(), KeyEvent.KEYCODE_VOLUME_UP);
        c.recreate();
        JpgViewActivity v = c.get();
        assertEquals("cat.png", shown(v));
        assertEquals(40, v.touchImageView.get_bmp().getWidth());
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("beach.jpg", shown(v));
    }

    @Test
    public void showsTurnedPicturesUprightAndNothingForAnUnreadableOne() throws IOException {
        File turned = Media.picture(dir, "turned.jpg", 64, 48, Color.RED, 0);
        ExifInterface e = new ExifInterface(turned.getAbsolutePath());
        e.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_270));
        e.saveAttributes();
        Uri doc = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, turned.getAbsolutePath());
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "image/jpeg").setClass(Media.app(), JpgViewActivity.class);
        JpgViewActivity v = Robolectric.buildActivity(JpgViewActivity.class, i).setup().get();
        assertEquals(48, v.touchImageView.get_bmp().getWidth());
        assertEquals(64, v.touchImageView.get_bmp().getHeight());

        java.nio.file.Files.writeString(new File(dir, "broken.jpg").toPath(), "not a picture");
        v = view("broken.jpg");
        assertNull(v.touchImageView.get_bmp());
        assertEquals("broken.jpg", shown(v));
        key(v, KeyEvent.KEYCODE_VOLUME_UP);
        assertNotNull(v.touchImageView.get_bmp());
    }
}
