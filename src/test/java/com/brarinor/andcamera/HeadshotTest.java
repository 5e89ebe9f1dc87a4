package com.brarinor.andcamera;

import static com.brarinor.andcamera.Media.menu;
import static com.brarinor.andcamera.ImageStampTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;

/** The ID-photo frame of the editor's menu and the sheet of copies it saves. */
@RunWith(RobolectricTestRunner.class)
public class HeadshotTest {
    File dir;

    @Before
    public void setUp() throws IOException {
        dir = Media.pictures();
        halves(dir, "face.png", 300, 450, Color.RED, Color.GREEN);
    }

    /** The size dialog of the menu, answered with the photo size and the paper at these positions. */
    static Headshot frame(JpgEditActivity e, int photo, int paper) {
        menu(e, R.id.SelectHeadshotSize);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.spinnerHeadShotImage)).setSelection(photo);
        ((Spinner) d.findViewById(R.id.spinnerHeadShotPaper)).setSelection(paper);
        ((CheckBox) d.findViewById(R.id.checkBoxMargin)).setChecked(true);
        Media.press(d, DialogInterface.BUTTON_POSITIVE);
        return e.filterView.headshot;
    }

    Bitmap sheet() {
        return BitmapFactory.decodeFile(new File(dir, "face_headshot.png").getAbsolutePath());
    }

    @Test
    public void laysOutIdPhotosOnASheet() throws IOException {
        JpgEditActivity e = editor(new File(dir, "face.png"));
        Headshot hs = frame(e, 1, 0);    // 350 x 530 on 1000 x 1500
        assertEquals(530f / 350, hs.h / hs.w, 0.01f);
        assertTrue(e.gmenu.findItem(R.id.HeadShotEnabled).isChecked());
        // the frame's corner dragged in: it keeps the photo's shape
        float x0 = hs.x0, w = hs.w;
        drag(e.filterView, e.tiv.pt_bmp_iv(hs.x1, hs.y1), e.tiv.pt_bmp_iv(hs.x1 - 30, hs.y1 - 10));
        assertEquals(x0, hs.x0, 0.01f);
        assertEquals(w - 30, hs.w, 1);
        assertEquals(530f / 350, hs.h / hs.w, 0.01f);
        assertTrue(hs.x0 < 150 && hs.x1 > 150);    // over both halves of the picture

        menu(e, R.id.HeadShotEnabled);
        assertTrue(e.gmenu.findItem(R.id.HeadshotOutput).isEnabled());
        assertFalse(hs.enabled || e.gmenu.findItem(R.id.HeadShotEnabled).isChecked());
        menu(e, R.id.HeadShotEnabled);
        assertTrue(hs.enabled);

        // four copies with 75 px around each on white paper, then the viewer shows the sheet
        menu(e, R.id.HeadshotOutput);
        Bitmap sheet = sheet();
        assertEquals(1000, sheet.getWidth());
        assertEquals(1500, sheet.getHeight());
        int left = (int) ((150 - hs.x0) * 350 / hs.w);    // where the picture's green half starts in a copy
        for (int[] o : new int[][]{{75, 75}, {575, 75}, {75, 755}, {575, 755}}) {
            assertEquals(Color.RED, sheet.getPixel(o[0] + left - 5, o[1] + 265));
            assertEquals(Color.GREEN, sheet.getPixel(o[0] + left + 5, o[1] + 265));
        }
        assertEquals(Color.WHITE, sheet.getPixel(500, 400));
        assertEquals(Color.WHITE, sheet.getPixel(30, 1450));
        Intent view = shadowOf(e).getNextStartedActivity();
        assertEquals(JpgViewActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getStringExtra(JpgViewActivity.FNAME).endsWith("face_headshot.png"));

        menu(e, R.id.SaveDesign);
        menu(e, R.id.HeadshotRemove);
        assertNull(e.filterView.headshot);
        assertFalse(e.gmenu.findItem(R.id.HeadshotRemove).isEnabled());
        Headshot hs2 = reopen(new File(dir, "face.acedit2")).filterView.headshot;
        assertTrue(hs2.imageSize == 1 && hs2.margin);
        assertEquals(hs.x0, hs2.x0, 0.01f);
        assertEquals(hs.w, hs2.w, 0.01f);
    }

    @Test
    public void turnsThePhotosSidewaysWhereMoreFit() throws IOException {
        JpgEditActivity e = editor(new File(dir, "face.png"));
        Headshot hs = frame(e, 0, 1);    // 250 x 350 on 1500 x 2000
        menu(e, R.id.HeadshotOutput);
        // 28 copies on their side, 4 across and 7 down, 12 px around each; the first at the top
        // right, its left (red) half at the top
        Bitmap sheet = sheet();
        assertEquals(1500, sheet.getWidth());
        assertEquals(2000, sheet.getHeight());
        int green = (int) ((150 - hs.x0) * 250 / hs.w);    // where the green half starts in a copy
        for (int x : new int[]{1487 - 340, 1487 - 10})
            for (int y = 12; y < 2000 - 250; y += 274) {
                assertEquals(Color.RED, sheet.getPixel(x, y + green - 5));
                assertEquals(Color.GREEN, sheet.getPixel(x, y + green + 5));
            }
        assertEquals(Color.WHITE, sheet.getPixel(1487 - 355, 100));
    }

    @Test
    public void sheetOfAPictureWithoutExtension() throws IOException {
        JpgEditActivity e = editor(halves(dir, "face", 300, 450, Color.RED, Color.GREEN));
        frame(e, 1, 0);
        menu(e, R.id.HeadshotOutput);
        assertEquals(1000, BitmapFactory.decodeFile(new File(dir, "face_headshot").getPath()).getWidth());
    }
}
