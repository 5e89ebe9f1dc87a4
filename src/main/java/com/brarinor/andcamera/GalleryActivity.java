/*
 * Shows the files of one folder as a paged grid of thumbnail cells and lets the user open, select,
 * delete, share, rename and filter them. set_dir builds the file list on a background thread and
 * then calls disp_page on the UI thread. disp_page decodes the thumbnails for one page, page_ofs
 * through page_ofs+cellN-1, in parallel threads capped by a semaphore, then fills the TableLayout
 * with one FrameLayoutFile per file. Selections live in sel_set and survive page rebuilds, because
 * each new cell reads its checkbox state from that set. The folder, page offset, thumbnail size
 * and selection are saved to the instance state and restored once the list has loaded again.
 */
package com.brarinor.andcamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class GalleryActivity extends Activity {
 SettingsGallery gal_settings;

 Settings settings;

 DF df;

 /**
  * Holds the files the user has selected, across all pages. disp_page rebuilds every cell, so a
  * cell's checkbox is set again from this set, not kept in the view.
  */
 HashSet<DIF> sel_set = new HashSet<DIF>();

 Flist flist = new Flist();
 /**
  * page_ofs is the index into files of the first cell on the current page, and pageN is the page
  * count computed by disp_page.
  */
 int page_ofs;
 int pageN;

 /**
  * cellW and cellH are in pixels and are replaced by init_cellWH. colN, rowN and cellN are derived
  * from the screen size, and cellN is also the paging step. spacing is the pixel gap between
  * cells.
  */
 int cellW = 128;
 int cellH = 128;
 int colN;
 int rowN;
 int cellN;
 int spacing = 1;

 /**
  * While true, a tap toggles a cell's selection instead of opening the file. A long click sets it,
  * and leaving selection mode clears it.
  */
 boolean in_selection;

 /**
  * Fits the bitmap inside maxWidth×maxHeight and keeps its aspect ratio. For example, 4000×3000
  * into 128×128 gives ratio 0.75, and since 1 is not less than 0.75 the width binds, giving
  * 128×96. A 3000×4000 portrait image has ratio 1.33, so the height binds and gives 96×128. The
  * input bitmap is recycled, so callers must use only the returned one.
  */
 static Bitmap scaleAspectRatio(Bitmap bitmap, int maxWidth, int maxHeight) {
  if (bitmap == null) return null;
  float nw, nh;
  float ratio = (float)bitmap.getHeight() / bitmap.getWidth();
  if ((float)maxHeight / maxWidth < ratio) {
   nh = maxHeight;
   nw = nh / ratio;
  } else {
   nw = maxWidth;
   nh = ratio * nw;
  }
  Bitmap bm = Bitmap.createScaledBitmap(bitmap, (int)nw, (int)nh, false);
  bitmap.recycle();
  return bm;
 }

 /**
  * Only the three plain rotation tags map to an angle. Every other orientation value, including
  * mirrored ones, gives 0, and the bitmap comes back unchanged. When a rotated copy is made, the
  * source bitmap is recycled.
  */
 static Bitmap rotate_exif(Bitmap bitmap, ExifInterface exif) {
  if (bitmap == null) {
   return null;
  } else if (exif == null) {
   return bitmap;
  } else {
   int orientation = exif.getAttributeInt(
    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
   int rotationAngle = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
    (orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
    (orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0));
   if (rotationAngle != 0) {
    Bitmap ret = ImageStamp.rotate_(bitmap, rotationAngle);
    bitmap.recycle();
    bitmap = ret;
   }
  }
  return bitmap;
 }

 /**
  * Result of one thumbnail decode. is_video is set for audio files as well, so they get the Video
  * cell type. recycle is set only when a non-null bitmap came from the JPEG, PNG/BMP or video
  * branch. The audio and folder icons leave it false.
  */
 static class Get_file_bitmap_ret {
  Bitmap bm;
  boolean is_video;
  boolean recycle;
 }

 // highres : decode with a larger pixel limit
 static Get_file_bitmap_ret get_file_bitmap(Activity act, DIF f,
 boolean highres, int cellW, int cellH) {
  String fpath = f.getName();
  Get_file_bitmap_ret ret = new Get_file_bitmap_ret();
  if (fpath == null) return ret;
  // The extension checks run on this lowercased copy, so ".JPG" and ".jpg" are treated alike.
  // Locale.ENGLISH keeps the lowercasing independent of the device language.
  String fpath_l = fpath.toLowerCase(Locale.ENGLISH);
  if (fpath_l.endsWith(".jpg")) {
   // For a JPEG, the small thumbnail embedded in the EXIF data is used when present, which avoids
   // decoding the full image. That thumbnail is not scaled to the cell, only rotated by the
   // orientation tag. ImageView max sizes limit it later.
   ExifInterface exif = DF.getExif(act, f);
   if ((exif == null) || !exif.hasThumbnail()) {
    // With no embedded thumbnail, the image is decoded with a pixel limit of 300000 for highres or
    // 100000 otherwise, and then fitted to the cell.
    Bitmap bm1 = TouchImageView.get_bitmap(act, f, false, highres ? 300000 : 100000);
    if (bm1 != null)
     ret.bm = scaleAspectRatio(bm1, cellW, cellH);
   } else {
    byte[] thumbnail = exif.getThumbnail();
    Bitmap bm = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
    ret.bm = rotate_exif(bm, exif);
   }
   if (ret.bm != null)
    ret.recycle = true;
  } else if (fpath_l.endsWith(".png") || fpath_l.endsWith(".bmp")) {
   Bitmap bm1 = TouchImageView.get_bitmap(act, f, false, highres ? 300000 : 100000);
   if (bm1 != null)
    ret.bm = scaleAspectRatio(bm1, cellW, cellH);
   if (ret.bm !=  null)
    ret.recycle = true;
  } else if (is_video_file(fpath_l)) {
   // A source that cannot be opened returns an empty result: null bitmap and is_video still false,
   // so the cell is typed as Photo or Folder.
   MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
   try {
    mediaMetadataRetriever.setDataSource(act, f.Uri());
   } catch(Exception e) {
    return ret;
   }
   // When Util.is_android81() holds, the frame near 1000 µs is scaled straight to 128×128, taking
   // the next sync frame. Otherwise the closest frame is taken and fitted to the cell. If that
   // throws, the system play icon is used.
   if (Util.is_android81()) {
    ret.bm = mediaMetadataRetriever.getScaledFrameAtTime(1000,
      MediaMetadataRetriever.OPTION_NEXT_SYNC, 128, 128);
   } else {
    try {
     Bitmap bm1 = mediaMetadataRetriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST);
     ret.bm = scaleAspectRatio(bm1, cellW, cellH);
    } catch(Exception e) {
     ret.bm = BitmapFactory.decodeResource(act.getResources(), android.R.drawable.ic_media_play);
    }
   }
   // Errors from release are ignored, so the thumbnail result is still returned.
   try {
    mediaMetadataRetriever.release();
   } catch(Exception e) {
   }
   ret.is_video = true;
   if (ret.bm != null)
    ret.recycle = true;
  } else if (is_audio_file(fpath_l)) {
   ret.bm = BitmapFactory.decodeResource(act.getResources(), android.R.drawable.presence_audio_online);
   ret.is_video = true;
  } else if (f.isDirectory())
   ret.bm = BitmapFactory.decodeResource(act.getResources(),
     R.drawable.folder);
  return ret;
 }

 /**
  * Called when the list is empty or could not be read. The page label shows 0/0.
  */
 void no_file() {
  Util.msg(this, R.string.Nofiles);
  textViewPage.setText("0/0");
 }

 /**
  * The full list for the current folder, not just one page. It is replaced by set_dir's loader
  * thread and by refresh_list.
  */
 DIF[] files; // displayed files
 /**
  * Created again by each disp_page with one permit per processor, so at most that many thumbnail
  * threads decode at once.
  */
 private Semaphore cpu_available;

 /**
  * Frees every cell's bitmap and detaches all rows. disp_page calls it first so the previous
  * page's thumbnails are released before new ones are decoded. Every row child is a
  * FrameLayoutFile because disp_page adds nothing else.
  */
 void recycle_all() {
  for (int i=0; i<table.getChildCount(); i++) {
   TableRow tr = (TableRow)table.getChildAt(i);
   for (int j=0; j<tr.getChildCount(); j++) {
    FrameLayoutFile cl = (FrameLayoutFile)tr.getChildAt(j);
    cl.recycle();
   }
   tr.removeAllViews();
  }
  table.removeAllViews();
 }

 // runnable to erase textViewPage after 5 sec.
 Runnable runnable_page;
 /**
  * Both this handler and the runnable are created on the main thread, so the hide runs there.
  * Keeping the runnable lets the next call cancel a pending hide.
  */
 Handler handler_page = new Handler();

 // disp page no and start timer to erase
 void disp_page_no() {
  // Cancels the previous timer, so the label stays up for a full 5 seconds after the latest page
  // change.
  if (runnable_page != null) {
   handler_page.removeCallbacks(runnable_page);
   runnable_page = null;
  }
  // For example, with cellN=20 and page_ofs=40 this gives page 3. An offset between 1 and cellN-1,
  // which set by a jump from onActivityResult, is shown as page 2.
  int pg = page_ofs / cellN + 1;
  if (page_ofs > 0 && page_ofs < cellN) pg++;
  String page = pg + "/" + pageN;
  // The arrows show that there are pages before or after this one.
  if (page_ofs > 0) page = "\u2190 " + page;
  if (pg < pageN) page += " \u2192";
  textViewPage.setText(page);
  textViewPage.setVisibility(View.VISIBLE);

  runnable_page = new Runnable() {
   @Override
   public void run() {
    textViewPage.setVisibility(View.GONE);
    runnable_page = null;
   }
  };
  handler_page.postDelayed(runnable_page, 5000);
 }

 // disp page from page_ofs
 void disp_page() {
  // Rebuilds the grid for page_ofs in two passes: parallel thumbnail decoding, then cell creation
  // on the UI thread.
  recycle_all();

  // check disp file count
  int fn = (files == null) ? 0 : files.length;
  // Rounds up. For example, 45 files with cellN=20 gives (45+19)/20 = 3 pages.
  pageN = (fn + cellN - 1) / cellN;

  int ncpu = Runtime.getRuntime().availableProcessors();
  if (fn == 0) {
   no_file();
   return;
  }

  disp_page_no();

  Bitmap[][] bm = new Bitmap[rowN][colN];
  boolean[][] recycle = new boolean[rowN][colN];
  boolean[][] is_video = new boolean[rowN][colN];
  // The fair semaphore starts with ncpu permits. The loop below takes one permit per started
  // thread, so it blocks the UI thread whenever ncpu decodes are already running.
  cpu_available = new Semaphore(ncpu, true);
  // fid walks the list from page_ofs. The inner break stops at the end of the list, and the later
  // rows then add nothing.
  for (int i=0, fid=page_ofs; i<rowN; i++)
   for (int j=0; j<colN; j++) {
    if (fid >= files.length) break;
    DIF f = files[fid++];
    // Drawing files and null-named entries start no decode thread, and their slots keep a null
    // bitmap. fid still advances, so the slots stay aligned with the second pass.
    if (is_acedit(f)) continue;
    final int i_ = i, j_ = j;
    if (f.getName() == null) continue;
    try {
     cpu_available.acquire();
    } catch (InterruptedException e) {
     e.printStackTrace();
    }
    // Each thread writes only its own [i][j] slot, so the three arrays need no lock. Each thread
    // returns its permit when done.
    new Thread(() -> {
     Get_file_bitmap_ret ret = get_file_bitmap(this, f, is_xxhdpi, cellW, cellH);
     is_video[i_][j_] = ret.is_video;
     bm[i_][j_] = ret.bm;
     recycle[i_][j_] = ret.recycle;
     cpu_available.release();
    }).start();
   }
  try {
   // Taking all ncpu permits waits until every started thread has released its permit. Under the
   // java.util.concurrent memory rules, the slot writes are then visible here.
   cpu_available.acquire(ncpu);
  } catch (InterruptedException e) {
   e.printStackTrace();
  }
  TableLayout.LayoutParams param_tr = new TableLayout.LayoutParams(
    TableLayout.LayoutParams.MATCH_PARENT, cellH);
  TableRow.LayoutParams param_cl = new TableRow.LayoutParams(cellW, cellH);
  // This pass walks the same row, column and fid order as the decode pass, so bm[i][j] belongs to
  // the file placed here.
  for (int i=0, fid=page_ofs; i<rowN; i++) {
   TableRow tableRow = new TableRow(this);
   table.addView(tableRow);
   tableRow.setLayoutParams(param_tr);
   for (int j=0; j<colN; j++) {
    if (fid >= files.length) break;
    DIF file = files[fid++];
    Bitmap ico = bm[i][j];
    // Video type comes from the decode result (audio included). Otherwise a directory becomes
    // Folder and anything else becomes Photo.
    FrameLayoutFile cell = FrameLayoutFile.new_FrameLayoutFile(
      this, file, is_video[i][j] ? FrameLayoutFile.Video : (file.isDirectory() ? FrameLayoutFile.Folder : FrameLayoutFile.Photo),
      ico, recycle[i][j]);
    ImageView iv = cell.get_ivbm();
    iv.setMaxHeight(cellH);
    iv.setMaxWidth(cellW);

    cell.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
      FrameLayoutFile cell = (FrameLayoutFile)v;
      DIF file = cell.f;
      // If the file has vanished since the page was built, the list is reloaded instead of acting
      // on it.
      boolean file_exist = cell.f.exists();
      if (!file_exist) {
       refresh_list();
       return;
      }
      // In selection mode a tap toggles membership and the checkbox. The delete, send and rename
      // items follow whether anything is still selected.
      if (in_selection) {
       boolean bSel = !is_sel(cell.f);
       if (bSel)
        add_sel(file);
       else
        del_sel(file);
       cell.show_hide_checkbox(bSel);
       enable_multi_func(has_selection());
       return;
      }
      // Drawing files open in the editor, with their own URI and the parent folder's URI as
      // extras.
      if (is_acedit(cell.f)) {
       Intent intent = new Intent(GalleryActivity.this, JpgEditActivity.class);
       intent.putExtra("ACNAME", file.uri());
       intent.putExtra(GalleryActivity.DIR, file.getParentFile().uri());
       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       startActivityForResult(intent, JPG_VIEW);
       return;
      }

      // Video and audio cells start the player. A folder turns on folder listing and loads that
      // folder from its first page. Anything else goes to start_pic_view, which may return the
      // file to a picking caller.
      if (cell.ftype == FrameLayoutFile.Video)
       VideoPlayActivity.start_video_play(GalleryActivity.this, file);
      else if (cell.f.isDirectory()){
       incFolder = true;
       reload_dir(cell.f);
       return;
      } else
       start_pic_view(file);
     }
    });
    // Touches on cells are also passed to the fling detector, so paging works over the thumbnails.
    // otl returns false, so click and long-click handling still run.
    cell.setOnTouchListener(otl);
    cell.setClickable(true);
    cell.show_hide_checkbox(is_sel(file));
    // Only cells after the first column get a left margin, and only rows after the first get a top
    // margin. That gives n cells n-1 gaps, matching the arithmetic in init_cellWH.
    param_cl.setMargins(j>0?spacing:0, i>0?spacing:0, 0, 0);
    cell.setLayoutParams(param_cl);
    tableRow.addView(cell);
    // A long click turns selection mode on and only ever adds the cell. It returns true so the
    // click listener does not also fire.
    cell.setOnLongClickListener(new View.OnLongClickListener() {
     @Override
     public boolean onLongClick(View v) {
      FrameLayoutFile cell = (FrameLayoutFile)v;
      in_selection = true;
      if (!is_sel(cell.f))
       add_sel(cell.f);
      cell.show_hide_checkbox(true);
      enable_multi_func(true);
      disp_menu_item();
      return true;
     }
    });
   }
  }
 }

 /**
  * A plain suffix match. get_file_bitmap passes an already lowercased name.
  */
 static boolean is_video_file(String fname) {
  for (String m : Flist.video_medias)
   if (fname.endsWith(m))
    return true;
  return false;
 }

 static boolean is_audio_file(String fname) {
  for (String m : Flist.audio_medias)
   if (fname.endsWith(m))
    return true;
  return false;
 }

 static boolean is_audio_video_file(String fname) {
  return is_audio_file(fname) || is_video_file(fname);
 }

 // current dir
 DIF dir;
 // first_dir is restored after screen rotation
 DIF first_dir;

 /**
  * The change fingerprint from get_rec_mod_time, recorded each time mod_get_flist runs. onResume
  * compares it to detect outside changes.
  */
 long dir_mod_time;

 TextView textViewPage;

 // below not saved in savedInstances
 boolean editor;
 boolean pickPic;
 DIF fdir;

 boolean incFolder; // list folders too

 View top;
 TableLayout table;
 LinearLayout LeftBar, RightBar;

 private GestureDetector mDetector;
 /**
  * A horizontal fling longer than PAGE_FLING_DIST pixels pages: rightward calls page_plus and
  * leftward calls page_minus. Shorter flings change nothing, and every fling is reported as
  * consumed.
  */
 class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
   if (e2.getX() > e1.getX() + PAGE_FLING_DIST)
    page_plus();
   else if (e2.getX() < e1.getX() - PAGE_FLING_DIST)
    page_minus();
   else return true;
   return true;
  }
 }

 /**
  * Selects the larger decode pixel limit in get_file_bitmap.
  */
 boolean is_xxhdpi;
 /**
  * Ensures repeated back presses schedule finish only once.
  */
 boolean shutting_down;

 boolean is_sel(DIF f) {
  return sel_set.contains(f);
 }

 void add_sel(DIF file) {
  sel_set.add(file);
 }

 void del_sel(DIF file1) {
  sel_set.remove(file1);
 }

 View.OnTouchListener otl;

 // get recursive modified time up to level
 static long get_rec_mod_time_sub(DIF f, int level) {
  if (f == null) return 0;
  if (level > 2) return 0;
  long tmod = f.lastModified();
  DIF[] flist = f.listFiles();
  if (flist == null) return tmod;
  for (int i=0; i<flist.length; i++) {
   DIF f1 = flist[i];
   // Names starting with '.' are not descended into, but they still count in flist.length below.
   if (f1.getName().charAt(0) == '.')
    continue;
   if (f1.isDirectory())
    tmod += get_rec_mod_time_sub(f1, level+1);
  }
  return tmod + flist.length * 1000000;
 }

 long get_rec_mod_time() {
  return get_rec_mod_time_sub(dir, 0);
 }

 /**
  * The size of the default display in pixels, as reported by Display.getSize. init_cellWH uses it
  * to size the grid.
  */
 static Point get_screen_size(Activity act) {
  Point ret = new Point();
  Display display = act.getWindowManager().getDefaultDisplay();
  display.getSize(ret);
  return ret;
 }

 /**
  * DIR is used as both an intent extra key and a saved-state key. Editor and PickPic are boolean
  * intent extras, and PickPic is also the result key for a picked file.
  */
 static final String DIR = "dir";
 static final String Editor = "editor";
 static final String PickPic = "PickPic";
 final String FIRST_DIR = "first_dir";

 /**
  * Runs the delayed tasks on the main thread: the resume check, selection restore, delayed finish
  * and delete completion.
  */
 Handler handler = new Handler();

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  settings = new Settings(this);
  gal_settings = new SettingsGallery(this);
  df = new DF(this);

  // Settings objects and intent extras come first, because set_dir below already starts reading
  // the folder.
  is_xxhdpi = get_xxhdpi(this);
  Bundle bundle = getIntent().getExtras();
  if (bundle != null) {
   editor = bundle.getBoolean(Editor);
   pickPic = bundle.getBoolean(PickPic);
   String dir1 = bundle.getString(DIR);
   // A folder passed in the intent becomes both the shown folder and the back-navigation top.
   if (dir1 != null)
    first_dir = dir = new DIF(this, dir1);
  }
  bill = new Billing(this);
  incFolder = SettingsGallery.listFolders;

  setContentView(R.layout.gallery);

  // A restored thumbnail size must be set before init_cellWH below computes the grid. A restored
  // folder replaces the intent's folder.
  if (savedInstanceState != null) {	// resume
   SettingsGallery.large_thumbnail = savedInstanceState.getBoolean(LargeThumbnail);

   String d1 = savedInstanceState.getString(DIR);
   if (d1 != null)
    dir = new DIF(this, d1);
   d1 = savedInstanceState.getString(FIRST_DIR);
   if (d1 != null)
    first_dir = new DIF(this, d1);
  } else
   get_dir();

  if (first_dir == null)
   first_dir = dir;
  // The loader's disp_page is posted to the main queue from a background thread, so it runs only
  // after onCreate has assigned table and the other views below.
  set_dir(dir);
  // set_dir starts at the first page; a restored offset is put back and checked once the list is
  // loaded.
  if (savedInstanceState != null)
   page_ofs = savedInstanceState.getInt(PAGE_OFS);

  top = findViewById(R.id.top);
  table = findViewById(R.id.table);
  LeftBar = findViewById(R.id.LeftBar);
  RightBar = findViewById(R.id.RightBar);
  textViewPage = findViewById(R.id.textViewPage);
  // The fling threshold is 20dp, converted once to pixels.
  PAGE_FLING_DIST = Util.dp2px(this, 20);
  init_cellWH();

  // long touch to return to top
  textViewPage.setOnLongClickListener(new View.OnLongClickListener() {
   @Override
   public boolean onLongClick(View v) {
    page_ofs = 0;
    disp_page();
    return true;
   }
  });

  mDetector = new GestureDetector(this, new MyGestureListener());
  otl = new View.OnTouchListener() {
   @Override
    public boolean onTouch(View view, MotionEvent event) {
    mDetector.onTouchEvent(event);
    return false;
   }
  };
  top.setOnTouchListener(otl);
  table.setOnTouchListener(otl);
  // The overflow icon opens the options menu through onClickScreen.
  ImageView iv = findViewById(R.id.imageViewMenuOverflow);
  iv.setVisibility(View.VISIBLE);
 }

 /**
  * Sets the square cell size (115dp large, 89dp small) and how many fit on screen. n cells need
  * n·cell + (n-1)·spacing pixels, hence (screen+spacing)/(cell+spacing). For example, a 267px cell
  * on a 1080px width gives 1081/268 = 4 columns, and on a 2280px height gives 2281/268 = 8 rows,
  * so cellN=32.
  */
 void init_cellWH() {
  cellW = cellH = Util.dp2px(this, SettingsGallery.large_thumbnail ? 115 : 89);

  // compute number of cell to arrange
  Point point = get_screen_size(this);
  colN = (point.x + spacing) / (cellW + spacing);
  rowN = (point.y + spacing) / (cellH + spacing);
  cellN = colN * rowN;
 }

 @Override
 protected void onDestroy() {
  super.onDestroy();
  // Frees the current page's thumbnail bitmaps.
  recycle_all();
 }

 static boolean get_xxhdpi(Activity act) {
  DisplayMetrics dm = new DisplayMetrics();
  Display display = act.getWindowManager().getDefaultDisplay();
  display.getMetrics(dm);
  return dm.densityDpi == DisplayMetrics.DENSITY_XXHIGH;
 }

 Handler handler_bar = new Handler();
 /**
  * Hides the given edge bar. disp_bar shows it and schedules this 1 second later, flashing the bar
  * when paging goes past either end.
  */
 class MyRunnable implements Runnable {
  LinearLayout bar;
  MyRunnable(LinearLayout bar) {
   this.bar = bar;
  }
  @Override
  public void run() {
   bar.setVisibility(View.GONE);
  }
 }

 void disp_bar(LinearLayout bar) {
  MyRunnable runnable_bar = new MyRunnable(bar);
  handler_bar.postDelayed(runnable_bar, 1000);
  bar.setVisibility(View.VISIBLE);
 }

 /**
  * On the first page it only flashes the left bar. Otherwise it moves back one page, clamped at 0.
  * For example, offset 5 with cellN=20 goes to 0.
  */
 void page_minus() {
  if (page_ofs == 0) {
   disp_bar(LeftBar);
   return;
  }
  page_ofs -= cellN;
  if (page_ofs < 0)
   page_ofs = 0;
  disp_page();
 }

 /**
  * Advances only if the next offset is still inside the list. With 45 files and cellN=20 the
  * offsets are 0, 20 and 40, and from 40 it flashes the right bar.
  */
 void page_plus() {
  if (files == null)
   return;
  if (page_ofs+cellN < files.length) {
   page_ofs += cellN;
   disp_page();
  } else
   disp_bar(RightBar);
 }

 static boolean is_acedit(DIF f) {
  String fname = f.getName();
  if (fname == null) return false;
  return fname.endsWith(".acedit2") ||
         fname.endsWith(".acedit");
 }

 /**
  * Records the fingerprint first, then picks the list source in priority order. Editor mode
  * without a search gives drawing files. A search gives a name match. Then come the image, video
  * and PNG filters, and finally everything. set_dir runs it on a background thread and
  * refresh_list runs it on the UI thread.
  */
 DIF[] mod_get_flist() {
  dir_mod_time = get_rec_mod_time();
  if (editor && findFileName == null)
   return flist.get_flist_acedit2(fdir);
  boolean file = fdir.fi != null;
  if (findFileName != null)
   return Flist.get_flist_fname(fdir, findFileName);
  if (SettingsGallery.imgOnly)
   return flist.get_flist_img(fdir, incFolder, file);
  if (SettingsGallery.vidOnly)
   return flist.get_flist_video(fdir, incFolder, file);
  if (SettingsGallery.pngOnly)
   return flist.get_flist_png(fdir, incFolder, file);
  return flist.get_flist_all(fdir, incFolder, file);
 }

 /**
  * Loads a folder asynchronously and starts from the first page. A caller that changes page_ofs
  * after this returns, as onCreate does, has that value checked once the list arrives. An offset
  * past the end restarts at 0.
  */
 void set_dir(DIF dir) {
  if (dir == null) return;
  Util.msg(this, R.string.Loading);
  fdir = this.dir = dir;
  page_ofs = 0;

  Thread thread = new Thread(() -> {
   files = mod_get_flist();
   runOnUiThread(() -> {
    if (files == null || page_ofs >= files.length)
     page_ofs = 0; // restart from zero
    disp_page();
   });
  });
  thread.start();
 }

 /**
  * Falls back to the saved default folder when nothing was passed in.
  */
 void get_dir() {
  page_ofs = 0;
  if (dir == null)
   dir = Settings.df;
 }

 /**
  * Returns early while the storage permission request or folder selection is pending. Otherwise it
  * takes the fingerprint now and, 1000 ms later, compares it with the dir_mod_time stored by the
  * latest list build, reloading on a mismatch.
  */
 @Override
 protected void onResume() {
  super.onResume();

  // check the permission
  boolean err;
  err = checkPermissionWriteStorage();
  if (err) return;
  err = df.need_sel_df();
  if (err) return;

  long tmod = get_rec_mod_time();
  handler.postDelayed(() -> {
   if (tmod != dir_mod_time)
    refresh_list();
  }, 1000);

  disp_page_no();
  check_use();
 }

 /**
  * Volume up and the forward key page forward, and volume down pages back. A back key from a mouse
  * also pages back. Other keys, including back from other sources, get the default handling.
  */
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
  switch (keyCode) {
   case KeyEvent.KEYCODE_VOLUME_UP:
   case KeyEvent.KEYCODE_FORWARD:
    page_plus();
    return true;
   case KeyEvent.KEYCODE_VOLUME_DOWN:
    page_minus();
    return true;
   case KeyEvent.KEYCODE_BACK:
    if (event.getSource() == InputDevice.SOURCE_MOUSE) { // mouse back button
     page_minus();
     return true;
    }
   }
  return super.onKeyDown(keyCode, event);
 }

 @Override
 public boolean onKeyUp(int keyCode, KeyEvent event) {
  // Volume releases are consumed too, matching onKeyDown, so they reach no default handling.
  switch (keyCode) {
   case KeyEvent.KEYCODE_VOLUME_DOWN:
   case KeyEvent.KEYCODE_VOLUME_UP:
    return true;
  }
  return super.onKeyUp(keyCode, event);
 }

 @Override
 protected void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);

  // Saves the page offset, thumbnail size and both folder URIs, plus the selection as a URI string
  // array when anything is selected.
  outState.putInt(PAGE_OFS, page_ofs);

  outState.putBoolean(LargeThumbnail, SettingsGallery.large_thumbnail);

  if (dir != null)
   outState.putString(DIR, dir.uri());
  if (first_dir != null)
   outState.putString(FIRST_DIR, first_dir.uri());

  // save selected files
  if (has_selection()){
   List<String> list = new ArrayList<>();
   for (DIF file : sel_set)
    list.add(file.uri());
   String[] selectArray = new String[list.size()];
   for (int ii=0; ii<list.size(); ii++)
    selectArray[ii] = list.get(ii);
   outState.putStringArray(SELECTED, selectArray);
  }
 }

 final String SELECTED = "selected";
 final String PAGE_OFS = "page_ofs";
 final String LargeThumbnail = "LargeThumbnail";

 /**
  * The list is rebuilt by onCreate's background loader, so restoring selections waits 3000 ms. If
  * files is still null then, the saved selection is dropped. Files are matched by comparing their
  * URI strings with the saved ones.
  */
 @Override
 protected void onRestoreInstanceState(Bundle savedInstanceState) {
  super.onRestoreInstanceState(savedInstanceState);
  if (savedInstanceState == null)
   return;

  // restore selected files
  final String[] selected = savedInstanceState.getStringArray(SELECTED);
  if (selected == null) return;

  handler.postDelayed(() -> {
   if (files == null) return;

   // restore selections
   for (DIF file : files) {
    boolean found = false;
    for (String s : selected)
     if (s.equals(file.Uri().toString())) {
      found = true;
      in_selection = true;
      break;
     }
    if (found)
     add_sel(file);
   }
   disp_page();
  }, 3000);
 }

 /**
  * Back steps out in order: first clear the selection, then leave a name search, then go up one
  * folder. It stops at first_dir or the default folder, and only then finishes.
  */
 @Override
 public void onBackPressed() {
  if (has_selection()) {
   clear_selection();
   in_selection = false;
   return;
  }
  if (findFileName != null) {
   findFileName = null;
   refresh_list();
   return;
  }
  // After set_dir, dir is the parent, so arriving back at first_dir turns folder listing on.
  // refresh_list then reloads at once, and a successful reload keeps the activity open.
  if (dir != null && !first_dir.eq(dir) && !Settings.df.eq(dir)) {
   DIF parent = dir.getParentFile();
   set_dir(parent);
   if (first_dir.equals(dir))
    incFolder = true;
   if (refresh_list())
    return;
  }
  // finish runs 1 second later, and shutting_down keeps further presses from scheduling it again.
  if (!shutting_down) {
   shutting_down = true;
   handler.postDelayed(new Runnable() {
    @Override
    public void run() {
     finish();
    }
   }, 1000);
  }
 }

 /**
  * Request codes for startActivityForResult, dispatched in onActivityResult.
  */
 static final int JPG_VIEW = 1;
 static final int DATE_SELECT = 2;
 static final int FOLDER_SELECT = 3;
 static final int SETTINGS = 4;

 /**
  * The deletion progress dialog. The delete thread's completion callback dismisses it.
  */
 Dialog dialog_del;

 /**
  * Null until onCreateOptionsMenu runs, so every menu helper checks it first.
  */
 Menu gmenu;

 /**
  * set_checked and set_visible ignore ids missing from the menu.
  */
 void set_checked(int id, boolean checked) {
  MenuItem mi = gmenu.findItem(id);
  if (mi == null) return;
  mi.setChecked(checked);
 }

 void set_visible(int id, boolean vis) {
  MenuItem mi = gmenu.findItem(id);
  if (mi == null) return;
  mi.setVisible(vis);
 }

 void dispMenuCheckable() {
  if (gmenu == null) return;
  set_checked(R.id.ListFolders, incFolder);
  set_checked(R.id.VideoOnly, SettingsGallery.vidOnly);
  set_checked(R.id.ImgOnly, SettingsGallery.imgOnly);
  set_checked(R.id.OrdByModDec, flist.orderBy == Flist.orderByTimeDec);
  set_checked(R.id.OrdByModInc, flist.orderBy == Flist.orderByTimeInc);
  set_checked(R.id.OrdByNameDec, flist.orderBy == Flist.orderByNameDec);
  set_checked(R.id.OrdByNameInc, flist.orderBy == Flist.orderByNameInc);
  set_checked(R.id.PngOnly, SettingsGallery.pngOnly);
  set_checked(R.id.FitFull, SettingsGallery.fit_full);
  set_checked(R.id.LargeThumbnail, SettingsGallery.large_thumbnail);
  set_checked(R.id.faccess, Settings.faccess);
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  // Inflate the menu; this adds items to the action bar if it is present.
  getMenuInflater().inflate(R.menu.gallery, menu);
  gmenu = menu;
  // The faccess item is hidden when Util.is_android10() holds.
  set_visible(R.id.faccess, !Util.is_android10());
  disp_menu_item();
  dispMenuCheckable();
  return true;
 }

 /**
  * Delete and send are enabled or disabled, while rename is shown or hidden.
  */
 void enable_multi_func(boolean enable) {
  if (gmenu == null) return;
  MenuItem mi = gmenu.findItem(R.id.DeletePhotos);
  if (mi != null) mi.setEnabled(enable);
  mi = gmenu.findItem(R.id.SendFiles);
  if (mi != null) mi.setEnabled(enable);
  mi = gmenu.findItem(R.id.Rename);
  if (mi != null) mi.setVisible(enable);
 }

 boolean has_selection() {
  return sel_set.size() > 0;
 }

 /**
  * Clears the set and unchecks the visible cells. in_selection is left for the caller to reset.
  */
 void clear_selection() {
  sel_set.clear();
  for (int i=0; i<table.getChildCount(); i++) {
   TableRow tr = (TableRow)table.getChildAt(i);
   for (int j=0; j<tr.getChildCount(); j++) {
    FrameLayoutFile cell = (FrameLayoutFile)tr.getChildAt(j);
    cell.show_hide_checkbox(false);
   }
  }
 }

 /**
  * Items in id_hide are shown only outside editor mode, and items in id_inv only inside it.
  */
 void disp_menu_item() {
  if (gmenu == null) return;
  if (has_selection())
   enable_multi_func(true);
  final int[] id_hide = {R.id.LargeThumbnail, R.id.PageToSelected,
   R.id.FitFull, R.id.GoToDate, R.id.ViewSelections, R.id.CollageSelected,
   R.id.Drawings, R.id.VideoOnly, R.id.ImgOnly};
  for (int id : id_hide) {
   MenuItem mi = gmenu.findItem(id);
   if (mi != null) mi.setVisible(!editor);
  }

  final int[] id_inv = {R.id.NewBlankCanvas, R.id.Photos};
  for (int id : id_inv) {
   MenuItem mi = gmenu.findItem(id);
   if (mi != null) mi.setVisible(editor);
  }
 }

 /**
  * Reloads synchronously on the calling thread. An offset past the end moves back to the last full
  * page window: 45 files, cellN=20 and offset 60 give 25. A negative result becomes 0. Returns
  * false when there is no folder or the list is null.
  */
 boolean refresh_list() {
  if (fdir == null) return false;
  files = mod_get_flist();
  if (files == null) {
   no_file();
   return false;
  }

  // keep page_ofs within the list
  if (page_ofs >= files.length)
   page_ofs = files.length - cellN;
  if (page_ofs < 0)
   page_ofs = 0;
  disp_page();
  return true;
 }

 void reload_dir(DIF file) {
  page_ofs = 0;
  set_dir(file);
 }

 /**
  * Applies the new order, returns to the first page, reloads and saves the setting.
  */
 void set_ord(int ord) {
  flist.set(ord);
  dispMenuCheckable();
  page_ofs = 0;
  refresh_list();
  gal_settings.save(this);
 }

 static void open_url(Activity act, String url) {
  Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  act.startActivity(myIntent);
 }

 /**
  * Opens the app's fixed policy page through open_url.
  */
 static void privacy(Activity activity) {
  String url = "https://app-vendor.example/pv-policy.html";
  open_url(activity, url);
 }

 /**
  * Opens the app's fixed store listing page through open_url.
  */
 static void open_changeLog(Activity activity) {
  String url = "https://play.google.com/store/apps/details?id=com.brarinor.andcamera";
  open_url(activity, url);
 }

 /**
  * Leaves selection mode completely, restores the menu state, and reloads.
  */
 void redisp_list() {
  sel_set.clear();
  in_selection = false;
  disp_menu_item();
  enable_multi_func(false);
  refresh_list();
 }

 /**
  * Shares a fixed store link as plain text, with the subject from a string resource, through a
  * chooser.
  */
 static void shareAndCamera(Activity act) {
  Intent sendIntent = new Intent();
  sendIntent.setAction(Intent.ACTION_SEND);
  sendIntent.setType("text/plain");
  sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
  String text1 = Util.Rstr(act, R.string.ShareAndCamera);
  sendIntent.putExtra(Intent.EXTRA_SUBJECT, text1);
  String url = "https://play.google.com/store/apps/details?id=com.brarinor.andcamera";
  sendIntent.putExtra(Intent.EXTRA_TEXT , url);
  act.startActivity(Intent.createChooser(sendIntent, text1));
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  int id = item.getItemId();
  Intent intent;
  // Every case falls through to the super call at the end unless it returns true early.
  gmenu.close();

  switch (id) {
   case R.id.DeletePhotos:
   {
    // folders must be empty
    DIF[] flist = sel_set.toArray(new DIF[sel_set.size()]);
    // Before confirming, any selected folder that still has entries stops the delete with a
    // message naming it.
    for (int fi=0; fi<flist.length; fi++) {
     DIF f = flist[fi];
     if (f.isDirectory() && f.listFiles().length > 0) {
      String msg = Util.Rstr(this, R.string.FolderNotEmpty);
      msg = String.format(msg, f.getName());
      Util.msg(this, msg);
      return true;
     }
    }
    // After the user confirms, a progress dialog is shown and a worker thread deletes the files
    // one by one. The cancel button interrupts the worker, which stops before starting the next
    // file.
    new AlertDialog.Builder(this)
     .setMessage(Util.Rstr(this, R.string.SureToDelete) + " " +
     sel_set.size() + " " + Util.Rstr(this, R.string.files))
     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {
      LayoutInflater inflater = getLayoutInflater();
      LinearLayout view = (LinearLayout)inflater.inflate(R.layout.galley_deleting, null);
      TextView tv_file = view.findViewById(R.id.textViewFile);
      Thread th = new Thread(() -> {
       for (int fi=0; fi<flist.length; fi++) {
        DIF f = flist[fi];
        String fname = f.getName();
        if (Thread.currentThread().isInterrupted()) return;
        // DF.add is called for each file before that file is deleted.
        DF.add(GalleryActivity.this, f);

        // show current file
        final int fi_ = fi;
        runOnUiThread(() -> tv_file.setText(
         String.format(" %d/%d %s", fi_+1, sel_set.size(), fname)));
        if (f.delete() == false)
         Util.msg(GalleryActivity.this, R.string.DelFailed);
       }
       // After the last file, the dialog is dismissed 300 ms later and redisp_list clears the
       // selection and reloads.
       handler.postDelayed(() -> {
        runOnUiThread(new Runnable() {
         @Override
         public void run() {
          dialog_del.dismiss();
          redisp_list();
         }
        });
       }, 300);
      });
      // The dialog is shown before the thread starts, so dialog_del is already assigned when the
      // completion callback dismisses it.
      AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
      dialog_del = builder
       .setView(view)
       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
          th.interrupt();
         }
        }).show();
      th.start();
     }
    })
    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int whichButton) { }
    }).show();
    break;
   }
   // Toggles between the drawing list and the media list.
   case R.id.Drawings:
   case R.id.Photos:
    editor = !editor;
    dispMenuCheckable();
    redisp_list();
    break;
   case R.id.FitFull:
    SettingsGallery.fit_full = !SettingsGallery.fit_full;
    gal_settings.save(this);
    disp_page(); // reload thumbnails
    break;
   // The chosen folder comes back through onActivityResult as DF_DIR or FACCESS.
   case R.id.Folder:
    df.sel_df();
    break;
   case R.id.Forum:
    JpgEditActivity.open_forum(this);
    break;
   case R.id.GoToDate:
    intent = new Intent(this, DateSelectActivity.class);
    startActivityForResult(intent, DATE_SELECT);
    break;
   case R.id.ImgOnly:
    // The image, video and PNG filters exclude each other. Turning one on clears the other two.
    SettingsGallery.imgOnly = !SettingsGallery.imgOnly;
    if (SettingsGallery.imgOnly) {
     SettingsGallery.vidOnly = false;
     SettingsGallery.pngOnly = false;
    }
    gal_settings.save(this);
    dispMenuCheckable();
    refresh_list();
    break;
   case R.id.LargeThumbnail:
    // The title is set from the value before the flip, so it names the option the next tap would
    // choose. The grid is then recomputed and redrawn.
    item.setTitle(SettingsGallery.large_thumbnail ? R.string.LargeThumbnail : R.string.SmallThumbnail);
    // inverted
    SettingsGallery.large_thumbnail = !SettingsGallery.large_thumbnail;
    gal_settings.save(this);
    init_cellWH();
    disp_page();
    break;
   case R.id.ListFolders:
    SettingsGallery.listFolders = incFolder = !incFolder;
    gal_settings.save(this);
    dispMenuCheckable();
    refresh_list();
    break;
   case R.id.NewBlankCanvas:
    intent = new Intent(this, JpgEditActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("BCANVAS", true);
    intent.putExtra(GalleryActivity.DIR, dir.uri());
    startActivityForResult(intent, JPG_VIEW);
    break;
   case R.id.OrdByModDec:
    set_ord(Flist.orderByTimeDec);
    break;
   case R.id.OrdByModInc:
    set_ord(Flist.orderByTimeInc);
    break;
   case R.id.OrdByNameDec:
    set_ord(Flist.orderByNameDec);
    break;
   case R.id.OrdByNameInc:
    set_ord(Flist.orderByNameInc);
    break;
   // Finds the first checked cell on the current page by counting from page_ofs, then makes it the
   // first cell of the page. For example, with page_ofs 20 and the third cell checked, the offset
   // becomes 22.
   case R.id.PageToSelected:
    int fi = page_ofs;
    for (int i=0; i<table.getChildCount(); i++) {
     TableRow tr = (TableRow)table.getChildAt(i);
     for (int j=0; j<tr.getChildCount(); j++) {
      FrameLayoutFile cell = (FrameLayoutFile)tr.getChildAt(j);
      if (cell.is_selected()) {
       page_ofs = fi;
       disp_page();
       cell = (FrameLayoutFile)((TableRow)table.getChildAt(0)).getChildAt(0);
       cell.show_hide_checkbox(true);
       return true;
      }
      fi++; // count only cells that exist
     }
    }
    break;
   case R.id.PngOnly:
    gal_settings.pngOnly = !gal_settings.pngOnly;
    if (gal_settings.pngOnly) {
     gal_settings.vidOnly = false;
     gal_settings.imgOnly = false;
    }
    gal_settings.save(this);
    dispMenuCheckable();
    refresh_list();
    break;
   case R.id.PrivacyPolicy:
    privacy(this);
    break;
   // Lists the tab-separated recent folders, skipping entries shorter than 5 characters. Each row
   // gets a parent/name label and a 30dp thumbnail of the folder's first image, decoded here on
   // the UI thread.
   case R.id.RecentFolders:
    LayoutInflater inflater = (LayoutInflater)getSystemService(
     Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.gallery_recent_top, null);
    LinearLayout parent_view = view.findViewById(R.id.llTop);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder
      .setView(view)
      .setNegativeButton(android.R.string.cancel,
      (dialog1, which) -> dialog1.dismiss());
    final AlertDialog dialog = builder.create();
    final String[] ss = Settings.recentFolder.split("\t");
    if (ss.length == 0) break;
    for (int gi=0; gi<ss.length; gi++) {
     final String uri = ss[gi];
     if (uri == null || uri.length() < 5) continue;
     DIF dif = new DIF(this, uri);
     String fname = dif.getName();
     DIF parent = dif.getParentFile();
     if (parent != null)
      fname = parent.getName() + "/" + fname;
     if (dif.fi != null)
      fname = "\u26A1" + fname + "\u26A1"; // thunderbolt
     LinearLayout layout = (LinearLayout)inflater.inflate(
      R.layout.gallery_recent_row, null);
     parent_view.addView(layout);
     TextView textViewFolder = layout.findViewById(R.id.textViewFolder);
     ImageView imageViewLatest = layout.findViewById(R.id.imageViewLatest);
     textViewFolder.setText(fname);

     DIF dir = new DIF(this, uri);
     DIF[] files = dir.exists() ? flist.get_flist_img(dir, false, false) : new DIF[0];
     if (files.length > 0) {
      final int size_px = Util.dp2px(this, 30);
      Get_file_bitmap_ret ret = get_file_bitmap(this, files[0], false, size_px, size_px);
      if (ret != null & ret.bm != null)
       imageViewLatest.setImageBitmap(ret.bm);
     }
     // Picking an existing folder makes it the saved default folder, adds it to the recent list
     // and loads it.
     View.OnClickListener click = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
       if (dir.exists()) {
        Settings.dfuri = (uri);
        Settings.df = dir;
        Settings.faccess = dir.fi != null;
        settings.addRecent(Settings.dfuri);
        settings.save();
        set_dir(dir);
        dispMenuCheckable();
        dialog.dismiss();
       } else
        Util.msg(GalleryActivity.this, R.string.CannotOpen);
      }
     };
     textViewFolder.setOnClickListener(click);
     imageViewLatest.setOnClickListener(click);
    }
    dialog.show();
    break;
   case R.id.FindByFileName:
    LayoutInflater layoutInflater = getLayoutInflater();
    final EditText et = (EditText)layoutInflater.inflate(
     R.layout.gallery_find, null);
    new AlertDialog.Builder(this)
     .setTitle(R.string.FileName)
     .setView(et)
     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
       // The search text is lowercased with Locale.US. Empty text cancels the search, otherwise
       // the list is rebuilt from the name match. A back press clears it.
       findFileName = et.getText().toString().toLowerCase(Locale.US);
       if (findFileName.length() == 0) {
        findFileName = null;
        return;
       }
       refresh_list();
      }
     }).setNegativeButton(android.R.string.no, null).show();
    break;
   case R.id.Rename:
    if (sel_set.size() == 0)
     break;
    // Only one file is renamed: the first one the HashSet iterator returns, whose order is not
    // defined. The callback reloads and leaves selection mode.
    DIF f1 = null;
    if (sel_set.size() > 0) {
     Iterator<DIF> it = sel_set.iterator();
     if (it.hasNext())
      f1 = it.next();
    }
    Util.showRenameDialog(this, f1, f1_new -> {
     refresh_list();
     // disable multiple operation
     sel_set.clear();
     in_selection = false;
    });
    break;
   // Selects every file in the list, across all pages, not only the visible ones.
   case R.id.SelectAll:
    if (files == null || files.length == 0)
     break;
    for (DIF f : files)
     add_sel(f);
    disp_page();
    in_selection = true;
    disp_menu_item();
    break;
   case R.id.SendFiles:
    ArrayList<Uri> uris = new ArrayList<>();
    boolean audio_video_only = true; // false if any image file is selected; selects video/* or image/*
    for (DIF f : sel_set) {
     String fname = f.getName();
     if (fname == null) continue;
     if (Flist.is_img_file(fname))
      audio_video_only = false;
     uris.add(f.Uri());
    }
    Intent sendIntent = new Intent();
    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    sendIntent.setType(audio_video_only ? "video/*" : "image/*");
    // If no chooser can be started, a message is shown instead.
    try {
     startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.title_share)));
    } catch(Exception e) {
     Util.msg(this, R.string.TurnOffFastaccess);
    }
    break;
   case R.id.ShareAndCamera:
    shareAndCamera(this);
    break;
   case R.id.ViewSelections:
    start_pic_view_selections();
    break;
   // Unlike the image and PNG filters, this one also clears the selection through redisp_list.
   case R.id.VideoOnly:
    SettingsGallery.vidOnly = !SettingsGallery.vidOnly;
    if (SettingsGallery.vidOnly) {
     SettingsGallery.imgOnly = false;
     SettingsGallery.pngOnly = false;
    }
    gal_settings.save(this);
    dispMenuCheckable();
    redisp_list();
    break;
   case R.id.ChangeLog:
    open_changeLog(this);
    break;
   case R.id.faccess:
    // Turning it on is refused when Util.is_android10() holds. Turning it off is refused when
    // Util.is_android50() is false. In both cases the value is reset and saved.
    Settings.faccess = !Settings.faccess;
    if (Settings.faccess && Util.is_android10()) {
     Settings.faccess = false;
     Util.msg(this, R.string.NotSupportedA10);
     settings.save();
     dispMenuCheckable();
     break;
    }

    if (!Settings.faccess && !Util.is_android50()) {
     Settings.faccess = true;
     Util.msg(this, R.string.A4Must);
     settings.save();
     dispMenuCheckable();
     break;
    }

    String msg = Util.Rstr(this, R.string.faccess) + " " +
      Util.Rstr(this, Settings.faccess ? R.string.Enabled : R.string.Disabled);
    Util.msg(this, msg);
    settings.save();
    dispMenuCheckable();
    break;
   case R.id.CollageSelected:
    // A collage needs at least two selected files.
    if (sel_set.size() < 2) {
     Util.msg(this, R.string.SelectMultiCollage);
     break;
    }
    CollageActivity.start(this, sel_set, dir);
    break;
  }
  return super.onOptionsItemSelected(item);
 }

 /**
  * Opens the viewer with the file's URI and its parent folder's URI. The result returns as
  * JPG_VIEW.
  */
 static void start_pic_view(Activity act, DIF file) {
  Intent intent = new Intent(act, JpgViewActivity.class);
  intent.putExtra("FNAME", file.uri());
  intent.putExtra(DIR, file.getParentFile().uri());
  act.startActivityForResult(intent, JPG_VIEW);
 }

 /**
  * In pick mode, the file's URI is put in the launching intent under PickPic, sent back as
  * RESULT_OK, and the activity finishes.
  */
 void start_pic_view(DIF file) {
  // return the picked file to the caller
  if (pickPic) {
   Intent intent = getIntent();
   intent.putExtra(PickPic, file.uri());
   setResult(RESULT_OK, intent);
   finish();
   return;
  }
  start_pic_view(this, file);
 }

 /**
  * Converts the set to URI strings in the HashSet's iteration order.
  */
 static String[] file_set_arr(HashSet<DIF> set) {
  ArrayList<String> list = new ArrayList<>();
  for (DIF file : set)
   list.add(file.Uri().toString());
  return list.toArray(new String[list.size()]);
 }

 static String[] file_set_arr_d(HashSet<DIF> set) {
  ArrayList<String> list = new ArrayList<>();
  for (DIF file : set)
   list.add(file.Uri().toString());
  return list.toArray(new String[list.size()]);
 }

 /**
  * Viewing selections needs at least two files. Their URI arrays go to the viewer under "self" and
  * "seld".
  */
 void start_pic_view_selections() {
  if (sel_set.size() < 2) {
   Util.msg(this, R.string.SelectMultiView);
   return;
  }
  Intent intent = new Intent(this, JpgViewActivity.class);
  intent.putExtra("self", file_set_arr(sel_set));
  intent.putExtra("seld", file_set_arr_d(sel_set));
  startActivityForResult(intent, JPG_VIEW);
 }

 /**
  * Folder picks restart from the new default folder. Viewer and date results move to the returned
  * file, or to index 0 if it is not found. The page shifts only if that file is off screen. For
  * example, with cellN=20, page_ofs 0 and file_id 33, the offset becomes 33, so the file is the
  * first cell rather than on a page boundary.
  */
 @Override
 protected void onActivityResult(int requestCode, int resultCode,
 Intent intent) {
  switch (requestCode) {
   case DF.DF_DIR:
   case DF.FACCESS:
    df.onActivityResult(requestCode, resultCode, intent);
    first_dir = Settings.df;
    reload_dir(first_dir);
    return;
   case JPG_VIEW:
   case DATE_SELECT:
    if (resultCode != RESULT_OK) break;
    String f1 = intent.getStringExtra(DateSelectActivity.PATH);
    String dir1 = intent.getStringExtra(DateSelectActivity.DIR);
    if (f1 == null) break;
    new DIF(this, dir1);

    // refresh if files is empty
    if (files == null || files.length == 0) {
     refresh_list();
     if (files == null || files.length == 0) break;
    }

    int file_id = 0;
    for (; file_id<files.length; file_id++)
     if (files[file_id].uri().equals(f1)) break;
    if (file_id == files.length) file_id = 0;

    // set page_ofs if display page is not contained
    if (file_id < page_ofs || file_id >= page_ofs + cellN)
     page_ofs = file_id;

    disp_page();
    break;
   // After settings, the view returns to the default folder as the new top.
   case SETTINGS:
    dir = null;
    get_dir();
    first_dir = dir;
    set_dir(first_dir);
    break;
   default:
    return;
  }
 }

 // open the options menu, limiting the screen layout size to large
 static public void openOptionsMenu(Activity activity) {
  activity.openOptionsMenu();
  Configuration config = activity.getResources().getConfiguration();
  int screenSize = config.screenLayout &
    Configuration.SCREENLAYOUT_SIZE_MASK;
  if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
   config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
   activity.openOptionsMenu();
  } else
   activity.openOptionsMenu();
 }

 /**
  * Click handler for the overflow icon.
  */
 public void onClickScreen(View v) {
  int id = v.getId();
  if (id == R.id.imageViewMenuOverflow)
   openOptionsMenu(this);
 }

 final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1000;

 /**
  * Returns true when the permission is missing and a request has been issued, which makes onResume
  * stop. The explanation message appears only when the system says a rationale should be shown.
  */
 public boolean checkPermissionWriteStorage() {
  if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
  != PackageManager.PERMISSION_GRANTED) {
   if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    Util.msg(this, R.string.NeedStorageWritePermission);
   requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
   return true;
  }
  return false;
 }

 final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1001;

 /**
  * The read counterpart. It is used again from onRequestPermissionsResult after a denial.
  */
 public boolean checkPermissionReadStorage() {
  if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
  != PackageManager.PERMISSION_GRANTED) {
   if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
    Util.msg(this, R.string.NeedStorageReadPermission);
   requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
   MY_PERMISSIONS_REQUEST_READ_STORAGE);
   return true;
  }
  return false;
 }

 /**
  * Counts permission results over the activity's life and is never reset. After 10 results,
  * further callbacks are ignored, which ends the cycle of asking again after each denial.
  */
 int depth;
 @Override
 public void onRequestPermissionsResult(int requestCode,
  String permissions[], int[] grantResults) {
  depth++;
  if (depth > 10) return;
  switch (requestCode) {
   case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
     checkPermissionWriteStorage();
    break;
   case MY_PERMISSIONS_REQUEST_READ_STORAGE:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
     refresh_list();
    else
     checkPermissionReadStorage();
    break;
  }
 }

 int PAGE_FLING_DIST;

 /**
  * The lowercased search text. While it is non-null, mod_get_flist lists name matches instead of
  * applying the filters.
  */
 String findFileName; // for searching file by filename

 Billing bill;

 /**
  * In editor mode, when more than 20 drawings are listed and bill.res equals 2, the message is
  * passed to bill.limit_sale.
  */
 void check_use() {
  if (!editor) return;
  if (files == null) return;
  if (files.length > 20 && bill.res == 2) {
   String text = Util.Rstr(this, R.string.YouHaveUsed);
   bill.limit_sale(text);
  }
 }
}
