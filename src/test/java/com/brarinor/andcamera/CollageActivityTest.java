/*
 * Selects two 64 x 48 pictures in the gallery and builds a one-row collage of them, with a
 * 20-pixel blue spacing and about a million pixels in all. It then follows the collage into the
 * editor, the saved JPEG and the reopened design. The editor's objects, their widths and offsets,
 * and the colours sampled across the saved image are all checked against one width w computed in
 * the test.
 */
package com.brarinor.andcamera;

import static com.brarinor.andcamera.ImageStampTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** A collage of the gallery's selection, opened in the editor. */
@RunWith(RobolectricTestRunner.class)
public class CollageActivityTest {
    @Test
    public void collageOfTheSelectionSideBySideOnItsBackground() throws IOException {
        File dir = Media.pictures();
        long t = System.currentTimeMillis();
        Media.picture(dir, "a.jpg", 64, 48, Color.RED, t - 2000);
        Media.picture(dir, "b.jpg", 64, 48, Color.GREEN, t - 1000);
        GalleryActivity g = GalleryActivityTest.start();
        GalleryActivityTest.cell(g, "a.jpg").performLongClick();
        GalleryActivityTest.cell(g, "b.jpg").performClick();
        Media.menu(g, R.id.CollageSelected);
        CollageActivity c = Robolectric.buildActivity(CollageActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        Spinner layout = c.findViewById(R.id.spinnerRowCol);
        assertEquals("2x1", layout.getSelectedItem());    // rows x columns that the two fill exactly
        layout.setSelection(0);                              // 1x2: one row
        ((Spinner) c.findViewById(R.id.spinnerPixN)).setSelection(0);    // a million pixels in all
        String[] spacing = c.getResources().getStringArray(R.array.CollageSpacing);
        ((Spinner) c.findViewById(R.id.spinnerSpacing)).setSelection(Arrays.asList(spacing).indexOf("20"));
        pickColor(c.color_sel, Color.BLUE);
        click(c, R.id.buttonOK);
        JpgEditActivity e = Robolectric.buildActivity(JpgEditActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();

        // the names from last to first: b then a, each scaled to half a million pixels
        ArrayList<Obj> list = e.filterView.objList;
        assertEquals(2, list.size());
        ImageStamp b = (ImageStamp) list.get(0), a = (ImageStamp) list.get(1);
        assertEquals(Media.docUri(new File(dir, "b.jpg")), b.obj);
        // Each picture gets half of 1024 x 1024 pixels at its own ratio. 1048576 / (2 x 64 x 48)
        // is about 170.7, and its root, 13.06, times 64 gives w = 836. So a starts at 856 and the
        // canvas is 1692 wide, with a tolerance of 1 for rounding.
        int w = (int) (64 * Math.sqrt(1024 * 1024 / (2 * 64 * 48.0)));
        assertEquals(w, b.w, 1);
        assertEquals(w + 20, a.x0, 1);
        assertEquals(2 * w + 20, e.jpg_bmp.getWidth());
        // Saving waits until both stamps hold their bitmaps.
        Media.waitFor(() -> a.bmp != null && b.bmp != null);

        click(e, R.id.imageButtonSave);
        Bitmap out = BitmapFactory.decodeFile(BlankCanvasTest.named(dir, "_e.jpg").getAbsolutePath());
        int y = out.getHeight() / 2;
        // Samples are taken at mid-height: the middle of b at 418, the middle of the 20-pixel gap
        // at 846 and the middle of a at 1274. The file is JPEG-encoded, and its colours are
        // checked with near rather than assertEquals.
        near(Color.GREEN, out.getPixel(w / 2, y));
        near(Color.BLUE, out.getPixel(w + 10, y));
        near(Color.RED, out.getPixel(w + 20 + w / 2, y));
        JpgEditActivity again = reopen(BlankCanvasTest.named(dir, ".acedit2"));
        assertEquals(Color.BLUE, again.bcanvas.color);
        assertEquals(2, again.filterView.objList.size());
        assertEquals(w + 20, again.filterView.objList.get(1).x0, 1);
    }
}
