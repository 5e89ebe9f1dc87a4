package com.brarinor.andcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
        Media.storage();
        Media.grantStorage();
        dir = Media.folder();
        ImageStampTest.halves(dir, "face.png", 300, 450, Color.RED, Color.GREEN);
        Media.defaultFolder(Media.documentUri(dir), false);
    }

    @Test
    public void laysOutIdPhotosOnASheet() throws IOException {
        JpgEditActivity e = ImageStampTest.editor(new File(dir, "face.png"));
        ImageStampTest.menu(e, R.id.SelectHeadshotSize);
        assertFalse(e.gmenu.findItem(R.id.HeadshotOutput).isEnabled());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.spinnerHeadShotImage)).setSelection(1);    // 350 x 530
        ((Spinner) d.findViewById(R.id.spinnerHeadShotPaper)).setSelection(0);    // 1000 x 1500
        ((CheckBox) d.findViewById(R.id.checkBoxMargin)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Media.idleFor(0);
        Headshot hs = e.filterView.headshot;
        assertEquals(1, hs.imageSize);
        assertEquals(530f / 350, hs.h / hs.w, 0.01f);
        assertTrue(hs.x0 < 150 && hs.x1 > 150);    // over both halves of the picture
        assertTrue(e.gmenu.findItem(R.id.HeadShotEnabled).isChecked());

        ImageStampTest.menu(e, R.id.HeadShotEnabled);
        assertTrue(e.gmenu.findItem(R.id.HeadshotOutput).isEnabled());
        assertFalse(hs.enabled);
        assertFalse(e.gmenu.findItem(R.id.HeadShotEnabled).isChecked());
        ImageStampTest.menu(e, R.id.HeadShotEnabled);
        assertTrue(hs.enabled);

        // four copies with 75 px around each on white paper, then the viewer shows the sheet
        ImageStampTest.menu(e, R.id.HeadshotOutput);
        File f = new File(dir, "face_headshot.png");
        Bitmap sheet = BitmapFactory.decodeFile(f.getAbsolutePath());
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

        ImageStampTest.menu(e, R.id.SaveDesign);
        ImageStampTest.menu(e, R.id.HeadshotRemove);
        assertNull(e.filterView.headshot);
        assertFalse(e.gmenu.findItem(R.id.HeadshotRemove).isEnabled());

        Headshot hs2 = ImageStampTest.reopen(new File(dir, "face.acedit2")).filterView.headshot;
        assertEquals(1, hs2.imageSize);
        assertTrue(hs2.margin);
        assertEquals(hs.x0, hs2.x0, 0.01f);
        assertEquals(hs.w, hs2.w, 0.01f);
    }

    @Test
    public void turnsThePhotosSidewaysWhereMoreFit() throws IOException {
        JpgEditActivity e = ImageStampTest.editor(new File(dir, "face.png"));
        ImageStampTest.menu(e, R.id.SelectHeadshotSize);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.spinnerHeadShotImage)).setSelection(0);    // 250 x 350
        ((Spinner) d.findViewById(R.id.spinnerHeadShotPaper)).setSelection(1);    // 1500 x 2000
        ((CheckBox) d.findViewById(R.id.checkBoxMargin)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Media.idleFor(0);
        ImageStampTest.menu(e, R.id.HeadshotOutput);
        // 32 copies lying on their side (4 x 8 upright): 7 x 4 on the sheet turned, 12 px around
        // each; the first at the top right, its left (red) half at the top
        Bitmap sheet = BitmapFactory.decodeFile(new File(dir, "face_headshot.png").getAbsolutePath());
        assertEquals(1500, sheet.getWidth());
        assertEquals(2000, sheet.getHeight());
        Headshot hs = e.filterView.headshot;
        int top = 12 + (int) ((150 - hs.x0) * 250 / hs.w);    // where the green half starts
        for (int x : new int[]{1487 - 340, 1487 - 10})
            for (int y = 12; y < 2000 - 250; y += 274) {
                assertEquals(Color.RED, sheet.getPixel(x, y + top - 12 - 5));
                assertEquals(Color.GREEN, sheet.getPixel(x, y + top - 12 + 5));
            }
        assertEquals(Color.WHITE, sheet.getPixel(1487 - 355, 100));
    }
}
