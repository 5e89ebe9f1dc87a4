/*
 * Preference screen for the editor settings, which mirror static fields of SettingsJpgEdit.
 * onCreate inflates the XML screen and looks up each preference by key. It then builds
 * SettingsJpgEdit and fills the widgets from its statics, as onResume does again each time.
 * onPause copies the widget states back into those statics, packing the TB2 checkboxes into the
 * tb2flags bit mask, and calls settings.save. A list footer shows the signature image, which is
 * chosen through onClick and onActivityResult and kept in SettingsJpgEdit.uri_signature.
 */
package com.brarinor.andcamera;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

public class JpgEditSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Created in onCreate; saved in onPause and told to stop_check in onDestroy.
	 */
	SettingsJpgEdit settings;
	CheckBoxPreference copyExifGPS;
	CheckBoxPreference saveAndExit;
	CheckBoxPreference selectionBorder;
	CheckBoxPreference saveDesign;
	CheckBoxPreference freehandGroup;
	CheckBoxPreference colorSelHex;

	CheckBoxPreference toolbar2;
	CheckBoxPreference TB2_undo;
	CheckBoxPreference TB2_redo;
	CheckBoxPreference TB2_cut;
	CheckBoxPreference TB2_copy;
	CheckBoxPreference TB2_paste;
	CheckBoxPreference TB2_polygon;
	CheckBoxPreference TB2_lower;
	CheckBoxPreference TB2_raise;
	CheckBoxPreference TB2_maxZoom;
	CheckBoxPreference TB2_multiObj;
	CheckBoxPreference TB2_freehand;
	CheckBoxPreference TB2_OS;
	CheckBoxPreference TB2_OL;
	CheckBoxPreference TB2_XY;
	CheckBoxPreference TB2_EB;

	ImageButton imageButtonSignature;

	ListPreference maxImageStampPixN;
	ListPreference editMaxPixNo;
	ListPreference freehandGroupInterval;
	ListPreference dateStyles;
	ListPreference dateFormatSeq;
	ListPreference dateFontSize;
	ListPreference backInterval;
	ListPreference jpg_quality;
	/**
	 * Created before settings, because SettingsJpgEdit takes it in its constructor.
	 */
	Billing bill;

	/**
	 * The listener stores the new value itself and shows the chosen entry's label as the summary.
	 * It returns false so the framework does not apply the change a second time.
	 */
	void set_auto_update(ListPreference sett) {
		sett.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference lp = (ListPreference) preference;

				lp.setValue(newValue.toString());
				lp.setSummary(lp.getEntry());
				return false;
			}
		});
	}

	/**
	 * Maps a checkbox to its flag value or 0 so the results can be ORed. For example, a checked
	 * box with val 4 gives 4 and an unchecked one gives 0.
	 */
	int bool2int(CheckBoxPreference sett, int val) {
		if (sett.isChecked())
			return val;
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bill = new Billing(this);
		// Preferences must be inflated before the findPreference lookups below, and all lookups
		// must finish before updateWidgets dereferences them.
		addPreferencesFromResource(R.xml.prefs_jpg_edit);

		PreferenceScreen ps = getPreferenceScreen();

		dateFontSize = (ListPreference) ps.findPreference("dateFontSize");
		set_auto_update(dateFontSize);
		dateStyles = (ListPreference) ps.findPreference("dateStyles");
		set_auto_update(dateStyles);
		editMaxPixNo = (ListPreference) ps.findPreference("editMaxPixNo");
		set_auto_update(editMaxPixNo);
		jpg_quality = (ListPreference) ps.findPreference("jpg_quality");
		set_auto_update(jpg_quality);
		maxImageStampPixN = (ListPreference) ps.findPreference("maxImageStampPixN");
		set_auto_update(maxImageStampPixN);
		dateFormatSeq = (ListPreference) ps.findPreference("dateFormatSeq");
		set_auto_update(dateFormatSeq);

		backInterval = (ListPreference) ps.findPreference("backupInterval");
		set_auto_update(backInterval);

		freehandGroupInterval = (ListPreference) ps.findPreference("freehandGroupInterval");
		set_auto_update(freehandGroupInterval);

		copyExifGPS = (CheckBoxPreference) ps.findPreference("copyExifGPS");
		saveAndExit = (CheckBoxPreference) ps.findPreference("saveAndExit");
		selectionBorder = (CheckBoxPreference) ps.findPreference("selectionBorder");
		saveDesign = (CheckBoxPreference) ps.findPreference("saveDesign");
		freehandGroup = (CheckBoxPreference) ps.findPreference("freehandGroup");
		colorSelHex = (CheckBoxPreference) ps.findPreference("colorSelHex");

		toolbar2 = (CheckBoxPreference) ps.findPreference("toolbar2");
		TB2_undo = (CheckBoxPreference) ps.findPreference("TB2_undo");
		TB2_redo = (CheckBoxPreference) ps.findPreference("TB2_redo");
		TB2_cut = (CheckBoxPreference) ps.findPreference("TB2_cut");
		TB2_copy = (CheckBoxPreference) ps.findPreference("TB2_copy");
		TB2_paste = (CheckBoxPreference) ps.findPreference("TB2_paste");
		TB2_polygon = (CheckBoxPreference) ps.findPreference("TB2_polygon");
		TB2_lower = (CheckBoxPreference) ps.findPreference("TB2_lower");
		TB2_raise = (CheckBoxPreference) ps.findPreference("TB2_raise");
		TB2_maxZoom = (CheckBoxPreference) ps.findPreference("TB2_maxZoom");
		TB2_multiObj = (CheckBoxPreference) ps.findPreference("TB2_multiObj");
		TB2_freehand = (CheckBoxPreference) ps.findPreference("TB2_freehand");
		TB2_OS = (CheckBoxPreference) ps.findPreference("TB2_OS");
		TB2_OL = (CheckBoxPreference) ps.findPreference("TB2_OL");
		TB2_XY = (CheckBoxPreference) ps.findPreference("TB2_XY");
		TB2_EB = (CheckBoxPreference) ps.findPreference("TB2_EB");

		// Registers this activity's listener, which accepts every change.
		ps.setOnPreferenceChangeListener(this);

		// The settings object is created here so its static values are available to updateWidgets.
		settings = new SettingsJpgEdit(this, bill);
		updateWidgets();

		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();

		// Create a footer that will be displayed at the end of the list
		View footer = inflater.inflate(R.layout.jpg_edit_settings_signature, null, false);
		imageButtonSignature = footer.findViewById(R.id.imageButtonSignature);

		// Add the footer to the end of the list
		lv.addFooterView(footer);
		// An image is shown only when a signature URI was already stored.
		if (SettingsJpgEdit.uri_signature != null)
			disp_signature(SettingsJpgEdit.uri_signature);
	}

	void disp_signature(String uri_signature) {
		// When the bitmap cannot be obtained, the button keeps its current image.
		Bitmap map = ImageStamp.get_uri_bitmap(this, uri_signature, 16384);
		if (map == null)
			return;
		imageButtonSignature.setImageBitmap(map);
	}

	/**
	 * Opens the image chooser. The result comes back through onActivityResult as either REQ_DOC or
	 * REQ_PICK.
	 */
	public void onClick(View view) {
		JpgEditActivity.choose_image(this, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQ_DOC returns a document-provider URI in the intent data, while REQ_PICK returns a
		// path in the PickPic extra.
		if (requestCode == JpgEditActivity.REQ_DOC) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				if (uri == null)
					return;

				disp_signature(uri.toString());
				SettingsJpgEdit.uri_signature = uri.toString();
				// Read permission is made persistable so the stored URI can still be opened later.
				ContentResolver resolver = this.getContentResolver();
				// Keep access permission to the URI returned from the
				// document provider
				resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} else if (requestCode == JpgEditActivity.REQ_PICK) {
			if (resultCode == RESULT_OK) {
				String file = data.getStringExtra(GalleryActivity.PickPic);
				if (file == null)
					return;
				// Values shorter than two characters, such as an empty string, are ignored.
				if (file.length() < 2)
					return;
				disp_signature(file);
				SettingsJpgEdit.uri_signature = file;

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateWidgets();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		settings.stop_check();
	}

	int get_list_int(ListPreference sett) {
		// Throws NumberFormatException if the stored value is null or not numeric, so these lists
		// must use numeric entry values.
		return Integer.parseInt(sett.getValue());
	}

	/**
	 * Returns the position of the current value, or 0 when nothing is set. findIndexOfValue gives
	 * -1 for a value not in the list.
	 */
	int get_list_idx(ListPreference sett) {
		String val = sett.getValue();
		if (val == null)
			return 0;
		return sett.findIndexOfValue(val);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Widget states are copied into the statics before settings.save runs, so the save writes
		// what the user sees.
		SettingsJpgEdit.dateFontSize = get_list_int(dateFontSize);
		SettingsJpgEdit.editMaxPixNo = get_list_int(editMaxPixNo);
		SettingsJpgEdit.jpg_quality = get_list_int(jpg_quality);
		SettingsJpgEdit.maxImageStampPixN = get_list_int(maxImageStampPixN);
		SettingsJpgEdit.backupInterval = (byte) get_list_int(backInterval);
		SettingsJpgEdit.freehandGroupInterval = get_list_int(freehandGroupInterval);
		// Date format and style are stored as list positions, not values, to match setValueIndex
		// in updateWidgets.
		SettingsJpgEdit.dateFormatSeq = (byte) get_list_idx(dateFormatSeq);
		SettingsJpgEdit.dateStyles = (byte) get_list_idx(dateStyles);
		SettingsJpgEdit.copyExifGPS = copyExifGPS.isChecked();
		SettingsJpgEdit.saveAndExit = saveAndExit.isChecked();
		SettingsJpgEdit.selectionBorder = selectionBorder.isChecked();
		SettingsJpgEdit.saveDesign = saveDesign.isChecked();
		SettingsJpgEdit.toolbar2 = toolbar2.isChecked();
		SettingsJpgEdit.freehandGroup = freehandGroup.isChecked();
		SettingsJpgEdit.colorSelHex = colorSelHex.isChecked();

		// Builds the toolbar mask from the checked boxes only. For example, if only undo and cut
		// are checked, the mask is TB2_undo | TB2_cut.
		SettingsJpgEdit.tb2flags = bool2int(TB2_undo, SettingsJpgEdit.TB2_undo) | bool2int(TB2_redo, SettingsJpgEdit.TB2_redo) | bool2int(TB2_cut, SettingsJpgEdit.TB2_cut) | bool2int(TB2_copy, SettingsJpgEdit.TB2_copy)
				| bool2int(TB2_paste, SettingsJpgEdit.TB2_paste) | bool2int(TB2_polygon, SettingsJpgEdit.TB2_polygon) | bool2int(TB2_lower, SettingsJpgEdit.TB2_lower)
				| bool2int(TB2_raise, SettingsJpgEdit.TB2_raise) | bool2int(TB2_maxZoom, SettingsJpgEdit.TB2_maxZoom) | bool2int(TB2_multiObj, SettingsJpgEdit.TB2_multiObj)
				| bool2int(TB2_freehand, SettingsJpgEdit.TB2_freehand) | bool2int(TB2_OS, SettingsJpgEdit.TB2_OS) | bool2int(TB2_OL, SettingsJpgEdit.TB2_OL) | bool2int(TB2_XY, SettingsJpgEdit.TB2_XY)
				| bool2int(TB2_EB, SettingsJpgEdit.TB2_EB);

		settings.save(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}

	void set_ck(CheckBoxPreference sett, int val) {
		// The box is checked when that flag's bits overlap tb2flags, which is the reverse of the
		// packing in onPause.
		sett.setChecked((val & SettingsJpgEdit.tb2flags) > 0);
	}

	/**
	 * Pushes the static settings into the widgets. It runs on create and on every resume, so it
	 * reflects values changed elsewhere.
	 */
	private void updateWidgets() {
		// The string form must equal one of the list's entry values for the entry and summary to
		// resolve.
		dateFontSize.setValue(String.valueOf(SettingsJpgEdit.dateFontSize));
		editMaxPixNo.setValue(String.valueOf(SettingsJpgEdit.editMaxPixNo));
		jpg_quality.setValue(String.valueOf(SettingsJpgEdit.jpg_quality));
		maxImageStampPixN.setValue(String.valueOf(SettingsJpgEdit.maxImageStampPixN));
		backInterval.setValue(String.valueOf(SettingsJpgEdit.backupInterval));
		freehandGroupInterval.setValue(String.valueOf(SettingsJpgEdit.freehandGroupInterval));
		dateStyles.setValueIndex(SettingsJpgEdit.dateStyles);
		dateFormatSeq.setValueIndex(SettingsJpgEdit.dateFormatSeq);

		copyExifGPS.setChecked(SettingsJpgEdit.copyExifGPS);
		saveAndExit.setChecked(SettingsJpgEdit.saveAndExit);
		selectionBorder.setChecked(SettingsJpgEdit.selectionBorder);
		saveDesign.setChecked(SettingsJpgEdit.saveDesign);
		toolbar2.setChecked(SettingsJpgEdit.toolbar2);
		freehandGroup.setChecked(SettingsJpgEdit.freehandGroup);
		colorSelHex.setChecked(SettingsJpgEdit.colorSelHex);

		set_ck(TB2_undo, SettingsJpgEdit.TB2_undo);
		set_ck(TB2_redo, SettingsJpgEdit.TB2_redo);
		set_ck(TB2_cut, SettingsJpgEdit.TB2_cut);
		set_ck(TB2_copy, SettingsJpgEdit.TB2_copy);
		set_ck(TB2_paste, SettingsJpgEdit.TB2_paste);
		set_ck(TB2_polygon, SettingsJpgEdit.TB2_polygon);
		set_ck(TB2_lower, SettingsJpgEdit.TB2_lower);
		set_ck(TB2_raise, SettingsJpgEdit.TB2_raise);
		set_ck(TB2_maxZoom, SettingsJpgEdit.TB2_maxZoom);
		set_ck(TB2_multiObj, SettingsJpgEdit.TB2_multiObj);
		set_ck(TB2_freehand, SettingsJpgEdit.TB2_freehand);
		set_ck(TB2_OS, SettingsJpgEdit.TB2_OS);
		set_ck(TB2_OL, SettingsJpgEdit.TB2_OL);
		set_ck(TB2_XY, SettingsJpgEdit.TB2_XY);
		set_ck(TB2_EB, SettingsJpgEdit.TB2_EB);
	}
}
