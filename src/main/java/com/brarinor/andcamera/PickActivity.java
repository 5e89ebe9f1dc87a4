/*
 * Shows the media files of one directory as a paged grid of thumbnails and hands the tapped image
 * back to the calling activity. onCreate picks the directory from saved state or Settings.df,
 * set_dir lists its files and records its modification time, init_cellWH sizes the grid from the
 * screen, and disp_page builds one page. Thumbnails are loaded on worker threads that a semaphore
 * limits to the CPU count. page_ofs, the index of the first file on the page, is shared by paging,
 * back navigation, result handling and saved state. Long-press starts multi-selection held in
 * sel_set, which survives redraws and recreation.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

public class PickActivity extends Activity {
  /**
   * Selected files, matched by the set semantics of DIF; each redraw reads it to set every cell's
   * checkbox.
   */
  HashSet<DIF> sel_set = new HashSet<DIF>();
  
  boolean is_sel(DIF dif)
  {
    return sel_set.contains(dif);
  }
  
  void add_sel(DIF dif)
  {
    sel_set.add(dif);
  }
  
  void del_sel(DIF dif)
  {
    sel_set.remove(dif);
  }
  
  Flist _flist = new Flist();
  /**
   * Asks GalleryActivity for the directory's modification time with a second argument of 0;
   * onResume compares it with dir_mod_time to spot changes.
   */
  long get_rec_mod_time()
  {
    return GalleryActivity.get_rec_mod_time_sub(dir, 0);
  }
  
  static Point get_screen_size(Activity act)
  {
    Point size_pt = new Point();
    act.getWindowManager().getDefaultDisplay().getSize(size_pt);
    return size_pt;
  }
  
  long dir_mod_time;
  /**
   * Stores the modification time before listing, then lists only image media, with subfolders when
   * the gallery setting allows them.
   */
  DIF[] mod_get_flist()
  {
    dir_mod_time = get_rec_mod_time();
    return _flist.get_flist(dir, Flist.img_medias, SettingsGallery.showSubfolders);
  }
  
  DIF[] files;

  DIF dir;
  
  /**
   * A null argument leaves dir and files unchanged, so a directory with no parent in onBackPressed
   * is a no-op here.
   */
  void set_dir(DIF dif)
  {
    if (dif == null) return;
    dir = dif;
    files = mod_get_flist();
  }
  
  int spacing = 1;
  
  /**
   * Static so the static get_file_bitmap can size thumbnails; the 128 values last only until
   * init_cellWH runs.
   */
  static int cellW=128, cellH=128;
  int cellN, rowN, colN;
  boolean is_xxhdpi;
  int page_ofs;
  /**
   * Adding spacing to the screen size covers the first column and row, which get no margin.
   * Example: cells of 267 px on a 1080x1920 screen give colN = 1081/268 = 4, rowN = 1921/268 = 7
   * and cellN = 28.
   */
  void init_cellWH()
  {
    cellW = cellH = Util.dp2px(this, SettingsGallery.large_thumbnail ? 115 : 89);
    
    Point size_pt = get_screen_size(this); 
    colN = (size_pt.x + spacing) / (cellW + spacing);
    rowN = (size_pt.y + spacing) / (cellH + spacing);
    cellN = rowN * colN;
  }
  
  /**
   * True only for exactly the xxhdpi density bucket, not for higher densities.
   */
  static boolean get_xxhdpi(Activity act)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int densityDpi = metrics.densityDpi;
    return densityDpi == DisplayMetrics.DENSITY_XXHIGH;
  }
  
  final String FIRST_DIR = "first_dir";
  
  Handler handler = new Handler();
  Handler handler_page = new Handler();
  View top;
  LinearLayout LeftBar, RightBar;
  boolean video_only, folder_only;
  int PAGE_FLING_DIST;
  
  Intent mResultIntent;
  
  Dialog dialog_del;
  
  void get_dir()
  {
    page_ofs = 0;
 
    dir = Settings.df;
  }
  
  boolean in_selection;
  boolean editor;
  final static String Editor = "editor"; 
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
 
    // Built up front and filled in by start_pic_view when an image is chosen.
    mResultIntent = new Intent(getPackageName() + ".ACTION_RETURN_FILE");
    
    // Leaving now without picking returns RESULT_CANCELED.
    setResult(RESULT_CANCELED, null);
    
    is_xxhdpi = get_xxhdpi(this);
    
    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      editor = bundle.getBoolean(Editor);
    }
    settings = new Settings(this);
    
    setContentView(R.layout.pick_activity);
    
    if (savedInstanceState != null)
    {
      SettingsGallery.large_thumbnail = savedInstanceState.getBoolean(LargeThumbnail);
      
      page_ofs = savedInstanceState.getInt(PAGE_OFS);
      dir = new DIF(this, savedInstanceState.getString(DIR));
      
      first_dir = new DIF(this, savedInstanceState.getString(FIRST_DIR));
    }
    else
      get_dir();
    
    // first_dir is the top of navigation; onBackPressed never climbs above it.
    if (first_dir == null)
      first_dir = dir;
    
    set_dir(this.dir);
    
    // Restored offset may point past a list that has shrunk since it was saved.
    if (page_ofs >= files.length)
      page_ofs = 0;

    top = findViewById(R.id.top);
    table = findViewById(R.id.table);
    LeftBar = findViewById(R.id.LeftBar);
    RightBar = findViewById(R.id.RightBar);
    textViewPage = findViewById(R.id.textViewPage);
    
    PAGE_FLING_DIST = Util.dp2px(this, 20);
    
    // Must run before disp_page, which divides by cellN.
    init_cellWH();
    
    // Long-press on the page indicator jumps back to the first page.
    textViewPage.setOnLongClickListener(new View.OnLongClickListener(){
      @Override
      public boolean onLongClick(View v) {
        page_ofs = 0;
        disp_page();
        return true;
      }
      
    });
    
    mDetector = new GestureDetector(this, new MyGestureListener());
    // Returns false so views still get their own click and long-click events after the gesture
    // detector sees the touch.
    otl = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        mDetector.onTouchEvent(event);
        return false;
      }      
    };
    top.setOnTouchListener(otl);
    
    table.setOnTouchListener(otl);
    
    // Shows an overflow icon on devices that have no hardware menu key.
    if (!ViewConfiguration.get(this).hasPermanentMenuKey())
    {
      ImageView imgV = findViewById(R.id.imageViewMenuOverflow);
      imgV.setVisibility(View.VISIBLE);
    }
    
    disp_page();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    recycle_all();
  }
  
  View.OnTouchListener otl;
  
  @Override
  protected void onResume() {
    super.onResume();
 
    // Captures the current time now and compares it a second later with the time taken by the last
    // listing; the list reloads only when they differ.
    final long mtime = get_rec_mod_time();
    
    handler.postDelayed(new Runnable(){

      @Override
      public void run() {
        if (mtime != dir_mod_time)
          refresh_list();
      }
      
    }, 1000);
    
    disp_page_no();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_VOLUME_UP:
      page_plus();
      return true;
    case KeyEvent.KEYCODE_VOLUME_DOWN:
      page_minus();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_VOLUME_UP:
    case KeyEvent.KEYCODE_VOLUME_DOWN:
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  Settings settings;
  
  static GalleryActivity.Get_file_bitmap_ret get_file_bitmap( Activity act, DIF dif, boolean is_xxhdpi)
  {
    return GalleryActivity.get_file_bitmap(act, dif, is_xxhdpi, cellW, cellH);
  }    
  
  void no_file()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.Nofiles)
    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    })
    .show();
  }
  
  /**
   * Every row child is cast to FrameLayoutFile, so the table must hold only such cells; each is
   * recycled before the rows are removed.
   */
  void recycle_all()
  {
    for (int i=0; i<table.getChildCount(); i++)
    {
      TableRow row = (TableRow)table.getChildAt(i);
      for (int j=0; j<row.getChildCount(); j++)
      {
        FrameLayoutFile vfile = (FrameLayoutFile)row.getChildAt(j);
        vfile.recycle();
      }
      row.removeAllViews();
    }
    table.removeAllViews();
  }

  int pageN;
  TextView textViewPage;
  Runnable runnable_page;
  
  /**
   * Cancels any pending hide so the five-second timer restarts. Example: page_ofs 28, cellN 28,
   * pageN 3 gives "← 2/3 →", with arrows only where earlier or later pages exist.
   */
  void disp_page_no()
  {
    if (runnable_page != null)
    {
      handler_page.removeCallbacks(runnable_page);
      runnable_page = null;
    }
    
    int pageNo = page_ofs / cellN + 1;
    String s = pageNo + "/" + pageN;
    if (page_ofs > 0)
      s = "\u2190 " + s;
    if (pageNo < pageN)
      s += " \u2192";
    
    textViewPage.setText(s);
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

  /**
   * Recognised only by file-name suffix.
   */
  static boolean is_acedit(DIF dif)
  {
    return dif.getName().endsWith(".acedit2");
  }
  
  private Semaphore cpu_available;
  TableLayout table;
  static final int JPG_VIEW = 1;
  static final int DATE_SELECT = 2;
  
  /**
   * Runs in two passes over the same slice of files: first loading bitmaps in parallel, then
   * building the rows. pageN rounds up: 30 files with cellN 28 give 2 pages.
   */
  void disp_page()
  {
    recycle_all();
    
    int length = files==null ? 0 : files.length;
    
    pageN = (length + cellN - 1) / cellN;
    
    int nthreads = Runtime.getRuntime().availableProcessors();
    
    // With no files the table stays empty and only the dialog shows.
    if (length == 0)
    {
      no_file();
      return;
    }
    
    disp_page_no();
    
    // Indexed by grid cell, so each loader thread writes its own slot.
    final Bitmap[][] bmarr = new Bitmap[rowN][colN];
    final boolean[][] is_video_arr = new boolean[rowN][colN];
    final boolean[][] needRecycle = new boolean[rowN][colN];
    
    int ofs0 = page_ofs;
    
    // load the thumbnails of this page in parallel, at most one thread per CPU
    cpu_available = new Semaphore(nthreads, true);
    for (int i=0; i<rowN; i++)
    {
      for (int j=0; j<colN; j++)
      {
        // Only ends this row; later rows also break at once, because page_ofs does not go back.
        if (page_ofs >= files.length) break;
        
        final int _i = i;
        final int _j = j;
        
        final DIF f = files[page_ofs++];

        // These get no loader, so their slot keeps a null bitmap and a false video flag, but pass
        // two still makes a cell for them.
        if (is_acedit(f)) continue;
        
        try {
          // Blocks while nthreads loaders are running.
          cpu_available.acquire();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            GalleryActivity.Get_file_bitmap_ret bmret = get_file_bitmap(PickActivity.this, f, is_xxhdpi);

            is_video_arr[_i][_j] = bmret.is_video;
            bmarr[_i][_j] = bmret.bm;
            needRecycle[_i][_j] = bmret.recycle;
            
            cpu_available.release();
          }            
        };
        
        new Thread(runnable).start();
      }
    }
    
    // wait until all loader threads are done
    try {
      // Taking every permit succeeds only after every loader has released its own, so all slots
      // are filled and their writes are visible here.
      cpu_available.acquire(nthreads);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    
    // Rewinds so pass two walks the same files as pass one.
    page_ofs = ofs0;
    
    TableLayout.LayoutParams params1= new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, cellH);
    TableRow.LayoutParams params2 = new TableRow.LayoutParams(cellW, cellH);
    
    for (int i=0; i<rowN; i++)
    {
      TableRow row = new TableRow(this);
      table.addView(row);
      row.setLayoutParams(params1);
      
      for (int j=0; j<colN; j++)
      {
        // Checked in the same order as pass one, so cell (i,j) gets the bitmap loaded for it.
        if (page_ofs >= files.length) break;
        
        final DIF f = files[page_ofs++];          
        Bitmap bm = bmarr[i][j];
        
        byte ftype;
        
        if (is_video_arr[i][j])
          ftype = FrameLayoutFile.Video;
        else if (f.isDirectory())
          ftype = FrameLayoutFile.Folder;
        else
          ftype = FrameLayoutFile.Photo;
        
        final FrameLayoutFile file = FrameLayoutFile.new_FrameLayoutFile(this, f, ftype, bm, needRecycle[i][j]);
        ImageView ivbm = file.get_ivbm();
        ivbm.setMaxHeight(cellH);
        ivbm.setMaxWidth(cellW);
        
        file.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            FrameLayoutFile file = (FrameLayoutFile)v;
            final DIF f = file.f;
            // In selection mode a tap toggles the file's membership and checkbox instead of
            // opening it.
            if (in_selection)
            {
              boolean f_selected = !is_sel(f);
              if (f_selected)
                PickActivity.this.add_sel(f);
              else
                PickActivity.this.del_sel(f);
              file.show_hide_checkbox(f_selected);
              return;
            }
            
            if (is_acedit(file.f))
            {
              Intent intent = new Intent(PickActivity.this, JpgEditActivity.class);
              intent.putExtra("ACNAME", f.Uri().toString());
              startActivityForResult(intent, JPG_VIEW);
            }
            else if (file.ftype == FrameLayoutFile.Video)
            {
              VideoPlayActivity.start_video_play(PickActivity.this, f);
            }
            else if (file.f.isDirectory())
            {
              // Entering a subfolder clears folder_only; onBackPressed sets it again on reaching
              // first_dir.
              folder_only = false;
              reload_dir(f);
            }
            else
              start_pic_view(f);
          }          
        });
        file.setOnTouchListener(otl);
        file.setClickable(true);

        // Selection survives paging and reloads because each new cell reads sel_set.
        file.show_hide_checkbox(is_sel(f));
        
        // Margins only before cells that are not first in their row or column, matching the
        // spacing allowed for in init_cellWH.
        params2.setMargins( 
            j > 0 ? spacing : 0, i > 0 ? spacing : 0, 
                0, 0);
        file.setLayoutParams(params2);      
        row.addView(file);
        
        // Long-press turns on selection mode and always selects, never deselects.
        file.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            FrameLayoutFile file = (FrameLayoutFile)v;
            in_selection = true;
            if (is_sel(file.f) == false)
              PickActivity.this.add_sel(file.f);
            file.show_hide_checkbox(true);

            return true;
          }
        });
      }
    }
    
    // Keeps page_ofs as the first index of the shown page rather than the index after it.
    page_ofs = ofs0;
  }
  
  /**
   * Compares references, not paths, and returns -1 when the object is not in files.
   */
  int findex(DIF dif)
  {
    for (int i=0; i<files.length; i++)
      if (files[i] == dif)
        return i;
    
    return -1;
  }
  
  DIF first_dir;
  /**
   * Selected files are saved as URI strings, since DIF objects cannot go into the bundle.
   */
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    
    savedInstanceState.putInt(PAGE_OFS, page_ofs);
    savedInstanceState.putBoolean(LargeThumbnail, SettingsGallery.large_thumbnail);
    savedInstanceState.putString(DIR, dir.uri());
    savedInstanceState.putString(FIRST_DIR, first_dir.uri());
    
    if (has_selection())
    {
      List<String> arrayList = new ArrayList<String>();
      for (DIF dif : sel_set)
      {
        arrayList.add(dif.Uri().toString());
      }
      
      String[] sarr = new String[arrayList.size()];
      for (int i=0; i<arrayList.size(); i++)
        sarr[i] = arrayList.get(i);
      
      savedInstanceState.putStringArray(SELECTED, sarr);
    }
  }

  final String SELECTED = "selected";
  final String PAGE_OFS = "page_ofs";
  final String LargeThumbnail = "LargeThumbnail";
  final String DIR = "dir";
  Handler handler_bar = new Handler();

  /**
   * Runs after onCreate, so files is already loaded; only saved URIs still in the current list are
   * selected again before the page is redrawn.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    
    if (savedInstanceState == null) return;
    
    String[] sarr = savedInstanceState.getStringArray(SELECTED);
    
    if (sarr == null) return;

    for (DIF dif : files)
    {
      boolean b = Arrays.asList(sarr).contains(dif.Uri().toString());
      if (b)
      {
        in_selection = true;
        add_sel(dif);
      }
    }
    
    disp_page();
  }
  
  /**
   * Back first clears any selection, then climbs one folder toward first_dir, and finishes only
   * when already at first_dir.
   */
  @Override
  public void onBackPressed() {
    if (has_selection())
    {
      clear_selection();
      in_selection = false;
      return;
    }
    
    if (first_dir != null && !first_dir.eq(dir))
    {
      // set_dir already reloads files; refresh_list lists again, clamps the offset and redraws.
      set_dir(dir.getParentFile());
      if (first_dir.eq(dir))
        folder_only = true;
  
      refresh_list();
      return;
    }
    
    super.onBackPressed();
    
  }
  
  boolean has_selection()
  {
    return sel_set.size() > 0;
  }
  
  void clear_selection()
  {
    sel_set.clear();
    
    for (int i=0; i<table.getChildCount(); i++)
    {
      TableRow row = (TableRow)table.getChildAt(i);
      for (int j=0; j<row.getChildCount(); j++)
      {
        FrameLayoutFile vfile = (FrameLayoutFile)row.getChildAt(j);
        vfile.show_hide_checkbox(false);
      }
    }
  }
  
  /**
   * Keeps the offset inside the new list. Example: 10 files, cellN 28 and page_ofs 28 give 10 - 28
   * = -18, which clamps to 0. The result need not be a multiple of cellN.
   */
  void refresh_list()
  {
    files = mod_get_flist();
    
    if (page_ofs >= files.length)
      page_ofs = files.length - cellN;
    
    if (page_ofs < 0) page_ofs = 0;
    
    disp_page();
  }
  
  /**
   * Drops the selection and leaves selection mode before reloading.
   */
  void redisp_list()
  {
    sel_set.clear();
    in_selection = false;
    refresh_list();
  }

  class MyRunnable implements Runnable {
    LinearLayout bar;
    
    MyRunnable(LinearLayout bar)
    {
      this.bar = bar;
    }
    
    @Override
    public void run() {
      bar.setVisibility(View.GONE);
    }
    
  }
  
  /**
   * Shows the edge bar and hides it a second later, marking that no further page exists in that
   * direction.
   */
  void disp_bar(LinearLayout bar)
  {
    MyRunnable runable = new MyRunnable(bar);
    handler_bar.postDelayed(runable, 1000);
    bar.setVisibility(View.VISIBLE);
  }
  
  void page_minus()
  {
    // On the first page nothing is redrawn; only the left bar flashes.
    if (page_ofs == 0)
    {
      disp_bar(LeftBar);
      return;
    }
    
    page_ofs -= cellN;
    if (page_ofs < 0)
      page_ofs = 0;
    
    disp_page();
  }

  void page_plus()
  {
    // Moves only when the next page has a file. Example: 30 files, cellN 28: from 0 to 28; from
    // 28, 56 < 30 fails, so the right bar flashes.
    if (page_ofs + cellN < files.length)
    {
      page_ofs += cellN;

      disp_page();
    }
    else
    {
      disp_bar(RightBar);
    }
  }

  private GestureDetector mDetector;

  public void onClickScreen(View v)
  {
    int id = v.getId();
    switch (id)
    {
      default:
        break;
    }
  }
  
  /**
   * Returns the file's URI with read permission and the MIME type reported by the content
   * resolver, then closes this activity.
   */
  void start_pic_view(DIF dif)
  {
    Uri uri = dif.Uri();
    
    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

    mResultIntent.addFlags(flags);

    String type = getContentResolver().getType(uri);
    mResultIntent.setDataAndType(uri, type);
    
    setResult(RESULT_OK, mResultIntent);

    finish();
  }

  /**
   * Starts the new directory at its first page.
   */
  void reload_dir(DIF dif)
  {
    page_ofs = 0;

    set_dir(dif);

    disp_page();
  }
  
  class MyGestureListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
      // A horizontal move of more than 20 dp decides the direction; a move to the right calls
      // page_plus and a move to the left calls page_minus.
      if (e2.getX() > e1.getX() + PAGE_FLING_DIST) 
        page_plus();
      else if (e2.getX() < e1.getX() - PAGE_FLING_DIST)
        page_minus();
      return true;
    }
 
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode)
    {
    case DATE_SELECT:
      if (resultCode == RESULT_OK)
      {
        // Finds the file whose URI string matches the returned path and starts the page at that
        // index, or at 0 when it is not found; the index is not rounded to a page boundary.
        String pstr = data.getStringExtra(DateSelectActivity.PATH);
        String dstr = data.getStringExtra(DateSelectActivity.DIR);
        int i;
        for (i=0; i<files.length; i++)
          if (files[i].uri().equals(pstr))
            break;
        page_ofs = (i==files.length) ? 0 : i;
        disp_page();
      }
      break;
      
    // Reloads from Settings.df whatever the result code, and starts at the first page.
    case CHANGE_FOLDER:
      get_dir();
      set_dir(dir);
      page_ofs = 0;
      disp_page();
      break;
    }
  }
  
  static final int FOLDER_SELECT = 3;
  static final int CHANGE_FOLDER = 4;


}
