/*
 * Viewer settings screen. It loads SettingsJpgView, shows the maximum-pixel spinner and two
 * checkboxes, and on back press writes them to the statics and saves. The OK button saves through
 * onBackPressed, while Cancel closes without saving.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

public class JpgViewSettingsActivity extends Activity {
	SettingsJpgView settings;
	Spinner spinnerMaxPixel;
	CheckBox checkBoxShowTrashIcon;
	CheckBox checkBoxShowPrevNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jpgview_settings_activity);
		
		settings = new SettingsJpgView(this);

		spinnerMaxPixel = findViewById(R.id.spinnerMaxPixel);
		checkBoxShowTrashIcon = findViewById(R.id.checkBoxShowTrashIcon);
		checkBoxShowTrashIcon.setChecked(SettingsJpgView.showTrashIcon);
		checkBoxShowPrevNext = findViewById(R.id.checkBoxShowPrevNext);
		checkBoxShowPrevNext.setChecked(SettingsJpgView.showPrevNext);

		Settings.set_spinner_val(this, spinnerMaxPixel, R.array.editMaxPixNoArr, SettingsJpgView.maxPix);
	}

	@Override
	public void onBackPressed() {
		// The spinner position is converted back to a value through the same array that
		// set_spinner_val used to select it.
		SettingsJpgView.maxPix = Settings.get_spinner_val(this, spinnerMaxPixel, R.array.editMaxPixNoArr);
		SettingsJpgView.showTrashIcon=checkBoxShowTrashIcon.isChecked();
		SettingsJpgView.showPrevNext=checkBoxShowPrevNext.isChecked();
		settings.save(this);
		super.onBackPressed();
	}

	public void onClick(View view) {
		// OK saves through onBackPressed, and Cancel only finishes, so the statics stay unchanged.
		switch (view.getId()) {
		case R.id.buttonOK:
			onBackPressed();
			// save, then fall through to finish
		case R.id.buttonCancel:
			finish();
			break;
		}
	}
}
