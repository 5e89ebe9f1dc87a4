/*
 * Checks the colour palette that the collage screen uses for its background, and the RGB picker
 * activity reached from the palette's last button. Each test builds a fresh collage screen from a
 * gallery selection of two pictures. It then changes the colour by a swatch, the value fields, a
 * tap on the colour plane or a cancelled picker. The result is read back from the design text that
 * OK hands to the editor. picker and answer split the round trip: the first starts the picker for
 * request code 101, and the second presses a button in it and delivers its result to the collage
 * screen.
 */
package com.brarinor.andcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Colours from a ColorSel: the collage's background palette and the RGB picker behind it. */
@RunWith(RobolectricTestRunner.class)
public class ColorSelTest {
    /**
     * Each test starts from storage that holds a.jpg and b.jpg in one folder, set as the default
     * folder by its document Uri.
     */
    @Before
    public void setUp() throws IOException {
        Media.storage();
        Media.grantStorage();
        File dir = Media.folder();
        Media.picture(dir, "a.jpg");
        Media.picture(dir, "b.jpg");
        Media.defaultFolder(Media.documentUri(dir), false);
    }

    /** The collage screen as the gallery starts it: two pictures selected, "collage of the selection". */
    static CollageActivity collage() {
        GalleryActivity g = GalleryActivityTest.start();
        GalleryActivityTest.cell(g, "a.jpg").performLongClick();
        GalleryActivityTest.cell(g, "b.jpg").performClick();
        Media.menu(g, R.id.CollageSelected);
        Intent i = shadowOf(g).getNextStartedActivity();
        return Robolectric.buildActivity(CollageActivity.class, i).setup().get();
    }

    /** OK on the collage screen: the background colour of the design it hands to the editor. */
    static int background(CollageActivity c) {
        c.findViewById(R.id.buttonOK).performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(JpgEditActivity.class.getName(), i.getComponent().getClassName());
        // The design is text with one setting per line, so multiline mode lets ^ and $ match at
        // each line. The optional minus sign is needed because any colour with an alpha above
        // 0x7F, 0xFF0000FF among them, is a negative int.
        Matcher m = Pattern.compile("(?m)^bg_color\t(-?\\d+)$").matcher(i.getStringExtra("DESIGN_BUNDLE"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    static ColorSel.Swatch swatch(ColorSel cs, int color) {
        for (ColorSel.Swatch s : cs.swatches) if (s.color == color) return s;
        throw new AssertionError("no swatch " + Integer.toHexString(color));
    }

    /** The custom button: the RGB picker started for the caller's request code, with the current colour. */
    static RGBColorActivity picker(CollageActivity c, IntentForResult[] started) {
        ViewGroup top = (ViewGroup) c.color_sel.top;
        top.getChildAt(top.getChildCount() - 1).performClick();
        started[0] = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(101, started[0].requestCode);
        // With a default of 1, a missing extra fails the check unless the selected colour is
        // itself 1.
        assertEquals(c.color_sel.get_selected_color(), started[0].intent.getIntExtra(RGBColorActivity.COLOR, 1));
        return Robolectric.buildActivity(RGBColorActivity.class, started[0].intent).setup().get();
    }

    /** The picker's button, and its answer handed back to the caller. */
    static void answer(CollageActivity c, IntentForResult started, RGBColorActivity p, int button) {
        p.findViewById(button).performClick();
        assertTrue(p.isFinishing());
        shadowOf(c).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    static void type(EditText e, String text) {
        e.setText(text);
        // Only an Enter key-down follows the new text. In customColourFromTheValueFields the
        // picker acts on it, and a B of 300 reads back as 255.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void swatchColoursTheCollageBackground() {
        CollageActivity c = collage();
        ViewGroup top = c.findViewById(R.id.top);
        // Child 4 of the collage screen's top layout is the background label and child 5 is the
        // palette's own row, so the palette sits right after its label.
        assertEquals(c.getString(R.string.collage_bg), ((TextView) top.getChildAt(4)).getText().toString());
        assertTrue(top.getChildAt(5) == c.color_sel.top);
        ColorSel.Swatch blue = swatch(c.color_sel, 0xFF0000FF);
        blue.performClick();
        int marked = 0;
        for (ColorSel.Swatch s : c.color_sel.swatches) if (s.selected) marked++;
        assertTrue(blue.selected);
        assertEquals(1, marked);
        assertEquals(0xFF0000FF, background(c));
    }

    @Test
    public void customColourFromTheValueFieldsBecomesARecentColour() {
        CollageActivity c = collage();
        IntentForResult[] started = new IntentForResult[1];
        RGBColorActivity p = picker(c, started);
        type(p.editTextR, "18");
        type(p.editTextG, "52");
        type(p.editTextB, "300");
        type(p.editTextA, "128");
        assertEquals("255", p.editTextB.getText().toString());
        // A 128, R 18, G 52 and the clamped B 255 are 0x80, 0x12, 0x34 and 0xFF, which together
        // give 0x801234FF.
        assertEquals(0x801234FF, ((ColorDrawable) p.viewColorCurrent.getBackground()).getColor());
        answer(c, started[0], p, R.id.buttonOK);
        assertEquals(0x801234FF, c.color_sel.get_selected_color());
        assertEquals(0x801234FF, c.color_sel.swatches.get(0).color);
        // Cancel leaves this collage screen, and the recent colour must still come first in a new
        // one.
        c.findViewById(R.id.buttonCancel).performClick();

        // The next palette under the same name offers it first among the recent colours.
        CollageActivity c2 = collage();
        ColorSel.Swatch recent = c2.color_sel.swatches.get(0);
        assertEquals(0x801234FF, recent.color);
        recent.performClick();
        assertEquals(0x801234FF, background(c2));
    }

    @Test
    public void tapOnTheColourViewTakesThePixelUnderTheFinger() {
        CollageActivity c = collage();
        IntentForResult[] started = new IntentForResult[1];
        RGBColorActivity p = picker(c, started);
        type(p.editTextR, "200");  // the plane now holds red 200, green along x and blue upwards
        RGBColorView v = p.rgbColorView;
        // The tap waits until the view's thread field is null after the red value changed.
        Media.waitFor(() -> v.thread == null);
        float x = v.getWidth() / 2f, y = v.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Media.idleFor(400);
        // Traced for a 512 x 512 view: x = 256 and y = 128 give bx = 128 and by = 64. So want is
        // 0xFFC880BF: red 200, green 128 and blue 255 - 64 = 191.
        int bx = (int) x * 256 / v.getWidth(), by = (int) y * 256 / v.getHeight();
        int want = 0xFF000000 | 200 << 16 | bx << 8 | (255 - by);  // row 0 of the plane is blue 255
        assertEquals(Integer.toHexString(want), Integer.toHexString(p.current_color));
        answer(c, started[0], p, R.id.buttonOK);
        assertEquals(want, background(c));
    }

    @Test
    public void cancelledPickerLeavesTheCollageColour() {
        CollageActivity c = collage();
        swatch(c.color_sel, 0xFF00FF00).performClick();
        IntentForResult[] started = new IntentForResult[1];
        RGBColorActivity p = picker(c, started);
        type(p.editTextR, "255");
        // Cancel must report RESULT_CANCELED and leave the green swatch's colour as the
        // background.
        answer(c, started[0], p, R.id.buttonCancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        assertEquals(0xFF00FF00, background(c));
    }
}
