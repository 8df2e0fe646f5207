package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class for ImageDatabase
 * creates a table called shrunkenImage
 *    filePath is TEXT PRIMARY KEY they are unique in the table
 *    mediaStoreUri TEXT - cache as string, not in Uri
 *    orgUri TEXT - cache as string, not in Uri
 *    dateAdded INTEGER - the value obtained by System.currentTimeMillis()
 */
public class ImageDbHelper extends SQLiteOpenHelper {

    /**
     * Database file "db" at schema version 2; raising this number is what makes existing installs
     * run onUpgrade.
     */
    private ImageDbHelper(Context context) {
        super(context, "db", null, 2);
    }

    private static ImageDbHelper instance = null;

    /**
     * One shared helper for the process; the context from the first call is the one kept.
     */
    public static ImageDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ImageDbHelper(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shrunkenImage (filePath TEXT PRIMARY KEY, isDocumentUri INTEGER DEFAULT 0," +
                "fileDir TEXT, " +
                "mediaStoreUri TEXT, orgUri TEXT, dateAdded INTEGER " +
                " )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables lack isDocumentUri, so only that column is added; this is the single
        // step between versions 1 and 2.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE shrunkenImage "
                    + "ADD COLUMN isDocumentUri INTEGER DEFAULT 0");
        }
    }
}
