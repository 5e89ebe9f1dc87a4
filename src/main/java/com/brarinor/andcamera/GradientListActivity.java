/*
 * Shows a paged grid of gradient thumbnails, the stored gradients followed by each built-in one,
 * and returns the tapped gradient's state string to the caller. If the caller passes a state, its
 * W and H set the thumbnail aspect ratio and the size of the built-ins, and any outlines passed
 * with it are scaled into every thumbnail. The page size is the number of image views the layout
 * from Gradient.gr_iv_list holds. Each thumbnail is drawn on a worker thread, and its view is
 * invalidated back on the UI thread.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

public class GradientListActivity extends Activity
{
	ArrayList<Gradient> ls;
	/**
	 * w and h are the thumbnail size in pixels; lpW and lpH are the size given to the built-in
	 * gradients, taken from the caller's state when present.
	 */
	int w, h, lpW, lpH;
	ArrayList<Gradient.Poly> polys;
	/**
	 * Size of the caller's image, set only when outlines are passed; disp_page divides by it to
	 * scale polys to thumbnail size.
	 */
	int W=0, H=0;
	int fg= 0xff0000ff;
	int bg= 0xffffffff;
	View top;
	Button buttonPrevPage, buttonNextPage;
	int page_len;
	/**
	 * Index in ls of the first thumbnail on the current page.
	 */
	int page_ofs;

	static final String WIDTH= "W";
	static final String HEIGHT= "H";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		new Settings(this);

		top = Gradient.gr_iv_list(this);
		buttonPrevPage= top.findViewById(R.id.buttonPrevPage);
		buttonNextPage= top.findViewById(R.id.buttonNextPage);
		// Counts image views up to the first id missing from the layout.
		for(int id : Gradient.ivs){
			View iv= top.findViewById(id);
			if (iv == null)
				break;
			page_len++;
		}
		setContentView(top);

		Bundle extras = getIntent().getExtras();
		w= Util.dp2px(this, 100);
		h= Util.dp2px(this, 100);
		lpW= w;
		lpH= h;
		ls= GradientStore.load(this);
		if (extras != null){
			String gs= extras.getString("state");
			if (gs != null){
				Gradient gg= Gradient.fromState(this, gs);
				lpW= gg.W;
				lpH= gg.H;
				// Keeps the 100dp width and matches the caller's aspect ratio: a width of 300px
				// and a 4000x3000 image give 300 * 3000 / 4000 = 225.
				h= w * lpH / lpW;
				String outlines= extras.getString("outlines");
				if (outlines != null){
					gg.set_bm(W= gg.W, H= gg.H, outlines);
					polys= gg.polys;
				}
			}
		}

		for(int i= 0; i <= Gradient.MAX_BUILTIN; i++)
			ls.add(Gradient.create(i, fg, bg, lpW, lpH));
		disp_page();

		View.OnClickListener bClick= new View.OnClickListener(){
			public void onClick(View v){
				switch(v.getId()){
				case R.id.buttonNextPage:
					// Next only advances if the new page would start inside the list; Prev clamps
					// at 0.
					int pos= page_ofs + page_len;
					if (pos < ls.size())
						page_ofs= pos;
					break;
				case R.id.buttonPrevPage:
					page_ofs-= page_len;
					if (page_ofs < 0)
						page_ofs= 0;
					break;
				}
				disp_page();
			}
		};
		buttonPrevPage.setOnClickListener(bClick);
		buttonNextPage.setOnClickListener(bClick);
	}

	void disp_page()
	{
		Util.set_vi(buttonPrevPage, page_ofs > 0);
		Util.set_vi(buttonNextPage, page_ofs + page_len < ls.size());
		for(int col= 0; col < page_len; col++){
			ImageView iv= top.findViewById(Gradient.ivs[col]);
			int pos= page_ofs + col;
			if (pos >= ls.size()){
				Util.set_vi(iv, false);
				continue;
			}else{
				Util.set_vi(iv, true);
			}
			final Gradient grad= ls.get(pos);
			Bitmap bm= Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			if (col >= Gradient.ivs.length){
			}else{
				iv.setImageBitmap(bm);
				bm.eraseColor(bg);
				final Canvas canvas= new Canvas(bm);
				// start a new thread to generate bitmap...
				if (grad != null){
					if (polys != null){
						// Outlines are scaled by thumbnail size over image size, e.g. 300 / 4000 =
						// 0.075 horizontally.
						grad.set_bm_poly(w, h, Gradient.scale_polys(polys, (float) w / W, (float) h / H));
					}else
						grad.set_bm(w, h, null);
					new Thread(new Runnable(){
						public void run(){
							grad.draw(GradientListActivity.this, canvas, null, 0, 0);
							runOnUiThread(new Runnable(){
								public void run(){
									// The canvas wraps the bitmap already set on iv, so
									// invalidating after the draw shows the finished thumbnail.
									iv.invalidate();
								}
							});
						}
					}).start();
				}
				View.OnClickListener click= new View.OnClickListener(){
					public void onClick(View v){
						Intent intent= getIntent();
						// Uses the same "state" extra name that onCreate reads.
						intent.putExtra("state", grad == null? null: grad.state());
						setResult(RESULT_OK, intent);
						finish();
					}
				};
				iv.setOnClickListener(click);
			}
		}
	}
}
