/*
 * Lets the user pick a font file from a list of paths kept one per line in configFile, and returns
 * the chosen path to the caller as the FNAME extra with RESULT_OK. reload fills flist from that
 * file, ArrayAdapterItem renders each entry with a TTFView preview, and save writes flist back and
 * then runs ttf_gen. A long press enters select mode, where taps toggle MFile.selected and the
 * delete button removes the marked entries from flist; they stay in configFile until save runs.
 * New fonts come from the system document picker when Util.is_android10() holds, or from a
 * FileDialog otherwise. The options menu rebuilds the list from defaults plus /system/fonts.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class TTFMenuActivity extends Activity {
	ArrayList<MFile> flist=new ArrayList<MFile>();
	File configFile;
	ListView listView;
	boolean select_mode;
	ImageButton imageButtonDel;
	ArrayAdapterItem mAdapter;

	AdapterView.OnItemClickListener oicl;

	static final String FNAME="fname";
	CopyFiles cp;
	JpgEditDef def;
	final int PickFont=100;
	/**
	 * A missing config file leaves flist empty. Lines naming files that no longer exist are
	 * skipped, and an IOException stops reading but keeps the entries already loaded.
	 */
	void reload(){
		flist.clear();
		FileInputStream fis;
		try {
			fis = new FileInputStream(configFile);
		} catch (FileNotFoundException e) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		for (;;) {
			String line;
			try {
				line = reader.readLine();
				if (line==null) {
					break;
				}
				File f=new File(line);
				if(!f.exists()){
					continue;
				}
				if(line.length()>0){
					flist.add(new MFile(line));
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		def=new JpgEditDef(this);
		CopyFiles.ttf_so("jni-ttfview");

		cp=new CopyFiles(this);
		configFile=new File(cp.get_dir_path(),cp.MTTF);
		// flist is filled before the adapter below wraps the same list object, so later edits to
		// flist show up after refresh_listView.
		reload();
		setContentView(R.layout.ttf_menu);

		imageButtonDel=findViewById(R.id.imageButtonDel);
		listView=findViewById(R.id.listView);
        mAdapter= new ArrayAdapterItem(this, flist);
		listView.setAdapter(mAdapter);
		// In select mode a tap toggles the row's selection and updates the delete button;
		// otherwise it returns the tapped path and closes the activity.
		oicl=(AdapterView<?> parent, View view, int position, long id) -> {
			MFile f=flist.get(position);
			String s=f.path;
			if(select_mode) {
				f.selected = !f.selected;
				CheckBox checkBox=view.findViewById(R.id.checkBox);
				checkBox.setChecked(f.selected);
				if(f.selected) {
					JpgEditActivity.set_vi(checkBox, true);
				}
				set_vi_imageButtonDel();
			}else{
				ret_result(s);
			}
		};

		listView.setOnItemClickListener(oicl);

		// Returning true consumes the long press, so the click listener does not also fire for
		// this touch.
		listView.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
			MFile f=flist.get(position);
			f.selected=true;
			enter_select_mode();
			return true;
		});
	}
	/**
	 * The caller reads the chosen path from the FNAME extra.
	 */
	void ret_result(String fname){
		Intent intent= new Intent();
		intent.putExtra(FNAME,fname);
		setResult(RESULT_OK,intent);
		finish();
	}
	/**
	 * invalidateViews makes every row rebuild through getView, which redraws the checkboxes from
	 * each MFile.selected.
	 */
	void enter_select_mode(){
		select_mode=true;
		refresh_listView();
	}
	void clear_select_mode(){
		Iterator<MFile> it=flist.iterator();
		while(it.hasNext()){
			MFile f=it.next();
			f.selected=false;
		}
		select_mode=false;
		refresh_listView();
	}
	boolean has_sel(){
		Iterator<MFile> it=flist.iterator();
		while(it.hasNext()){
			MFile f=it.next();
			if(f.selected){
				return true;
			}
		}
		return false;
	}
	void set_vi_imageButtonDel(){
		JpgEditActivity.set_vi(imageButtonDel,has_sel());
	}
	void refresh_listView(){
		listView.invalidateViews();
	}
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageButtonAdd:
				// The document picker's answer arrives in onActivityResult under PickFont, so this
				// case returns without showing the FileDialog.
				if(Util.is_android10()){
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
		        	intent.setType("*/*");
					if(Util.is_android8()){
						intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,Uri.fromFile(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
					}
					startActivityForResult(intent, PickFont);
		        	return;
				}
				File sp;
				// The dialog starts in the folder of the last used font. Fonts under /system, a
				// null path or a null parent fall back to external storage, and then to the root.
				if(def.fontPath==null||def.fontPath.contains("/system")){
					sp=null;
				}else{
					sp=new File(def.fontPath);
					sp= sp.getParentFile();
				}
				if(sp==null){
					sp=Environment.getExternalStorageDirectory();
				}
				if(sp==null||sp.getAbsolutePath().length()==0){
					sp=new File("/");
				}
				FileDialog fileDialog = new FileDialog(this, sp, Text.FONT_EXT);
		        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
		            public void fileSelected(File file) {
		        		String fname=file.getAbsolutePath();
		        		def.fontPath=fname;
		        		def.save(TTFMenuActivity.this);

		                // A file chosen here is stored as the default font, appended to flist and
		                // saved before it is returned.
		                flist.add(new MFile(fname));
		                save();

		                ret_result(fname);
		            }
		        });
		        fileDialog.showDialog();
				break;
			case R.id.imageButtonDel:
				// Selected entries are gathered first and removed in one call, because removing
				// from flist inside its own iteration would break the iterator.
				ArrayList<MFile> li=new ArrayList<MFile>();
				Iterator<MFile> it=flist.iterator();
				while(it.hasNext()){
					MFile f=it.next();
					if(f.selected){
						li.add(f);
					}
				}
				flist.removeAll(li);
				refresh_listView();
				break;
			case R.id.buttonOK:
				// After saving, control continues into the cancel case, so the activity finishes
				// with RESULT_CANCELED even on OK.
				save();
			case R.id.buttonCancel:
					setResult(RESULT_CANCELED);
					finish();
		}
	}
	/**
	 * Rewrites configFile with one path per line. ttf_gen runs after the write whether or not it
	 * succeeded.
	 */
	void save(){
		try {
			FileOutputStream fos=new FileOutputStream(configFile);
			DataOutputStream dos=new DataOutputStream(fos);
			BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(dos));
			Iterator<MFile> i = flist.iterator();
			while(i.hasNext()){
				MFile f=i.next();
				bw.write(f.path+"\n");
			}
			bw.close();
		} catch (IOException e) {
			Util.msg(this,e);
			e.printStackTrace();
		}
		ttf_gen();
	}
	void ttf_gen(){
		CopyFiles.ttf_so("ttf-gen");
		CopyFiles.ttfgen(new CopyFiles(this).get_dir_path());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ttfmenu, menu);
		return true;
	}
	/**
	 * Exact string comparison of paths, used to avoid adding a system font twice.
	 */
	boolean exist(String s){
		Iterator<MFile> it=flist.iterator();
		while(it.hasNext()){
			MFile f=it.next();
			if(f.path.equals(s)){
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.RestoreToDef) {
			// Resets to the defaults from CopyFiles and rereads configFile, then appends each
			// /system/fonts file whose extension, taken from the last dot, occurs in Text.FONT_EXT
			// and is not already listed.
			cp.copyFiles(true);
			reload();

    		File fonts_dir=new File("/system/fonts");
    		File[] list=fonts_dir.listFiles();
    		for (File file : list) {
    			String s=file.getAbsolutePath();
    			int i=s.lastIndexOf(".");
    			if(i>=0 && Text.FONT_EXT.contains(s.substring(i)) &&!exist(s)){
    				flist.add(new MFile(s));
    			}
    		}
    		save();
			refresh_listView();
			ttf_gen();
		}
		return true;
	}
	@Override
	public void onBackPressed() {
		// Back leaves select mode first and needs a second press to close the activity.
		if(select_mode) {
			clear_select_mode();
		}else {
			finish();
		}
	}
	public class ArrayAdapterItem extends ArrayAdapter<MFile> {
	    public ArrayAdapterItem(Context context, ArrayList<MFile> list) {
	        super(context, R.layout.ttf_menu_row, list);
	    }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated for every position, and convertView is not reused.
            View row = inflater.inflate(R.layout.ttf_menu_row, parent, false);
            MFile f=flist.get(position);
            String path=f.path;
            String name=new File(path).getName();
            TextView textView=row.findViewById(R.id.textView);
            textView.setText(name);
            CheckBox checkBox=row.findViewById(R.id.checkBox);

            TTFView textViewFont=row.findViewById(R.id.ttFView);

        	textViewFont.set(path);

            // Selection lives in MFile rather than the row, so it survives rows being rebuilt.
            checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					f.selected=checkBox.isChecked();
				}
			});
            checkBox.setChecked(f.selected);
        	if(f.selected) {
        		JpgEditActivity.set_vi(checkBox, true);
        	}
        	// Runs for each row drawn, so the delete button keeps following has_sel().
        	set_vi_imageButtonDel();
            return row;
		}
	}
	/**
	 * A list entry: a font path plus its select-mode flag.
	 */
	class MFile{
		boolean selected;
		String path;
		MFile(String path){
			this.path=path;
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (resultCode ==RESULT_OK) {
        	switch(requestCode) {
        		case PickFont:
	                Uri uri = returnIntent.getData();
	                if (uri!=null) {
	                    final int takeFlags = returnIntent
	                            .getFlags()
	                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                    // Keeps read access to the picked document beyond this activity's
	                    // lifetime.
	                    getContentResolver().takePersistableUriPermission(uri, takeFlags | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                    String name = DF.uri2df(this, uri.toString()).getName();
	                    // The extension is taken from the first dot and must occur in
	                    // Text.FONT_EXT. For example, "Foo.ttf" gives ".ttf", while a name with no
	                    // dot is rejected with a message.
	                    int i = name.indexOf(".");
	                    if (i < 0) {
							Util.msg(this,Util.Rstr(this,R.string.OnlyAccept)+" .ttf .ttc .otf");
	                    	return;
	                    } else if (Text.FONT_EXT.indexOf(name.substring(i)) < 0) {
							Util.msg(this,Util.Rstr(this, R.string.OnlyAccept)+" .ttf .ttc .otf");
                            return;
	                    }

	    				File file=new File(cp.get_dir_path(),name);
	    				// The font is copied into the app directory only when no copy exists or
	    				// the existing one is under 1000 bytes. Otherwise nothing is added and the
	    				// activity stays open.
	    				if(!file.exists()||file.length()<1000){
	    					cp.copy_file(uri, file);
							String fname=file.getAbsolutePath();
		        			def.fontPath=fname;
							def.save(this);

		    				flist.add(new MFile(fname));
	    					save();

	    				    ret_result(fname);
	    				}
	                }else {
	                	Util.msg(this,"Selected font failed");
	                }
                	break;

	        }
        }
    }

}
