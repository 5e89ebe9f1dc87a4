/*
 * A folder-picker activity that starts at the external storage root. It shows quick-jump buttons,
 * a breadcrumb of the current path, and that folder's subfolders plus up to eleven media
 * thumbnails. Tapping a subfolder or a quick-jump button calls dispCurrentFolder, which redraws
 * the view and sets current_dir. OK returns current_dir's absolute path in the RDIR extra with
 * RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class GalleryFolderActivity extends Activity{
	static String RDIR = "rdir";
	LinearLayout llHistory;
	LinearLayout llSelect;
	LinearLayout llCurrentFolder;
	HorizontalScrollView horizontalScrollViewCurrentFolder;
	File current_dir;
	ArrayList<String> hist = new ArrayList<>();
	/**
	 * Builds the breadcrumb by walking up the parent folders and inserting each at index 0, so the
	 * root ends up leftmost. For example, /storage/emulated/0 becomes "/", "storage", "emulated",
	 * "0". The breadcrumb buttons have empty click handlers.
	 */
	void dispCurrentFolder(File cp){
		current_dir=cp;
		llCurrentFolder.removeAllViews();
		while(cp!=null){
			Button b = new Button(this);
			b.setOnClickListener(n->{});
			String n= cp.getName();
			if(n.equals("")) n="/";
			b.setText(n);
			llCurrentFolder.addView(b, 0);
			cp = cp.getParentFile();//file.getName() returns "" if root
		}

		llSelect.removeAllViews();
		File[] ffa = current_dir.listFiles();
		// An unlistable folder leaves the listing empty and skips the scroll to the end of the
		// breadcrumb.
		if(ffa == null) return;
		
			Arrays.sort(ffa, new Comparator<File>() {//directories first, then decreasing time
				@Override
				public int compare(File f1, File f2) {
					if(f1.isDirectory() && !f2.isDirectory()) return -1;
					if(!f1.isDirectory() && f2.isDirectory()) return +1;
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				}
			});

		// Because the test is pic_cnt<=10, up to eleven thumbnails are shown. Files that fail to
		// decode are skipped without being counted, and folders are never capped.
		int pic_cnt=0;
		for(File f: ffa ){
			String name = f.getName();
			boolean isDir = f.isDirectory();
			if(name.charAt(0)=='.') continue;
		    if(!isDir && !Flist.is_media_file(name)) continue;
		    if(isDir){
		    	TextView tv_newdir = new_tv(24);
		    	llSelect.addView(tv_newdir);
		    	name = "["+name+"]";
		    	tv_newdir.setOnClickListener(n->{ dispCurrentFolder(f); });
		    	tv_newdir.setText(name);
		    }else if(pic_cnt<=10){
		    	DIF fe = new DIF(f);
				int size_px=Util.dp2px(this, 60);
				GalleryActivity.Get_file_bitmap_ret fbit = GalleryActivity.get_file_bitmap(this, fe, false, size_px, size_px);
				if(fbit==null || fbit.bm==null) continue;
		    	ImageView iv = new ImageView(this);
		    	iv.setImageBitmap(fbit.bm);
		    	iv.setLayoutParams(new LinearLayout.LayoutParams(size_px, size_px));
		    	llSelect.addView(iv);
		    	++pic_cnt;
		    }
		}
		// Posted so the scroll runs after layout, keeping the deepest breadcrumb entry in view.
		horizontalScrollViewCurrentFolder.post(new Runnable() {
	        @Override
	        public void run() {
	                horizontalScrollViewCurrentFolder.fullScroll(View.FOCUS_RIGHT);
	        }
		});
	}
	Button new_button(int tsizeSp){
		Button button=new Button(this);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsizeSp);
		button.setTransformationMethod(null);
	    return button;
	}
	TextView new_tv(int tSizeSp){
		TextView tv = new TextView(this);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tSizeSp);
		return tv;
	}
	static ArrayList<String> get_list(String str){ return str2list(str); }
	/**
	 * Splits on tabs, so "a\tb" gives [a, b]; String.split drops trailing empty strings.
	 */
	static ArrayList<String> str2list(String str){
		String[] saa = str.split("\t");
		ArrayList<String> ra = new ArrayList<>();
		Collections.addAll(ra, saa);
		return ra;
	}
	Settings settings;
    @Override
    protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		settings=new Settings(this);
		
		setContentView(R.layout.gallery_folder_activity);
		llHistory=findViewById(R.id.llHistory);
		llCurrentFolder=findViewById(R.id.llCurrentFolder);
		llSelect=findViewById(R.id.llSelect);
		horizontalScrollViewCurrentFolder = findViewById(R.id.horizontalScrollViewCurrentFolder);
		File path = Environment.getExternalStorageDirectory();
		dispCurrentFolder(path);
		String dir = path.getPath();
		// Paths relative to the storage root; each is offered only if it exists.
		String[] default_vars = new String[]{"Pictures/Screenshots", "Pictures/LINE", "Download", "DCIM" };
		hist.add(path.getAbsolutePath());
		for(String s : default_vars){
			File fs = new File(dir,s);
			if(fs.exists())
				hist.add(fs.getAbsolutePath());
		}
		String[] sd_paths = Util.get_sd_path();
		for(String s : sd_paths)
			hist.add(s);
		
		for(String s : hist){
			Button bh = new_button(20);
			// Long paths are shown as ".." plus their last 27 characters; a 40-character path
			// shows characters 13 to 39.
			bh.setText(s.length()>27 ? ".."+s.substring(s.length()-27) : s);
			llHistory.addView(bh);
			bh.setOnClickListener(n->{ dispCurrentFolder(new File(s)); });
		}
    }
    
    /**
     * Returns the launching intent with the chosen path added, then closes the activity.
     */
    void set_res_ok(String f){
        Intent intent = getIntent();
		intent.putExtra(RDIR, f);
		setResult(RESULT_OK, intent);
		finish();
    }
    
    public void onClick(View v){
    	switch(v.getId()){
    		case R.id.buttonCancel:
    			setResult(RESULT_CANCELED);
    			finish();
    			break;
			case R.id.buttonOK:
				// current_dir is never null here, because onCreate sets it through
				// dispCurrentFolder.
				set_res_ok(current_dir.getAbsolutePath());
    			break;
    			
    	}
    	
    }
    
    
}
