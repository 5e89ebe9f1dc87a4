package com.brarinor.andcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import host.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class JpgEditCropActivityTest {
    File dir;

    @Before
    public void setUp() throws IOException {
        Media.storage();
        Media.grantStorage();
        dir = Media.folder();
        Media.picture(dir, "stamp.png", 200, 100, Color.YELLOW, 0);
    }

    String uri(String name) {
        return DocumentsContract.buildDocumentUriUsingTree(LocalDocumentsProvider.treeUri(dir),
            new File(dir, name).getAbsolutePath()).toString();
    }

    /** The crop screen as the editor's image stamp menu starts it (ImageStamp, request 104). */
    static JpgEditCropActivity crop(String f, float[] bb) {
        Intent i = new Intent(Media.app(), JpgEditCropActivity.class);
        i.putExtra("f", f);
        i.putExtra("bb", bb);
        JpgEditCropActivity a = Robolectric.buildActivity(JpgEditCropActivity.class, i).setup().get();
        Media.idleFor(300);
        return a;
    }

    /** The box as the screen draws it, in view pixels. */
    static RectF box(JpgEditCropActivity a) {
        FilterViewCrop.CObj s = a.filterView.sel_win;
        return a.tiv.rect_bmp_iv(s.x0, s.y0, s.x1, s.y1);
    }

    /** A frame of the screen, as the device draws it. */
    static Bitmap frame(JpgEditCropActivity a) {
        View root = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        return bm;
    }

    /** A finger that goes down at (x0,y0) on the screen's image area and slides to (x1,y1). */
    static void drag(JpgEditCropActivity a, float x0, float y0, float x1, float y1) {
        View v = (View) a.filterView.getParent();
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE,
                x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x1, y1, 0));
        Media.idleFor(0);
    }

    @Test
    public void dragsAKnobAndReturnsTheBoxAsFractions() {
        JpgEditCropActivity a = crop(uri("stamp.png"), new float[]{0, 0, 1, 1});
        assertEquals(200, a.tiv.get_bmp().getWidth());
        RectF r = box(a);
        // the whole picture shows with room around it for the knobs on its border
        assertTrue(r.left > 0 && r.right < a.tiv.getWidth());
        Bitmap shot = frame(a);
        assertEquals(Color.BLUE, shot.getPixel(Math.round(r.centerX()), Math.round(r.top)));
        // the bottom right knob to (150, 80) of the picture
        android.graphics.PointF to = a.tiv.pt_bmp_iv(150, 80);
        drag(a, r.right, r.bottom, to.x, to.y);
        a.findViewById(R.id.buttonOK).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent res = shadowOf(a).getResultIntent();
        assertEquals(uri("stamp.png"), res.getStringExtra("f"));
        assertArrayEquals(new float[]{0, 0, 0.75f, 0.8f}, res.getFloatArrayExtra("bb"), 0.011f);
    }

    @Test
    public void anUnchangedBoxReturnsTheWholePictureAndCancelReturnsNothing() {
        JpgEditCropActivity a = crop(uri("stamp.png"), new float[]{0, 0, 1, 1});
        a.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // the answer is the starting intent, so it still holds the box it came with
        assertArrayEquals(new float[]{0, 0, 1, 1}, shadowOf(a).getResultIntent().getFloatArrayExtra("bb"), 0);
        a = crop(uri("stamp.png"), new float[]{0, 0, 1, 1});
        a.findViewById(R.id.buttonCancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void aTouchAwayFromTheKnobsZoomsThePictureAndTheBoxFollows() {
        JpgEditCropActivity a = crop(uri("stamp.png"), new float[]{0.1f, 0.2f, 0.5f, 0.5f});
        View area = (View) a.filterView.getParent();
        float fit = a.tiv.scale_bmp_iv();
        RectF before = box(a);
        // two fingers inside the box, away from its knobs, pinch the picture smaller than the screen
        JpgViewActivityTest.pinch(area, 300, 180);
        assertTrue(a.tiv.scale_bmp_iv() < fit * 0.9f);
        RectF r = box(a);
        assertTrue(r.width() < before.width() * 0.9f);
        frame(a);
        // the top left knob to (40, 30) of the picture
        android.graphics.PointF to = a.tiv.pt_bmp_iv(40, 30);
        drag(a, r.left, r.top, to.x, to.y);
        a.findViewById(R.id.buttonOK).performClick();
        assertArrayEquals(new float[]{0.2f, 0.3f, 0.4f, 0.4f}, shadowOf(a).getResultIntent().getFloatArrayExtra("bb"), 0.011f);
    }

    @Test
    public void readsThePictureUprightAndSurvivesOneItCannotRead() throws IOException {
        File turned = Media.picture(dir, "turned.jpg", 200, 100, Color.RED, 0);
        ExifInterface e = new ExifInterface(turned.getAbsolutePath());
        e.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        e.saveAttributes();
        JpgEditCropActivity a = crop(uri("turned.jpg"), new float[]{0, 0, 1, 1});
        assertEquals(100, a.tiv.get_bmp().getWidth());
        assertEquals(200, a.tiv.get_bmp().getHeight());

        java.nio.file.Files.writeString(new File(dir, "notes.png").toPath(), "not a picture");
        a = crop(uri("notes.png"), new float[]{0, 0, 1, 1});
        assertEquals(Util.Rstr(a, R.string.FileInvalid) + "notes.png", ShadowToast.getTextOfLatestToast());
        assertNotNull(a.tiv.get_bmp());
        a.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
