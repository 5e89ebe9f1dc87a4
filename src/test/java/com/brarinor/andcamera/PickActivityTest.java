package com.brarinor.andcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/** PickActivity as another app starts it, to pick one picture. */
@RunWith(RobolectricTestRunner.class)
public class PickActivityTest {
    File dir;

    @Before
    public void setUp() throws IOException {
        dir = Media.pictures();
        Media.picture(dir, "beach.jpg");
        Media.picture(dir, "notes.txt");
    }

    static PickActivity pick() {
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE).setClass(Media.app(), PickActivity.class);
        return Robolectric.buildActivity(PickActivity.class, get).setup().get();
    }

    static FrameLayoutFile cell(PickActivity a, int i) {
        TableRow row = (TableRow) a.table.getChildAt(i / a.colN);
        return (FrameLayoutFile) row.getChildAt(i % a.colN);
    }

    @Test
    public void returnsTheTappedPictureWithReadAccess() {
        PickActivity a = pick();
        assertEquals(1, a.files.length);
        cell(a, 0).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(a.files[0].Uri(), r.getData());
        assertEquals("image/jpeg", r.getType());
        assertTrue((r.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void backWithoutAPickCancels() {
        PickActivity a = pick();
        a.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void backFromASubFolderClimbsToTheFirstFolderThenLeaves() throws IOException {
        File trip = new File(dir, "trip");
        trip.mkdir();
        Media.picture(trip, "hill.jpg");
        PickActivity a = pick();
        DIF first = a.dir;
        for (DIF f : first.listFiles()) if (f.isDirectory()) a.reload_dir(f);
        assertEquals("hill.jpg", a.files[0].getName());
        a.onBackPressed();
        assertTrue(a.dir.eq(first) && !a.isFinishing());
        assertEquals("beach.jpg", a.files[0].getName());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pagesWithTheVolumeKeys() throws IOException {
        PickActivity a = pick();
        for (int i = 0; i < a.cellN; i++) Media.picture(dir, "p" + i + ".png", 8, 8, 0xFF00FF00, 1000L * i);
        a.reload_dir(a.dir);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(a.cellN, a.page_ofs);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.VISIBLE, a.RightBar.getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, a.page_ofs);
    }

    @Test
    public void longPressMarksAPicture() {
        PickActivity a = pick();
        FrameLayoutFile c = cell(a, 0);
        c.performLongClick();
        assertTrue(c.is_selected());
        c.performClick();
        assertFalse(c.is_selected());
        assertFalse(a.isFinishing());
    }
}
