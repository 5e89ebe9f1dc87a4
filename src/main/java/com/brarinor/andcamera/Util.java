/*
 * Collects static helpers used across the app: finding readable storage mount points from
 * /proc/mounts, a rename dialog for a DIF file that reports the renamed file through
 * RenameDialogFinish, toast messages built from strings, string resource ids or exceptions,
 * dp-to-pixel conversion and SDK_INT checks. The message overloads that take an Activity post
 * their toast through runOnUiThread, so worker threads may call them.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Util {

    /**
     * Returns readable mount points that look like removable or emulated storage, in /proc/mounts
     * order. Each line is split on whitespace into device, mount point and filesystem type. A
     * mount point the process cannot read is skipped before its type is read. Any exception ends
     * the scan but keeps the paths found so far.
     */
    static String [] get_sd_path () {
	ArrayList<String> path_all=new ArrayList<>();
	try {
	    FileInputStream fstream=new FileInputStream("/proc/mounts");
	    DataInputStream in=new DataInputStream(fstream);
	    BufferedReader br=new BufferedReader(new InputStreamReader(in));
	    String strLine;
	    String mount, fs;
	    while ((strLine=br.readLine()) != null) {
		StringTokenizer tok=new StringTokenizer(strLine);
		tok.nextToken();
		mount=tok.nextToken();
		File path=new File(mount);
		if (!path.canRead())
		    continue;
		fs=tok.nextToken();
		// vfat and sdcardfs mounts are taken as they are, and add_unique drops a mount point that
		// is listed twice.
		if (fs.equals("vfat") || fs.equals("sdcardfs"))
		    add_unique(path_all, mount);
		// A fuse mount is kept only if it has a DCIM folder, which is created when missing; if
		// mkdir fails, the mount is left out.
		if (fs.equals("fuse")) {
		    String dirName=mount + "/DCIM";
		    File d=new File(dirName);
		    if (!d.exists())
			d.mkdir();
		    if (d.exists())
			add_unique(path_all, mount);
		}
	    }
	    in.close();
	} catch (Exception e) {
	    System.err.println("Error: " + e.getMessage());
	}
	// mounts reporting the same usable space as an earlier one are treated as duplicates
	ArrayList<String> exceptPathAll=new ArrayList<>();
	// For each entry, only the first later entry with equal usable space is marked. For example,
	// if /a and /c in [/a, /b, /c] report the same space, /c is removed and /a stays.
	for (int i=0; i < path_all.size() - 1; i++) {
	    File f0=new File(path_all.get(i));
	    for (int i2=i + 1; i2 < path_all.size(); i2++) {
		File f2=new File(path_all.get(i2));
		if (f0.getUsableSpace() == f2.getUsableSpace()) {
		    exceptPathAll.add(path_all.get(i2));
		    break;
		}
	    }
	}
	for (String excep : exceptPathAll) {
	    path_all.remove(excep);
	}
	return path_all.toArray(new String[path_all.size()]);
    }

    static void add_unique(List<String> list, String str) {
	boolean found=false;
	for (String s : list) {
	    if (s.equals(str)) found=true;
	}
	if (!found)
	    list.add(str);
    }



    /**
     * On OK, the file is renamed in its parent and cb receives the file looked up again under its
     * new name.
     */
    static void showRenameDialog(Activity activity, DIF dif, RenameDialogFinish cb) {
	AlertDialog.Builder builder=new AlertDialog.Builder(activity)
	    .setTitle(R.string.RenameFile);
	LayoutInflater inflater=activity.getLayoutInflater();
	View v=inflater.inflate(R.layout.file_name_edit,null);
	AlertDialog alertDialog = builder.setView(v)
	    .setNegativeButton(android.R.string.cancel,null)
	    .setPositiveButton(android.R.string.ok,null)
	    .create();
	String fname=dif.getName();
	TextView tvExt=v.findViewById(R.id.textViewExt);
	String fExt=fname.substring(fname.lastIndexOf('.')+1);
	tvExt.setText(fExt);
	int iSlash=fname.lastIndexOf('/');
	// The OK listener is attached in onShow because getButton returns the button only after the
	// dialog is shown. Replacing its click listener keeps the dialog open when the new name
	// already exists, so the user can try another name.
	alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		@Override
		public void onShow(final DialogInterface dialog) {
		    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		    b.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View view) {
				TextView v=alertDialog.findViewById(R.id.textViewExt);
				EditText et=alertDialog.findViewById(R.id.editTextFileName);
				// The typed base name plus the label gives the full new name, e.g. "clip2" +
				// ".mp4". An unchanged result or an empty name just closes the dialog.
				String str=et.getText().toString()+v.getText();
				if (str.equals(fname) || et.getText().length()==0) {
				    alertDialog.dismiss();
				    return;
				}
				if (dif.getParentFile().findFile(str) != null) {
				    Toast.makeText(activity, R.string.FileNameExists, Toast.LENGTH_LONG).show();
				} else {
				    // After renaming, DF.add is called, and the file is fetched again from the
				    // parent by its new name before it is handed to cb.
				    dif.renameTo(str);
				    DF.add(activity,dif);
				    DIF df=dif.getParentFile().findFile(str);
				    cb.done(df);
				    alertDialog.dismiss();
				}
			    }
			});
		}
	    });
	// For "DCIM/clip.mp4" the base name is "clip.mp4". The extension label becomes ".mp4" with its
	// dot, replacing the dot-less text set earlier, and the edit field gets "clip".
	String baseName=fname.substring(iSlash+1);
	TextView tvExt_=v.findViewById(R.id.textViewExt);
	int iFileNameEnd=baseName.lastIndexOf('.');
	String sExt=baseName.substring(iFileNameEnd);
	tvExt_.setText(sExt);
	EditText et=v.findViewById(R.id.editTextFileName);
	et.setText(baseName.substring(0,iFileNameEnd));
	alertDialog.show();
    }

    interface RenameDialogFinish {
	void done(DIF file);
    }

    /**
     * Scales by display density and rounds the result: 10 dp at density 1.5 gives 15 px, and 3 dp
     * at 1.5 gives 4.5, which rounds to 5.
     */
    static int dp2px(Context ctx,int v) {
	float density=ctx.getResources().getDisplayMetrics().density;
	return Math.round(v * density);
    }

    static void err_msg(Activity act, String type, String message) {
	msg(act, type + ": " + message);
    }
    /**
     * Posts the toast with runOnUiThread, so worker threads can call it. An Activity argument
     * resolves to this overload rather than the Context one.
     */
    static void msg(final Activity act, final String message) {
	act.runOnUiThread(new Runnable() {
		public void run() {
		    Toast.makeText(act, message, Toast.LENGTH_LONG).show();
		}
	    });
    }
    static void msg(final Activity act, Exception e) {
	msg(act, e.getMessage());
    }
    /**
     * Shows the toast at once without posting it, so callers should already be on the UI thread.
     */
    static void msg(final Context act, final String message) {
	Toast.makeText(act, message, Toast.LENGTH_LONG).show();
    }

    static void msg(final Activity act, final int message) {
	act.runOnUiThread(new Runnable() {
		public void run() {
		    Toast.makeText(act, message, Toast.LENGTH_LONG).show();
		}
	    });
    }

    static void err_msg(Activity act, int message) {
	String str=Rstr(act, message);
	msg(act, str);
    }
    static void err_msg(Activity act, int type, int message) {
	String str0=Rstr(act, type);
	String str1=Rstr(act, message);
	msg(act, str0 + ": " + str1);
    }
    static String Rstr(Context c, int stringid) {
	return c.getResources().getString(stringid);
    }

    static boolean is_android50() {
	return Build.VERSION.SDK_INT >= 21;
    }
    static boolean is_android6() {
	return Build.VERSION.SDK_INT >= 23;
    }
    static boolean is_android7() {
	return Build.VERSION.SDK_INT >= 24;
    }
    static boolean is_android8() {
	return Build.VERSION.SDK_INT >= 26;
    }
    static boolean is_android81() {
	return Build.VERSION.SDK_INT >= 27; // 8.1 (Oreo)
    }
    static boolean is_android10() {
	return Build.VERSION.SDK_INT >= 29;
    }
    static void set_vi(View v, boolean visible) {
	JpgEditActivity.set_vi(v, visible);
    }
}
