/*
 * Builds a collage from a set of selected images and hands it to JpgEditActivity for editing.
 * onCreate keeps only the files that still exist, fills the rows-by-columns spinner and restores
 * the collage settings from static fields of SettingsJpgEdit. On OK, onClick sorts the files by
 * name, scales every image by one shared factor to fit a pixel budget, and places them row by row.
 * The resulting bundle of stamps, background colour, selection window and a timestamped file name
 * is passed on in an Intent. Spinner positions and the rcs list are built together, so onClick can
 * read the chosen grid by index.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

public class CollageActivity extends Activity {
	DIF dir;
	Spinner spinnerRowCol;
	Spinner spinnerPixN;
	Spinner spinnerSpacing;
	Spinner spinnerMargin;
	CheckBox checkBoxAscent;
	ColorSel color_sel;
	SettingsJpgEdit settings;
	DIF[] files;
	static String FLIST="flist";
	static String BG_COLOR="bg_color";
	static String ToAcedit2="toAcedit2";
	/**
	 * onCreate reads these back with getStringArray(FLIST) and getString("dir").
	 */
	static void start(Activity act, HashSet<DIF> sel_set, DIF flist_dir) {
		Intent intent=new Intent(act, CollageActivity.class);
		intent.putExtra(FLIST, GalleryActivity.file_set_arr(sel_set));
		intent.putExtra("dir", flist_dir.uri());
		act.startActivity(intent);
	}
	Billing bill;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bill=new Billing(this);
		Bundle bundle=getIntent().getExtras();
		String[] f=bundle.getStringArray(FLIST);
		dir=new DIF(this, bundle.getString("dir"));
		// Files that no longer exist are dropped. If none remain, the method returns before
		// setContentView, so settings is left null.
		if(f!=null && f.length>0) {
			ArrayList<DIF> fl=new ArrayList<DIF>();
			for(int i=0;i<f.length;i++) {
				DIF ff=new DIF(this, f[i]);
				if(ff.exists()) {
					fl.add(ff);
				}
			}
			if(fl.size()==0) {
				return;
			}
			files=fl.toArray(new DIF[fl.size()]);
		}
		settings=new SettingsJpgEdit(this, bill);
		setContentView(R.layout.collage);
		LinearLayout top_layout=findViewById(R.id.top);
		spinnerRowCol=findViewById(R.id.spinnerRowCol);
		spinnerPixN=findViewById(R.id.spinnerPixN);
		spinnerSpacing=findViewById(R.id.spinnerSpacing);
		spinnerMargin=findViewById(R.id.spinnerMargin);
		checkBoxAscent=findViewById(R.id.checkBoxAscent);
		checkBoxAscent.setChecked(true);
		color_sel=new ColorSel(this, JpgEditActivity.REQ_COLOR, false, "collage_bg");
		top_layout.addView(color_sel.top, 5);
		int file_no=files.length;
		String[] row_col=new String[file_no];
		// col is the ceiling of file_no/i, so i rows of col columns always hold every file. With 5
		// files the entries are 1x5, 2x3, 3x2, 4x2 and 5x1.
		for(int i=1;i<=file_no;i++)
		{
			int col=file_no/i;
			if(file_no % i != 0) {
				col=col+1;
			}
			RC rc=new RC();
			rc.r=i;
			rc.c=col;
			rcs.add(rc);
			row_col[i-1]=Integer.toString(i)+"x"+Integer.toString(col);
		}
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, row_col);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRowCol.setAdapter(adapter);
		// Searches downward from index file_no/2 for a grid with no empty cells. With 6 files,
		// index 3 is 4x2 (8 cells), so the search moves on to index 2, which is 3x2 (6 cells) and
		// is selected.
		int i=(file_no)/2;
		for(;i>=0;i--) {
			RC rc=rcs.get(i);
			if(rc.r*rc.c==file_no) {
				break;
			}
		}
		if(i<0) {
			i=0;
		}
		spinnerRowCol.setSelection(i);
		spinnerPixN.setSelection(SettingsJpgEdit.collagePixN);
		Settings.set_spinner_val(this, spinnerSpacing, R.array.CollageSpacing, SettingsJpgEdit.collageSpacing);
		Settings.set_spinner_val(this, spinnerMargin, R.array.CollageSpacing, SettingsJpgEdit.collageMargin);
		color_sel.set_current(SettingsJpgEdit.collageBGcolor);
	}
	ArrayList<RC> rcs=new ArrayList<RC>();
	/**
	 * One grid choice, kept at the same index as its spinner entry.
	 */
	class RC {
		int c;
		int r;
	}
	public void onClick(final View src) {
		switch(src.getId()) {
			case R.id.buttonCancel:
				finish();
				break;
			case R.id.buttonOK: {
				// The checked comparator compares dif2 against dif1, so names sort descending;
				// unchecked sorts them ascending.
				if(checkBoxAscent.isChecked()) {
					Arrays.sort(files, (dif1, dif2)-> {
						return dif2.getName().compareTo(dif1.getName());
					});
				}
				else {
					Arrays.sort(files, Comparator.comparing((dif)-> {
						return dif.getName();
					}));
				}
				int row_col=spinnerRowCol.getSelectedItemPosition();
				// Only the column count drives the layout; rows follow from the number of files.
				int cols=rcs.get(row_col).c;
				int spacing=Settings.get_spinner_val(spinnerSpacing);
				SettingsJpgEdit.collageSpacing=spacing;
				int margin=Settings.get_spinner_val(spinnerMargin);
				SettingsJpgEdit.collageMargin=margin;
				int pix_p=spinnerPixN.getSelectedItemPosition();
				SettingsJpgEdit.collagePixN=pix_p;
				int max_size_sel;
				{
					// The spinner position is clamped to the array. Each entry is read as millions
					// of pixels, so an entry of 4 gives a budget of 4,194,304.
					String[] pix_options=getResources().getStringArray(R.array.editMaxPixNoArr);
					if(pix_p>=pix_options.length)
						pix_p=pix_options.length-1;
					max_size_sel=Integer.parseInt(pix_options[pix_p])*1024*1024;
				}
				double sum_pix=0;
				for(int i=0;i<files.length;i++) {
					DIF f=files[i];
					Rect r=ImageStamp.get_uri_wh(this, f.Uri());
					sum_pix=sum_pix+r.width()*r.height();
				}
				// Area scales with the square of the factor, so the scaled images total about
				// max_size_sel pixels. For a 4,194,304 budget and two 2000x1500 images (6,000,000
				// pixels in all), the factor is about 0.836, giving 1672x1254 each.
				double scale=Math.sqrt(max_size_sel/sum_pix);
				int x=0, y=0;
				int max_x=0;
				Rect r=null;
				int row_high=0;
				MBundlePut g=new MBundlePut();
				y=margin;
				// A new row starts below the tallest image of the previous row, plus spacing
				// (except for the first row), with x reset to the margin. Images in a row share
				// the same top y.
				for(int i=0;i<files.length;i++) {
					int col_idx=i%cols;
					if(col_idx==0) {
						y=y+row_high;
						if(i!=0)
							y=y+spacing;
						x=margin;
						row_high=0;
					}
					Uri u=files[i].Uri();
					r=ImageStamp.get_uri_wh(this, u);
					int wd=(int) (scale*r.width());
					int high=(int) (scale*r.height());
					if(row_high<high)
						row_high=high;
					g.putObj(i, new ImageStamp(null, u.toString(), (byte)0, x, y, wd, high, (short)0, false, false, (short)0, (short)1000, (byte)0), false);
					x=x+wd;
					if(max_x < x) max_x=x;
					// Spacing is added only between columns, so max_x never includes spacing after
					// the last column.
					if(col_idx<cols-1) {
						x=x+spacing;
					}
				}
				// Example: with 2 columns, margin 10, spacing 5, and images of 100x80 and 120x90,
				// x ends at 235 and the row height is 90. That gives "0 0 245 110".
				String sel_win=String.format("0 0 %d %d", max_x+margin, y+row_high+margin);
				SettingsJpgEdit.collageBGcolor=color_sel.get_selected_color();
				g.putInt(BG_COLOR, SettingsJpgEdit.collageBGcolor);
				g.putString(JpgEditActivity._sel_win, sel_win);
				String now= new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				g.putString(ToAcedit2, "collage"+now+".acedit2");
				g.putString(JpgEditActivity.DIR, dir.uri());
				settings.save(this);
				Intent intent=new Intent(this, JpgEditActivity.class);
				// Clears the existing task so the editor starts as its root activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra(JpgEditActivity.DESIGN_BUNDLE, g.s);
				startActivity(intent);
				finish();
				break;
				}
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// REQ_COLOR is the request code given to ColorSel in onCreate.
		if(request==JpgEditActivity.REQ_COLOR && data!=null) {
	        int selected_color=data.getIntExtra(RGBColorActivity.COLOR, 0);
	        if(color_sel!=null) {
	            color_sel.insertColor(selected_color);
	        }
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// settings stays null when onCreate returned early without usable files
		if(settings!=null) {
			settings.stop_check();
		}
	}
}
