/*
 * Loads the gallery's view and filter switches from the private "Gallery" preferences into static
 * fields, and save writes them back. Because the fields are static, all instances share one set,
 * and each construction overwrites them. The sort order is not stored here: the constructor hands
 * it to act.flist.set, and save reads it back from act.flist.orderBy. Both calls therefore need
 * flist to exist first.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsGallery {
	String PREFS_NAME = "Gallery";
	// keys
	static String _imgOnly = "imgOnly";
	static String _vidOnly = "vidOnly";
	static String _pngOnly = "pngOnly";
	static String _listFolders = "listFolders";
	static String _orderBy = "orderBy";

	static String LARGE_THUMBNAIL = "large-thumbnail";
	static String FIT_FULL = "fit-full";
	static String SHOW_SUBFOLDERS = "show-subfolders";

	// values
	static boolean imgOnly;
	static boolean vidOnly;
	static boolean pngOnly;
	static boolean listFolders;

	static boolean large_thumbnail;
	static boolean fit_full;
	static boolean showSubfolders;

	SettingsGallery(GalleryActivity act) {
		SharedPreferences prefs = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		large_thumbnail = prefs.getBoolean(LARGE_THUMBNAIL, false);
		fit_full = prefs.getBoolean(FIT_FULL, false);
		showSubfolders = prefs.getBoolean(SHOW_SUBFOLDERS, false);

		listFolders = prefs.getBoolean(_listFolders, false);
		imgOnly = prefs.getBoolean(_imgOnly, false);
		vidOnly = prefs.getBoolean(_vidOnly, false);
		pngOnly = prefs.getBoolean(_pngOnly, false);
		act.flist.set(prefs.getInt(_orderBy, 0));
	}

	void save(GalleryActivity act) {
		SharedPreferences prefs = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		// Clearing first drops any key not rewritten below. commit writes synchronously before
		// save returns.
		e.clear();

		e.putBoolean(LARGE_THUMBNAIL, large_thumbnail);
		e.putBoolean(FIT_FULL, fit_full);
		e.putBoolean(SHOW_SUBFOLDERS, showSubfolders);

		e.putBoolean(_listFolders, listFolders);
		e.putBoolean(_imgOnly, imgOnly);
		e.putBoolean(_vidOnly, vidOnly);
		e.putBoolean(_pngOnly, pngOnly);
		e.putInt(_orderBy, act.flist.orderBy);
		e.commit();
	}

}
