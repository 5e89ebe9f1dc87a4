/*
 * Shows file and EXIF details for one image, given either as a "uri" extra or as a file name in
 * "FNAME" wrapped in DIF. When DF.getExif returns null, the png_file layout is used and only the
 * pixel size is filled in. Otherwise the EXIF tag fields are filled too, and width and height fall
 * back to the bounds decoded by BitmapFactory when those tags are zero or missing. Files also get
 * their size and modification time. Tapping a value copies it to the clipboard under its caption,
 * and the GPS button opens a geo: URI once coordinates were found.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExifActivity extends Activity {
	DIF f;
	float gps[]=new float[2];
	Uri uri;
	Settings settings;
	ExifInterface exif;
	/**
	 * For content URIs the provider's DISPLAY_NAME column is read. When that gives nothing or the
	 * scheme differs, the last path segment is used, so /storage/a/b.jpg gives b.jpg. The finally
	 * block closes the cursor even if the read throws.
	 */
	static String getFileName(Activity activity,Uri uri)
	{
		String result = null;
		Cursor cursor;
		if (uri.getScheme().equals("content")) {
			cursor = activity.getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}
	/**
	 * Each row pairs a caption TextView id (first) with its value TextView id (second). onClick
	 * finds the tapped value by the second id and uses the first one's text as the clip label.
	 */
	int[][] tvmap = {
		{R.id.textViewFileName_, R.id.textViewFileName},
		{R.id.textViewTime_, R.id.textViewTime},
		{R.id.textViewFSize_, R.id.textViewFSize},
		{R.id.textViewFModTime_, R.id.textViewFModTime},

		{R.id.textViewExposureTime_, R.id.textViewExposureTime},
		{R.id.textViewAperture_, R.id.textViewAperture},
		{R.id.textViewISO_, R.id.textViewISO},
		{R.id.textViewFocalLength_, R.id.textViewFocalLength},
		{R.id.textViewWidthHeight_, R.id.textViewWidthHeight},
		{R.id.textViewMake_, R.id.textViewMake},
		{R.id.textViewModel_, R.id.textViewModel}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bn=getIntent().getExtras();
		if (bn != null) {
			String uristr=bn.getString("uri");
			if (uristr!=null)
				uri = Uri.parse(uristr);
			else {
				f=new DIF(this,bn.getString("FNAME"));
			}
		}
		settings=new Settings(this);

		TextView tv,tvWidthHeight;
		String fnm;
		if (f!=null)
			fnm=f.getName();
		else
			fnm=getFileName(this,uri);
		if (f!=null)
			exif=DF.getExif(this,f);
		else
			exif=DF.getExif(this,uri);
		setContentView(exif==null?R.layout.png_file:R.layout.exif);
		tvWidthHeight = findViewById(R.id.textViewWidthHeight);
		tv = findViewById(R.id.textViewFileName);
		if (f != null)
			tv.setText(f.getName());
		else
			tv.setText(getFileName(this, uri));
		if (f!=null) {
			if (f.exists()) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				String format = df.format(new Date(f.lastModified()));
				tv = findViewById(R.id.textViewFModTime);
				tv.setText(format);
				tv = findViewById(R.id.textViewFSize);
				tv.setText(Long.toString(f.length()));
			}
		}

		int height;
		// only read the image size, do not decode the pixels
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		// File and content sources both open through the content resolver. On failure a message is
		// shown and the remaining fields stay unfilled.
		try (InputStream is = getContentResolver().openInputStream(f!=null?f.Uri():uri)) {
			BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
			Util.msg(this, e.getMessage());
			return;
		}
		if (exif==null) {
			tvWidthHeight.setText(options.outWidth+"x"+options.outHeight);
			return;
		}
		Button bt=findViewById(R.id.buttonGPS);
		// getLatLong fills gps with latitude then longitude, and returns false when no position is
		// stored, leaving the button as laid out.
		if (exif.getLatLong(gps))
		{
			bt.setText(R.string.Openmap);
			bt.setEnabled(true);
		}
		set_tag(R.id.textViewTime,ExifInterface.TAG_DATETIME);

		set_tag(R.id.textViewExposureTime,ExifInterface.TAG_EXPOSURE_TIME);
		set_tag(R.id.textViewAperture,ExifInterface.TAG_APERTURE_VALUE);
		set_tag(R.id.textViewISO,ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
		set_tag(R.id.textViewFocalLength,ExifInterface.TAG_FOCAL_LENGTH);
		set_tag(R.id.textViewMake,ExifInterface.TAG_MAKE);
		set_tag(R.id.textViewModel,ExifInterface.TAG_MODEL);
		int w = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
		if (w == 0)
			w = options.outWidth;
		height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
		if (height == 0)
			height = options.outHeight;
		tvWidthHeight.setText(w+"x"+height);
	}
	void set_tag(int id,String tg)
	{
		TextView tv=findViewById(id);
		// A missing tag makes getAttribute return null, which leaves the field blank.
		tv.setText(exif.getAttribute(tg));
	}
	static void set_clip(Activity activity,CharSequence t,CharSequence s)
	{
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip;
		clip=ClipData.newPlainText(t,s);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(activity,s+" "+ Util.Rstr(activity,R.string.copiedToClipboard),
			Toast.LENGTH_LONG).show();
	}
	void set_clip(CharSequence t,CharSequence s)
	{
		set_clip(this,t,s);
	}
	public void onClick(View view)
	{
		int i;
		TextView tv,tc;
		switch(view.getId())
		{
			case R.id.buttonGPS:
				// Locale.ENGLISH keeps a dot as the decimal separator, so 35.5 is not written as
				// 35,5 under locales that use commas.
				String u=String.format(Locale.ENGLISH,"geo:%f,%f",gps[0],gps[1]);
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(u));
				startActivity(intent);
				break;
			default:
				// copy the clicked value, labelled with its caption, to the clipboard
				for(i=0;i<tvmap.length;i++)
				{
					if (tvmap[i][1]==view.getId()) {
						tv=findViewById(tvmap[i][0]);
						tc=(TextView)view;
						set_clip(tv.getText(),tc.getText());
					}
				}
				break;
		}
	}
}
