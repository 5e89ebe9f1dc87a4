/*
 * Tracks which of five focus-size choices is selected and opens a dialog with that choice checked.
 * Each row of focus_sel_arr pairs an image view id with a radio button id. set_current maps either
 * id of a row to that row's index in current, and open_dialog checks the radio button of row
 * current.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.RadioButton;

public class Focus{
	static int[][] focus_sel_arr = {{ R.id.imageView32, R.id.radioButton32 }, { R.id.imageView48, R.id.radioButton48 }, { R.id.imageView64, R.id.radioButton64 }, 
		{ R.id.imageView96, R.id.radioButton96 }, { R.id.imageView128, R.id.radioButton128 }, };
	static int current;
	/**
	 * An id that matches no row leaves current unchanged, and that unchanged value is returned.
	 */
	static int set_current(int v){
		for(int i=0;i<focus_sel_arr.length;++i){
			int[] arr = focus_sel_arr[i];
			if(arr[0]==v || arr[1]==v){
				current=i;
				break;
			}
		}
		return current;
	}
	
	
	static Dialog open_dialog(Activity acitvity){
		Dialog dialog=new AlertDialog.Builder(acitvity)
			.setView(acitvity.getLayoutInflater().inflate(R.layout.focus_select, null))
			.show();
		RadioButton radioButton = dialog.findViewById(focus_sel_arr[current][1]);
		radioButton.setChecked(true);
		return dialog;
	}
	
	
}
