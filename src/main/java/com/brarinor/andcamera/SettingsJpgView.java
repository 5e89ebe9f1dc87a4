/*
 * Loads the JPEG viewer's options from the "JpgView" preferences into static fields shared by all
 * instances, and save clears and rewrites the same keys. maxPix defaults to 7, and both load and
 * save replace a zero or negative value with defMaxPix.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;

public class SettingsJpgView {
	String PREFS_NAME = "JpgView";
	// keys
	static String MAX_PIX = "maxPix";
	static String dispImgSelBar_ = "dispImgSelBar";
	static String showTrashIcon_ = "showTrashIcon";
	static String showPrevNext_ = "showPrevNext";
	static String dispFileName_ = "dispFileName";

	final static int defMaxPix = 7;

	Spinner spinnerMaxPix;
	static int maxPix;
	static boolean dispImgSelBar, dispFileName, showPrevNext, showTrashIcon;

	SettingsJpgView(Activity act) {
		SharedPreferences prefs = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		maxPix = prefs.getInt(MAX_PIX, defMaxPix);

		dispImgSelBar = prefs.getBoolean(dispImgSelBar_, false);
		showTrashIcon = prefs.getBoolean(showTrashIcon_, true);
		dispFileName = prefs.getBoolean(dispFileName_, false);
		showPrevNext = prefs.getBoolean(showPrevNext_, true);

		if (maxPix <= 0) maxPix = defMaxPix;
	}

	void save(Activity act) {
		if (maxPix <= 0) maxPix = defMaxPix;

		SharedPreferences prefs = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		// Clearing first removes any key not rewritten below.
		e.clear();

		e.putInt(MAX_PIX, maxPix);
		e.putBoolean(dispImgSelBar_, dispImgSelBar);
		e.putBoolean(showTrashIcon_, showTrashIcon);
		e.putBoolean(showPrevNext_, showPrevNext);
		e.putBoolean(dispFileName_, dispFileName);

		e.commit();
	}

}
