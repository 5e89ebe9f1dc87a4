package com.brarinor.andcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/** A soft drop shadow made of a polygon selection, its colour and border blur. */
@RunWith(RobolectricTestRunner.class)
public class ShadowTest {
    File dir;

    @Before
    public void setUp() throws IOException {
        Media.storage();
        Media.grantStorage();
        dir = Media.folder();
        Media.picture(dir, "wall.jpg", 300, 200, Color.WHITE, System.currentTimeMillis());
        Media.defaultFolder(Media.documentUri(dir), false);
    }

    @Test
    public void addsAShadowToAPolygonAndSetsItsColourAndBlur() throws Exception {
        JpgEditActivity e = ImageStampTest.editor(new File(dir, "wall.jpg"));
        ImageStampTest.menu(e, R.id.AddShape);
        e.dialog.findViewById(R.id.buttonSquare).performClick();
        PolySel ps = (PolySel) e.filterView.selected_obj;
        ImageStampTest.menu(e, R.id.AddShadow);
        Shadow sh = e.selected_shadow();
        assertTrue(sh.opolySel == ps && ps.obj == sh);
        assertFalse(e.filterView.objList.contains(ps));
        Media.waitFor(() -> sh.bmp != null);

        e.findViewById(R.id.imageButtonProperties).performClick();
        ImageStampTest.pickColor(e.color_sel, 0xFF0000FF);
        Spinner blur = e.dialog.findViewById(R.id.spinnerBorderBlur);
        blur.setSelection(java.util.Arrays.asList(e.getResources().getStringArray(R.array.ShadowBorderBlur)).indexOf("20"));
        e.dialog.findViewById(R.id.buttonOK).performClick();
        sh.thread.join();
        Media.idleFor(0);
        assertEquals(0xFF0000FF, sh.color);
        assertEquals(20, sh.blurPercent);
        // opaque inside, fading over the 20 pixels of the border (10 gave 255 at 10 pixels in)
        int cx = sh.bmp.getWidth() / 2, cy = sh.bmp.getHeight() / 2;
        assertEquals(255, Color.alpha(sh.bmp.getPixel(cx, cy)));
        int a = Color.alpha(sh.bmp.getPixel(cx, 10));
        assertTrue("alpha " + a, a > 60 && a < 200);

        Bitmap out = ImageStampTest.save(e, dir, "wall_e.jpg");
        ImageStampTest.near(0xFF0000FF, out.getPixel((int) (sh.x0 + cx), (int) (sh.y0 + cy)));
        ImageStampTest.near(Color.WHITE, out.getPixel((int) sh.x0 - 3, (int) (sh.y0 + cy)));

        JpgEditActivity again = ImageStampTest.reopen(new File(dir, "wall.acedit2"));
        Shadow sh2 = (Shadow) again.filterView.objList.get(0);
        assertEquals(0xFF0000FF, sh2.color);
        assertEquals(20, sh2.blurPercent);
        assertEquals(ps.pts.size(), sh2.opolySel.pts.size());
        Media.waitFor(() -> sh2.bmp != null);
    }

    @Test
    public void shadowsEveryPolygonOfAGroup() throws Exception {
        Media.app().getSharedPreferences("SettingsJpgEdit", 0).edit()
            .putInt(SettingsJpgEdit._tb2flags, SettingsJpgEdit.TB2_multiObj).commit();
        JpgEditActivity e = ImageStampTest.editor(new File(dir, "wall.jpg"));
        ImageStampTest.menu(e, R.id.AddShape);
        e.dialog.findViewById(R.id.buttonSquare).performClick();
        ImageStampTest.moveTo(e, e.filterView.selected_obj, 60, 100);
        ImageStampTest.menu(e, R.id.AddShape);
        e.dialog.findViewById(R.id.buttonTriangle).performClick();
        e.findViewById(R.id.imageButtonMultiObj).performClick();
        ImageStampTest.tap(e, 60, 100);
        e.findViewById(R.id.imageButtonMultiObj).performClick();
        ImageStampTest.menu(e, R.id.Group);
        Group g = (Group) e.filterView.selected_obj;
        ImageStampTest.menu(e, R.id.AddShadow);
        assertEquals(2, g.objs.size());
        for (Obj o : g.objs) {
            assertTrue(o instanceof Shadow && o.group == g && e.filterView.objList.contains(o));
            Media.waitFor(() -> ((Shadow) o).bmp != null);
        }

        Bitmap out = ImageStampTest.save(e, dir, "wall_e.jpg");
        ImageStampTest.near(ImageStampTest.over(e.def.shadowColor, Color.WHITE), out.getPixel(60, 100));

        JpgEditActivity again = ImageStampTest.reopen(new File(dir, "wall.acedit2"));
        Group g2 = null;
        for (Obj o : again.filterView.objList) if (o instanceof Group) g2 = (Group) o;
        assertEquals(2, g2.objs.size());
        for (Obj o : g2.objs) assertTrue(o instanceof Shadow);
    }
}
