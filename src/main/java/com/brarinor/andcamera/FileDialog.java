package com.brarinor.andcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders from a start folder in an AlertDialog and lists the files whose lower-cased
 * name ends with one of the space-separated suffixes, e.g. ".ttf .ttc .otf". Picking a file
 * closes the dialog and passes it to every FileSelectedListener.
 */
public class FileDialog {
    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    static final String PARENT_DIR = "..";

    private final Activity activity;
    private File currentPath;
    private String[] suffixes;
    // the entries shown, in the order of names
    private File[] files;
    private String[] names;
    private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();

    public FileDialog(Activity activity, File initialDir, String suffixes) {
        this.activity = activity;
        ArrayList<String> sl = new ArrayList<String>();
        if (suffixes != null) {
            for (String s : suffixes.split(" ")) {
                s = s.trim().toLowerCase();
                if (s.length() > 0) sl.add(s);
            }
        }
        this.suffixes = sl.toArray(new String[0]);
        loadFileList(initialDir);
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void removeFileListener(FileSelectedListener listener) {
        fileListenerList.remove(listener);
    }

    /**
     * Shows the current folder. A folder or ".." reopens the dialog there; a file closes it and
     * fires the listeners.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File chosen = files[which];
                dialog.dismiss();
                if (chosen.isDirectory()) {
                    loadFileList(chosen);
                    showDialog();
                } else {
                    fireFileSelectedEvent(chosen);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void fireFileSelectedEvent(final File file) {
        fileListenerList.fireEvent(l -> l.fileSelected(file));
    }

    private boolean accept(String name) {
        String n = name.toLowerCase();
        for (String s : suffixes)
            if (n.endsWith(s)) return true;
        return false;
    }

    /**
     * ".." first when there is a parent, then the subfolders with a trailing "/", then the
     * matching files, each group sorted by name. An unreadable folder lists nothing.
     */
    private void loadFileList(File path) {
        currentPath = path;
        ArrayList<File> fl = new ArrayList<File>();
        ArrayList<String> nl = new ArrayList<String>();
        File parent = path.getParentFile();
        if (parent != null) {
            fl.add(parent);
            nl.add(PARENT_DIR);
        }
        File[] list = path.listFiles();
        if (list != null) {
            Arrays.sort(list, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : list) {
                if (f.isDirectory()) {
                    fl.add(f);
                    nl.add(f.getName() + "/");
                }
            }
            for (File f : list) {
                if (!f.isDirectory() && accept(f.getName())) {
                    fl.add(f);
                    nl.add(f.getName());
                }
            }
        }
        files = fl.toArray(new File[0]);
        names = nl.toArray(new String[0]);
    }
}
