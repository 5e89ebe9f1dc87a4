/*
 * Drives the crop screen on a 200 by 100 yellow picture. Each test starts the activity with a
 * document URI under "f" and a starting box under "bb", then maps the box into view pixels. It
 * drags or pinches with the touch helpers of JpgViewActivityTest, then presses OK or Cancel and
 * reads the result. The box travels as fractions of the picture in the order left, top, width,
 * height, as the expected arrays below work out.
 */
package com.brarinor.andcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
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

@RunWith(RobolectricTestRunner.class)
public class JpgEditCropActivityTest {
    File dir;

    @Before
    public void setUp() throws IOException {
        Media.storage();
        Media.grantStorage();
        dir = Media.folder();
        // One picture pixel is 0.005 of this width and 0.01 of this height, so the 0.011 tolerance
        // in the assertions allows about one pixel of rounding.
        Media.picture(dir, "stamp.png", 200, 100, Color.YELLOW, 0);
    }

    String uri(String name) {
        return Media.docUri(new File(dir, name));
    }

    /** The crop screen as the editor's image stamp menu starts it (ImageStamp, request 104). */
    static JpgEditCropActivity crop(String f, float[] bb) {
        Intent i = new Intent(Media.app(), JpgEditCropActivity.class).putExtra("f", f).putExtra("bb", bb);
        JpgEditCropActivity a = Robolectric.buildActivity(JpgEditCropActivity.class, i).setup().get();
        Media.idleFor(300);
        return a;
    }

    /** The box as the screen draws it, in view pixels. */
    static RectF box(JpgEditCropActivity a) {
        // sel_win holds the box corners in picture pixels; rect_bmp_iv maps them into the view,
        // where the touch helpers work.
        FilterViewCrop.CObj s = a.filterView.sel_win;
        return a.tiv.rect_bmp_iv(s.x0, s.y0, s.x1, s.y1);
    }

    /** A frame of the picture and its box, as the device draws it. */
    static Bitmap frame(JpgEditCropActivity a) {
        View area = (View) a.filterView.getParent();
        Bitmap bm = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(bm));
        return bm;
    }

    @Test
    public void dragsAKnobAndReturnsTheBoxAsFractions() {
        JpgEditCropActivity a = crop(uri("stamp.png"), new float[]{0, 0, 1, 1});
        RectF r = box(a);
        // the whole picture shows with room around it for the knobs on its border
        assertTrue(r.left > 0 && r.right < a.tiv.getWidth());
        Bitmap shot = frame(a);
        // The box's top edge, at its horizontal middle, is painted blue.
        assertEquals(Color.BLUE, shot.getPixel(Math.round(r.centerX()), Math.round(r.top)));
        // the bottom right knob to (150, 80) of the picture
        android.graphics.PointF to = a.tiv.pt_bmp_iv(150, 80);
        // Pressing exactly on the bottom right corner grabs that knob. Ending at (150, 80) gives
        // width 150 / 200 = 0.75 and height 80 / 100 = 0.8.
        JpgViewActivityTest.slide((View) a.filterView.getParent(), r.right, r.bottom, to.x, to.y, 300);
        a.findViewById(R.id.buttonOK).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent res = shadowOf(a).getResultIntent();
        assertEquals(uri("stamp.png"), res.getStringExtra("f"));
        assertArrayEquals(new float[]{0, 0, 0.75f, 0.8f}, res.getFloatArrayExtra("bb"), 0.011f);
    }

    @Test
    public void aKnobDraggedPastTheTopLeftStopsThereAndTheOppositeEdgesStay() {
        // In picture pixels this box runs from x 100 to 180 and from y 20 to 80.
        JpgEditCropActivity a = crop(uri("stamp.png"), new float[]{0.5f, 0.2f, 0.4f, 0.6f});
        RectF r = box(a);
        frame(a);
        // the top left knob 10 and 5 pixels past the picture's corner
        android.graphics.PointF to = a.tiv.pt_bmp_iv(-10, -5);
        JpgViewActivityTest.slide((View) a.filterView.getParent(), r.left, r.top, to.x, to.y, 300);
        a.findViewById(R.id.buttonOK).performClick();
        // The knob stops at (0, 0) while the right and bottom edges stay put, so width and height
        // grow to 0.9 and 0.8.
        assertArrayEquals(new float[]{0, 0, 0.9f, 0.8f}, shadowOf(a).getResultIntent().getFloatArrayExtra("bb"), 0.011f);
    }

    @Test
    public void aTouchAwayFromTheKnobsZoomsThePictureAndTheBoxFollows() {
        // In picture pixels this box runs from (20, 20) to (120, 70).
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
        JpgViewActivityTest.slide((View) a.filterView.getParent(), r.left, r.top, to.x, to.y, 300);
        a.findViewById(R.id.buttonOK).performClick();
        // Right bottom stays at (120, 70): left 40 / 200 = 0.2, top 30 / 100 = 0.3, width 80 / 200
        // = 0.4, height 40 / 100 = 0.4.
        assertArrayEquals(new float[]{0.2f, 0.3f, 0.4f, 0.4f}, shadowOf(a).getResultIntent().getFloatArrayExtra("bb"), 0.011f);
    }

    @Test
    public void readsThePictureUprightAndSurvivesOneItCannotRead() throws IOException {
        File turned = Media.picture(dir, "turned.jpg", 64, 48, Color.RED, 0);
        ExifInterface e = new ExifInterface(turned.getAbsolutePath());
        // A 64 by 48 JPEG tagged as turned by 90 degrees must load as 48 by 64.
        e.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        e.saveAttributes();
        JpgEditCropActivity a = crop(uri("turned.jpg"), new float[]{0, 0, 1, 1});
        assertEquals(48, a.tiv.get_bmp().getWidth());
        assertEquals(64, a.tiv.get_bmp().getHeight());

        // Text saved under a picture's name: the screen toasts the invalid-file message followed
        // by the name and still keeps a bitmap to draw. Cancel then returns RESULT_CANCELED.
        java.nio.file.Files.writeString(new File(dir, "notes.png").toPath(), "not a picture");
        a = crop(uri("notes.png"), new float[]{0, 0, 1, 1});
        assertEquals(Util.Rstr(a, R.string.FileInvalid) + "notes.png", ShadowToast.getTextOfLatestToast());
        assertNotNull(a.tiv.get_bmp());
        a.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
