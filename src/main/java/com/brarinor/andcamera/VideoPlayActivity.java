/*
 * Plays the video or audio file named by the FNAME and "dir" extras in a MyVideoView with a
 * MediaController. The user can step to the next or previous video of the same folder, rename,
 * delete, share, seek to a typed time, change speed, grab the current frame as a JPEG and view
 * file details. The sibling list flist is built lazily by init_flist and is reused until a delete
 * or a rename resets it. Position, speed and grab-button visibility survive recreation through
 * saved instance state, and the system bars are hidden again a few seconds after each play or
 * pause.
 */
package com.brarinor.andcamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoPlayActivity extends Activity {

    DIF f;
    MyVideoView videoView;
    MediaController mediaController;
    static final String FNAME="FNAME";
    TextView textViewFileName;
    Settings settings;
    ImageView imageViewGrab;
    boolean isAudio;
    View mDecorView;
    DIF dir;
    final String imageViewGrabV="ivgv";
    final String PlaySpeed="PlaySpeed";
    final String Position="position";
    DF df;
    TextView textViewPlayingSpeed;
    /**
     * Set only in onPrepared; until then, setPlaySpeed just records the requested speed.
     */
    MediaPlayer mplayer;
    /**
     * Position in ms, saved by onPause or onRestoreInstanceState and sought to in onResume.
     */
    int stopPosition;
    View video_file_info;

    void msg(String str) {
	Util.msg(this,str);
    }

    void showPlayingSpeed(boolean vis) {
	textViewPlayingSpeed.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        df=new DF(this);
        String opened_file=null;
        String dname=null;
        Bundle bundle=getIntent().getExtras();
        // Any extras set restore, so the 10 ms seek-and-pause further down runs only when the
        // activity starts without extras.
        boolean restore=false;
        if (bundle != null) {
            opened_file=bundle.getString(FNAME);
            dname=bundle.getString("dir");
            restore=true;
        }
        if (opened_file == null) {
            finish();
        }
        isAudio=GalleryActivity.is_audio_file(opened_file);
	f=new DIF(this, dname, opened_file);
        f.rebind();
        dir=f.getParentFile();
        setContentView(R.layout.video_play);
	videoView=findViewById(R.id.videoView);
        textViewFileName=findViewById(R.id.textViewFileName);
        imageViewGrab=findViewById(R.id.imageViewGrab);
	textViewPlayingSpeed=findViewById(R.id.textViewPlayingSpeed);

        if (opened_file == null) {
            no_file();
            return;
        }
        if (isAudio)
            textViewFileName.setVisibility(View.VISIBLE);
	// The player object exists only once it is prepared, so a speed that was chosen or restored
	// earlier is applied here.
	videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
		    mplayer=mp;
		    if (playSpeed != 1)
			setPlaySpeed(playSpeed);
		}
	    });
	videoView.setVideoPath(opened_file);
        disp_tv_fname();
	mediaController= new MediaController(this);
	mediaController.setAnchorView(videoView);
	videoView.setMediaController(mediaController);
	videoView.start();
        if (!restore) {
            videoView.seekTo(10);
            videoView.pause();
        }
        final ViewConfiguration vconf=ViewConfiguration.get(this);
        // Without a hardware menu key, an on-screen overflow icon stands in for it and the system
        // bars are hidden. Each play or pause restarts the hide timer with its retry count reset,
        // and the first check comes 3000 ms later.
        if (!vconf.hasPermanentMenuKey()) {
            final ImageView imageViewMenuOverflow=findViewById(R.id.imageViewMenuOverflow);
            imageViewMenuOverflow.setVisibility(View.VISIBLE);
            mDecorView=getWindow().getDecorView();
            hideSystemUI();
	    videoView.set_PlayPauseListener(new MyVideoView.PlayPauseListener() {
                    @Override
                    public void PlayPause(boolean isPlaying) {
                        handler.removeCallbacks(runnable);
                        runnable.count=0;
                        handler.postDelayed(runnable, 3000);
                    }
                });
            if (mDecorView != null)
                mDecorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // The overflow icon follows the navigation bar: it is shown while
                                // the bar is visible and gone while the bar is hidden.
                                boolean vis=(visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
                                imageViewMenuOverflow.setVisibility(vis ? View.VISIBLE : View.GONE);
                            }
                        });
        }
    }
    Handler handler=new Handler();
    MyRunnable runnable=new MyRunnable();
    /**
     * Hides the system bars once the media controller is gone and the navigation bar is visible;
     * otherwise it checks again every 500 ms. Because of ++count < 10, it stops after the tenth
     * check, so the last check runs 3000 + 9 × 500 = 7500 ms after the play or pause.
     */
    class MyRunnable implements Runnable {
        int count;
        @Override public void run() {
            boolean vis = (mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
            if (mediaController.isShowing() || !vis) {
                if (++count < 10)
                    handler.postDelayed(this, 500);
            } else
                hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // Does nothing for audio files, or when mDecorView was never set because the device has a
        // menu key.
        if (mDecorView != null && !isAudio)
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                                             |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    void no_file() {
        videoView.setVisibility(View.GONE);
        new AlertDialog.Builder(this).setMessage(R.string.NoVideoFiles)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }}).show();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The file URI goes under FNAME, the same key the launch intent uses, so
        // onRestoreInstanceState reads it back from that key.
        outState.putString(FNAME,f.uri());
        outState.putString("dir",dir.uri());
        outState.putInt(Position,videoView.getCurrentPosition());
        outState.putBoolean(imageViewGrabV,imageViewGrab_visible());
        outState.putInt(PlaySpeed, playSpeed);
    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String opened_file=savedInstanceState.getString(FNAME);
        if (opened_file != null) {
            videoView.setVideoURI(Uri.parse(opened_file));
            int p=savedInstanceState.getInt(Position);
            // A saved position of 0 becomes 10 ms. Start, seek and pause show that frame, and
            // stopPosition makes the onResume that follows seek there again.
            if (p==0) p=10;
            stopPosition=p;
            videoView.start();
            videoView.seekTo(p);
            videoView.pause();
        }
        if (savedInstanceState.getBoolean(imageViewGrabV))
            imageViewGrab.setVisibility(View.VISIBLE);
        int ps=savedInstanceState.getInt(PlaySpeed);
        // The speed is stored before it is applied. If mplayer is not yet prepared, setPlaySpeed
        // returns early and onPrepared applies the stored speed later.
        playSpeed=ps;
        if (ps != 1) 
            setPlaySpeed(ps);
    }
    @Override public void onBackPressed() {
        // Stops playback before finishing, and overridePendingTransition(0,0) suppresses the exit
        // animation.
        videoView.stopPlayback();
        finish();
        overridePendingTransition(0,0);
    }
    public void onPause() {
        super.onPause();
	stopPosition=videoView.getCurrentPosition();
	videoView.pause();
    }
    public void onResume() {
	super.onResume();
	// Resumes from the position saved in onPause or in onRestoreInstanceState; if neither has run,
	// stopPosition is 0.
	videoView.seekTo(stopPosition);
	videoView.start();
    }    

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_play, menu);
        // Speed control uses PlaybackParams, added in API 23, so the item is made visible only
        // from that level.
        if (android.os.Build.VERSION.SDK_INT >= 23)
            menu.findItem(R.id.PlayingSpeed).setVisible(true);
        return true;
    }
    Flist _flist=new Flist();
    DIF[] flist;
    int current_index;
    /**
     * Builds the folder's video list once and records where f sits in it; while flist is non-null,
     * later calls return at once. If f is not found, current_index keeps its previous value.
     */
    void init_flist() {
	if (flist != null)
	    return;
        flist=_flist.get_flist_video(dir, false, SettingsGallery.showSubfolders);
        if (flist == null)
            return;
	for (int i=0; i < flist.length; i++)
	    if (flist[i].eq(f)) {
		current_index=i;
		break;
	    }

    }
    void set_url() {
	if (flist == null || flist.length==0)
	    return;
	// Switches f to the entry at current_index, updates the name label and starts playing the new
	// URI.
	f=flist[current_index];
	disp_tv_fname();
	videoView.pause();
	videoView.setVideoURI(f.Uri());
	videoView.start();
    }
    void del_file() {
        AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setMessage(R.string.SureToDelete)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        do_delete_file();
                    }})
            .setNegativeButton(android.R.string.no,null)
            .show();
    }
    void do_delete_file() {
        // The list is built before deleting so that current_index is the deleted file's slot.
        // After the rebuild, f is no longer found, so the same slot now holds the following file:
        // deleting index 1 of [a, b, c] moves to c, and deleting the last entry clamps to the new
        // last one.
        init_flist();
        if (!f.delete()) {
            msg("Delete failed "+f.getName());
            return;
        }
	flist=null;
        init_flist();
	if (flist == null || flist.length == 0) {
	    no_file();
	    return;
	}
	if (current_index >= flist.length)
	    current_index=flist.length-1;
	set_url();
    }
    void rebuild_flist() {
	flist=null;
	init_flist();
    }

    void disp_tv_fname() {
        textViewFileName.setText(f.getName());
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	  case R.id.RenameFile:
	    {
		Util.showRenameDialog(this, f, new Util.RenameDialogFinish() {
			// Only a list that was already built is rebuilt, so current_index is found again under
			// the new name.
			public void done(DIF df) {
			    f=df;
			    disp_tv_fname();
			    if (flist != null)
				rebuild_flist();
			}
		    });
	    }
	    break;
	  case R.id.DeleteFile:
	    del_file();
	    break;
	  case R.id.FileInfo:
	    FileInfo();
	    break;
	  case R.id.NextVideo:
	    init_flist();
	    if (flist == null)
		break;
	    // Wraps around: with 4 entries, index 3 goes to 0.
	    current_index=(current_index + 1)%flist.length;
	    set_url();
	    break;
	  case R.id.PreviousVideo:
	    init_flist();
	    if (flist == null)
		break;
	    // Adding the length before the modulo keeps the result non-negative: with 4 entries, index
	    // 0 goes to 3.
	    current_index = (current_index + flist.length - 1)%flist.length;
	    set_url();
	    break;
	  case R.id.ShowFileName:
            item.setChecked(!item.isChecked());
            if (item.isChecked())
                textViewFileName.setVisibility(View.VISIBLE);
            else
                textViewFileName.setVisibility(View.GONE);
            break;
          case R.id.ShareFile:
	    JpgViewActivity.share_file(this,"video/mpeg4", f);
	    break;
          case R.id.ShowGrabButton:
            boolean vi=imageViewGrab_visible();
            imageViewGrab.setVisibility(vi ? View.GONE : View.VISIBLE);
            break;
          case R.id.PlayingSpeed:
            showSpeedMenu();
            break;
          case R.id.GotoTime:
            {
                LayoutInflater li=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final LinearLayout top_view=(LinearLayout)li.inflate(R.layout.video_play_goto_dialog, null);
                new AlertDialog.Builder(this)
                    .setMessage(R.string.ImageOutputScaling)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                EditText editTextMinutes=top_view.findViewById(R.id.editTextMinutes);
                                EditText editTextSeconds=top_view.findViewById(R.id.editTextSeconds);
                                // Empty fields count as 0. Minutes are parsed as an integer and
                                // seconds may be fractional, so 2 and 7.5 give (120 + 7.5) × 1000
                                // = 127500 ms.
                                String minutes=editTextMinutes.getText().toString();
                                if (minutes.length()==0)
                                    minutes="0";
                                String second=editTextSeconds.getText().toString();
                                if (second.length()==0)
                                    second="0";
                                int t=(int)((Integer.parseInt(minutes)*60+Float.parseFloat(second))*1000);
                                videoView.pause();
                                videoView.seekTo(t);
                            }
                        }
                        )
                    .setNegativeButton(android.R.string.cancel,null)
                    .setView(top_view)
                    .show();
            }
            break;
        }
        return true;
    }

    void showSpeedMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.PlayingSpeed)
            .setItems(R.array.PlaySpeed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each entry is parsed as a signed integer in the encoding that
                        // setPlaySpeed uses.
                        String [] speed_a=getResources().getStringArray(R.array.PlaySpeed);
                        setPlaySpeed(Integer.parseInt(speed_a[which]));
                    }
                });
        builder.show();
    }
    int playSpeed=1;
    /**
     * Records speed even before the player is prepared. A positive n plays n times faster and a
     * negative -n plays at 1/n, so -2 gives 0.5 and 3 gives 3.0. The label shows " +3 " or " -2 "
     * and is hidden at 1. If PlaybackParams rejects the speed, a toast names it and the label is
     * left as it was.
     */
    @TargetApi(23)
    void setPlaySpeed(int speed) {
        playSpeed=speed;
        if (mplayer == null) return;
        float f_speed;
        if (speed > 0)
            f_speed=speed;
        else
            f_speed=1.0f/-speed;
        try {
            PlaybackParams pp = mplayer.getPlaybackParams().setSpeed(f_speed);
            mplayer.setPlaybackParams(pp);
            showPlayingSpeed(speed != 1);
        } catch (Exception e) {
            msg(Util.Rstr(this, R.string.CannotSetSpeed)+" "+speed);
            return;
        }
        String str_speed=Integer.toString(speed);
        str_speed=" "+(speed > 0 ? "+" + str_speed : str_speed)+" ";
        textViewPlayingSpeed.setText(str_speed);
    }

    boolean imageViewGrab_visible() {
        return imageViewGrab.getVisibility()==View.VISIBLE;
    }

    /**
     * Clears the task so the gallery starts as its only activity.
     */
    static void start_gallery(Activity act) {
	Intent intent=new Intent(act, GalleryActivity.class);
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	act.startActivity(intent);
    }

    /**
     * Passes the file and its parent as URIs under the keys that onCreate reads.
     */
    static void start_video_play(Activity act, DIF f) {
	Intent intent=new Intent(act, VideoPlayActivity.class);
        intent.putExtra("dir",f.getParentFile().uri());
	intent.putExtra(VideoPlayActivity.FNAME, f.uri());
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	act.startActivity(intent);
    }

    public void onClickScreen(View v) {
	switch (v.getId()) {
          case R.id.imageViewGrab:
            // Runs off the UI thread, and msg posts its toasts back through Util.msg. The output
            // name is the file name with dots turned to underscores, followed by the position in
            // ms: clip.mp4 at 12345 ms gives clip_mp412345.jpg, written into dir.
            new Thread(new Runnable() {
                    public void run() {
                        int ctmil=videoView.getCurrentPosition();
                        String filename=f.getName().replace('.','_')+ctmil+".jpg";
                        msg("Saving to " +filename);
                        MediaMetadataRetriever m=new MediaMetadataRetriever();
                        try {
                            m.setDataSource(VideoPlayActivity.this,f.Uri());
                            // getFrameAtTime takes microseconds, hence ms × 1000. OPTION_CLOSEST
                            // picks the nearest frame rather than only a sync frame, and the JPEG
                            // is written at quality 100.
                            Bitmap b=m.getFrameAtTime(ctmil*1000,MediaMetadataRetriever.OPTION_CLOSEST);
                            OutputStream out=DF.open_write(VideoPlayActivity.this, dir,filename);
                            boolean sres=b.compress(Bitmap.CompressFormat.JPEG,100,out);
                            if (!sres) {
                                msg("Writing to "+filename+" failed!");
                            }
                            try {
                                out.close();
                            } catch (IOException e) {
                                msg(e.getMessage());
                            }
                        } catch (IllegalArgumentException e) {
                            msg(e.getMessage());
                            e.printStackTrace();
                        } catch (RuntimeException e) {
                            msg(e.getMessage());
                            e.printStackTrace();
                        } finally {
                            try {
                                // Released in finally so the retriever is freed on every path; any
                                // error from release is ignored.
                                m.release();
                            } catch (Exception e) {
                            }
                        }
                    }
                }).start();
            return;
          case R.id.textViewPlayingSpeed:
            showSpeedMenu();
            break;
          case R.id.imageViewMenuOverflow:
            GalleryActivity.openOptionsMenu(this);
            break;
        }
    }
    void set_clip(CharSequence title,CharSequence text) {
        ExifActivity.set_clip(this,title,text);
    }
    /**
     * Copies a file-info value. The clicked view's id is matched in tvmap's second column, and the
     * first-column view is looked up in video_file_info. That view's text becomes the clip title,
     * with the clicked view's text as the content. This needs FileInfo to have inflated
     * video_file_info first.
     */
    public void onClick(View v) {
	for (int i=0; i < tvmap.length; i++) {
	    // (view id,text view id)
	    if (tvmap[i][1] == v.getId()) {
		TextView tv_val=video_file_info.findViewById(tvmap[i][0]);
		if (tv_val == null)
		    continue;
		set_clip(tv_val.getText(),((TextView)v).getText());
	    }
	}
    }
    int [][] tvmap={
	{R.id.textViewFileName_,R.id.textViewFileName},
	{R.id.textViewTime_,R.id.textViewTime},
	{R.id.textViewFSize_,R.id.textViewFSize},
	{R.id.textViewFModTime_,R.id.textViewFModTime},
	{R.id.textViewResolution_,R.id.textViewResolution},
	{R.id.textViewDuration_,R.id.textViewDuration}
    };

    /**
     * Shows the dialog first and fills its views afterwards through video_file_info, which onClick
     * also uses later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressWarnings("deprecation")
    void FileInfo() {

	AlertDialog.Builder builder=new AlertDialog.Builder(this)
	    .setPositiveButton(android.R.string.ok,
			       new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
				   }
			       }
			       );
	LayoutInflater inflater=getLayoutInflater();
	video_file_info=inflater.inflate(R.layout.video_file_info, null);
	builder.setView(video_file_info)
	    .show();
	TextView tvFileName=video_file_info.findViewById(R.id.textViewFileName);
	tvFileName.setText(f.getName());
	MediaMetadataRetriever m=new MediaMetadataRetriever();
	m.setDataSource(this,f.Uri());
	String height=m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
	String width=m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
	// Resolution is shown as width x height, for example 1920x1080.
	String s=width+"x"+height;
	((TextView)video_file_info.findViewById(R.id.textViewResolution)).setText(s);
	if (f.exists()) {
	    // Size is the byte count divided by 1,000,000 and truncated, so 2,500,000 bytes shows "2
	    // Mbytes".
	    s=(f.length()/1000000)+" Mbytes";
	    TextView tv=video_file_info.findViewById(R.id.textViewFSize);
	    tv.setText(s);
	    String dateString=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(f.lastModified()));
	    TextView tv_mdate=video_file_info.findViewById(R.id.textViewFModTime);
	    tv_mdate.setText(dateString);
	}
	int dura=Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;
	try {
	    m.release();
	} catch (Exception e) {
	}
	// The duration in ms is truncated to whole seconds and shown as minutes:seconds with no hour
	// field: 125400 ms gives 02:05, and 3700 s gives 61:40.
	int sec = dura % 60;
	int min = dura / 60;
	String duration =String.format("%02d:%02d",min,sec);
	TextView textViewDuration=video_file_info.findViewById(R.id.textViewDuration);
	textViewDuration.setText(duration);
    }
}
