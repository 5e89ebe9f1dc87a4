package host;

/*
 * Stand-in for the device's storage provider, which the system's folder picker hands out
 * (ACTION_OPEN_DOCUMENT_TREE): it serves this machine's folders through the documents contract
 * (DocumentsContract's document, tree and child Uris, and its create, rename and delete calls).
 * A document's id is its absolute path. The start command and the tests register it and answer
 * the picker with treeUri(folder). It is a plain ContentProvider, since Robolectric hands queries
 * to a provider in the form that DocumentsProvider refuses.
 */

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

public class LocalDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String EXTRA_URI = "uri";

    static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
        Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    /** The Uri that the folder picker returns for a folder of this machine. */
    public static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate() { return true; }

    static File file(Uri uri) throws FileNotFoundException {
        File f = new File(DocumentsContract.getDocumentId(uri));
        if (!f.exists()) throw new FileNotFoundException(f.getPath());
        return f;
    }

    static String mimeType(File f) {
        if (f.isDirectory()) return Document.MIME_TYPE_DIR;
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : "application/octet-stream";
    }

    static void addRow(MatrixCursor c, String[] projection, File f) {
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_WRITE;
        if (f.isDirectory()) flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        Object[] all = {f.getAbsolutePath(), mimeType(f), f.getName(), f.lastModified(), flags, f.length()};
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
            row[i] = all[List.of(DOCUMENT_COLUMNS).indexOf(projection[i])];
        c.addRow(row);
    }

    /** A document's own row, or with a Uri that ends in "children", the rows of its children. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) projection = DOCUMENT_COLUMNS;
        MatrixCursor c = new MatrixCursor(projection);
        File f = new File(DocumentsContract.getDocumentId(uri));
        if (!"children".equals(uri.getLastPathSegment())) {
            if (f.exists()) addRow(c, projection, f);
        } else {
            File[] children = f.listFiles();
            if (children != null) for (File child : children) addRow(c, projection, child);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        File f = new File(DocumentsContract.getDocumentId(uri));
        return f.exists() ? mimeType(f) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
            ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract's createDocument, renameDocument and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(EXTRA_URI);
        Bundle out = new Bundle();
        try {
            File f = file(uri), to;
            switch (method) {
                case "android:createDocument":
                    to = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? !to.mkdir() : !to.createNewFile()) return null;
                    break;
                case "android:renameDocument":
                    to = new File(f.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (to.exists() || !f.renameTo(to)) return null;
                    break;
                case "android:deleteDocument":
                    return f.delete() ? out : null;
                default:
                    return super.call(method, arg, extras);
            }
            out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, to.getAbsolutePath()));
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
