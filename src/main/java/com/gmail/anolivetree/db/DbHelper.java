/*
 * Opens and versions the SQLite database that holds one table of shrunken-image rows, whose column
 * names come from ImageDb. onCreate builds the table on a fresh install, and onUpgrade adds the
 * isDocumentUri column when upgrading from version 1.
 */
package com.gmail.anolivetree.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public static final String IMAGE_TABLE_NAME = "shrunkenImage";

    private static DbHelper instance;

    /**
     * The first call creates the helper with that call's Context. Later calls return the same
     * helper and ignore their argument.
     */
    public static DbHelper getInstance(Context ctx) {
        if (instance==null) {
            instance = new DbHelper(ctx);
        }
        return instance;
    }

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 2;
    private static final String SQL_CREATE =
            "CREATE TABLE " + IMAGE_TABLE_NAME + " (" +
                    ImageDb.CN_STR_FILE_PATH_OR_DOCUMENT_URI + " TEXT PRIMARY KEY," +
                    " " + ImageDb.CN_INT_IS_DOCUMENT_URI + " INTEGER DEFAULT 0," +
                    ImageDb._CN_STR_FILE_DIR + " TEXT," +
                    " " + ImageDb._CN_STR_MEDIA_STORE_URI + " TEXT," +
                    " " + ImageDb._CN_STR_ORIGINAL_URI + " TEXT," +
                    " " + ImageDb.CN_LONG_DATE_ADDED + " INTEGER " +
                    " )";

    private static final String DATABASE_NAME = "db";

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 needs a migration step. The new column defaults to 0, so existing rows
        // read as file entries.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE " + IMAGE_TABLE_NAME + " ADD COLUMN " + ImageDb.CN_INT_IS_DOCUMENT_URI + " INTEGER DEFAULT 0");
        }
    }
}
