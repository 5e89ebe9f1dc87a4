/*
 * Picks and remembers the output folder in static Settings fields. When Settings.faccess is set,
 * it goes through GalleryFolderActivity and stores a path; otherwise it uses the system
 * document-tree picker and stores a tree Uri. onActivityResult stores the chosen location as dfuri
 * and a DIF, adds it to the recent list and saves. The static helpers read and write through a
 * DIF, using its File when fi is set and its DocumentFile otherwise, read EXIF data and ask the
 * media scanner to index a file.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DF {
    /**
     * Request codes that onActivityResult uses to tell the tree picker from the gallery folder
     * screen.
     */
    static final int DF_DIR = 1100;
    static final int FACCESS = 1101;
    Activity act;
    Settings settings;
    /**
     * Returns false only when a folder of the kind matching faccess is already set: dfuri at least
     * 10 characters, and df.f null for faccess or non-null otherwise. In every other case it
     * starts the picker and returns true.
     */
    boolean need_sel_df() {
    	if(!(Settings.df == null || Settings.dfuri.length() < 10)) {
    		if(Settings.faccess == true) {
	    		if(Settings.df.f == null) return false;
    		} else {
	    		if(Settings.df.f != null) return false;
    		}
    	}
		sel_df(); return true;
    }
    DF(Activity act) {
    	// Construction may launch the folder picker at once.
    	settings = new Settings(act); this.act = act; need_sel_df();
    }
    void sel_df() {
		Util.msg(act, R.string.SelectFolder);
    	if(Settings.faccess) {
	        Intent intent = new Intent(act, GalleryFolderActivity.class);
	        act.startActivityForResult(intent, FACCESS);
    	} else {
	        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	        act.startActivityForResult(intent, DF_DIR);
    	}
    } 
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Cancelled pickers leave the stored folder unchanged.
        if (resultCode == Activity.RESULT_OK) {
        	if(requestCode == DF_DIR) {
		        Uri uri = resultIntent.getData(); if(uri == null) return;
		        Settings.dfuri = DocumentFile.fromTreeUri(act, uri).getUri().toString();
		        Settings.df = new DIF(act, Settings.dfuri);
		        // Persists read and write access so the tree Uri stays usable after the app
		        // restarts.
		        act.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        	} else { // requestCode == FACCESS
		        // The gallery folder screen returns the folder as a string extra instead of a Uri.
		        Settings.dfuri = resultIntent.getStringExtra(GalleryFolderActivity.RDIR);
		        Settings.df = new DIF(act, Settings.dfuri);
        	}
	        settings.addRecent(Settings.dfuri); settings.save();
        }
    } 
    //
    static OutputStream open_write(Activity act, DIF dif, String name) {
        Uri uri;
        // File-backed folders get a file Uri. Otherwise a new document with a generic binary MIME
        // type is created in the tree.
        if(dif.fi != null) uri = Uri.fromFile(new File(dif.fi, name));
        else uri = dif.f.createFile("application/octet-stream", name).getUri();
        OutputStream os = null;
		try { os = act.getContentResolver().openOutputStream(uri); } 
		catch(FileNotFoundException e) { Util.msg(act, e); e.printStackTrace(); }
		return os;
    }
    static DocumentFile uri2DF(Activity act, String uri) {
        DocumentFile df;
    	// The string must be non-empty. A leading '/' is taken as a filesystem path; anything else
    	// is taken as a document tree Uri.
    	if(uri.charAt(0) == '/') { df = DocumentFile.fromFile(new File(uri)); }
    	else { df = DocumentFile.fromTreeUri(act, Uri.parse(uri)); }
    	return df;
    }
    static DocumentFile uri2df(Activity act, String uri) {
        DocumentFile df;
        // Same test as uri2DF, but after a file prefix is stripped, and a non-path string is
        // opened as a single document.
        uri = DIF.strip_file_prefix(uri);
    	if(uri.charAt(0) == '/') { df = DocumentFile.fromFile(new File(uri)); }
    	else { df = DocumentFile.fromSingleUri(act, Uri.parse(uri)); }
    	return df;
    }
    static InputStream openDF(Activity act, DIF df) { 
    	InputStream is = null;
		// A missing document yields null with no message.
		try { is = act.getContentResolver().openInputStream(df.Uri()); } catch (FileNotFoundException e) { }
		return is;
    }
    static ExifInterface getExif(Activity act, Uri uri) {
    	ExifInterface exif = null;
        // The stream is closed on return, so it is buffered: ExifInterface then keeps an embedded
        // thumbnail in memory rather than reading it again later from the file descriptor.
        try (InputStream istream = act.getContentResolver().openInputStream(uri)) {
			exif = new ExifInterface(new BufferedInputStream(istream));
		} catch (IOException e) { e.printStackTrace(); }
        return exif;
    }
    static ExifInterface getExif(Activity act, DIF df) {
    	ExifInterface exif = null;
    	if(df.fi != null) {
    		try {
				// File-backed entries are read by path; others go through a content stream. On
				// IOException null is returned.
				exif = new ExifInterface(df.fi.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} else { exif = getExif(act, df.Uri()); }
        return exif;
    }
    static void add(Activity act, DIF df) {
    	// Asks the media scanner to index the written file.
    	act.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, df.Uri()));
    }
}
