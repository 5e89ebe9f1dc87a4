/*
 * Holds the JPEG editor's options as static fields shared by every instance; the constructor loads
 * them from the "SettingsJpgEdit" preferences and save writes them back. The constructor also
 * starts a one-second poll on a Handler created with this object. The poll keeps running while
 * bill.res is 0, and once it reads 2 it caps editMaxPixNo at MaxPixNo and persists that.
 * stop_check removes a pending poll.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

public class SettingsJpgEdit {
	String PREFS_NAME = "SettingsJpgEdit";
	final int MaxPixNo = 7;
	static boolean copyExifGPS;
	static boolean saveAndExit;
	static boolean selectionBorder;
	static boolean saveDesign;
	static boolean toolbar2;
	static boolean freehandGroup;
	static boolean colorSelHex;
	static int dateFontSize;
	static int editMaxPixNo;
	static int maxImageStampPixN;
	static int jpg_quality;
	static byte backupInterval = 10;

	static int collageBGcolor;
	static int collagePixN, collageMargin, collageSpacing;

	/**
	 * Bit set of toolbar2 buttons built from the TB2_ masks below, e.g. cut plus copy is 1|2 = 3.
	 */
	static int tb2flags;

	static byte dateStyles, dateFormatSeq;

	static int freehandGroupInterval;

	Activity act;
	Billing bill;

	static final String _copyExifGPS = "copyExifGPS";
	static final String _colorSelHex = "colorSelHex";
	static final String _saveAndExit = "saveAndExit";
	static final String _selectionBorder = "selectionBorder";
	static final String _saveDesign = "saveDesign";
	static final String _toolbar2 = "toolbar2";
	static final String _freehandGroup = "freehandGroup";
	static final String _signature = "signature";
	static String uri_signature;

	static final String _dateFontSize = "dateFontSize";
	static final String _editMaxPixNo = "editMaxPixNo";
	static final String _maxImageStampPixN = "maxImageStampPixN";
	static final String _jpg_quality = "jpg_quality";

	static final String _collagePixN = "collagePixN";
	static final String _collageMargin = "collageMargin";
	static final String _collageSpacing = "collageSpacing";
	static final String _collageBGcolor = "collageBGcolor";

	static final String _tb2flags = "tb2flags", _dateStyles = "dateStyles", _dateFormatSeq = "dateFormatSeq";

	static final String _backupInterval = "backupInterval";
	static final String _freehandGroupInterval = "freehandGroupInterval";

	// bits
	static int TB2_EB = (1<<14);			// 16384
	static int TB2_OL = (1<<12);			// 4096
	static int TB2_OS = (1<<11);			// 2048
	static int TB2_XY = (1<<13);			// 8192
	static int TB2_copy = (1<<1);
	static int TB2_paste = (1<<2);
	static int TB2_cut = 1;
	static int TB2_redo = (1<<4);
	static int TB2_undo = (1<<3);
	static int TB2_freehand = (1<<10);		// 1024
	static int TB2_multiObj = (1<<9);		// 512
	static int TB2_maxZoom = (1<<8);		// 256
	static int TB2_polygon = (1<<5);		// 32
	static int TB2_lower = (1<<6);
	static int TB2_raise = (1<<7);

	static final String _TB2_EB = "TB2_EB";
	static final String _TB2_OL = "TB2_OL";
	static final String _TB2_OS = "TB2_OS";
	static final String _TB2_XY = "TB2_XY";
	static final String _TB2_copy = "TB2_copy";
	static final String _TB2_paste = "TB2_paste";
	static final String _TB2_cut = "TB2_cut";
	static final String _TB2_redo = "TB2_redo";
	static final String _TB2_undo = "TB2_undo";
	static final String _TB2_freehand = "TB2_freehand";
	static final String _TB2_multiObj = "TB2_multiObj";
	static final String _TB2_maxZoom = "TB2_maxZoom";
	static final String _TB2_polygon = "TB2_polygon";
	static final String _TB2_lower = "TB2_lower";
	static final String _TB2_raise = "TB2_raise";


	Handler handler = new Handler();
	/**
	 * Runs one second after each start_check. While bill.res is 0 it re-posts itself. At 2 it acts
	 * only when editMaxPixNo exceeds 7: a stored 9 becomes 7, save rewrites every field, and
	 * limit_sale gets the formatted message. Any other value ends the polling.
	 */
	Runnable runnable = () -> {
		if (bill.res == 0)
			start_check();
		else if (bill.res == 2) {
			if (editMaxPixNo > MaxPixNo) {
				editMaxPixNo = MaxPixNo;
				save(act);
				bill.limit_sale(String.format(Util.Rstr(act, R.string.FreeEditPixMax), MaxPixNo));
			}
		}
	};
	void start_check() { handler.postDelayed(runnable, 1000); }
	void stop_check() {
		handler.removeCallbacks(runnable);
	}

	SettingsJpgEdit(Activity _act, Billing _bill) {
		act = _act;
		SharedPreferences prefs = _act.getSharedPreferences(PREFS_NAME, 0);
		bill = _bill;

		copyExifGPS = prefs.getBoolean(_copyExifGPS, true);
		saveAndExit = prefs.getBoolean(_saveAndExit, true);
		selectionBorder = prefs.getBoolean(_selectionBorder, true);
		saveDesign = prefs.getBoolean(_saveDesign, true);
		toolbar2 = prefs.getBoolean(_toolbar2, true);
		freehandGroup = prefs.getBoolean(_freehandGroup, false);
		colorSelHex = prefs.getBoolean(_colorSelHex, false);

		// A stored 0 counts as unset and becomes the default, here 90, while negative values pass
		// through; the next four ints follow the same pattern.
		if ( (dateFontSize = prefs.getInt(_dateFontSize, 90)) == 0) dateFontSize = 90;

		if ( (editMaxPixNo = prefs.getInt(_editMaxPixNo, MaxPixNo)) == 0) editMaxPixNo = MaxPixNo;
		// Started after editMaxPixNo is loaded, so the first check sees the stored value.
		start_check();
		if ( (maxImageStampPixN = prefs.getInt(_maxImageStampPixN, 3)) == 0) maxImageStampPixN = 3;
		if ( (jpg_quality = prefs.getInt(_jpg_quality, 70)) == 0) jpg_quality = 70;
		// The cast keeps only the low eight bits before the zero test, e.g. a stored 256 becomes 0
		// and then 10.
		if ( (backupInterval = (byte) prefs.getInt(_backupInterval, 10)) == 0) backupInterval = 10;

		collageBGcolor = prefs.getInt(_collageBGcolor, 0xFFFFFFFF);
		// Default turns on copy, paste, undo, redo, freehand and maxZoom: 2|4|8|16|1024|256 =
		// 1310.
		tb2flags = prefs.getInt(_tb2flags, (TB2_copy | TB2_paste | TB2_undo
				| TB2_redo | TB2_freehand | TB2_maxZoom));

		// uri_signature changes only when a value is stored, so a static value set earlier
		// survives a load with no key.
		String sig = prefs.getString(_signature, null);
		if (sig != null) uri_signature = sig;

		// Defaults to half the entries of editMaxPixNoArr by integer division, e.g. 9 entries give
		// 4.
		collagePixN = prefs.getInt(_collagePixN, act.getResources().getStringArray(R.array.editMaxPixNoArr).length / 2);
		collageMargin = prefs.getInt(_collageMargin, 0);
		collageSpacing = prefs.getInt(_collageSpacing, 5);

		// Held as bytes, so only the low eight bits of each stored int are kept.
		dateStyles = (byte) prefs.getInt(_dateStyles, 0);
		dateFormatSeq = (byte) prefs.getInt(_dateFormatSeq, 0);

		freehandGroupInterval = prefs.getInt(_freehandGroupInterval, 1000);

	}

	void save(Activity act) {
		SharedPreferences prefs = act.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = prefs.edit();
		// Clearing first removes every key not written below, including the signature when
		// uri_signature is null.
		e.clear();
		e.putBoolean(_copyExifGPS, copyExifGPS);
		e.putBoolean(_saveAndExit, saveAndExit);
		e.putBoolean(_selectionBorder, selectionBorder);
		e.putBoolean(_saveDesign, saveDesign);
		e.putBoolean(_toolbar2, toolbar2);
		e.putBoolean(_freehandGroup, freehandGroup);
		e.putBoolean(_colorSelHex, colorSelHex);

		e.putInt(_dateFontSize, dateFontSize);

		e.putInt(_editMaxPixNo, editMaxPixNo);
		e.putInt(_jpg_quality, jpg_quality);
		e.putInt(_maxImageStampPixN, maxImageStampPixN);

		e.putInt(_collagePixN, collagePixN);
		e.putInt(_collageMargin, collageMargin);
		e.putInt(_collageSpacing, collageSpacing);
		e.putInt(_collageBGcolor, collageBGcolor);

		e.putInt(_tb2flags, tb2flags);
		e.putInt(_dateStyles, dateStyles);
		e.putInt(_dateFormatSeq, dateFormatSeq);

		e.putInt(_backupInterval, backupInterval);

		e.putInt(_freehandGroupInterval, freehandGroupInterval);

		if (uri_signature != null)
			e.putString(_signature, uri_signature);

		e.commit();
	}
}
