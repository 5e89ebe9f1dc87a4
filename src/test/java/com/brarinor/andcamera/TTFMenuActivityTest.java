/*
 * Robolectric tests of the font list activity, which is started as the editor's text dialog starts
 * it and is read through its rows and two files in its cp directory: mttf.ls, the saved list of
 * paths, and mttf.idx, the index built from it. fonts() builds the activity and lays out its
 * ListView, and later calls to populateItems refresh the rows after a change. The tests cover
 * picking a font, drawing the row preview, adding a font through the document picker under request
 * 100, deleting selected fonts on OK, restoring the default list, and measuring a row for a font
 * that is missing or not yet set.
 */
package com.brarinor.andcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.LocalDocumentsProvider;

/** The font list that the editor's text dialog opens for request 109, and its native parts. */
@RunWith(RobolectricTestRunner.class)
public class TTFMenuActivityTest {
    /**
     * The two fonts of the default list, in the order in which it holds them; the tests also copy
     * BOLD's bytes to make fonts of their own.
     */
    static final String REGULAR = "/system/fonts/DancingScript-Regular.ttf";
    static final String BOLD = "/system/fonts/DancingScript-Bold.ttf";

    @Before
    public void setUp() {
        Media.storage();
    }

    /** Started as Text.chooseFont starts it: an explicit intent, no extras, for request 109. */
    static TTFMenuActivity fonts() {
        // setup() carries the activity through create, start and resume.
        TTFMenuActivity a = Robolectric.buildActivity(TTFMenuActivity.class,
            new Intent(Media.app(), TTFMenuActivity.class)).setup().get();
        // Lays out the rows so that getChildAt returns them; the ListView does not fill itself
        // without this.
        shadowOf(a.listView).populateItems();
        return a;
    }

    /**
     * Row texts in the order of the laid-out children, which is the order shown on screen.
     */
    static List<String> shown(TTFMenuActivity a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.listView.getChildCount(); i++)
            l.add(((TextView) a.listView.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        return l;
    }

    /**
     * Reads a list file line by line from the directory given by the activity's cp.
     */
    static List<String> file(TTFMenuActivity a, String name) throws IOException {
        return Files.readAllLines(new File(a.cp.get_dir_path(), name).toPath());
    }

    static void longPress(ListView lv, int pos) {
        // Calls the long-click listener directly, passing pos as both the position and the id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
    }

    @Test
    public void pickingAFontReturnsItsPath() throws IOException {
        TTFMenuActivity a = fonts();
        // CopyFiles installed the default list and ttf-gen indexed it.
        assertEquals(List.of(REGULAR, BOLD), file(a, "mttf.ls"));
        assertEquals(List.of(REGULAR, BOLD), file(a, "mttf.idx"));
        assertEquals(List.of("DancingScript-Regular.ttf", "DancingScript-Bold.ttf"), shown(a));
        // Clicking row 1 returns the BOLD path under the key "fname" with RESULT_OK and closes the
        // list.
        shadowOf(a.listView).performItemClick(1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(BOLD, shadowOf(a).getResultIntent().getStringExtra("fname"));
    }

    @Test
    public void eachRowPreviewsItsFontInRed() {
        TTFMenuActivity a = fonts();
        TTFView v = a.listView.getChildAt(0).findViewById(R.id.ttFView);
        // Each row's preview view draws this fixed sample string.
        assertEquals("AaBbCc123", v.sampleText);
        assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
        // Draws the row's preview into a bitmap of the same size and counts pixels that are
        // exactly red; more than 50 shows that the sample was drawn in red.
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        int red = 0;
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (bm.getPixel(x, y) == Color.RED) red++;
        assertTrue(red > 50);
    }

    @Test
    public void addedFontIsCopiedListedAndReturned() throws IOException {
        File dir = Media.folder();
        // A real font saved as Mine.ttf and a text file, so the picker can return one file of each
        // kind.
        File font = new File(dir, "Mine.ttf"), notes = new File(dir, "notes.txt");
        Files.copy(new File(BOLD).toPath(), font.toPath());
        Files.writeString(notes.toPath(), "not a font");
        TTFMenuActivity a = fonts();

        // A document that is no font is refused and the list stays open.
        a.findViewById(R.id.imageButtonAdd).performClick();
        // Tapping Add starts the document picker with ACTION_OPEN_DOCUMENT for request 100.
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(100, pick.requestCode);
        // Feeds back the picker's result as the device would, here pointing at the text file.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, document(notes));
        assertEquals("Only accepts .ttf .ttc .otf", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.imageButtonAdd).performClick();
        pick = shadowOf(a).getNextStartedActivityForResult();
        // The second pick, of the real font, copies it byte for byte into cp's directory and
        // returns the copy's path. It also appends the copy to mttf.idx after the two defaults and
        // stores it as the editor's default fontPath.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, document(font));
        File copy = new File(a.cp.get_dir_path(), "Mine.ttf");
        assertEquals(font.length(), copy.length());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(copy.getPath(), shadowOf(a).getResultIntent().getStringExtra("fname"));
        assertEquals(List.of(REGULAR, BOLD, copy.getPath()), file(a, "mttf.idx"));
        assertEquals(copy.getPath(), new JpgEditDef(a).fontPath);
    }

    /** What the document picker hands back for a file of this machine. */
    static Intent document(File f) {
        // The document id is the file's absolute path under LocalDocumentsProvider's authority,
        // and the read grant flag accompanies it.
        Uri uri = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, f.getAbsolutePath());
        return new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void selectedFontsAreDeletedWhenTheListIsSaved() throws IOException {
        TTFMenuActivity a = fonts();
        View del = a.findViewById(R.id.imageButtonDel);
        // The delete button stays hidden until a row is selected.
        assertEquals(View.GONE, del.getVisibility());
        // A long press starts selection: each row shows its checkbox and the delete button
        // appears, so the rows are laid out again.
        longPress(a.listView, 0);
        shadowOf(a.listView).populateItems();
        assertEquals(View.VISIBLE, a.listView.getChildAt(0).findViewById(R.id.checkBox).getVisibility());
        assertEquals(View.VISIBLE, del.getVisibility());
        // Deleting changes only the list on screen; mttf.ls keeps both fonts until OK is pressed.
        del.performClick();
        shadowOf(a.listView).populateItems();
        assertEquals(List.of("DancingScript-Bold.ttf"), shown(a));
        assertEquals(List.of(REGULAR, BOLD), file(a, "mttf.ls")); // not saved until OK
        a.findViewById(R.id.buttonOK).performClick();
        assertEquals(List.of(BOLD), file(a, "mttf.ls"));
        assertEquals(List.of(BOLD), file(a, "mttf.idx"));
        // OK saves the list and rewrites the index, but it returns RESULT_CANCELED because no font
        // was picked.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void restoreBringsBackTheDefaultListAndAddsTheSystemFonts() throws IOException {
        TTFMenuActivity a = fonts();
        // Deletes REGULAR and saves, so a fresh list b opens with the single BOLD entry.
        longPress(a.listView, 0);
        a.findViewById(R.id.imageButtonDel).performClick();
        a.findViewById(R.id.buttonOK).performClick();
        TTFMenuActivity b = fonts();
        assertEquals(1, b.flist.size());
        shadowOf(b).clickMenuItem(R.id.RestoreToDef);
        Set<String> want = new HashSet<>();
        // The expected set holds every .ttf file in /system/fonts.
        for (File f : new File("/system/fonts").listFiles()) if (f.getName().endsWith(".ttf")) want.add(f.getPath());
        List<String> saved = file(b, "mttf.ls");
        // The default pair comes first; the set comparison checks that the saved list holds
        // exactly the system .ttf paths, whatever their order.
        assertEquals(List.of(REGULAR, BOLD), saved.subList(0, 2));
        assertEquals(want, new HashSet<>(saved));
        assertEquals(saved.size(), b.flist.size());
        // After the restore, the index is rewritten to match the list line for line.
        assertEquals(saved, file(b, "mttf.idx"));
    }

    @Test
    public void rowOfAFontGoneSinceTheListOpenedOrNotYetSetIsMeasured() throws IOException {
        File font = new File(Media.folder(), "Gone.ttf");
        Files.copy(new File(BOLD).toPath(), font.toPath());
        File list = Media.app().getFileStreamPath("user");
        list.mkdirs();
        // Writes a two-path list into the app's "user" files folder before the activity opens; the
        // second path names a copied font.
        Files.writeString(new File(list, "mttf.ls").toPath(), REGULAR + "\n" + font.getPath() + "\n");
        TTFMenuActivity a = fonts();
        // The font is deleted after the list has loaded, so its row still shows Gone.ttf.
        font.delete();
        longPress(a.listView, 0);
        shadowOf(a.listView).populateItems();
        assertEquals(List.of("DancingScript-Regular.ttf", "Gone.ttf"), shown(a));
        // A row inflated fresh has no font set, and measuring it with unspecified specs (0, 0)
        // yields a width of 0.
        TTFView v = a.getLayoutInflater().inflate(R.layout.ttf_menu_row, null).findViewById(R.id.ttFView);
        v.measure(0, 0);
        assertEquals(0, v.getMeasuredWidth());
    }
}
