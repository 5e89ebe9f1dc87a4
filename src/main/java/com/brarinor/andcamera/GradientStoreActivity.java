/*
 * Lets the user reorder and delete stored gradients and writes the new order back with
 * GradientStore.save. Each stored gradient gets an inflated row with a thumbnail and a checkbox,
 * and the Gradient is stored as the row's tag, so the order of llGrad's children is the list that
 * OK saves. Up and Down shift all checked rows by one place, Delete removes the checked rows, and
 * Cancel finishes without saving.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GradientStoreActivity extends Activity
{
	Settings settings;
	LinearLayout llGrad;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gradient_store_edit_activity);
		settings= new Settings(this);

		llGrad= findViewById(R.id.llGrad);

		// get all Gradient entries from the file
		// for each entry, inflate "gradient_store_edit_row.xml" into llGrad
		// initialize the bitmap
		// and run the drawing code
		ArrayList<Gradient> list= GradientStore.load(this);
		final int h= Util.dp2px(this, 60);
		final int w= Util.dp2px(this, 60);
		LayoutInflater li= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(final Gradient g : list){
			Bitmap bm= Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// Fills the thumbnail with the gradient's bg before the worker thread draws over it.
			bm.eraseColor(g.bg);
			final View row= li.inflate(R.layout.gradient_store_edit_row, null);
			llGrad.addView(row);
			final ImageView iv= row.findViewById(R.id.imageView);
			iv.setImageBitmap(bm);
			// onClick rebuilds the list to save from this tag.
			row.setTag(g);
			final Canvas can= new Canvas(bm);
			g.set_bm(w, h, null);
			new Thread(new Runnable(){
				public void run(){
					g.draw(GradientStoreActivity.this, can, null, 0, 0);
					runOnUiThread(new Runnable(){
						public void run(){
							iv.invalidate();
						}
					});
				}
			}).start();
		}
	}

	class RowPos { View ll; int pos; }

	/**
	 * Shifts all checked rows together by tot_dist places, and does nothing if the first or last
	 * checked row would leave the list. All of them are removed first and then reinserted in
	 * ascending original order at pos + tot_dist: with rows 2 and 3 checked, -1 puts them at 1 and
	 * 2. With nothing checked, nothing moves.
	 */
	void move(int tot_dist)
	{
		ArrayList<RowPos> list= new ArrayList<RowPos>();
		int minpos= 1024;
		int maxpos= -1;
		for(int i= 0; i < llGrad.getChildCount(); i++){
			View ll= llGrad.getChildAt(i);
			CheckBox cb= ll.findViewById(R.id.checkBox);
			if (cb.isChecked()){
				if (minpos > i)
					minpos= i;
				if (maxpos < i)
					maxpos= i;
				RowPos rp= new RowPos();
				rp.ll= ll;
				rp.pos= i;
				list.add(rp);
			}
		}
		if (minpos + tot_dist < 0)
			return;
		if (maxpos + tot_dist >= llGrad.getChildCount())
			return;
		for(RowPos rp : list)
			llGrad.removeView(rp.ll);
		for(RowPos rp : list)
			llGrad.addView(rp.ll, rp.pos + tot_dist);
	}
	
	public void onClick(View v)
	{
		switch(v.getId()){
		case R.id.imageButtonDelete:
			for(int i= 0; i < llGrad.getChildCount(); i++){
				View ll= llGrad.getChildAt(i);
				CheckBox cb= ll.findViewById(R.id.checkBox);
				if (cb.isChecked()){
					llGrad.removeView(ll);
					// Re-checks this index, because the next child has shifted into the removed
					// row's place.
					i--;
				}
			}
			break;
		case R.id.buttonOK:
			// Rebuilds the list from the row tags in their current display order, so deletions and
			// moves are kept.
			ArrayList<Gradient> list= new ArrayList<Gradient>();
			for(int i= 0; i < llGrad.getChildCount(); i++){
				View v2= llGrad.getChildAt(i);
				list.add((Gradient) v2.getTag());
			}
			GradientStore.save(this, list);
			// don't break;
		case R.id.buttonCancel:
			finish();
			break;
		case R.id.imageButtonUp:
			move(-1);
			break;
		case R.id.imageButtonDown:
			move(1);
			break;
		}
	}
}
