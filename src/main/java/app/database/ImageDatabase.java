package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * This class maintains the relationship between the shrunken image and the original.
 * It stores map<Uri of shrunken file, Uri of Original>.
 */

public class ImageDatabase {

    /**
     * Write/update the relationship between the shrunken image and the original
     * When the shrunkenUri exists in the database, the method updates the record
     * with the new shrunken image.
     *
     * @param context    Activity that calls the method.
     * @param originalUri  the orignal Image Uri.
     * @param shrunkenUri   the shrunken Image Uri.
     */
    public static void insertOrUpdateImage(Context context, Uri originalUri, Uri shrunkenUri) {
        // If either Uri is null, nothing is written and no error is reported.
        if (originalUri != null && shrunkenUri != null) {

            ContentValues values = new ContentValues();
            // The shrunken Uri serves as both the primary key and mediaStoreUri, and rows written
            // here always carry isDocumentUri = 1.
            values.put("filePath", shrunkenUri.toString());
            values.put("isDocumentUri", 1);
            values.put("mediaStoreUri", shrunkenUri.toString());
            values.put("orgUri", originalUri.toString());
            // Wall-clock milliseconds, which deleteImagesBefore and queryImagesBefore compare
            // against beforeDate.
            values.put("dateAdded", System.currentTimeMillis());

            SQLiteDatabase db = ImageDbHelper.getInstance(context).getWritableDatabase();
            // insert returns -1 when the row cannot be added, for example when the filePath
            // already exists. The row is then overwritten in place, which also refreshes
            // dateAdded.
            if (db.insert("shrunkenImage", null, values) == -1) {
                db.update("shrunkenImage", values, "filePath=?", new String[]{shrunkenUri.toString()});
            }
        }
    }

    /**
     * delete the relationship between the shrunken image and the original
     *
     * @param context activity that calls the method
     * @param beforeDate if beforeDate > 0, delete the records with dateAdded < date
     * 			 if beforeDate <= 0, delete all the records
     *
     * @return the number of records deleted
     */
    public static int deleteImagesBefore(Context context, long beforeDate) {

        SQLiteDatabase db = ImageDbHelper.getInstance(context).getWritableDatabase();

        String selection = null;
        String[] selectionArgs = null;
        // Zero or negative leaves the WHERE clause null, which deletes every row. The comparison
        // is strict, so a row stamped exactly beforeDate is kept.
        if (beforeDate > 0) {
            selection = "dateAdded < ?";
            selectionArgs = new String[]{Long.toString(beforeDate)};
        }

        return db.delete("shrunkenImage", selection, selectionArgs);
    }

    /**
     * query the relationship between the shrunken image and the original
     *
     * @param context activity that calls the method
     * @param beforeDate if beforeDate > 0, query the records with dateAdded < date
     * 			 if beforeDate <= 0, query all the records
     *
     * @return Result Cursor
     */
    public static Cursor queryImagesBefore(Context context, long beforeDate) {

        // Same selection rule as deleteImagesBefore. Null columns returns every column, and the
        // caller owns the returned cursor and must close it.
        SQLiteDatabase db = ImageDbHelper.getInstance(context).getWritableDatabase();

        String selection = null;
        String[] selectionArgs = null;
        if (beforeDate > 0) {
            selection = "dateAdded < ?";
            selectionArgs = new String[]{Long.toString(beforeDate)};
        }

        String[] columns = null;
        return db.query("shrunkenImage", columns, selection, selectionArgs, null, null, null);
    }


}
