/*
 * Shows one picture full screen. The picture is either a file, stepped through in a list of its
 * folder or of the caller's selection, or a content uri received through a VIEW or SEND intent. In
 * file mode, flist and current_index pick the shown file; prev/next wrap around, and an optional
 * thumbnail row shows colN files starting at page_ofs. Its thumbnails are decoded on parallel
 * threads while the UI thread waits. TouchImageView reports zoom, pan, menu and file-change events
 * back through the listener methods. Deleting runs on a background thread, and a back press during
 * it defers finishing until the thread ends.
 */
package com.brarinor.andcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.print.PrintHelper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class JpgViewActivity extends Activity implements
        TouchImageView.PrevNextFileListener,
        TouchImageView.PanningListener,
		TouchImageView.MenuListener {
	interface RetListener_move
	{
		public void ret(File[] moved_f);
	}
	interface RetListener_edit
	{
		void ret(DIF edited);
	}

	ImageView imageViewChessGrid;

	TouchImageView touchImageView;
	Settings settings;
	boolean is_xxhdpi;

	TextView textViewFileName;
	ImageView imageViewPanning;
	LinearLayout llPanning;

	static final String DIR = "dir";
	static final String FNAME = "FNAME";
	static final String SELECTIONSD = "seld";
	static final String SELECTIONSF = "self";
	static final String URI = "uri";
	static final int RESULT_REFRESH = 100;
	DIF currentFile;
	DIF dir;
	Uri uri;
	DIF[] flist;
	SettingsJpgView jpgViewSettings;
	LinearLayout ll_sel_row;
	Menu gmenu;
	DF dfHelper;

	/**
	 * colN is how many 50 dp cells fit across the screen; cellN equals it and serves as the page
	 * size when pageN is counted.
	 */
	int scrWidth;
	int colN;	//number of column
	int cellW, cellH;
	int cellN;

	ImageView imageViewTrash, imageViewPrev, imageViewNext;
	Flist _flist=new Flist();
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 100;
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling to the right advances the row by a whole page. The offset is clamped so the
            // last page stays full: with 23 files and colN 7, offset 14 becomes 21 and is clamped
            // to 16. Fewer files than colN keep offset 0.
            if( e2.getX() > e1.getX() + PAGE_FLING_DIST){
                page_ofs += colN;
                if(page_ofs + colN > flist.length)
                    page_ofs = Math.max(0, flist.length - colN);
                disp_page();
            }
            else
            if(e2.getX() < e1.getX() - PAGE_FLING_DIST){
                // A fling to the left goes back one page and stops at 0: offset 4 with colN 7
                // gives -3, which becomes 0.
                page_ofs -= colN;
                if(page_ofs < 0)
                    page_ofs = 0;
                disp_page();
            }
            return true;
        }
    }
    private GestureDetector mDetector;
	/**
	 * Minimum horizontal finger travel in pixels, 20 dp, for a fling to turn the thumbnail page.
	 */
	int PAGE_FLING_DIST;

	/**
	 * Index in flist of the leftmost thumbnail shown in the row.
	 */
	int page_ofs;
	int pageN;

	/**
	 * Attached to every thumbnail; it feeds the fling detector and returns false, so the
	 * thumbnail's click listener still fires.
	 */
	View.OnTouchListener onTouchListener;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
        jpgViewSettings = new SettingsJpgView(this);

		PAGE_FLING_DIST = Util.dp2px(this, 20);

		init_cellWH();

		is_xxhdpi = GalleryActivity.get_xxhdpi(this);
        if(extras != null) {
			// A selection list takes priority; get_selections already sets currentFile, so only
			// its parent is taken here.
			if(!get_selections()) {
				String fname = extras.getString(JpgViewActivity.FNAME);
				if (fname != null) {
					String selectedPath = extras.getString(JpgViewActivity.DIR);
					currentFile = new DIF(this, selectedPath, fname);
					currentFile.rebind();
					dir = currentFile.getParentFile();
				}
			}
			else
				dir = currentFile.getParentFile();
        }

		// VIEW takes the data uri and SEND takes the image stream; any other non-null action
		// leaves onCreate here, before the layout is set.
		Intent intent= getIntent();
		if(intent !=null){
			String action= intent.getAction();
			String type= intent.getType();
			if(action!=null) {
				if (Intent.ACTION_VIEW.equals(action)) {
					uri= intent.getData();
				}
				else if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
					uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				}
				else
					return;
			}
		}
		// Restoring state reuses currentFile and dir built from the extras above. A saved FNAME
		// starting with '/' is a plain path, anything else is a document uri string, as written by
		// onSaveInstanceState.
		if(savedInstanceState!=null) {
			String fname = savedInstanceState.getString(FNAME);
			String dirn = savedInstanceState.getString(DIR);
			if (fname != null) {
				if (fname.charAt(0) == '/') {
					currentFile.fi = new File(fname);
					dir.fi = new File(dirn);
				} else {
					currentFile.f = DF.uri2df(this, fname);
					currentFile.d = dir.f=DF.uri2DF(this, dirn);
					currentFile.update();
				}
			}
			current_index = savedInstanceState.getInt(CURRENT_INDEX);
			String uri_str=savedInstanceState.getString(URI);
			if(uri_str!=null)
				uri = Uri.parse(uri_str);
		}
        settings =  new Settings(this);

        // With neither a file nor a uri there is nothing to show; the dialog finishes the
        // activity.
        if(currentFile ==null && uri==null) {
            no_file();
            return;
        }
		setContentView(R.layout.jpgview);
		touchImageView = findViewById(R.id.imageView);
		imageViewPanning = findViewById(R.id.imageViewPanning);
		llPanning = findViewById(R.id.llPanning);

		textViewFileName = findViewById(R.id.textViewFileName);
		imageViewChessGrid = findViewById(R.id.imageViewChessGrid);
		ll_sel_row = findViewById(R.id.ll_sel_row);
		imageViewPrev=findViewById(R.id.imageViewPrev);
		imageViewNext=findViewById(R.id.imageViewNext);
		imageViewTrash=findViewById(R.id.imageViewTrash);

		touchImageView.set_PanningListener(this);
		touchImageView.set_MenuListener(this);
        if(uri!=null)
        {
			// On Android 6 and later with the read permission missing, the request is sent and the
			// picture is shown later from onRequestPermissionsResult.
			if(!Util.is_android6() || !checkPermissionReadStorage())
				disp_uri();
		}
        else{
            // Only file mode gets the prev/next listener, so gestures on a uri picture never step
            // through files.
            touchImageView.set_PrevNextFileListener(this);
			disp_img0();
		}

		ImageView imageViewMenuOverflow = findViewById(R.id.imageViewMenuOverflow);
		imageViewMenuOverflow.setVisibility(View.VISIBLE);

 		touchImageView.setOnLongClickListener(v -> {
			 open_editor();
			 return true;
		 });

		// Every thumbnail created later in disp_page gets onTouchListener, which needs mDetector
		// set here.
		mDetector = new GestureDetector(this, new MyGestureListener());
		onTouchListener= (v, event) -> {
				mDetector.onTouchEvent(event);
				return false;
		};
    }

	boolean finish_now;
	Thread thread;

	final String CURRENT_INDEX="current_index";
    int current_index;

	void disp_uri()
	{
			// The decode is capped at SettingsJpgView.maxPix; the chess grid then shows behind it
			// only if the bitmap has alpha.
			touchImageView.setImageURI(uri, SettingsJpgView.maxPix);
			set_imageViewChessGrid();
	}

	void init_cellWH()
	{
		// Square 50 dp cells; colN is screen width over cell width, e.g. 1080 px over 150 px (50
		// dp at 3x density) gives 7 columns.
		cellW = cellH= Util.dp2px(this, 50);
		Point p=GalleryActivity.get_screen_size(this);
		scrWidth=p.x;
		colN = p.x / cellW;
		cellN = colN;
	}

	void fit_page_ofs()
	{
		// Centers the current file in the row: index 10 with colN 7 gives offset 7; a negative
		// result becomes 0. The upper end is clamped only by the fling handler.
		page_ofs = current_index- colN /2;
		if(page_ofs<0)
			page_ofs=0;

		// With a list and the bar enabled, the row is redrawn and shown 200 ms later; otherwise it
		// is hidden.
		if(flist!=null && SettingsJpgView.dispImgSelBar)
			ll_sel_row.postDelayed(new Runnable() {
				@Override
				public void run() {
					disp_page();
					Util.set_vi(ll_sel_row, true);
				}
			}, 200);
		else
			Util.set_vi(ll_sel_row, false);
	}

	void recycle_all()
	{
		// Each child must be a FrameLayoutFile; their bitmaps are recycled before the views are
		// dropped.
		for(int i=0;i<ll_sel_row.getChildCount();i++){
			FrameLayoutFile fm = (FrameLayoutFile)ll_sel_row.getChildAt(i);
			fm.recycle();
		}
		ll_sel_row.removeAllViews();
	}

	int i;
	Semaphore cpu_available;

	void disp_page()
	{
		recycle_all();

		int cnt = flist==null ? 0 : flist.length;
		// Page count rounded up: 23 files with cellN 7 gives 4 pages.
		pageN = (cnt+ cellN -1)/ cellN;

		int nproc = Runtime.getRuntime().availableProcessors();
		final Bitmap bmarr[]=new Bitmap[colN];
		// The semaphore holds one permit per processor, so at most that many decoding threads run
		// at once; each permit is taken before a thread starts and released when it ends.
		cpu_available = new Semaphore(nproc, true);

		int j;
		for(j=0; j<colN; j++){
			int fileIdx=page_ofs+j;
			if(fileIdx>=flist.length)
				break;
			DIF entry=flist[fileIdx];
			// When all permits are held, the UI thread blocks here until one decoding thread
			// finishes.
			try { cpu_available.acquire(); } catch (InterruptedException e) { e.printStackTrace(); }
			final int _j=j;

			final Runnable r=new Runnable() {
				@Override
				public void run() {
					GalleryActivity.Get_file_bitmap_ret ret = GalleryActivity.get_file_bitmap(JpgViewActivity.this,
							entry, is_xxhdpi, cellW, cellH);
					// Each thread writes only its own slot j; slots past the end of the list stay
					// null.
					bmarr[_j] = ret.bm;
					cpu_available.release();
				}
			};
			Thread thr = new Thread(r);
			thr.start();
		}
		try {
			// Taking all nproc permits succeeds only after every started thread has released its
			// permit, so bmarr is complete below.
			cpu_available.acquire(nproc);	//wait for all jobs
		} catch (InterruptedException e) { e.printStackTrace(); }

		for(j=0; j<colN; j++) {
			int fileIdx = page_ofs + j;
			if (fileIdx >= flist.length)
				break;
			// The view keeps fileIdx so a tap can select that file; only the current file's view
			// shows its checkbox.
			FrameLayoutFile fm = FrameLayoutFile.new_FrameLayoutFile_viewer(this, fileIdx, bmarr[j]);
			fm.get_ivbm().setMaxHeight(cellH);
			fm.show_hide_checkbox(fileIdx==current_index);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellW, cellH);
			fm.setLayoutParams(lp);
			fm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting a thumbnail recenters the row, shows the picture and redraws the
					// row at once; fit_page_ofs also posts a second redraw.
					FrameLayoutFile fv = (FrameLayoutFile)v;
					current_index = fv.idx;
					fit_page_ofs();
					disp_img();
					disp_page();
				}
			});
			fm.setOnTouchListener(onTouchListener);
			fm.setClickable(true);
			ll_sel_row.addView(fm);
		}
	}

	void disp_tv_fname()
	{
		if(currentFile!=null)
			textViewFileName.setText(currentFile.getName());
	}

	static void logDebug(String msg){
		Log.e("mycam", msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back key from a mouse goes to the previous file
			if(event.getSource()!=InputDevice.SOURCE_MOUSE)
				return super.onKeyDown(keyCode, event);
			prevFile();
			return true;
		}
		// Volume down steps back; volume up and forward step on; the d-pad moves the visible part;
		// plus, numpad add, zoom-in and equals zoom in; the three minus keys zoom out.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				prevFile();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT: //d-pad l/r
				touchImageView.move_screenLR(true);
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				touchImageView.move_screenLR(false);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP: //d-pad u/d
				touchImageView.move_screenUD(false);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				touchImageView.move_screenUD(true);
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_FORWARD:
				nextFile();
				return true;
			case KeyEvent.KEYCODE_ZOOM_IN:     //168
			case KeyEvent.KEYCODE_NUMPAD_ADD:  //157
			case KeyEvent.KEYCODE_PLUS:	//'+'
				touchImageView.zoomIn();
				return true;
			case KeyEvent.KEYCODE_ZOOM_OUT:           //169
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:    //156
			case KeyEvent.KEYCODE_MINUS:	//'-'
				touchImageView.zoomOut();
				return true;
			case KeyEvent.KEYCODE_EQUALS:	//'='
				touchImageView.zoomIn();
				return true;
		}
        return super.onKeyDown(keyCode, event);
	}

    @Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on each resume, since files may have changed while another activity
		// was in front.
		rebuild_flist();

		// The picture is reloaded only if its modification time or size differs from what
		// disp_img0 recorded, e.g. after it was edited.
		if(uri==null && currentFile !=null
				&& (currentFile.lastModified()!=fmodtime || currentFile.length()!=fsize))
			disp_img0();

        // Visibility settings may have changed in the settings activity, so they are applied again
        // here.
        Util.set_vi(imageViewTrash, SettingsJpgView.showTrashIcon);
		Util.set_vi(imageViewPrev,SettingsJpgView.showPrevNext);
		Util.set_vi(imageViewNext,SettingsJpgView.showPrevNext);
		Util.set_vi(textViewFileName,SettingsJpgView.dispFileName);
		disp_menu();
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event){
		// Volume key releases are consumed too, matching the key-down handling.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
				(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		}
        return super.onKeyUp(keyCode, event);
    }

	/**
	 * Modification time and length of currentFile, recorded in disp_img0, compared in onResume.
	 */
	long fmodtime, fsize;

	void scale_panning_bitmap()
	{
		// The flag is set before the null check, so a missing bitmap is not retried until disp_img
		// clears the flag.
		if(panning_bitmap_exist)
			return;
		panning_bitmap_exist=true;
		Bitmap bm = touchImageView.get_bmp();
		if(bm==null)
			return;
		int scrWH = Math.min(imageViewPanning.getMaxWidth(), imageViewPanning.getMaxHeight());
		int w = bm.getWidth();
		int h = bm.getHeight();
		// The longer side is set to scrWH and the other keeps the ratio: 4000x3000 with scrWH 200
		// gives 200x150.
		if(w>h){
			w = scrWH;
			h = bm.getHeight() * w / bm.getWidth();
		}
		else{
			h = scrWH;
			w = bm.getWidth() * h / bm.getHeight();
		}
		bm = Bitmap.createScaledBitmap(bm, w,  h, false);
		imageViewPanning.setImageBitmap(bm);
	}

	static void recycle_bitmap(ImageView imageView)
	{
		if(imageView==null)
			return;

		// The cast needs the view's drawable to be a BitmapDrawable; the bitmap is recycled and
		// the view cleared so it no longer draws it.
		BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
		if(bd !=null) {
			Bitmap bm = bd.getBitmap();
			if (bm != null)
				bm.recycle();
		}
		imageView.setImageBitmap(null);
	}

	void free_bitmap()
	{
		if(touchImageView ==null)
			return;
		recycle_bitmap(touchImageView);
		recycle_bitmap(imageViewPanning);
   	}
	
	boolean panning_bitmap_exist = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		free_bitmap();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Names are saved as uri strings; onCreate tells paths from document uris by the leading
		// '/'.
		if(currentFile !=null) {
			outState.putString(JpgViewActivity.FNAME, currentFile.uri());
			outState.putString(JpgViewActivity.DIR, dir.uri());
			outState.putInt(CURRENT_INDEX, current_index);
		}
		if(uri!=null) {
			outState.putString(URI, uri.toString());
		}
	}

	void do_finish()
	{
		Intent intent = new Intent();
		if(currentFile !=null) {
			// The shown file and its folder are returned to the caller as the result.
			intent.putExtra(DateSelectActivity.PATH, currentFile.uri());
			intent.putExtra(DateSelectActivity.DIR, currentFile.getParentFile().uri());
			setResult(Activity.RESULT_OK, intent);
			setResult(RESULT_OK, intent);
		}
		finish();
		// Zero resources turn off the closing animation.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() {
		// While a delete thread runs, finishing is deferred; the thread calls do_finish when
		// finish_now is set.
		if(thread==null)
			do_finish();
		else
			finish_now=true;
	}

	void disp_menu()
	{
		// The menu may not exist yet; onCreateOptionsMenu calls this again once it does.
		if(gmenu==null)
			return;
		MenuItem mi = gmenu.findItem(R.id.dispImgSelBar);
		if(mi !=null)
			mi.setChecked(SettingsJpgView.dispImgSelBar);
		mi = gmenu.findItem(R.id.ShowFileName);
		if(mi !=null)
			mi.setChecked(SettingsJpgView.dispFileName);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.jpgview, menu);
		gmenu=menu;
		disp_menu();
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.Settings:
			startActivity(new Intent(this, JpgViewSettingsActivity.class));
			break;

		case R.id.dispImgSelBar:
			SettingsJpgView.dispImgSelBar =!SettingsJpgView.dispImgSelBar;
			jpgViewSettings.save(this);
			// fit_page_ofs shows or hides the thumbnail row according to the new setting.
			fit_page_ofs();
			disp_menu();
			break;

		case R.id.ExifView:
			Intent intent = new Intent(this, ExifActivity.class);
			// A file is passed by its uri under "FNAME"; a content picture is passed under the
			// lowercase "uri" key.
			if(currentFile!=null)
				intent.putExtra("FNAME", currentFile.uri());
			else
				intent.putExtra("uri", uri.toString());
			startActivity(intent);
			break;

		case R.id.ShowFileName:
			SettingsJpgView.dispFileName=!SettingsJpgView.dispFileName;
			jpgViewSettings.save(this);
			Util.set_vi(textViewFileName, SettingsJpgView.dispFileName);
			disp_menu();
			break;

		case R.id.Gallery:
			VideoPlayActivity.start_gallery(this);
			break;

		case R.id.EditFile:
			open_editor();
			break;

		case R.id.RenameFile:
			if(uri!=null)
				break;
			// The callback receives the renamed file; the list is rebuilt so it holds the new
			// name.
			Util.showRenameDialog(this, currentFile, f -> {
				currentFile=f;
				disp_tv_fname();
				if(flist !=null)
					rebuild_flist();
			});
			break;

		case R.id.DeleteFile:
			if(uri!=null)
				break;
			del_file();
			break;

		case R.id.ShareFile:
			// In uri mode the received uri itself is shared.
			share_file(this, "image/jpeg", uri==null ? currentFile.Uri() : uri);
			break;

        case R.id.Print:
			PrintHelper photoPrinter = new PrintHelper(this);
			photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			// The decoded bitmap on screen is printed, scaled to fit; without one nothing is
			// printed.
			Bitmap bitmap = touchImageView.get_bmp();
			if(bitmap==null)
				break;
			String name=uri!=null ? uri.toString() : currentFile.getName();
			photoPrinter.printBitmap(name, bitmap);
			break;
		}
		// Every item, handled or not, also goes to the superclass.
		return super.onOptionsItemSelected(item);
	}

	static void open_editor(Activity activity, String dname_filepath, String fname)
	{
		Intent intent = new Intent(activity, JpgEditActivity.class);
		// The editor starts in a new task that replaces the current one; its static acedit_f is
		// cleared first.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(FNAME, fname);
		intent.putExtra(DIR, dname_filepath);
		JpgEditActivity.acedit_f=null;
		activity.startActivity(intent);
	}

	void open_editor()
	{
		String dir, fname;
		if(uri==null){
			// In file mode the editor gets the file and folder as uri strings.
			fname = currentFile.uri();
			dir = currentFile.getParentFile().uri();
			open_editor(this, dir, fname);
			return;
		}

		// a content uri is copied to a dated file first, then edited
		DIF parentDocument=Settings.df;
		// The copy goes into the folder held in Settings.df, and dfuri is handed to the editor as
		// the folder.
		dir = Settings.dfuri;

		String filename;
		fname=uri.toString();
		// Only the last path component of the provider's display name is kept; a null name is
		// appended as the text "null" after the yyyyMMdd_HHmmss stamp.
		filename=ExifActivity.getFileName(this, uri);
		if(filename!=null)
			filename=new File(filename).getName();
		logDebug("uri "+fname);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		fname=format.format(new Date())+filename;

		OutputStream outputStream;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(getContentResolver().openInputStream(uri));
			outputStream=DF.open_write(this, parentDocument, fname);
			if(outputStream==null){
				Util.msg(this, "cannot write to "+fname);
				return;
			}
			bos = new BufferedOutputStream(outputStream);
			byte []data=new byte[1024];

			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			int numread= bis.read(data);
			while(numread != -1){
				bos.write(data, 0, numread);
				numread= bis.read(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Util.msg(this, "cannot write to "+fname+" "+e.getMessage());
			return;
		} finally {
			try {
				if (bis != null) bis.close();
				if (bos != null) bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A file-backed folder gets an absolute path; otherwise the bare name is passed with the
		// folder uri.
		if(parentDocument.fi!=null)
			fname=parentDocument.fi.getAbsolutePath()+"/"+fname;

		open_editor(this, dir, fname);
	}

	static Uri File2Uri(DIF file)
	{
		return file.Uri();
	}

	static void share_file(Activity activity, String mimetype, Uri fileUri)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// The receiving app is granted read access to the uri; a failure to start the chooser is
		// reported as a message instead of being thrown.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		intent.setType(mimetype);
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.title_share)));
		}
		catch(Exception e) {
			Util.msg(activity, R.string.TurnOffFastaccess);
		}
	}

	static void share_file(Activity activity, String mimetype, DIF file)
	{
		share_file(activity, mimetype, file.Uri());
	}
	
	void no_file()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		// Its only button finishes the activity.
		builder.setMessage(R.string.Nofiles).setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}

	void set_imageViewChessGrid()
	{
        Bitmap bitmap = touchImageView.get_bmp();
		if(imageViewChessGrid !=null)
			Util.set_vi(imageViewChessGrid, bitmap!=null && bitmap.hasAlpha());
	}

	void disp_img0()
	{
		if(currentFile.no_f())
			finish();
		// Time and size are recorded for the change check in onResume; the old bitmap is recycled
		// before the new one is loaded.
		fmodtime =currentFile.lastModified();
		fsize=currentFile.length();
		recycle_bitmap(touchImageView);
		set_tiv_fname();
		set_imageViewChessGrid();
		disp_tv_fname();
	}

	void disp_img() {
		if(flist ==null || flist.length==0)
			return;
		// Clearing the flag makes the next pan rebuild the overview from the new picture; an index
		// past the end wraps to 0.
		panning_bitmap_exist=false;
		if(current_index >= flist.length)
			current_index =0;
		currentFile = flist[current_index];
		disp_img0();
	}

	/**
	 * Set once the list comes from the caller's selection; rebuild_flist then rereads the extras
	 * instead of scanning the folder.
	 */
	boolean use_sel;

	void rebuild_flist()
	{
		if(uri!=null)
			return;

		if(use_sel) {
			get_selections();
			return;
		}
		// Clearing flist makes build_flist scan the folder again.
		flist =null;
		build_flist();

		if(flist==null || flist.length==0)
			return;

		if(current_index >= flist.length)
			current_index =0;
	}

	boolean get_selections()
	{
		Bundle extras = getIntent().getExtras();
		// seldirs and selfiles are parallel arrays indexed together. Files that no longer exist
		// are dropped, and the survivor at current_index (the first one at the start) becomes
		// current.
		String seldirs[] = extras.getStringArray(SELECTIONSD);
		String selfiles[] = extras.getStringArray(SELECTIONSF);
		// Without selected files it returns false and onCreate falls back to the FNAME extra.
		if(selfiles==null || selfiles.length<=0)
			return false;

		use_sel =true;
		ArrayList<DIF> tmplist = new ArrayList<>();
		flist = new DIF[selfiles.length];
		for(int i=0;i<selfiles.length;i++){
			DIF f=new DIF(this, seldirs[i], selfiles[i]);
			if(f.exists())
				tmplist.add(f);
		}
		if(tmplist.size()==0)
			return false;
		flist = new DIF[tmplist.size()];
		flist = tmplist.toArray(flist);

		if(current_index >= flist.length)
			current_index =0;
		currentFile =flist[current_index];
		return true;
	}
		
	void build_flist() {
		if(uri!=null)
			return;
		// Built only when flist is null, so it is lazy; the scan includes subfolders when the
		// gallery setting asks for it.
		if(flist==null && dir!=null) {
			flist = _flist.get_flist_img(dir, false, SettingsGallery.showSubfolders);
			if(flist==null)
				return;
			current_index = -1;
			if(currentFile !=null) {
				for (int i = 0; i < flist.length; i++) {
					if (flist[i].eq(currentFile)) {
						current_index=i;
						fit_page_ofs();
						break;
					}
				}
			}
			// If currentFile is not in the list, the first file becomes current.
			if(current_index <0 && flist.length>0) {
				current_index=0;
				currentFile =flist[0];
			}
		}
	}

	void del_file()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(R.string.SureToDelete).setPositiveButton(android.R.string.yes,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The list is built if needed so the deleted file can be taken out of it.
					if(flist==null) {
						build_flist();
					}
					final DIF f = currentFile;
					// DF.add is given the file and the file is deleted off the UI thread; clearing
					// thread afterwards tells onBackPressed that no delete is running.
					thread = new Thread(() -> {
						DF.add(JpgViewActivity.this, f);
						f.delete();
						thread = null;
						if(finish_now)
							do_finish();
					});
					thread.start();

					//remove the deleted file from list
					int size = flist.length -1;
					DIF tmplist[]=new DIF[size];
					int k=0;
					for(int i=0; i<flist.length; i++)
						if(!flist[i].eq(currentFile)) {
							tmplist[k++] = flist[i];
							if (k==size)
								break;
						}
					// With no file left the viewer closes.
					if(k==0 || flist==null )
						finish();
					else {
						flist = tmplist;
						// Deleting the last entry moves the index to the new last entry.
						if (current_index >= flist.length)
							current_index = flist.length - 1;

						fit_page_ofs();
						disp_img();
					}
				}
			}).setNegativeButton(android.R.string.no,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			}).show();
	}

	public void onClickScreen(View v)
	{
		switch(v.getId())
		{
			case R.id.imageViewMenuOverflow:
				GalleryActivity.openOptionsMenu(this);
				break;
			case R.id.imageViewPrev:
				// Prev, next and trash do nothing in uri mode.
				if(uri==null)
					prevFile();
				break;
			case R.id.imageViewNext:
				if(uri==null)
					nextFile();
				break;
			case R.id.imageViewTrash:
				if(uri==null)
					del_file();
				break;
		}
	}

	void set_tiv_fname()
	{
        touchImageView.setImageFilePath(this, currentFile, SettingsJpgView.maxPix);
	}

	@Override
	public void prevFile() {
		build_flist();
		if (flist == null) {
			no_file();
			return;
		}
		// Steps back with wraparound: index 0 of 5 files gives (0-1+5)%5 = 4.
		current_index = (current_index - 1 + flist.length) % flist.length;
		fit_page_ofs();
		disp_img();
	}

	@Override
	public void nextFile() {
		build_flist();
		if (flist ==null) {
			no_file();
			return;
		}
		// Steps on with wraparound: index 4 of 5 files gives 0.
		current_index = (current_index + 1) % flist.length;
		fit_page_ofs();
		disp_img();
	}

	static void start_pic_view(Activity activity, DIF file)
	{
		Intent intent = new Intent(activity, JpgViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Only FNAME is passed, so onCreate reads a null DIR extra.
		intent.putExtra(JpgViewActivity.FNAME, file.uri());
		activity.startActivity(intent);
	}
	
	Handler handler_pan = new Handler();
	RunnablePan runnable_pan;

	class RunnablePan implements Runnable{
		/**
		 * lt and rb are the visible part's corners as fractions 0 to 1 of the picture.
		 */
		PointF lt, rb;

		RunnablePan(PointF _lt, PointF _rb)
		{
			lt=_lt; rb=_rb;
		}

		@Override
		public void run() {
			if(imageViewPanning==null)
				return;
			int scrWidth = imageViewPanning.getWidth();
			int scrHeight = imageViewPanning.getHeight();
			// Fractions are scaled to the overview view: lt (0.25, 0.5) and rb (0.75, 1.0) on
			// 200x150 give a 100x75 frame at margins 50, 75.
			int width = Math.round((rb.x-lt.x)*scrWidth);
			int height = Math.round((rb.y-lt.y)*scrHeight);
			FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(width, height);
			fp.setMargins(Math.round(lt.x*scrWidth), Math.round(lt.y*scrHeight), 0, 0);
			llPanning.setLayoutParams(fp);
			llPanning.setVisibility(View.VISIBLE);
			// Cleared after running so cancel_pan finds nothing pending.
			runnable_pan=null;
		}
	}
	
	void cancel_pan()
	{
		if(runnable_pan==null)
			return;
		handler_pan.removeCallbacks(runnable_pan);
		runnable_pan=null;
	}
	
	@Override
	public void panning(PointF topLeft, PointF bottmRight) {
		if(imageViewPanning==null)
			return;
		// With the whole picture visible (within 1% on each edge), the overview and its frame are
		// hidden.
		if(topLeft.x<0.01 && topLeft.y<0.01 && bottmRight.x>0.99 && bottmRight.y>0.99)
		{
			cancel_pan();
			imageViewPanning.setVisibility(View.GONE);
			llPanning.setVisibility(View.GONE);
			return;
		}

		// A pending update is removed before a new one is posted 200 ms later, so a quick run of
		// pan events draws only the last frame.
		cancel_pan();
		scale_panning_bitmap();
		imageViewPanning.setVisibility(View.VISIBLE);
		runnable_pan = new RunnablePan(topLeft, bottmRight);
		handler_pan.postDelayed(runnable_pan, 200);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Check that the event came from a pointing device.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_SCROLL:
					// Process the scroll wheel movement...
					float value=event.getAxisValue(MotionEvent.AXIS_VSCROLL);
					// Negative vertical scroll zooms out; positive or zero zooms in.
					if(value<0)
						touchImageView.zoomOut();
					else
						touchImageView.zoomIn();
					return true;
			}
		}
		return super.onGenericMotionEvent(event);
	}
	
	@Override
	public void showMenu() {
		GalleryActivity.openOptionsMenu(this);
	}

	public boolean checkPermissionReadStorage(int reqcode) {
		// Returns true when the permission is missing and a request was sent, false when it is
		// already granted; the system may ask for a rationale, shown as a message first.
		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				Util.msg(this, R.string.NeedStoragePermission);
			}
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
					reqcode);
			return true;
		}
		return false;
	}

	public boolean checkPermissionReadStorage()
	{
		return checkPermissionReadStorage(MY_PERMISSIONS_REQUEST_READ_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Other request codes are ignored.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_STORAGE:
			{
				// Granted or not, the picture is shown. A denied or cancelled request (empty
				// result arrays) is not asked again, which a "don't ask again" denial would answer
				// at once without end; the sender's grant on the uri may still let it be read.
				disp_uri();
				return;
			}
		}
	}

}
