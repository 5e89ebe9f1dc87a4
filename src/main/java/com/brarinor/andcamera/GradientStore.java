package com.brarinor.andcamera;

import android.app.Activity;
import android.content.ContentResolver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class GradientStore
{
	static final String ANDCAMERA_HIDDEN= ".andcamera";
	static final String GRADIENTS= "gradients";

	static boolean save(Activity act, ArrayList<Gradient> list)
	{
		new DF(act);
		DIF settings_dir= Settings.df;
		try{
			// The file holds one state string per line, in list order. It lives in the hidden
			// folder that load() reads.
			DIF andcamera_dir= settings_dir.findFile(ANDCAMERA_HIDDEN);
			if (andcamera_dir == null)
				andcamera_dir= settings_dir.createDirectory(ANDCAMERA_HIDDEN);
			// a document folder makes a new file beside an old one of the same name
			DIF old= andcamera_dir.findFile(GRADIENTS);
			if (old != null)
				old.delete();
			OutputStream os= DF.open_write(act, andcamera_dir, GRADIENTS);
			OutputStreamWriter osw= new OutputStreamWriter(os);
			for(Gradient entry : list)
				osw.write(entry.state() + "\n");
			osw.close();
		}catch(Exception e){
			System.err.println("Error: " + e.getMessage());
			// Any failure, including failing to open the file, is printed and reported as false.
			return false;
		}
		return true;
	}

	static boolean add(Activity act, Gradient obj)
	{
		// An entry with the same id is replaced in place; otherwise the new gradient goes to the
		// front. The whole list is then rewritten.
		ArrayList<Gradient> list= load(act);
		int i;
		for(i= 0; i < list.size(); i++){
			if (list.get(i).id == obj.id){
				list.set(i, obj);
				break;
			}
		}
		if (i == list.size())
			list.add(0, obj);
		return save(act, list);
	}

	// creates the hidden directory if it is missing; without a "gradients" file the list is empty.
	static ArrayList<Gradient> load(Activity act)
	{
		ArrayList<Gradient> list= new ArrayList<Gradient>();
		DIF settings_dir= Settings.df;
		DIF andcamera_dir= settings_dir.findFile(ANDCAMERA_HIDDEN);
		if (andcamera_dir == null)
			andcamera_dir= settings_dir.createDirectory(ANDCAMERA_HIDDEN);
		DIF f= andcamera_dir.findFile(GRADIENTS);
		if (f == null)
			return list;
		
		InputStream in;
		ContentResolver cr= act.getContentResolver();
		try{
			in= cr.openInputStream(f.Uri());
			DataInputStream dis= new DataInputStream(in);
			BufferedReader br= new BufferedReader(new InputStreamReader(dis));
			try{
				for(String strL; (strL= br.readLine()) != null; ){
					// Lines shorter than 10 characters are skipped, so blank lines never reach
					// fromState.
					if (strL.length() < 10)
						continue;
					list.add(Gradient.fromState(act, strL));
				}
			}finally{
				br.close();
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			Util.msg(act, e);
			e.printStackTrace();
		}
		return list;
	}
}
