/*
 * Keeps a few app-wide values in static fields and persists them in the "MyCamera" private
 * SharedPreferences: the string dfuri with its DIF object, a tab-separated list of recent folders,
 * and the faccess flag. Constructing a Settings loads these values into the statics, save() writes
 * them back, and addRecent maintains the recent list. The static spinner helpers map between an
 * int and an entry of a string-array resource whose items are numbers.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Spinner;

public class Settings {
    /**
     * The non-static strings are preference keys; the static fields hold the values, shared by
     * every instance.
     */
    String PREFS_NAME = "MyCamera";
    String _dfuri = "dfuri";
    static String dfuri;
    static DIF df;
    String _recentFolder = "recentFolder";
    static String recentFolder = "";
    String _faccess = "faccess";
    static boolean faccess;
    Activity act;

    /**
     * Moves folder to the front and drops its earlier copy: "b\ta" becomes "a\tb" after
     * addRecent("a"), and adding "c" then gives "c\ta\tb". Preferences are written only when the
     * list actually changes.
     */
    void addRecent(String folder) {
        String rf = null;
        String[] ra = recentFolder.split("\t");
        for (String f : ra) {
            if (!f.equals(folder)) {
                if (rf ==  null)
                    rf = f;
                else
                    rf += "\t" + f;
            }
        }
        String newFolder;
        if (rf == null)
            newFolder = folder;
        else
            newFolder = folder + "\t" + rf;
        if (!recentFolder.equals(newFolder)) {
            recentFolder = newFolder;
            save();
        }
    }

    void save() {
        SharedPreferences settings = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // clear() removes every other key in this preferences file, so only the three written here
        // remain. commit() writes synchronously.
        editor.clear();
        editor.putString(_dfuri, dfuri);
        editor.putString(_recentFolder, recentFolder);
        editor.putBoolean(_faccess, faccess);
        editor.commit();
    }

    /**
     * Matches by string, so val must be spelled exactly as in the array, and no match selects the
     * last entry. With {"1","2","4"}, val 3 selects index 2, "4".
     */
    static void set_spinner_val(Activity act, Spinner spinner, int asp, int val) {
        String[] sa;
        sa = act.getResources().getStringArray(asp);
        String sVal = Integer.toString(val);
        int i;
        for (i = 0; i < sa.length; i++) {
            if (sa[i].equals(sVal))
                break;
        }
        if (i >= sa.length)
            i = sa.length - 1;
        spinner.setSelection(i);
    }
    static int get_spinner_val(Activity act, Spinner spinner, int asp) {
        // A negative position means nothing is selected, reported as -1.
        int i = spinner.getSelectedItemPosition();
        if (i < 0)
            return -1;
        String sa[] = act.getResources().getStringArray(asp);
        int val = Integer.parseInt(sa[i]);
        return val;
    }

    /**
     * Parses the selected item's own text, so the adapter's items must be numeric Strings.
     */
    static int get_spinner_val(Spinner spinner) {
        String s = (String)spinner.getSelectedItem();
        if (s == null)
            return -1;
        int val = Integer.parseInt(s);
        return val;
    }

    Settings(Activity act) {
        this.act = act;

        SharedPreferences settings = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PackageManager pm = act.getPackageManager();

        dfuri = settings.getString(_dfuri, null);
        recentFolder = settings.getString(_recentFolder, "");
        // A DIF is built only when a URI was saved; otherwise df keeps whatever it already held.
        if (dfuri != null) {
            df = new DIF(act, dfuri);
        }
        if (recentFolder == null)
            recentFolder = "";
        // When faccess was never saved, it defaults to the negation of Util.is_android10().
        faccess = settings.getBoolean(_faccess, !Util.is_android10());
    }
}
