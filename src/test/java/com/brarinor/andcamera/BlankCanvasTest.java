/*
 * Drives the gallery's new-blank-canvas menu item through the editor's canvas dialog with
 * Robolectric. It checks the tiled result in memory, in the saved PNG and after reopening the
 * saved design. newCanvas returns the editor with its dialog showing, type fills one dialog field,
 * and tiles checks a bitmap against a single fixed layout of tiles and gaps. The second test picks
 * a tile picture, then deletes it and empties the tile width before pressing OK.
 */
package com.brarinor.andcamera;

import static com.brarinor.andcamera.ImageStampTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** A new blank canvas from the gallery's menu, tiled with a picture. */
@RunWith(RobolectricTestRunner.class)
public class BlankCanvasTest {
    /**
     * Returns the first file in dir whose name ends with end, in listing order, and fails the test
     * when none does. The saved image and the saved design are found this way without knowing
     * their full names.
     */
    static File named(File dir, String end) {
        for (File f : dir.listFiles()) if (f.getName().endsWith(end)) return f;
        throw new AssertionError("no *" + end);
    }

    /** Tiles of 50 x 25 with gaps of 10 x 5 on blue: each tile the picture's red and green halves. */
    static void tiles(Bitmap b) {
        assertEquals(200, b.getWidth());
        assertEquals(100, b.getHeight());
        // Traced for 50 x 25 tiles with 10 x 5 gaps, starting at the top-left corner: columns
        // start at x 0, 60, 120 and 180, rows at y 0, 30, 60 and 90, and red fills the first 25
        // pixels of a tile. So (55, 10) and (10, 27) fall in gaps, (100, 40) is 40 pixels into the
        // second column and green, and (195, 90) is 15 pixels into a last column that is only 20
        // wide.
        assertEquals(Color.RED, b.getPixel(10, 10));
        assertEquals(Color.GREEN, b.getPixel(40, 10));
        assertEquals(Color.BLUE, b.getPixel(55, 10));
        assertEquals(Color.BLUE, b.getPixel(10, 27));
        assertEquals(Color.GREEN, b.getPixel(100, 40));
        // the last column is cut at the edge, its picture too: only red is left of it
        assertEquals(Color.RED, b.getPixel(195, 90));
    }

    static void type(AlertDialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    /** The gallery's new blank canvas item, up to the editor's canvas dialog. */
    static JpgEditActivity newCanvas() {
        GalleryActivity g = GalleryActivityTest.start();
        Media.menu(g, R.id.NewBlankCanvas);
        Intent i = shadowOf(g).getNextStartedActivityForResult().intent;
        assertTrue(i.getBooleanExtra(JpgEditActivity.BCANVAS, false));
        JpgEditActivity e = Robolectric.buildActivity(JpgEditActivity.class, i).setup().get();
        Media.idleFor(300);
        return e;
    }

    @Test
    public void tilesANewCanvasWithAPicture() throws IOException {
        File dir = Media.pictures();
        Media.picture(dir, "beach.jpg");
        File pic = halves(dir, "tile.png", 40, 20, Color.RED, Color.GREEN);
        JpgEditActivity e = newCanvas();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        type(d, R.id.editTextWidth, "200");
        type(d, R.id.editTextHeight, "100");
        pickColor(e.color_sel, Color.BLUE);
        d.findViewById(R.id.checkBoxEnabled).performClick();
        d.findViewById(R.id.imageButtonFile).performClick();
        pick(e, JpgEditActivity.REQ_CANVAS_IMAGE, pic);
        EditText tw = d.findViewById(R.id.editTextTW), th = d.findViewById(R.id.editTextTH);
        assertEquals("40", tw.getText().toString());
        assertEquals("20", th.getText().toString());
        // The picture is 40 x 20, a ratio of 2, so a width of 50 gives a height of 25.
        tw.setText("50");    // the height follows the picture's ratio
        assertEquals("25", th.getText().toString());
        type(d, R.id.editTextGapX, "10");
        type(d, R.id.editTextGapY, "5");
        Media.press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        tiles(e.jpg_bmp);

        click(e, R.id.imageButtonSave);
        // The saved PNG and the reopened .acedit2 design must give the same tiles, and the design
        // keeps the tile picture's document Uri.
        tiles(BitmapFactory.decodeFile(named(dir, "_e.png").getAbsolutePath()));
        JpgEditActivity again = reopen(named(dir, ".acedit2"));
        assertEquals(Media.docUri(pic), again.bcanvas.uri);
        tiles(again.jpg_bmp);
    }

    @Test
    public void anEmptyTileWidthIsAskedForWhenThePicturesSizeIsGone() throws IOException {
        File dir = Media.pictures();
        Media.picture(dir, "beach.jpg");
        File pic = halves(dir, "tile.png", 40, 20, Color.RED, Color.GREEN);
        JpgEditActivity e = newCanvas();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        type(d, R.id.editTextWidth, "200");
        type(d, R.id.editTextHeight, "100");
        d.findViewById(R.id.checkBoxEnabled).performClick();
        d.findViewById(R.id.imageButtonFile).performClick();
        pick(e, JpgEditActivity.REQ_CANVAS_IMAGE, pic);
        assertTrue(pic.delete());    // its size can no longer be read
        type(d, R.id.editTextTW, "");
        // With the picture deleted and the tile width empty, OK is expected to leave the dialog
        // showing and raise the SpecifyWidth toast.
        Media.press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertEquals(Util.Rstr(e, R.string.SpecifyWidth), ShadowToast.getTextOfLatestToast());
    }
}
