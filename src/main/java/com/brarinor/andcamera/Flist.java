/*
 * Builds lists of DIF entries under a folder whose names end in one of a set of lowercase
 * suffixes, and then sorts them by the orderBy mode. The wrappers each choose a suffix set and
 * delegate to get_flist. get_flist collects entries through get_flist_rec, which can recurse into
 * subfolders and include folder entries, and then sorts the result with folders first.
 * get_flist_fname is a separate search that walks the whole tree for entries whose lowercase name
 * contains a substring. orderBy is the only instance state, so call set before get_flist to choose
 * the order.
 */
package com.brarinor.andcamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Flist{
	/**
	 * Sort modes for orderBy; any other value leaves get_flist's result in the order the folder
	 * listing returned it.
	 */
	static final int orderByTimeDec=0;
	static final int orderByTimeInc=1;
	static final int orderByNameDec=2;
	static final int orderByNameInc=3;
	
	int orderBy;
	public Flist(){
		orderBy=orderByTimeDec;
	}
	static final String JPG  =".jpg";	
	static final String PNG  =".png";	
	static final String BMP  =".bmp";	
	static final String GIF  =".gif";	
	static final String HEIC =".heic";	
	static final String WEBP =".webp";	
	static final String MP4  =".mp4";	
	static final String _3GP =".3gp";
	static final String AVI  =".avi";
	static final String MPG  =".mpg";
	static final String MP3  =".mp3";
	static final String FLAC =".flac";
	static final String OGG  =".ogg";
	static final String M4A  =".m4a";
	static final String[] acedit2 = new String[]{".acedit2", ".acedit"};

	static final String[] editable_medias = new String[]{ JPG, PNG, BMP, ".acedit2", GIF, HEIC };//editable
	static final String[] all_medias = new String[]{ JPG, PNG, BMP, MP4, _3GP, MPG, AVI, GIF, HEIC, WEBP };//image, video
	static final String[] img_medias = new String[]{ JPG, PNG, BMP, GIF, HEIC, WEBP };//image
	static final String[] audio_medias= new String[]{ MP3,  M4A, FLAC, OGG};//audio
	static final String[] video_medias = new String[]{ MP4, _3GP, MPG, AVI };//video
	static final String[] png_medias = new String[]{ PNG };//png

	void set(int ob){
		orderBy = ob;
	}
	DIF[] get_flist_edit_gallery(DIF fpath, boolean include_dirs, boolean get_subdirs){
		return get_flist(fpath, editable_medias, include_dirs, get_subdirs);
	}
	DIF[] get_flist_acedit2(DIF fpath){
		return get_flist(fpath, acedit2, true, SettingsGallery.showSubfolders);
	}

	DIF[] get_flist_all(DIF fpath, boolean include_dirs, boolean get_subdirs){
		return get_flist(fpath, all_medias, include_dirs, get_subdirs);
	}
	DIF[] get_flist_img(DIF fpath, boolean include_dirs, boolean get_subdirs){
		return get_flist(fpath, img_medias, include_dirs, get_subdirs);
	}
	DIF[] get_flist_video(DIF fpath, boolean include_dirs, boolean get_subdirs){
		return get_flist(fpath, video_medias, include_dirs, get_subdirs);
	}
	DIF[] get_flist_png(DIF fpath, boolean include_dirs, boolean get_subdirs){
		return get_flist(fpath, png_medias, include_dirs, get_subdirs);
	}
	/**
	 * Lowercases the name with Locale.US, so "IMG.JPG" matches ".jpg"; the suffixes in ftypes must
	 * therefore be lowercase. It returns on the first match, and an empty ftypes array gives
	 * false.
	 */
	static boolean is_media_file(String fname, String[] ftypes){
		fname = fname.toLowerCase(Locale.US);
		for(int i=0;i<ftypes.length;++i)
			if(fname.endsWith(ftypes[i]))
				return true;   
		return false;
	}
	static boolean is_img_file(String fname){ return is_media_file(fname, img_medias); }
	static boolean is_media_file(String fname){ return is_media_file(fname, all_medias); }

	/**
	 * The root is level 0, and any level above 5 returns null, so folders nested more than five
	 * levels below the root add nothing. A null fpath or an unlistable folder also returns null,
	 * and the caller skips it. A subfolder's matches are added before the subfolder entry itself.
	 */
	static ArrayList<DIF> get_flist_rec(DIF fpath, String[] ftypes, boolean include_dirs, boolean get_subdirs, int level){
		if(fpath==null) return null;
		if(level>5) return null;
		ArrayList<DIF> ra = new ArrayList<>();
		DIF fen[] = fpath.listFiles();
		if(fen==null)
			return null;
		for(int i =0;i<fen.length ;++i){
			DIF fn = fen[i];
			String fname = fn.getName();
			// Skips hidden names; charAt(0) assumes the name is not empty.
			if(fname.charAt(0)=='.') continue;
			if(fn.isDirectory()){
				if(get_subdirs){
					ArrayList<DIF> rr = get_flist_rec(fn, ftypes, include_dirs, get_subdirs, level+1);
					if(rr!=null)
						ra.addAll(rr);
				}
				if(include_dirs)
					ra.add(fn);
			}else{
				if(is_media_file(fname, ftypes))
					ra.add(fn);
			}
		}
		return ra;
	}


	/**
	 * Returns an empty array rather than null when the root cannot be listed.
	 */
	DIF[] get_flist(DIF fpath, String[] ftypes, boolean include_dirs, boolean get_subdirs){
		ArrayList<DIF> ra = get_flist_rec(fpath, ftypes, include_dirs, get_subdirs, 0);
		if(ra==null)
			return new DIF[]{};
		DIF[] fa = ra.toArray(new DIF[ra.size()]);
		if(orderBy==orderByTimeDec){//decreasing time
			// Each mode puts folders before files. Here newer entries come first: for a at time
			// 2000 and b at 1000, Long.compare(1000, 2000) is -1, so a sorts before b. Equal times
			// fall back to descending name order.
			Arrays.sort(fa, (f1,f2)->{
				if(f1.isDirectory() && !f2.isDirectory()) return -1;
				if(!f1.isDirectory() && f2.isDirectory()) return +1;
				long l1=f2.lastModified();
				long l2=f1.lastModified();
				int lcomp = Long.compare(l1, l2);
				if(lcomp != 0) return lcomp; 
				return f2.getName().compareTo(f1.getName());
			});
		}else if(orderBy==orderByTimeInc){//increasing time
			Arrays.sort(fa, (f1,f2)->{
				if(f1.isDirectory() && !f2.isDirectory()) return -1;
				if(!f1.isDirectory() && f2.isDirectory()) return +1;
				long l1=f1.lastModified();
				long l2=f2.lastModified();
				int tcomp = Long.compare(l1, l2);
				if(tcomp != 0) return tcomp;
				return f1.getName().compareTo(f2.getName());
			});
		}else if(orderBy==orderByNameDec){//decreasing alphabetical order
			// String.compareTo is case-sensitive, so "Zoo" sorts apart from "apple" by character
			// code, not alphabetically. Equal names fall back to newest first.
			Arrays.sort(fa, (f1,f2)->{
				if(f1.isDirectory() && !f2.isDirectory()) return -1;
				if(!f1.isDirectory() && f2.isDirectory()) return +1;
				String s1 = f2.getName();
				String s2 = f1.getName();
				int scomp = s1.compareTo(s2);
				if(scomp != 0) return scomp;
				return Long.compare(f2.lastModified(), f1.lastModified());
			});
		}else if(orderBy==orderByNameInc){//increasing alphabetical order
			// Same as the descending name sort with both keys reversed: ascending name, then
			// oldest first.
			Arrays.sort(fa, (f1,f2)->{
				if(f1.isDirectory() && !f2.isDirectory()) return -1;
				if(!f1.isDirectory() && f2.isDirectory()) return +1;
				String s1 = f1.getName();
				String s2 = f2.getName();
				int scomp = s1.compareTo(s2);
				if(scomp != 0) return scomp;
				return Long.compare(f1.lastModified(), f2.lastModified());
			});
		}
		return fa;
	}
	DIF[] get_flist(DIF fpath, String[] ftypes, boolean get_subdirs){
		return get_flist(fpath, ftypes, false, get_subdirs);
	}


	/**
	 * Unlike get_flist_rec, this search has no depth limit. It skips one-character names. A
	 * matching folder is both added and searched, and each hit is stored as new DIF(fpath, fn),
	 * built from the parent and the entry.
	 */
	static void get_flist_fname_rec(DIF fpath, String substr, ArrayList<DIF> ra){
		if(fpath==null) return;
		DIF fen[] = fpath.listFiles();
		if(fen==null)
			return;
		for(int i =0;i<fen.length ;++i){
			DIF fn = fen[i];
			String fname = fn.getName();
			if(fname==null || fname.length()==1) continue;
			// Lowercased with Locale.US, as is_media_file and the search string are, so the match
			// does not change with the device language. The substring must already be lowercase.
			fname = fname.toLowerCase(Locale.US);
			if(fname.charAt(0)=='.') continue;
			if(fname.contains(substr))
				ra.add(new DIF(fpath, fn));
			if(fn.isDirectory() && fname.charAt(0)!='.')
				get_flist_fname_rec(fn, substr, ra);
		}
	}
	/**
	 * Returns an empty array when nothing matches or fpath is null.
	 */
	static DIF[] get_flist_fname(DIF fpath, String substr){
		ArrayList<DIF> ra = new ArrayList<>();
		get_flist_fname_rec(fpath, substr, ra);
		DIF[] fa = ra.toArray(new DIF[ra.size()]);
		return fa;
	}

}
