/*
 * Writes a 64 x 48 JPEG with EXIF tags, a GPS position and a fixed modification time, plus a plain
 * PNG, and makes their folder the default. Each test opens the viewer, chooses its EXIF menu item
 * and builds ExifActivity from the intent the viewer starts. It then checks the shown fields,
 * copying a value to the clipboard, the map intent for the position and a picture sent by another
 * app as a document Uri.
 */
package com.brarinor.andcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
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
        // photo is kept so the expected file size can be read after the EXIF tags are written.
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
        // saveAttributes rewrites the file, so photo.length() read later includes the EXIF data.
        e.saveAttributes();
        // This comes after saveAttributes, which would otherwise leave the file's own write time.
        // The fixed value makes the formatted time predictable.
        photo.setLastModified(1700000000000L);
        Media.picture(dir, "plain.png", 40, 30, 0xFF00FF00, 0);
        Media.defaultFolder(Media.documentUri(dir), false);
    }

    static String text(ExifActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The viewer's EXIF menu item, and the screen it starts. */
    static ExifActivity exif(JpgViewActivity v) {
        Media.menu(v, R.id.ExifView);
        // The viewer's started intent is used as it is to build the EXIF screen, so the test sees
        // whatever extras the viewer passes.
        Intent i = shadowOf(v).getNextStartedActivity();
        assertEquals(ExifActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ExifActivity.class, i).setup().get();
    }

    @Test
    public void showsTheFileAndItsExifAndCopiesAValue() {
        ExifActivity a = exif(JpgViewActivityTest.view("photo.jpg"));
        // Formatted with the test's default zone and locale, the same way the expected file time
        // is shown.
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(1700000000000L));
        int[] ids = {R.id.textViewFileName, R.id.textViewTime, R.id.textViewFSize, R.id.textViewFModTime,
            R.id.textViewExposureTime, R.id.textViewAperture, R.id.textViewISO, R.id.textViewFocalLength,
            R.id.textViewWidthHeight, R.id.textViewModel};
        String[] want = {"photo.jpg", "2024:05:06 07:08:09", "" + photo.length(), time, "0.01", "28/10", "200",
            "50/1", "64x48", "X100"};
        for (int k = 0; k < ids.length; k++) assertEquals(want[k], text(a, ids[k]));

        // Tapping the make field must copy "Acme" under the exif_make label and show a toast
        // naming the value.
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
        // The position set in setUp must come back with six decimals as a geo URI for ACTION_VIEW.
        assertEquals("geo:35.500000,139.250000", map.getDataString());
    }

    @Test
    public void showsWhatItCanOfAPictureThatAnotherAppSent() {
        // plain.png is reached through the local documents provider, as another app's ACTION_VIEW
        // would send it, not by file name.
        Uri doc = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, new File(dir, "plain.png").getAbsolutePath());
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "image/png").setClass(Media.app(), JpgViewActivity.class);
        ExifActivity a = exif(JpgViewActivityTest.viewer(i));
        // The EXIF screen receives the document Uri as a string extra and still shows the name and
        // size. GPS is disabled because the PNG has no position.
        assertEquals(doc.toString(), a.getIntent().getStringExtra("uri"));
        assertEquals("plain.png", text(a, R.id.textViewFileName));
        assertEquals("40x30", text(a, R.id.textViewWidthHeight));
        // this picture has no position
        assertFalse(a.findViewById(R.id.buttonGPS).isEnabled());
    }
}
