/*
 * Deletes images that ImageDatabase records as older than a given age, on a background thread, and
 * reports the count to an optional listener. attach must be called before execute so that a
 * context exists. The single Integer parameter is the age in seconds: 0 passes a cutoff of 0, and
 * -1 skips the work. Plain file paths are deleted during the cursor walk. Entries flagged
 * isDocumentUri are deleted through DocumentsContract only after the cursor is closed.
 */
package com.gmail.anolivetree.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;

import app.database.ImageDatabase;
import app.stats.DebugLog;

public class TempFileCleaner extends AsyncTask<Integer, Void, Integer> {
    public interface ResultListener {
        void onFilesDeleted(int result);
    }

    Context context;
    ResultListener listener = null;
    boolean cancelled = false;

    public int deleteExpired(int aliveDuration) {
        Cursor c = null;

        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<Uri> documentUris = new ArrayList<>();

        // Seconds become a millisecond cutoff, and 1000L forces long arithmetic so large durations
        // don't overflow int; 86400 gives now minus 86,400,000 ms.
        long targetDate = (aliveDuration == 0) ? 0 : System.currentTimeMillis()-aliveDuration*1000L;

        int numImages = 0;
        try {
            c = ImageDatabase.queryImagesBefore(context, targetDate);
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop simply does not
            // run.
            c.moveToFirst();
            int columnFilePath = c.getColumnIndexOrThrow("filePath");
            int columnIsDocument = c.getColumnIndexOrThrow("isDocumentUri");

            while (!c.isAfterLast()) {
                String path = c.getString(columnFilePath);
                if (path != null) {
                    if (c.getInt(columnIsDocument) != 0) {
                        DebugLog.info("IS", "documentUri: " + path);
                        documentUris.add(Uri.parse(path));
                    } else {
                        DebugLog.info("IS", "file: " + path);
                        File file = new File(path);
                        if (file.exists()) {
                            boolean deleteResult = file.delete();
                            if (deleteResult) {
                                DebugLog.info("IS", " deleted");
                                numImages++;
                            } else
                                DebugLog.info("IS", " delete failed");
                        } else {
                            DebugLog.info("IS", " not exist");
                        }
                        filePaths.add(path);
                    }
                }
                c.moveToNext();
            }
            // This runs only if the walk finished without an exception; any failure in this block
            // is swallowed, and the documents already collected are still deleted below.
            ImageDatabase.deleteImagesBefore(context, targetDate);
        } catch (Exception e) {
        } finally {
            if (c != null)
                c.close();
        }

        int numDeleted = 0;
        if ((documentUris.size() > 0)) {
            ContentResolver resolver = context.getContentResolver();
            for (Uri uri : documentUris) {
                try {
                    // Each document is deleted on its own, so one failure doesn't stop the rest,
                    // and only successful deletes are counted.
                    boolean deleteResult = DocumentsContract.deleteDocument(resolver, uri);
                    if (deleteResult) {
                        numDeleted++;
                    }
                } catch (Exception e) {
                }
            }
            numImages += numDeleted;
        }
        DebugLog.info("IS", "num of deleted documentUri entries=" + numDeleted + "/" + documentUris.size());

        DebugLog.info("IS", "done");

        return numImages;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // Only the first parameter is read; -1 returns 0 without touching the database or any
        // file.
        int aliveDuration = params[0];

        if (aliveDuration == -1) {
            return 0;
        }
        return deleteExpired(aliveDuration);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // onPostExecute runs on the main thread, so the listener is called there.
        if (listener != null) {
            listener.onFilesDeleted(result);
        }
    }

    public void attach(Activity activity) {
        // Only the application context is kept, so the task holds no reference to the activity.
        context = activity.getApplicationContext();
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
}
