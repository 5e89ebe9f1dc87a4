/*
 * Drives the gallery screen under Robolectric against a folder that setUp fills with three
 * pictures, and checks listing order, thumbnails, paging, folder choice, selection, file actions,
 * filters and menu links. Listing runs in the background, so each test builds the activity and
 * then polls with Media.waitFor until files and the table are filled. The helpers loaded, cells,
 * cell and names read that state back. Menu items go through Media.menu and dialog buttons through
 * Media.press. A started activity's intent is fetched from the shadow first and then answered with
 * receiveResult, because the reply must match that intent and its request code.
 */
package com.brarinor.andcamera;

import static com.brarinor.andcamera.Media.menu;
import static com.brarinor.andcamera.Media.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import host.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * The default folder that threePictures makes; tests add files to it and check them on disk
     * after file actions.
     */
    File dir;

    @Before
    public void setUp() throws IOException {
        // Runs before every test, so each test starts from the same three pictures with known
        // times and adds only what it needs.
        dir = threePictures();
    }

    /** The default folder with beach.jpg, a transparent cat.png and dog.jpg, a second apart. */
    static File threePictures() throws IOException {
        // The pictures are written to the folder that Media.pictures returns, and that folder is
        // returned to setUp.
        File dir = Media.pictures();
        // The times are one second apart (t-3000, t-2000, t-1000), which gives a fixed
        // newest-first order: dog.jpg, cat.png, beach.jpg.
        long t = System.currentTimeMillis();
        Media.picture(dir, "beach.jpg", 64, 48, 0xFF2060C0, t - 3000);
        Media.picture(dir, "cat.png", 40, 40, 0x8000FF00, t - 2000);
        Media.picture(dir, "dog.jpg", 48, 64, 0xFFC02020, t - 1000);
        return dir;
    }

    static GalleryActivity loaded(ActivityController<GalleryActivity> c) {
        // setup() runs create, start and resume, but the listing ends later, so the wait needs
        // both the file array and at least one laid-out table row.
        GalleryActivity a = c.setup().get();
        Media.waitFor(() -> a.files != null && a.table.getChildCount() > 0);
        return a;
    }

    static GalleryActivity start() {
        return loaded(Robolectric.buildActivity(GalleryActivity.class));
    }

    /** The gallery with the folders listed, the sub-folder "trip" (holding hill.jpg) among its cells. */
    GalleryActivity startListingTrip() throws IOException {
        // The sub-folder is created before the activity starts, so the first listing already holds
        // it once folders are shown.
        File trip = new File(dir, "trip");
        trip.mkdir();
        Media.picture(trip, "hill.jpg");
        GalleryActivity a = start();
        menu(a, R.id.ListFolders);
        // Four entries means the three pictures plus trip, which proves the reload triggered by
        // ListFolders has finished before any cell is looked up.
        Media.waitFor(() -> a.files.length == 4);
        return a;
    }

    static List<FrameLayoutFile> cells(GalleryActivity a) {
        List<FrameLayoutFile> l = new ArrayList<>();
        // Walks the TableRows in order and the cells within each row, so the list follows the
        // screen order and holds only the page on show.
        for (int i = 0; i < a.table.getChildCount(); i++) {
            TableRow tr = (TableRow) a.table.getChildAt(i);
            for (int j = 0; j < tr.getChildCount(); j++) l.add((FrameLayoutFile) tr.getChildAt(j));
        }
        return l;
    }

    static FrameLayoutFile cell(GalleryActivity a, String name) {
        // Matches on the file name and throws an AssertionError, rather than returning null, when
        // no cell on the current page has that name.
        for (FrameLayoutFile c : cells(a)) if (name.equals(c.f.getName())) return c;
        throw new AssertionError("no cell " + name);
    }

    static List<String> names(GalleryActivity a) {
        List<String> l = new ArrayList<>();
        // Reads files, the whole sorted listing, so the result covers every page and not just the
        // cells on show.
        for (DIF f : a.files) l.add(f.getName());
        return l;
    }

    static void reload(GalleryActivity a, int before) {
        // Ends only once the length differs from the earlier count; for example 3 before deleting
        // dog.jpg and 2 after.
        Media.waitFor(() -> a.files != null && a.files.length != before);
    }

    @Test
    public void showsThumbnailsOfTheDefaultFolderNewestFirst() {
        GalleryActivity a = start();
        // This order follows from the one-second spacing of the modification times set in
        // threePictures.
        assertEquals(List.of("dog.jpg", "cat.png", "beach.jpg"), names(a));
        List<FrameLayoutFile> cells = cells(a);
        assertEquals(3, cells.size());
        // The first cell is dog.jpg. A centre pixel that is strongly red and low in blue shows
        // that the thumbnail was decoded from that picture.
        android.graphics.Bitmap bm = ((BitmapDrawable) cells.get(0).get_ivbm().getDrawable()).getBitmap();
        int p = bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
        assertTrue(Color.red(p) > 150 && Color.blue(p) < 80);
        // the transparent PNG shows the chess grid under it, the opaque JPEG does not
        assertEquals(View.VISIBLE, cell(a, "cat.png").findViewById(R.id.imageViewChessGrid).getVisibility());
        assertEquals(View.GONE, cell(a, "dog.jpg").findViewById(R.id.imageViewChessGrid).getVisibility());
        // Three files fit on one page, so the page label reads one of one.
        assertEquals("1/1", ((TextView) a.findViewById(R.id.textViewPage)).getText().toString());
    }

    @Test
    public void firstRunAsksForAFolderThroughTheSystemPicker() {
        // Clearing the preferences and the static Settings fields removes every stored default
        // folder, so the activity must ask for one as it starts.
        Media.app().getSharedPreferences("MyCamera", Context.MODE_PRIVATE).edit().clear().commit();
        Settings.df = null;
        Settings.dfuri = null;
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // This record holds the intent and request code of the picker the activity started; the
        // reply below is matched against them.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(DF.DF_DIR, pick.requestCode);
        // The reply is what the system picker would return: a tree uri for dir from
        // LocalDocumentsProvider.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
            new Intent().setData(LocalDocumentsProvider.treeUri(dir)));
        Media.waitFor(() -> a.files != null && a.files.length == 3);
        // The chosen folder is kept as its document uri under dfuri in the MyCamera preferences,
        // so later starts can reuse it.
        assertEquals(Media.documentUri(dir), Media.app().getSharedPreferences("MyCamera", 0).getString("dfuri", null));
        assertEquals(3, cells(a).size());
    }

    @Test
    public void fileModeAsksForAFolderThroughTheFolderBrowser() throws IOException {
        // With faccess set to true the app works with plain file paths, so the activity opens its
        // own folder browser instead of the system picker.
        Media.app().getSharedPreferences("MyCamera", Context.MODE_PRIVATE).edit().clear()
            .putBoolean("faccess", true).commit();
        Settings.df = null;
        File storage = Environment.getExternalStorageDirectory();
        File camera = new File(storage, "DCIM");
        camera.mkdirs();
        Media.picture(camera, "plain.jpg");
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DF.FACCESS, pick.requestCode);

        // The browser is built from the very intent the gallery started, as the system would
        // launch it.
        GalleryFolderActivity browser = Robolectric.buildActivity(GalleryFolderActivity.class, pick.intent).setup().get();
        LinearLayout history = browser.findViewById(R.id.llHistory);
        Button dcim = null;
        // Finds the history button whose label ends with DCIM among the shortcuts the browser
        // lists for the storage.
        for (int i = 0; i < history.getChildCount(); i++)
            if (((Button) history.getChildAt(i)).getText().toString().endsWith("DCIM")) dcim = (Button) history.getChildAt(i);
        dcim.performClick();
        browser.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        // The browser returns the chosen folder as an absolute path in the RDIR extra.
        assertEquals(camera.getAbsolutePath(), result.getStringExtra(GalleryFolderActivity.RDIR));

        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, result);
        Media.waitFor(() -> a.files != null && a.files.length == 1);
        assertEquals("plain.jpg", a.files[0].getName());
        // The one file of the chosen folder is listed, and in this mode its fi field is set.
        assertNotNull(a.files[0].fi);
    }

    @Test
    public void asksForTheStoragePermissionUntilGranted() {
        // With the permission denied in the shadow, the activity requests it while it starts.
        shadowOf(Media.app()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(1000, r.requestCode);
        // each denial asks again, ten times at most
        a.onRequestPermissionsResult(1000, r.requestedPermissions, new int[]{-1});
        // A single denial result is fed in by hand, and depth is read straight after that one
        // call.
        assertEquals(11, a.depth);
    }

    @Test
    public void pagesWithTheVolumeKeysAndFlashesTheEdges() throws IOException {
        GalleryActivity a = start();
        // Adds cellN tiny pictures, so the listing holds one full page plus three; under name
        // order, beach, cat and dog come before the more files.
        for (int i = 0; i < a.cellN; i++) Media.picture(dir, "more" + i + ".jpg", 8, 8, 0xFF000000, 1000L * i);
        menu(a, R.id.OrdByNameInc);
        Media.waitFor(() -> a.files.length == a.cellN + 3);
        // Volume up moves forward one page: page_ofs becomes cellN and the last page holds the
        // remaining 3 cells.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(a.cellN, a.page_ofs);
        assertEquals(3, cells(a).size());
        // On the last page a second volume up does not move; instead the right edge bar appears,
        // and the 1100 ms idle lets it hide again.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.VISIBLE, a.findViewById(R.id.RightBar).getVisibility());
        Media.idleFor(1100);
        assertEquals(View.GONE, a.findViewById(R.id.RightBar).getVisibility());
        // Volume down goes back to offset 0 and a full page of cellN cells.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, a.page_ofs);
        assertEquals(a.cellN, cells(a).size());
    }

    @Test
    public void keepsThePageAcrossRotation() throws IOException {
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class);
        GalleryActivity a = loaded(c);
        for (int i = 0; i < a.cellN; i++) Media.picture(dir, "more" + i + ".jpg", 8, 8, 0xFF000000, 1000L * i);
        menu(a, R.id.OrdByNameInc);
        Media.waitFor(() -> a.files.length == a.cellN + 3);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // recreate() destroys and rebuilds the activity as a rotation would; the new instance b
        // must take page_ofs from saved state instead of starting at 0.
        c.recreate();
        GalleryActivity b = c.get();
        Media.waitFor(() -> b.files != null && b.table.getChildCount() > 0);
        assertEquals(a.cellN, b.page_ofs);
        assertEquals(3, cells(b).size());
    }

    @Test
    public void thumbnailsLeaveNoPictureOpen() throws IOException {
        start();
        // Lists the descriptors this process holds open. None may point into the picture folder
        // once the thumbnails are drawn, so each decode must close its file.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().startsWith(dir.getCanonicalPath()));
    }

    @Test
    public void entersASubFolderAndBackClimbsOut() throws IOException {
        GalleryActivity a = startListingTrip();
        FrameLayoutFile folder = cell(a, "trip");
        assertEquals("trip", folder.get_tv().getText().toString());
        // A tap on a folder cell opens it, and its listing holds hill.jpg alone.
        folder.performClick();
        Media.waitFor(() -> a.files.length == 1 && "hill.jpg".equals(a.files[0].getName()));
        // The first back climbs to the parent listing of four entries; the second, with no folder
        // left to climb, finishes the activity within the 1100 ms idle.
        a.onBackPressed();
        Media.waitFor(() -> a.files.length == 4);
        a.onBackPressed();
        Media.idleFor(1100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickModeReturnsTheTappedPicture() {
        // The boolean PickPic extra starts pick mode. The result returns the tapped file's uri as
        // a string under the same key.
        Intent i = new Intent(Media.app(), GalleryActivity.class).putExtra(GalleryActivity.PickPic, true);
        GalleryActivity a = loaded(Robolectric.buildActivity(GalleryActivity.class, i));
        FrameLayoutFile c = cell(a, "beach.jpg");
        c.performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(c.f.uri(), shadowOf(a).getResultIntent().getStringExtra(GalleryActivity.PickPic));
    }

    @Test
    public void editorModeOffersASubscriptionToFreeUsersWithManyDrawings() throws IOException {
        // The folder gets 21 drawing files. In editor mode only these are listed (21 entries,
        // though the three pictures are there too).
        for (int i = 0; i < 21; i++) new File(dir, "d" + i + ".acedit2").createNewFile();
        Intent i = new Intent(Media.app(), GalleryActivity.class).putExtra(GalleryActivity.Editor, true);
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class, i);
        GalleryActivity a = loaded(c);
        assertEquals(Billing.NO, a.bill.res);
        assertEquals(21, a.files.length);
        // A pause and resume cycle brings up the prompt read next; it tells a free user how many
        // drawings they have made.
        c.pause().resume();
        AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(nag).getMessage().toString().startsWith(Util.Rstr(a, R.string.YouHaveUsed)));
        // Accepting the prompt opens the offer dialog, where the yearly plan is chosen before OK.
        press(nag, DialogInterface.BUTTON_POSITIVE);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) offer.findViewById(R.id.radioButtonYearly)).performClick();
        press(offer, DialogInterface.BUTTON_POSITIVE);
        // With no billing service in the test, the purchase attempt ends in the toast checked
        // here.
        assertEquals("unknown 3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSelectsAndEnablesTheFileActions() {
        GalleryActivity a = start();
        FrameLayoutFile c = cell(a, "cat.png");
        // Clicking the overflow icon creates gmenu; with nothing selected, the delete item is
        // disabled.
        a.findViewById(R.id.imageViewMenuOverflow).performClick();
        assertFalse(a.gmenu.findItem(R.id.DeletePhotos).isEnabled());
        // A long press starts selection with cat.png and enables the file actions. A plain tap
        // while selecting adds beach.jpg, so two are selected.
        c.performLongClick();
        assertTrue(c.is_selected());
        assertTrue(a.gmenu.findItem(R.id.DeletePhotos).isEnabled());
        assertTrue(a.gmenu.findItem(R.id.Rename).isVisible());
        cell(a, "beach.jpg").performClick();
        assertEquals(2, a.sel_set.size());
        // While selecting, back clears the selection and unmarks the cells instead of leaving the
        // screen.
        a.onBackPressed();
        assertEquals(0, a.sel_set.size());
        assertFalse(c.is_selected());
    }

    @Test
    public void pageToSelectedStartsThePageAtTheSelection() {
        GalleryActivity a = start();
        cell(a, "cat.png").performLongClick();
        // In newest-first order cat.png is at index 1 (dog.jpg, cat.png, beach.jpg), so the page
        // starts at offset 1 and cat.png becomes the first cell.
        menu(a, R.id.PageToSelected);
        assertEquals(1, a.page_ofs);
        assertEquals("cat.png", cells(a).get(0).f.getName());
    }

    @Test
    public void deletesTheSelectedFilesAfterConfirmation() {
        GalleryActivity a = start();
        cell(a, "dog.jpg").performLongClick();
        menu(a, R.id.DeletePhotos);
        // Delete asks first, and only the positive button removes the file. The removal runs in
        // the background, hence the waits on the disk and on the listing.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Media.waitFor(() -> !new File(dir, "dog.jpg").exists());
        // The listing goes from 3 entries to 2, and the selection is empty once the delete has
        // finished.
        reload(a, 3);
        assertEquals(List.of("cat.png", "beach.jpg"), names(a));
        assertEquals(0, a.sel_set.size());
    }

    @Test
    public void deleteRefusesAFolderThatIsNotEmpty() throws IOException {
        GalleryActivity a = startListingTrip();
        cell(a, "trip").performLongClick();
        menu(a, R.id.DeletePhotos);
        // A folder that still holds hill.jpg is refused with a toast, and it stays on disk.
        assertEquals("Folder trip is not empty", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "trip").exists());
    }

    @Test
    public void renamesTheSelectedFile() {
        GalleryActivity a = start();
        cell(a, "beach.jpg").performLongClick();
        menu(a, R.id.Rename);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = d.findViewById(R.id.editTextFileName);
        // The dialog offers the name without its extension; the extension is kept, so typing shore
        // gives shore.jpg.
        assertEquals("beach", name.getText().toString());
        name.setText("cat");
        press(d, DialogInterface.BUTTON_POSITIVE);
        name.setText("shore");
        press(d, DialogInterface.BUTTON_POSITIVE);
        Media.waitFor(() -> names(a).contains("shore.jpg"));
        assertTrue(new File(dir, "shore.jpg").exists());
        assertFalse(new File(dir, "beach.jpg").exists());
    }

    /** Rename on the selected file: the name typed, then OK. */
    static AlertDialog renameTo(GalleryActivity a, String file, String name) {
        // A long press selects the file so that Rename acts on it. The dialog is returned so
        // callers can check whether it stayed open.
        cell(a, file).performLongClick();
        menu(a, R.id.Rename);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editTextFileName)).setText(name);
        press(d, DialogInterface.BUTTON_POSITIVE);
        return d;
    }

    @Test
    public void renameRefusesANameInUse() throws IOException {
        // A cat.jpg beside beach.jpg makes the name cat clash once .jpg is added back. The toast
        // appears and the dialog stays open for another try.
        Media.picture(dir, "cat.jpg");
        GalleryActivity a = start();
        AlertDialog d = renameTo(a, "beach.jpg", "cat");
        assertEquals(Util.Rstr(a, R.string.FileNameExists), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertTrue(new File(dir, "beach.jpg").exists());
    }

    @Test
    public void renameWithAnEmptyNameLeavesTheFile() {
        // An empty name closes the dialog and leaves the file as it was.
        AlertDialog d = renameTo(start(), "cat.png", "");
        assertFalse(d.isShowing());
        assertTrue(new File(dir, "cat.png").exists());
    }

    @Test
    public void sharesTheSelectedPictures() {
        GalleryActivity a = start();
        cell(a, "beach.jpg").performLongClick();
        // Two selected pictures are shared as one ACTION_SEND_MULTIPLE wrapped in a chooser. Their
        // streams are uris of the test document provider.
        cell(a, "dog.jpg").performClick();
        menu(a, R.id.SendFiles);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals(LocalDocumentsProvider.AUTHORITY, streams.get(0).getAuthority());
    }

    @Test
    public void filtersAndSortsAndKeepsTheChoice() {
        GalleryActivity a = start();
        // PngOnly toggles: the first choice leaves only cat.png, and the second brings all three
        // back.
        menu(a, R.id.PngOnly);
        Media.waitFor(() -> a.files.length == 1);
        assertEquals("cat.png", a.files[0].getName());
        menu(a, R.id.PngOnly);
        Media.waitFor(() -> a.files.length == 3);
        menu(a, R.id.OrdByNameInc);
        Media.waitFor(() -> names(a).equals(List.of("beach.jpg", "cat.png", "dog.jpg")));
        assertTrue(a.gmenu.findItem(R.id.OrdByNameInc).isChecked());
        // Name ascending is stored as orderBy 3 in the Gallery preferences, so the choice outlives
        // the activity.
        assertEquals(3, Media.app().getSharedPreferences("Gallery", 0).getInt("orderBy", -1));
        menu(a, R.id.LargeThumbnail);
        // Large thumbnails set the cell width to 115 dp converted to pixels, and persist the flag.
        assertEquals(Util.dp2px(a, 115), a.cellW);
        assertTrue(Media.app().getSharedPreferences("Gallery", 0).getBoolean("large-thumbnail", false));
    }

    @Test
    public void recentFoldersSwitchTheDefaultFolder() throws IOException {
        File other = Media.folder();
        Media.picture(other, "snow.jpg");
        // recentFolder holds document uris joined by tabs. The dialog shows one row per entry in
        // stored order, so row 1 is the other folder.
        String otherUri = Media.documentUri(other);
        Media.app().getSharedPreferences("MyCamera", 0).edit()
            .putString("recentFolder", Media.documentUri(dir) + "\t" + otherUri).commit();
        GalleryActivity a = start();
        menu(a, R.id.RecentFolders);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout rows = d.findViewById(R.id.llTop);
        assertEquals(2, rows.getChildCount());
        TextView second = rows.getChildAt(1).findViewById(R.id.textViewFolder);
        assertEquals(other.getName(), second.getText().toString());
        // Tapping the row's folder name loads that folder and stores it as the new dfuri default.
        second.performClick();
        Media.waitFor(() -> a.files.length == 1);
        assertEquals("snow.jpg", a.files[0].getName());
        assertEquals(otherUri, Media.app().getSharedPreferences("MyCamera", 0).getString("dfuri", null));
    }

    @Test
    public void recentFoldersShowADeletedFolderThatCannotOpen() throws IOException {
        File gone = Media.folder();
        Media.app().getSharedPreferences("MyCamera", 0).edit()
            .putString("recentFolder", Media.documentUri(dir) + "\t" + Media.documentUri(gone)).commit();
        // Deleting the folder after it was recorded leaves a recent entry with no latest picture,
        // so the row's image stays empty and opening it toasts CannotOpen.
        gone.delete();
        GalleryActivity a = start();
        menu(a, R.id.RecentFolders);
        LinearLayout rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.llTop);
        assertNull(((ImageView) rows.getChildAt(1).findViewById(R.id.imageViewLatest)).getDrawable());
        rows.getChildAt(1).findViewById(R.id.textViewFolder).performClick();
        assertEquals(Util.Rstr(a, R.string.CannotOpen), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findsFilesByPartOfTheirName() throws IOException {
        File trip = new File(dir, "trip");
        trip.mkdir();
        Media.picture(trip, "Beach2.jpg");
        GalleryActivity a = start();
        menu(a, R.id.FindByFileName);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("BEACH");
        // Beach2.jpg lies in a sub-folder, so the search looks into sub-folders and ignores case:
        // BEACH matches it and beach.jpg.
        press(d, DialogInterface.BUTTON_POSITIVE);
        Media.waitFor(() -> a.files.length == 2);
        assertTrue(names(a).containsAll(List.of("beach.jpg", "Beach2.jpg")));
        // Back leaves the search results and shows the three pictures again.
        a.onBackPressed();
        Media.waitFor(() -> a.files.length == 3);
    }

    @Test
    public void goToDateShowsTheChosenDay() throws IOException {
        GalleryActivity a = start();
        // 86400000 ms is one day, so these cellN pictures are dated 400 days after the epoch.
        // Sorted newest first they fill the later page, so going to their day must change the
        // page.
        for (int i = 0; i < a.cellN; i++) Media.picture(dir, "old" + i + ".jpg", 8, 8, 0xFF000000, 86400000L * 400);
        menu(a, R.id.OrdByModDec);
        Media.waitFor(() -> a.files.length == a.cellN + 3);
        menu(a, R.id.GoToDate);
        ShadowActivity.IntentForResult go = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.DATE_SELECT, go.requestCode);
        DateSelectActivity ds = Robolectric.buildActivity(DateSelectActivity.class, go.intent).setup().get();
        LinearLayout years = ds.findViewById(R.id.llYear);
        // There are two year buttons: one for the old pictures and one for the three recent ones.
        assertEquals(2, years.getChildCount());
        ((TextView) years.getChildAt(0)).performClick();
        Media.idleFor(0);
        TableRow row = (TableRow) ((android.widget.TableLayout) ds.findViewById(R.id.TableLayoutDay)).getChildAt(0);
        FrameLayoutCellDay day = (FrameLayoutCellDay) row.getChildAt(0);
        // The first day cell of the chosen year is the old pictures' day.
        assertEquals("5", day.get_tv().getText().toString());
        assertEquals(ds.cellW + "x" + ds.cellH, day.getWidth() + "x" + day.getHeight());
        // a finger on the middle of the cell, through the window
        int[] at = new int[2];
        day.getLocationInWindow(at);
        // The touch is sent through the decor view, so the cell's real layout size and hit area
        // decide the tap, which performClick would skip.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            ds.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                at[0] + ds.cellW / 2f, at[1] + ds.cellH / 2f, 0));
        Media.idleFor(0);
        assertEquals(Activity.RESULT_OK, shadowOf(ds).getResultCode());
        Intent r = shadowOf(ds).getResultIntent();
        // The date screen returns the path of a file from that day. Fed back to the gallery, it
        // moves the page so that file is among the cells.
        shadowOf(a).receiveResult(go.intent, Activity.RESULT_OK, r);
        String path = r.getStringExtra(DateSelectActivity.PATH);
        assertTrue(new DIF(a, path).getName().startsWith("old"));
        assertTrue(cells(a).stream().anyMatch(cell -> cell.f.uri().equals(path)));
    }

    @Test
    public void directFileAccessIsHiddenAndRefusedOnAndroid10() {
        GalleryActivity a = start();
        a.findViewById(R.id.imageViewMenuOverflow).performClick();
        // On this SDK the faccess item is hidden. Choosing it anyway shows NotSupportedA10 and
        // leaves the setting off, both in memory and in the preferences.
        assertFalse(a.gmenu.findItem(R.id.faccess).isVisible());
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, a.gmenu.findItem(R.id.faccess));
        assertEquals(Util.Rstr(a, R.string.NotSupportedA10), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.faccess);
        assertFalse(Media.app().getSharedPreferences("MyCamera", 0).getBoolean("faccess", true));
    }

    @Test
    public void linksOpenTheForumThePolicyAndTheShareText() {
        GalleryActivity a = start();
        menu(a, R.id.Forum);
        Intent forum = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        // Forum opens a view intent on an https address. The share text is sent as text/plain
        // inside a chooser and names the app's package.
        assertEquals("https", forum.getData().getScheme());
        menu(a, R.id.PrivacyPolicy);
        assertEquals("https://app-vendor.example/pv-policy.html", shadowOf(a).getNextStartedActivity().getDataString());
        menu(a, R.id.ShareAndCamera);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.brarinor.andcamera"));
    }

    @Test
    public void overflowIconOpensTheOptionsMenu() {
        GalleryActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewMenuOverflow).getVisibility());
        a.findViewById(R.id.imageViewMenuOverflow).performClick();
        assertNotNull(a.gmenu);
        // The gallery's menu shows Drawings and hides NewBlankCanvas.
        assertTrue(a.gmenu.findItem(R.id.Drawings).isVisible());
        assertFalse(a.gmenu.findItem(R.id.NewBlankCanvas).isVisible());
    }

    @Test
    public void keepsTheSelectionAcrossRotation() {
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class);
        GalleryActivity a = loaded(c);
        cell(a, "cat.png").performLongClick();
        c.recreate();
        GalleryActivity b = c.get();
        Media.waitFor(() -> b.files != null && b.table.getChildCount() > 0);
        // The 3100 ms idle lets the restored selection reach the new cells before they are
        // checked.
        Media.idleFor(3100);
        assertEquals(1, b.sel_set.size());
        assertTrue(b.in_selection);
        assertTrue(cell(b, "cat.png").is_selected());
    }

    @Test
    public void reloadsWhenTheFolderChangedMeanwhile() throws IOException {
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class);
        GalleryActivity a = loaded(c);
        // A file is added while the activity is paused. On resume the activity sees the change and
        // reloads to four entries.
        c.pause();
        Media.picture(dir, "new.jpg");
        c.resume();
        Media.idleFor(1100);
        reload(a, 3);
        assertEquals(4, cells(a).size());
    }
}
