/*
 * Loads the native font libraries and copies the raw mttf resource into the app's private "user"
 * directory. When that copy happens, it loads a second library and runs native ttfgen on the
 * directory. The constructor does all of this. The package lookup must succeed first, and because
 * is_new_version stays false there, the copy runs only when the file is missing. copy_file streams
 * any content Uri into a local file.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyFiles {
    /**
     * Name of the copied list file inside the directory returned by get_dir_path.
     */
    final String MTTF = "mttf.ls";
    Context context;
    int FLAG_EXE = 1;
    static int FLAG_COPY_USER = 2;
	static native int ttfgen(String ttf_dir);
    CopyFiles(Context context) {
    	this.context = context;
        //
        ttf_so("jni-ttfview");
        //
        boolean is_new_version = false;
        PackageManager manager = this.context.getPackageManager();
		try {
			// If the app's own package cannot be found, the constructor returns after loading the
			// libraries and before copying anything.
			manager.getPackageInfo(this.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(); return;
		}
        copyFiles(is_new_version);
    }
    static void ttf_so(String soname) {
        // The three shared libraries are loaded before soname, in this order, so they are present
        // when soname loads.
        System.loadLibrary("c++");
        System.loadLibrary("png");
        System.loadLibrary("ft2");
        System.loadLibrary(soname);
    }
	void copyFiles(boolean overwrite) {
        // copy ttf list
        if(copy_file_if_necessay(MTTF, R.raw.mttf, overwrite)) {
            // generate ttf
            ttf_so("ttf-gen");
            CopyFiles.ttfgen(get_dir_path());
        }
    }
	private boolean resource_to_file(int id, File file) {
        // Creates the "user" directory on first use.
        File par = file.getParentFile(); if(!par.exists()) par.mkdirs();
        try (InputStream in = context.getResources().openRawResource(id)) {
            int SIZE = 32*1024;
            byte[] temp = new byte[SIZE];
            // The old file is deleted and the resource is streamed in 32 KB chunks until read
            // returns 0 or -1.
            file.delete(); try (FileOutputStream fos = new FileOutputStream(file)) {
                while(true) {
                    int count = in.read(temp, 0, SIZE);
                    if(count <= 0) break; fos.write(temp, 0, count);
                }
            }
            // True only after the whole resource was written; on IOException the partial file is
            // deleted and false is returned.
            return true;
        } catch (IOException e) { Log.e("exception ", e.toString()); e.printStackTrace(); file.delete(); return false; }
    }
    long get_resource_size(int id) {
        InputStream in = context.getResources().openRawResource(id);
        int size = -1;
        // available() gives the size here; -1 is returned if it throws.
        try { size = in.available(); } catch (IOException e) { e.printStackTrace(); }
        return size;
    }
    /**
     * The "user" entry inside the app's private files directory, shared by every copy made by this
     * class.
     */
    String get_dir_path() { return context.getFileStreamPath("user").getPath(); }
    boolean copy_file_if_necessay(String fname, int id, boolean overwrite) {
        String path = get_dir_path() + "/" + fname;
        File dst_file = new File(path);
        // When overwrite is true the file is overwritten even if it exists. The result is true when
        // the file was copied; a failed copy is logged and removed, so the next call copies again.
        if(!dst_file.exists() || overwrite) { if(!resource_to_file(id, dst_file)) return false; }
        else return false;
        return true;
    }
    /**
     * Copies in 1 KB chunks. An IOException is only printed, and unlike resource_to_file a partial
     * destination is not deleted.
     */
    void copy_file(Uri src, File dst_file) {
        try (InputStream in = context.getContentResolver().openInputStream(src)) {
            int SIZE = 1*1024;
            byte[] temp = new byte[SIZE];
            dst_file.delete(); try (FileOutputStream fos = new FileOutputStream(dst_file)) {
                while(true) {
                    int count = in.read(temp, 0, SIZE);
                    if(count <= 0) break;
                    fos.write(temp, 0, count);
                }
            }
        } catch (IOException e) { e.printStackTrace(); }
    }
} /* CopyFiles { */
