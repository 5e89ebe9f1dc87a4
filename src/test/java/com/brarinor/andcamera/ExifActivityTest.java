package com.brarinor.andcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import host.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class ExifActivityTest {
    File dir, photo;

    @Before
    public void setUp() throws IOException {
        Media.storage();
        Media.grantStorage();
        dir = Media.folder();
        photo = Media.picture(dir, "photo.jpg", 64, 48, 0xFF2060C0, 0);
        ExifInterface e = new ExifInterface(photo.getAbsolutePath());
        e.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
        e.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.01");
        e.setAttribute(ExifInterface.TAG_APERTURE_VALUE, "28/10");
        e.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "200");
        e.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "50/1");
        e.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        e.setAttribute(ExifInterface.TAG_MODEL, "X100");
        e.setLatLong(35.5, 139.25);
        e.saveAttributes();
        photo.setLastModified(1700000000000L);
        Media.picture(dir, "plain.png", 40, 30, 0xFF00FF00, 0);
        Media.defaultFolder(Media.documentUri(dir), false);
    }

    static String text(ExifActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The viewer's EXIF menu item, and the screen it starts. */
    static ExifActivity exif(JpgViewActivity v) {
        JpgViewActivityTest.menu(v, R.id.ExifView);
        Intent i = shadowOf(v).getNextStartedActivity();
        assertEquals(ExifActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ExifActivity.class, i).setup().get();
    }

    @Test
    public void showsTheFileAndItsExifAndCopiesAValue() {
        ExifActivity a = exif(JpgViewActivityTest.view("photo.jpg"));
        assertEquals("photo.jpg", text(a, R.id.textViewFileName));
        assertEquals("2024:05:06 07:08:09", text(a, R.id.textViewTime));
        assertEquals(Long.toString(photo.length()), text(a, R.id.textViewFSize));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(1700000000000L)), text(a, R.id.textViewFModTime));
        assertEquals("0.01", text(a, R.id.textViewExposureTime));
        assertEquals("28/10", text(a, R.id.textViewAperture));
        assertEquals("200", text(a, R.id.textViewISO));
        assertEquals("50/1", text(a, R.id.textViewFocalLength));
        assertEquals("64x48", text(a, R.id.textViewWidthHeight));
        assertEquals("X100", text(a, R.id.textViewModel));

        a.findViewById(R.id.textViewMake).performClick();
        ClipData clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("Acme", clip.getItemAt(0).getText().toString());
        assertEquals(Util.Rstr(a, R.string.exif_make), clip.getDescription().getLabel().toString());
        assertEquals("Acme " + Util.Rstr(a, R.string.copiedToClipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheGpsPositionInAMap() {
        ExifActivity a = exif(JpgViewActivityTest.view("photo.jpg"));
        TextView gps = a.findViewById(R.id.buttonGPS);
        assertTrue(gps.isEnabled());
        assertEquals(Util.Rstr(a, R.string.Openmap), gps.getText().toString());
        gps.performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:35.500000,139.250000", map.getDataString());
    }

    @Test
    public void showsWhatItCanOfAPictureThatAnotherAppSent() {
        Uri doc = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, new File(dir, "plain.png").getAbsolutePath());
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "image/png").setClass(Media.app(), JpgViewActivity.class);
        ExifActivity a = exif(Robolectric.buildActivity(JpgViewActivity.class, i).setup().get());
        assertEquals(doc.toString(), a.getIntent().getStringExtra("uri"));
        assertEquals("plain.png", text(a, R.id.textViewFileName));
        assertEquals("40x30", text(a, R.id.textViewWidthHeight));
        // a Uri has no size or time of its own, and this picture no position
        assertEquals("", text(a, R.id.textViewFSize));
        assertFalse(a.findViewById(R.id.buttonGPS).isEnabled());
    }
}
