/*
 * Robolectric tests that a polygon selection in the editor can be turned into a soft drop shadow
 * whose colour and border blur are set through the properties dialog, rendered, saved into the
 * JPEG and restored from the edit file. A second test applies a shadow to a group of two polygons.
 * Before each test, setUp writes a 300x200 white wall.jpg into the pictures folder. Each test then
 * follows the user's order: add a shape, add the shadow, and wait for the shadow's bitmap before
 * reading pixels.
 */
package com.brarinor.andcamera;

import static com.brarinor.andcamera.Media.menu;
import static com.brarinor.andcamera.ImageStampTest.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Soft drop shadows made of polygon selections, their colour and border blur. */
@RunWith(RobolectricTestRunner.class)
public class ShadowTest {
    /**
     * Pictures folder set in setUp; each test keeps its source image, saved JPEG and wall.acedit2
     * edit file here.
     */
    File dir;

    @Before
    public void setUp() throws IOException {
        dir = Media.pictures();
        Media.picture(dir, "wall.jpg", 300, 200, Color.WHITE, System.currentTimeMillis());
    }

    @Test
    public void addsAShadowToAPolygonAndSetsItsColourAndBlur() throws Exception {
        JpgEditActivity e = editor(new File(dir, "wall.jpg"));
        menu(e, R.id.AddShape);
        e.dialog.findViewById(R.id.buttonSquare).performClick();
        // The square just added is the selected object; it is kept to check that the shadow links
        // back to it.
        PolySel ps = (PolySel) e.filterView.selected_obj;
        menu(e, R.id.AddShadow);
        Shadow sh = e.selected_shadow();
        // The link runs both ways: the shadow's opolySel is the square, and the square's obj is
        // the shadow.
        assertTrue(sh.opolySel == ps && ps.obj == sh);
        // The polygon leaves the editor's top-level list and is reached only through its shadow.
        assertFalse(e.filterView.objList.contains(ps));
        // The shadow bitmap appears asynchronously, so the test waits before opening the
        // properties.
        Media.waitFor(() -> sh.bmp != null);

        click(e, R.id.imageButtonProperties);
        pickColor(e.color_sel, Color.BLUE);
        Spinner blur = e.dialog.findViewById(R.id.spinnerBorderBlur);
        // Selects the entry by looking up "20" in the ShadowBorderBlur array, so the test does not
        // depend on the order of the entries.
        blur.setSelection(Arrays.asList(e.getResources().getStringArray(R.array.ShadowBorderBlur)).indexOf("20"));
        e.dialog.findViewById(R.id.buttonOK).performClick();
        // Joins the render thread so that bmp holds the bitmap redrawn with the new blur before
        // any pixel is read.
        sh.thread.join();
        Media.idleFor(0);
        assertEquals(Color.BLUE, sh.color);
        assertEquals(20, sh.blurPercent);
        // opaque inside, fading over the 20 pixels of the border (10 gave 255 at 10 pixels in)
        int cx = sh.bmp.getWidth() / 2, cy = sh.bmp.getHeight() / 2;
        assertEquals(255, Color.alpha(sh.bmp.getPixel(cx, cy)));
        int a = Color.alpha(sh.bmp.getPixel(cx, 10));
        assertTrue("alpha " + a, a > 60 && a < 200);

        Bitmap out = save(e, dir, "wall_e.jpg");
        // x0 and y0 place the shadow bitmap in image coordinates, so bitmap centre (cx, cy) maps
        // to (x0+cx, y0+cy) in the saved JPEG; near is used rather than exact equality because the
        // output is JPEG.
        near(Color.BLUE, out.getPixel((int) (sh.x0 + cx), (int) (sh.y0 + cy)));
        // Three pixels left of the shadow bitmap lies outside the shadow, where the white wall
        // must remain.
        near(Color.WHITE, out.getPixel((int) sh.x0 - 3, (int) (sh.y0 + cy)));
        // Reopens the edit file that was written beside the image, whose first object is the
        // shadow.
        Shadow sh2 = (Shadow) reopen(new File(dir, "wall.acedit2")).filterView.objList.get(0);
        assertEquals(Color.BLUE, sh2.color);
        assertEquals(20, sh2.blurPercent);
        // Compares point counts because the reopened shadow holds its own polygon rebuilt from the
        // file.
        assertEquals(ps.pts.size(), sh2.opolySel.pts.size());
        Media.waitFor(() -> sh2.bmp != null);
    }

    @Test
    public void shadowsEveryPolygonOfAGroup() throws Exception {
        // The multi-object flag is committed before the editor opens so that imageButtonMultiObj
        // is available for selecting several objects.
        Media.app().getSharedPreferences("SettingsJpgEdit", 0).edit()
            .putInt(SettingsJpgEdit._tb2flags, SettingsJpgEdit.TB2_multiObj).commit();
        JpgEditActivity e = editor(new File(dir, "wall.jpg"));
        menu(e, R.id.AddShape);
        e.dialog.findViewById(R.id.buttonSquare).performClick();
        // Moving the square to (60, 100) gives the later tap a target, and the saved pixel is
        // checked at the same point.
        moveTo(e, e.filterView.selected_obj, 60, 100);
        menu(e, R.id.AddShape);
        e.dialog.findViewById(R.id.buttonTriangle).performClick();
        // Turns multi-select on, taps the square to add it to the selected triangle, then turns
        // multi-select off before grouping.
        click(e, R.id.imageButtonMultiObj);
        tap(e, 60, 100);
        click(e, R.id.imageButtonMultiObj);
        menu(e, R.id.Group);
        Group g = (Group) e.filterView.selected_obj;
        menu(e, R.id.AddShadow);
        // The group still has two members, but each one is now a Shadow that points back to the
        // group and sits in objList.
        assertEquals(2, g.objs.size());
        for (Obj o : g.objs) {
            assertTrue(o instanceof Shadow && o.group == g && e.filterView.objList.contains(o));
            Media.waitFor(() -> ((Shadow) o).bmp != null);
        }

        // The expected colour at the square's position is the default shadow colour composited
        // over the white wall by over.
        near(over(e.def.shadowColor, Color.WHITE), save(e, dir, "wall_e.jpg").getPixel(60, 100));
        Group g2 = null;
        // Finds the group among the reopened objects; if there is more than one group, the last
        // one found is kept.
        for (Obj o : reopen(new File(dir, "wall.acedit2")).filterView.objList) if (o instanceof Group) g2 = (Group) o;
        assertEquals(2, g2.objs.size());
        for (Obj o : g2.objs) assertTrue(o instanceof Shadow);
    }
}
