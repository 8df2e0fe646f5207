package com.gmail.anolivetree.testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A document-tree provider for tests, backed by a folder: the tree "root" holds one document per
 * file. It answers what the app asks of a tree that the system picker returned: the root's display
 * name, createDocument, openFile and deleteDocument.
 */
public class TreeProvider extends ContentProvider {
    public static final String AUTHORITY = "test.documents";
    public static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");

    private File dir;

    /** Registers the provider; returns the folder behind the tree. */
    public static File install() {
        // Robolectric builds the provider and runs onCreate here, so dir is set before it is read.
        TreeProvider provider = Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        return provider.dir;
    }

    @Override
    public boolean onCreate() {
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
        dir.mkdirs();
        return true;
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        String id = DocumentsContract.getDocumentId(uri);
        // Only child ids resolve to a file; the bare tree id "root" has no file and throws.
        if (!id.startsWith("root/")) {
            throw new FileNotFoundException(id);
        }
        return new File(dir, id.substring(5));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        // For "root/a.txt" the name is "a.txt"; the tree itself gets a fixed name.
        cursor.addRow(new Object[]{id.equals("root") ? "Shrunk" : id.substring(5)});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        try {
            if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
                String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                File file = new File(dir, name);
                // Each try renames from the original name, so when "a.txt" is taken it becomes "a
                // (1).txt", then "a (2).txt"; a name without a dot gets the suffix at its end.
                for (int n = 1; file.exists(); n++) {
                    file = new File(dir, name.replaceFirst("(\\.[^.]*)?$", " (" + n + ")$1"));
                }
                file.createNewFile();
                out.putParcelable(DocumentsContract.EXTRA_URI,
                        DocumentsContract.buildDocumentUriUsingTree(TREE, "root/" + file.getName()));
            } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                if (!fileOf(uri).delete()) {
                    throw new IllegalStateException("cannot delete " + uri);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "w", becomes ParcelFileDescriptor flags; ids outside
        // "root/" throw FileNotFoundException.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletion is handled in call; this delete removes nothing and reports zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
