/*
 * Records each shrunken output image in the shrunkenImage table, keyed by its file path or
 * document URI, and lets callers list or delete rows added before a given time. Both insert
 * methods build one row and try an insert. On a key clash they overwrite the existing row, which
 * refreshes its dateAdded. query and delete share one selection: a positive cutoff picks rows
 * whose dateAdded is below it, and any other value picks every row. Every method goes through the
 * shared DbHelper instance.
 */
package com.gmail.anolivetree.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Wrapper class for the shrinked image database.
 *
 *              +--------------------------+--------------+-----------+-------------+---------------+------------------+
 * One=file     | filePath                 | isDocumentUri| fileDir   | mediaStore  | orgUri        | dateAdded        |
 *              +--------------------------+--------------+-----------+-------------+---------------+------------------+
 * One=document | documentUri.toString()   | 1            | (empty)   | documentUri | originalUri   | dateAdded        |
 *              +--------------------------+--------------+-----------+-------------+---------------+------------------+
 *
 */
public class ImageDb {

    public static final String CN_STR_FILE_PATH_OR_DOCUMENT_URI = "filePath";
    public static final String CN_INT_IS_DOCUMENT_URI = "isDocumentUri";

    public static final String _CN_STR_FILE_DIR = "fileDir"; // used only when isDocumentUri==0(file)
    public static final String _CN_STR_MEDIA_STORE_URI = "mediaStoreUri";
    public static final String _CN_STR_ORIGINAL_URI = "orgUri";
    public static final String CN_LONG_DATE_ADDED = "dateAdded";

    /**
     * Does nothing if any argument is null. Otherwise it stores the file path as the key,
     * isDocumentUri 0, the directory, and the new and original URIs as strings.
     */
    public static void insertFilePath(Context ctx, Uri originalUri, Uri newUri, String newFileDir, String newFilePath) {
        if (originalUri == null || newUri == null || newFileDir == null || newFilePath == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(ImageDb.CN_STR_FILE_PATH_OR_DOCUMENT_URI, newFilePath);
        values.put(ImageDb.CN_INT_IS_DOCUMENT_URI, 0);
        values.put(ImageDb._CN_STR_FILE_DIR, newFileDir);
        values.put(ImageDb._CN_STR_MEDIA_STORE_URI, newUri.toString());
        values.put(ImageDb._CN_STR_ORIGINAL_URI, originalUri.toString());
        // dateAdded is wall-clock milliseconds, the same unit that query and delete use for their
        // cutoff.
        values.put(ImageDb.CN_LONG_DATE_ADDED, Long.valueOf(System.currentTimeMillis()));
        DbHelper dbHelper = DbHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long newRowId = db.insert(
                DbHelper.IMAGE_TABLE_NAME,
                null,
                values);
        // On a key clash, the update rewrites every column of the row keyed by newFilePath,
        // including dateAdded. Re-adding an image therefore makes it count as newer.
        if (newRowId == -1) { // -1 when inserting duplicate row
            db.update(DbHelper.IMAGE_TABLE_NAME, values, ImageDb.CN_STR_FILE_PATH_OR_DOCUMENT_URI + "=?", new String[]{newFilePath}); // update dateAdded
        }
    }

    /**
     * Same flow as insertFilePath, except the document URI string is both the key and the
     * mediaStoreUri value, and isDocumentUri is 1. fileDir is left out of the values, so it stays
     * null on insert and unchanged on update.
     */
    public static void insertDocumentUri(Context ctx, Uri originalUri, Uri newDocumentUri) {
        if (originalUri == null || newDocumentUri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        String newDocumentUriStr = newDocumentUri.toString();
        values.put(ImageDb.CN_STR_FILE_PATH_OR_DOCUMENT_URI, newDocumentUriStr);
        values.put(ImageDb.CN_INT_IS_DOCUMENT_URI, 1);
        values.put(ImageDb._CN_STR_MEDIA_STORE_URI, newDocumentUriStr);
        values.put(ImageDb._CN_STR_ORIGINAL_URI, originalUri.toString());
        values.put(ImageDb.CN_LONG_DATE_ADDED, Long.valueOf(System.currentTimeMillis()));
        DbHelper dbHelper = DbHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long newRowId = db.insert(
                DbHelper.IMAGE_TABLE_NAME,
                null,
                values);
        if (newRowId == -1) { // -1 when inserting duplicate row
            db.update(DbHelper.IMAGE_TABLE_NAME, values, ImageDb.CN_STR_FILE_PATH_OR_DOCUMENT_URI + "=?", new String[]{newDocumentUriStr}); // update dateAdded
        }
    }

    /**
     * Returns a Cursor over all columns, which the caller must close. For example,
     * olderThanIfPositive 1000 selects rows with dateAdded under 1000, while 0 or a negative value
     * selects every row.
     */
    public static Cursor query(Context ctx, long olderThanIfPositive) {
        DbHelper dbHelper = DbHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selectionClause;
        String[] selectionArgs;
        if (olderThanIfPositive > 0) {
            selectionClause = CN_LONG_DATE_ADDED + " < ?";
            selectionArgs = new String[]{Long.toString(olderThanIfPositive)};
        } else {
            selectionClause = null;
            selectionArgs = null;
        }
        return db.query(DbHelper.IMAGE_TABLE_NAME, null, selectionClause, selectionArgs, null, null, null);
    }

    /**
     * Removes the rows that query would return for the same argument, so 0 or less empties the
     * table. It returns the count that SQLiteDatabase.delete reports.
     */
    public static int delete(Context ctx, long olderThanIfPositive) {
        DbHelper dbHelper = DbHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selectionClause;
        String[] selectionArgs;
        if (olderThanIfPositive > 0) {
            selectionClause = CN_LONG_DATE_ADDED + " < ?";
            selectionArgs = new String[]{Long.toString(olderThanIfPositive)};
        } else {
            selectionClause = null;
            selectionArgs = null;
        }
        int deletedCount = db.delete(DbHelper.IMAGE_TABLE_NAME, selectionClause, selectionArgs);
        return deletedCount;
    }
}
