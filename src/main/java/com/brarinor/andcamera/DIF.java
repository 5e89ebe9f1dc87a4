/*
 * Represents one storage entry backed either by a java.io.File in fi or by a DocumentFile in f;
 * most methods check fi first and otherwise use f. For document entries the parent DocumentFile is
 * kept in d, which listFiles and findFile fill in for each child so getParentFile and rebind can
 * move around without a path. update copies name, modification time and directory flag into fields
 * that keep those values until update runs again.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;

public class DIF {
  DocumentFile f;
  File fi;

  long lastModified;
  DocumentFile d;
  boolean isDirectory;
  String getName;

  DIF(File file) {
    fi = file;
    update();
  }

  boolean isDirectory() {
    if(fi!=null) {
      return fi.isDirectory();
    }
    return f.isDirectory();
  }

  static String strip_file_prefix(String uri) {
    if(uri==null) return null;
    if(uri.startsWith("file://")) {
      uri = uri.substring("file://".length());
    }
    return uri;
  }

  // path がフルパスなら fi、そうでなければ DocumentFile の f
  DIF(Activity act, String path) {
    path = strip_file_prefix(path);
    if(path.charAt(0)=='/') {
      fi = new File(path);
    } else {
      f = DF.uri2df(act, path);
      // A directory is resolved again through DF.uri2DF and flagged in isDirectory; update is not
      // called here, so getName later reads the name from f.
      if(f.isDirectory()) {
        f = DF.uri2DF(act, path);
        isDirectory = true;
      }
    }
  }
  /**
   * For a document entry, a missing document gives null before the cached name is checked; the
   * cached name is used when update filled it, otherwise f is asked.
   */
  String getName() {
    if(fi != null) return fi.getName();
    if(! exists()) {
      return null;
    }
    if(getName != null)
      return getName;
    return f.getName();
  }
  /**
   * Returns null when the underlying listing is null; document children get this entry's f as
   * their parent.
   */
  DIF[] listFiles() {
    if(fi != null) {
      File[] fs= fi.listFiles();
      if(fs==null) return null;
      DIF[] ff = new DIF[fs.length];
      for(int i=0; i<fs.length; i++) {
        ff[i] = new DIF(fs[i]);
      }
      return ff;
    } else {
      DocumentFile[] fs = f.listFiles();
      if(fs == null) return null;
      DIF[] ff = new DIF[fs.length];
      for(int i=0; i<fs.length; i++) {
        ff[i] = new DIF(f, fs[i]);
      }
      return ff;
    }
  }
  boolean delete() {
    if(fi != null) {
      return fi.delete();
    } else {
      return f.delete();
    }
  }
  long lastModified() {
    if(fi!=null) return fi.lastModified();
    return f.lastModified();
  }

  void update() {
    if(fi!=null) {
      lastModified = fi.lastModified();
      isDirectory = fi.isDirectory();
      getName = fi.getName();
    } else {
      lastModified = f.lastModified();
      isDirectory = f.isDirectory();
      getName = f.getName();
    }
  }
  DIF(DIF par, DIF child) {
    if(child.fi != null) {
      fi = child.fi;
      return;
    }
    d = par.f;

    f = child.f;

    update();
  }
  DIF(DocumentFile par, DocumentFile child) {
    d = par;
    f = child;

    update();
  }
  /**
   * A document entry's parent is rebuilt from d with no parent of its own, so asking the result
   * for its parent gives null.
   */
  DIF getParentFile() {
    if(fi != null)
      return new DIF(fi.getParentFile());

    if(d == null) return null;
    return new DIF(null, d);
  }
  /**
   * currentPath names the entry and path its containing directory; for an absolute currentPath,
   * path is not used.
   */
  DIF(Activity act, String path, String currentPath) {
    currentPath = strip_file_prefix(currentPath);
    if(currentPath.charAt(0)=='/') {
      fi = new File(currentPath);
    } else {
      d = DF.uri2DF(act, path);
      f = DF.uri2df(act, currentPath);

      update();
    }
  }
  /**
   * Replaces f with the child of d that has the same name; when d has no such child, f becomes
   * null.
   */
  void rebind() {
    if(d == null) return;
    if(f == null) return;
    if(f.getName() == null) return;
    DocumentFile df = d.findFile(f.getName());
    f = df;
  }
  /**
   * Files compare by absolute path and documents by URI string; a file never equals a document.
   */
  boolean eq(DIF other) {
    if(fi!=null && other.fi!=null) {
      return fi.getAbsolutePath().equals(other.fi.getAbsolutePath());
    }
    if(f != null && other.f != null) {
      String a = f.getUri().toString();
      String b = other.f.getUri().toString();
      return a.equals(b);
    }
    return false;
  }

  boolean renameTo(String newName) {
    if(fi != null) {
      return fi.renameTo(new File(fi.getParent(), newName));
    }
    return f.renameTo(newName);
  }
  DIF findFile(String name) {
    if (fi != null) {
      File file = new File(fi, name);
      if(!file.exists()) return null;
      return new DIF(file);
    } else {
      if(f == null || name == null) {
        return null;
      }
      DocumentFile found = f.findFile(name);
      if (found != null)
        return new DIF(f, found);
      return null;
    }
  }
  boolean exists() {
    if (fi != null) return fi.exists();
    return f.exists();
  }
  String uri() {
    if(fi!=null) return fi.getAbsolutePath();
    return f.getUri().toString();
  }
  Uri Uri() {
    if(fi!=null) return Uri.fromFile(fi);
    return f.getUri();
  }
  long length() {
    if(fi!=null) return fi.length();
    return f.length();
  }
  DIF createDirectory(String name) {
    if(fi != null) {
      File dir = new File(fi, name);
      dir.mkdir();
      return new DIF(dir);
    }
    return new DIF(f, f.createDirectory(name));
  }

  boolean no_f() {
    return fi==null && f==null;
  }
}
