/*
 * Robolectric tests of the video player as the gallery opens it. setUp writes three 2.5 MB clips,
 * a, b and c.mp4, with modified times one second apart. It registers their 320x240 size, duration,
 * frames and player info with Robolectric's media shadows, keyed by each clip's tree document Uri,
 * and sets their folder as the default. tap clicks a clip in the gallery, builds the player from
 * the intent the gallery started, prepares a MediaPlayer on the player's file Uri and hands it to
 * the VideoView's prepared listener, as a device would. The tests cover play state, system bars,
 * position and speed across rotation, rename, delete, info, next and previous, share, frame grab,
 * go-to-time and back.
 */
package com.brarinor.andcamera;

import static com.brarinor.andcamera.Media.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.*;
import android.media.*;
import android.provider.DocumentsContract;
import android.view.*;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import host.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    /**
     * Folder that holds the three clips and receives renamed files and grabbed frames.
     */
    File dir;

    /** The device's player, which plays at the speed it is given. */
    static class Player extends MediaPlayer {
        /**
         * Keeps the last PlaybackParams the player was given, starting at speed 1, so tests can
         * read the speed the activity chose.
         */
        PlaybackParams params = new PlaybackParams().setSpeed(1);
        @Override public PlaybackParams getPlaybackParams() { return params; }
        @Override public void setPlaybackParams(PlaybackParams p) { params = p; }
    }

    /** A 2.5 MB clip, and what the device's media framework knows of it: 320x240, its length, frames. */
    void clip(String name, int ms, int color, long modified) throws IOException {
        File f = new File(dir, name);
        // Only the length matters: 2,500,000 zero bytes, which the file-info test expects to read
        // as "2 Mbytes".
        Files.write(f.toPath(), new byte[2500000]);
        f.setLastModified(modified);
        // The key must be the same tree document Uri string the player opens, otherwise the
        // shadows return nothing for the clip.
        DataSource ds = DataSource.toDataSource(DocumentsContract.buildDocumentUriUsingTree(
            LocalDocumentsProvider.treeUri(dir), f.getAbsolutePath()).toString());
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        // Frame times are in microseconds: a 128x128 scaled frame at 1000, and a full 32x24 frame
        // at 12345000, which is the 12345 ms the grab test seeks to.
        ShadowMediaMetadataRetriever.addScaledFrame(ds, 1000, 128, 128, frame);
        ShadowMediaMetadataRetriever.addFrame(ds, 12345000, frame);
        // Player info with the clip's duration and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    @Before
    public void setUp() throws IOException {
        Media.storage();
        Media.grantStorage();
        // a phone without a menu key
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        dir = Media.folder();
        long t = System.currentTimeMillis();
        // Durations are 60000, 125400 and 3725000 ms; the last is 62 min 5 s, which shows as
        // "62:05". The clips were modified 3, 2 and 1 s before now.
        clip("a.mp4", 60000, Color.RED, t - 3000);
        clip("b.mp4", 125400, Color.GREEN, t - 2000);
        clip("c.mp4", 3725000, Color.BLUE, t - 1000);
        Media.defaultFolder(Media.documentUri(dir), false);
    }

    /** The gallery's tap on a clip, and the player it starts, which the device prepares with mp. */
    ActivityController<VideoPlayActivity> tap(String name, MediaPlayer mp) throws IOException {
        GalleryActivity g = GalleryActivityTest.start();
        GalleryActivityTest.cell(g, name).performClick();
        // The intent the gallery started for the tapped clip.
        Intent i = shadowOf(g).getNextStartedActivity();
        ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class, i).setup();
        VideoPlayActivity a = c.get();
        // Prepares a player on the activity's own file Uri and delivers it to the VideoView's
        // prepared listener, so the activity's prepare handling (such as applying the speed) runs
        // on mp.
        mp.setDataSource(a, a.f.Uri());
        mp.prepare();
        video(a).getOnPreparedListener().onPrepared(mp);
        return c;
    }

    VideoPlayActivity play(String name) throws IOException {
        return tap(name, new MediaPlayer()).get();
    }

    static AlertDialog dialog() {
        // Latest AlertDialog shown, whichever part of the activity opened it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static int bars(View decor) {
        // Keeps only the hide-navigation bit, so the result is that bit while the bars are hidden
        // and 0 while they are shown.
        return decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    static ShadowVideoView video(VideoPlayActivity a) {
        return shadowOf(a.videoView);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String shown(VideoPlayActivity a) {
        return text(a.getWindow().getDecorView(), R.id.textViewFileName);
    }

    @Test
    public void tapOnAClipPlaysItAtOnce() throws IOException {
        VideoPlayActivity a = play("b.mp4");
        assertEquals(a.f.uri(), video(a).getVideoPath());
        assertEquals(ShadowVideoView.START, video(a).getCurrentVideoState());
        assertEquals("b.mp4", shown(a));
        // the system bars are hidden, and the overflow icon with them; when the system shows
        // them again, the icon comes back, and 3 s after the next play they go again
        View decor = a.getWindow().getDecorView(), overflow = a.findViewById(R.id.imageViewMenuOverflow);
        // ORing the two values makes one equality check both: HIDE_NAVIGATION (2) | GONE (8) gives
        // 10 only when the bars are hidden and the overflow icon is gone.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.GONE, bars(decor) | overflow.getVisibility());
        // Clearing the flags stands for the system showing the bars again; idling runs the
        // activity's reaction.
        decor.setSystemUiVisibility(0);
        Media.idleFor(0);
        assertEquals(View.VISIBLE, overflow.getVisibility());
        a.videoView.start();
        // Waits 3100 ms, just past the 3 s delay after play.
        Media.idleFor(3100);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.GONE, bars(decor) | overflow.getVisibility());
    }

    @Test
    public void keepsThePositionAcrossPauseAndRotation() throws IOException {
        ActivityController<VideoPlayActivity> c = tap("b.mp4", new MediaPlayer());
        // Seeks to 5000 and pauses; after resume and recreate, the new instance must be back at
        // 5000 and playing.
        c.get().videoView.seekTo(5000);
        c.pause();
        assertEquals(ShadowVideoView.PAUSE, video(c.get()).getCurrentVideoState());
        c.resume().recreate();
        assertEquals(5000, c.get().videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video(c.get()).getCurrentVideoState());
    }

    @Test
    public void renamesTheClip() throws IOException {
        VideoPlayActivity a = play("b.mp4");
        menu(a, R.id.RenameFile);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editTextFileName)).setText("bee");
        // Confirming renames the file while keeping its .mp4 extension and updates the shown name.
        Media.press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "bee.mp4").exists());
        assertEquals("bee.mp4", shown(a));
    }

    @Test
    public void deletesTheClipAndPlaysTheNextOne() throws IOException {
        VideoPlayActivity a = play("b.mp4");
        menu(a, R.id.DeleteFile);
        // Answers yes to the delete confirmation.
        JpgViewActivityTest.yes();
        assertFalse(new File(dir, "b.mp4").exists());
        // After b is deleted, a plays, and the VideoView is switched to a's Uri.
        assertEquals("a.mp4", shown(a));
        assertEquals(a.f.Uri().toString(), video(a).getVideoURIString());
    }

    @Test
    public void deletingTheLastClipSaysNoneIsLeft() throws IOException {
        new File(dir, "a.mp4").delete();
        new File(dir, "c.mp4").delete();
        VideoPlayActivity a = play("b.mp4");
        menu(a, R.id.DeleteFile);
        JpgViewActivityTest.yes();
        // With b as the only clip, deleting it leaves a dialog saying that no video files remain.
        assertEquals(Util.Rstr(a, R.string.NoVideoFiles), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void fileInformationShowsTheClipAndCopiesAValue() throws IOException {
        VideoPlayActivity a = play("c.mp4");
        menu(a, R.id.FileInfo);
        View info = a.video_file_info;
        // Name, resolution and size are joined with spaces into one string for a single
        // comparison.
        assertEquals("c.mp4 320x240 2 Mbytes", text(info, R.id.textViewFileName) + " "
            + text(info, R.id.textViewResolution) + " " + text(info, R.id.textViewFSize));
        assertEquals("62:05", text(info, R.id.textViewDuration));
        // Tapping a value copies it to the clipboard and shows the value followed by the copied
        // message.
        info.findViewById(R.id.textViewDuration).performClick();
        assertEquals("62:05 " + Util.Rstr(a, R.string.copiedToClipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousPlayTheFolderInTurn() throws IOException {
        VideoPlayActivity a = play("b.mp4");
        // Next goes from b to a and then wraps to c, and Previous goes from c back to a; the new
        // clip starts playing.
        menu(a, R.id.NextVideo);
        assertEquals("a.mp4", shown(a));
        assertEquals(a.f.Uri().toString(), video(a).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(a).getCurrentVideoState());
        menu(a, R.id.NextVideo);
        assertEquals("c.mp4", shown(a));
        menu(a, R.id.PreviousVideo);
        assertEquals("a.mp4", shown(a));
    }

    @Test
    public void fileNameShowsAndHides() throws IOException {
        VideoPlayActivity a = play("b.mp4");
        menu(a, R.id.ShowFileName);
        View name = a.findViewById(R.id.textViewFileName);
        assertEquals(View.VISIBLE, name.getVisibility());
        menu(a, R.id.ShowFileName);
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void sharesTheClip() throws IOException {
        VideoPlayActivity a = play("b.mp4");
        menu(a, R.id.ShareFile);
        // Sharing goes through a chooser, so the ACTION_SEND intent is read from the started
        // intent's EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mpeg4", send.getType());
        assertEquals(a.f.Uri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void grabsTheFrameShownAsAJpeg() throws IOException {
        VideoPlayActivity a = play("b.mp4");
        // 12345 ms matches the frame registered at 12345000 µs; the output name joins the clip
        // name with its dot replaced, the position and .jpg.
        a.videoView.seekTo(12345);
        menu(a, R.id.ShowGrabButton);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewGrab).getVisibility());
        a.findViewById(R.id.imageViewGrab).performClick();
        File out = new File(dir, "b_mp412345.jpg");
        // Waits for both the written file and the saving toast, then idles so the remaining work
        // finishes before the file is decoded.
        Media.waitFor(() -> out.length() > 0 && "Saving to b_mp412345.jpg".equals(ShadowToast.getTextOfLatestToast()));
        Media.idleFor(100);
        Bitmap bm = BitmapFactory.decodeFile(out.getPath());
        // The JPEG keeps the registered frame's 32-pixel width, and its centre is green like b's
        // frame.
        assertEquals(32, bm.getWidth());
        assertTrue(Color.green(bm.getPixel(16, 12)) > 200);
    }

    @Test
    public void playsFasterOrSlower() throws IOException {
        Player p = new Player();
        VideoPlayActivity a = tap("b.mp4", p).get();
        menu(a, R.id.PlayingSpeed);
        // Item 3 of the speed list sets 2x and the label " +2 "; tapping the label reopens the
        // list, where item 1 sets 0.5x and " -2 ".
        shadowOf(dialog()).clickOnItem(3);
        TextView label = a.findViewById(R.id.textViewPlayingSpeed);
        assertEquals(2f, p.params.getSpeed(), 0);
        assertEquals(" +2 ", label.getText().toString());
        label.performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(0.5f, p.params.getSpeed(), 0);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(" -2 ", label.getText().toString());
    }

    @Test
    public void keepsThePlayingSpeedAcrossRotation() throws IOException {
        ActivityController<VideoPlayActivity> c = tap("b.mp4", new Player());
        menu(c.get(), R.id.PlayingSpeed);
        shadowOf(dialog()).clickOnItem(3);
        // After recreation the device prepares the clip in a new player, and the speed chosen
        // before rotation must be applied to that player.
        c.recreate();
        VideoPlayActivity a = c.get();
        // the device prepares the clip again, in a new player
        Player p = new Player();
        video(a).getOnPreparedListener().onPrepared(p);
        TextView label = a.findViewById(R.id.textViewPlayingSpeed);
        assertEquals(2f, p.params.getSpeed(), 0);
        assertEquals(" +2 ", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
    }

    @Test
    public void goesToATime() throws IOException {
        VideoPlayActivity a = play("c.mp4");
        menu(a, R.id.GotoTime);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editTextMinutes)).setText("1");
        ((EditText) d.findViewById(R.id.editTextSeconds)).setText("2.5");
        // 1 min plus 2.5 s gives 62500 ms; after the jump the video is left paused.
        Media.press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(62500, a.videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, video(a).getCurrentVideoState());
    }

    @Test
    public void backStopsAndCloses() throws IOException {
        VideoPlayActivity a = play("b.mp4");
        // Back stops playback and finishes the activity.
        a.onBackPressed();
        assertEquals(ShadowVideoView.STOP, video(a).getCurrentVideoState());
        assertTrue(a.isFinishing());
    }
}
