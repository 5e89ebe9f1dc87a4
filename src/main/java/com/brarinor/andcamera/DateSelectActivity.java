/*
 * Lets the user pick a file by the day it was last modified, through year, month and day columns.
 * onCreate takes the file list for Settings.df from Flist.get_flist_all, reduces modification
 * times to local midnights, and records the days, the first file of each day and the years.
 * disp_selection rebuilds the month labels and day-cell table for the selected year and month, and
 * tapping a year or month label changes the selection and redraws. Tapping a day cell hands that
 * file and its directory back as the activity result.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class DateSelectActivity extends Activity {
  static String PATH = "path";
  static String DIR = "dir";
  Handler handler = new Handler();
  int selected_year, selected_month;
  LinearLayout llMonth, llDay, llYear, llYearMonth;
  ScrollView scrollViewDay,scrollViewYear, scrollViewMonth;
  TableLayout tableDay;
  int cellW, cellH;
  int spacing = 1;
  DF df;
  Settings settings;
  Flist flist = new Flist();

  DIF dir;
  DIF[] files;
  long alldates[];
  int alldates_idx[], alldatesN;
  int[] years = new int[20];
  int yearsN;

  boolean is_xxhdpi;
  int selected_color = Color.rgb(255, 255, 0), normal_color = Color.rgb(255, 255, 255);
  int colN = 3;

  SettingsGallery gal_settings;

  /**
   * Truncates a timestamp to local midnight by formatting year, month and day with a T000000 time
   * and parsing that back; Time months run from 0, hence the +1.
   */
  static long get_midnight(long dt) {
      Time t = new Time(Time.getCurrentTimezone());
      t.set(dt);
      Time tm = new Time(Time.getCurrentTimezone());
      tm.parse(String.format("%d%02d%02dT000000", t.year, t.month + 1, t. monthDay));
      tm.normalize(false);
      return tm.toMillis(false);
  }
  int get_year(long dt) {
      Time t = new Time(Time.getCurrentTimezone());
      t.set(dt);
      return t.year;
  }
  int get_month(long dt) {
      Time t = new Time(Time.getCurrentTimezone());
      t.set(dt);
      return t.month;
  }
  Time get_time(long dt) {
      Time t = new Time(Time.getCurrentTimezone());
      t.set(dt);
      return t;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.date_select);
    settings = new Settings(this);
    is_xxhdpi = GalleryActivity.get_xxhdpi(this);
    llYear = findViewById(R.id.llYear);
    llMonth = findViewById(R.id.llMonth);
    llYearMonth = findViewById(R.id.llYearMonth);
    tableDay = findViewById(R.id.TableLayoutDay);
    scrollViewYear = findViewById(R.id.scrollViewYear);
    scrollViewMonth = findViewById(R.id.scrollViewMonth);
    scrollViewDay = findViewById(R.id.scrollViewDay);
    cellW = cellH = Util.dp2px(this, 89);
    // If Util.dp2px gives 267 for 89 and 90 for 30, a screen with get_screen_size x of 1080 gets
    // (1080 + 1 - 90) / 267 = 3 columns.
    colN = (GalleryActivity.get_screen_size(this).x +
        spacing - Util.dp2px(this, 30)) / cellW; // - textview of month
    dir = Settings.df;
    files = flist.get_flist_all(dir, false, true);
    alldates_idx = new int[files.length];
    alldates = new long[files.length];
    alldatesN = 0;
    // collect distinct days and years
    long old_mille = 0;
    int old_year = 0;
    // Only a day equal to the one just before it is skipped, so each day is recorded once only
    // when same-day files are adjacent in the list; alldates_idx keeps the index of the first file
    // seen for each day, and that file fills the day's cell. Years are collected the same way.
    for(int i=0; i<files.length; i++) {
      long mille = get_midnight(files[i].lastModified());
      if(mille == old_mille) {
        continue;
      }
      old_mille  = mille;
      alldates[alldatesN] = mille;
      alldates_idx[alldatesN++] = i;
      int y = get_year(mille);
      if(y != old_year) {
        old_year = y;
        years[yearsN++] = y;
      }
    }

    // Labels show the year minus 2000, so a year of 2000 + n shows as n, and the click handler
    // adds 2000 back.
    for(int y=yearsN-1; y>=0; y--) {
        TextView tv = new TextView(this);
        tv.setText(Integer.toString(years[y] - 2000));
        tv.setTextSize(40);
        llYear.addView(tv);
        // on-click
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                clear_selection(tv); // normal_color;
                int y = Integer.parseInt(tv.getText().toString()) + 2000;
                selected_year = y;

                // とりあえずその年の月を設定する
                for(int i=alldatesN-1; i>=0; i--) {
                  long l = alldates[i];
                  if(get_year(l) != y) continue;
                  selected_month = get_month(l);
                }
                disp_selection(tv);
            }
        });
    }
    {
      long l = 0;
      // With no files nothing is selected or drawn and the scroll runnable is never posted.
      if(alldates.length==0) {
        return;
      }
      l = alldates[0];
      Time t = get_time(l);
      selected_year = t.year;
      selected_month = t.month;
    }
    disp_selection(null);

    Runnable r = new Runnable() {
        @Override
        public  void run() {
          scrollViewYear.fullScroll(View.FOCUS_DOWN);
          scrollViewMonth.fullScroll(View.FOCUS_DOWN);
          scrollViewDay.fullScroll(View.FOCUS_DOWN);
          return;
        }
      };
      // Posted with a delay rather than run now, so the scrolling happens after this creation pass
      // has added the labels and cells.
      handler.postDelayed(r, 50);
  }
  @Override
  protected void onResume() {
      super.onResume();
      df = new DF(this);
      dir = Settings.df;
  }
  void clear_selection(TextView tv) {
      tv.setTextColor(normal_color);
  }
  void disp_selection(TextView tv) {
    disp_selection(selected_year, selected_month);
  }
  /**
   * Rebuilds the month column and day table from scratch; year labels are only recoloured, the
   * chosen year highlighted and the rest grey.
   */
  void disp_selection(int y, int m) {
    // clear old data
    llMonth.removeAllViews();
    tableDay.removeAllViews();

    TableLayout.LayoutParams tableRowParams =
            new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, cellH);
    TableRow.LayoutParams trlp = new TableRow.LayoutParams(cellW, cellH);
    if(true) {
      String sy = Integer.toString(y-2000);
      for(int i=0; i< llYear.getChildCount(); i++) {
        TextView tv = (TextView) llYear.getChildAt(i);
        if(tv.getText().equals(sy)) {
          tv.setTextColor(selected_color);
        } else {
          tv.setTextColor(Color.rgb(200, 200, 200));
        }
      }
    }

    // "y" year data:
    int old_month = -1;
    TableRow tableRow = null;
    // Walks days from last to first; a month label is added whenever the month differs from the
    // previous day's, giving one label per run of equal months in year y.
    for (int i = alldatesN -1; i>=0; i--) {
      long l = alldates[i];
      Time t = get_time(l);
      if (t.year != y) {
        continue;
      }
      int file_idx = alldates_idx[i];
      if (t.month == m) {
        // A new row starts when there is none yet or the current one already holds colN cells;
        // with colN 3 the fourth cell opens a second row.
        if(tableRow == null || tableRow.getChildCount() == colN ) {
          tableRow = new TableRow(this);
          tableRow.setLayoutParams(tableRowParams);
          tableDay.addView(tableRow);
        }
      }
      // month
      if(t.month != old_month) {
        old_month = t.month;
        TextView tv = new TextView(this);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER);
        // A copy per label so each click handler keeps its own month.
        int tmonth = t.month;
        tv.setText(Integer.toString(t.month + 1));
        tv.setTextSize(40);
        llMonth.addView(tv);
        // on-click
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                clear_selection(tv); // normal_color;
                selected_month = tmonth;
                disp_selection(tv);
            }
        });
        if(t.month == m) {
          tv.setTextColor(selected_color);
        }
      }

      if(t.month != m) {
        continue;
      }

      TableRow.LayoutParams trlp_cp = new TableRow.LayoutParams(trlp.width, trlp.height);
      int ii = tableRow.getChildCount();
      int jj = tableDay.getChildCount();
      // Only cells after the first in a row get a left gap and only rows after the first get a top
      // gap, leaving spacing pixels between neighbours.
      trlp_cp.setMargins(ii>0?spacing:0,jj>0?spacing:0, 0,0);

        FrameLayoutCellDay fcd = FrameLayoutCellDay.new_FrameLayoutCellDay(this, t.monthDay,
                files[file_idx],
                file_idx, is_xxhdpi, cellW, cellH);
      fcd.setLayoutParams(trlp_cp);
      tableRow.addView(fcd);
      ImageView iv_cddy = fcd.get_iv();
      iv_cddy.setMaxHeight(cellH);
      iv_cddy.setMaxWidth(cellW);
      if(GalleryActivity.is_video_file(files[file_idx].getName())) {
        fcd.get_video().setVisibility(View.VISIBLE);
      }
    }
  }
  /**
   * Puts the tapped cell's entry and its parent directory, as URI strings, under PATH and DIR on
   * the intent that started this activity, then finishes with RESULT_OK.
   */
  public void onClickCellDay(View v) {
    FrameLayoutCellDay fcd = (FrameLayoutCellDay) v;
    Intent intent = getIntent();
    intent.putExtra(PATH, fcd.f.uri());
    intent.putExtra(DIR, fcd.f.getParentFile().uri());
    setResult(RESULT_OK, intent);
    finish();
  }
}
