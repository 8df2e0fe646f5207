/*
 * Deletes images recorded in ImageDb that are older than a given age, off the UI thread, and
 * reports a count to an optional listener. deleteOldImages reads the matching rows, deletes plain
 * files at once and collects document URIs. It then removes the rows, deletes matching MediaStore
 * entries in batches, and finally deletes the document URIs through DocumentsContract. The context
 * comes from setActivity. The reported count covers removed files plus removed documents, not
 * MediaStore rows.
 */
package com.gmail.anolivetree.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.gmail.anolivetree.db.ImageDb;
import com.gmail.anolivetree.shrinker.MediaStoreUtil;
import com.gmail.anolivetree.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteOldImagesTask extends AsyncTask<Integer, Void, Integer> {
    Context ctx;

    // parameter for onPostExecute
    public interface EventListener {
        public void onDeleteDone(int count);
    }
    /**
     * Optional; when null, the result of the background work is simply dropped.
     */
    EventListener mListener = null;
    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Set when the MediaStore delete throws UnsupportedOperationException; a media-mounted
     * broadcast for external storage is then sent instead.
     */
    boolean shouldSendBroadcast = false;

    /**
     * Keeps the application context, so the task holds no reference to the activity itself.
     */
    public void setActivity(Activity activity) {
        this.ctx = activity.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // A value of -1 means skip deletion and report 0; any other value is an age in seconds.
        // params must hold at least one value.
        final int secs = params[0];
        if (secs != -1) {
            return deleteOldImages(secs);
        } else {
            return 0;
        }

    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mListener != null) {
            mListener.onDeleteDone(result);
        }
    }

    /**
     * Returns the number of plain files and document URIs actually deleted; MediaStore removals
     * are only logged.
     */
    public int deleteOldImages(final int seconds) {
        int numDeletedFile = 0;
        ArrayList<String> mediaStoreFilePaths = new ArrayList<String>();
        ArrayList<Uri> documentUris = new ArrayList<Uri>();

        long olderThan;
        // A zero age gives a cutoff of 0 instead of the current time. Otherwise, 3600 seconds
        // gives now minus 3,600,000 ms. The 1000L keeps the product in long, because int math
        // would overflow past 2,147,483 seconds.
        if (seconds == 0) {
            olderThan = 0;
        } else {
            olderThan = System.currentTimeMillis() - seconds * 1000L;
        }

        Cursor c = null;
        try {
            c = ImageDb.query(ctx, olderThan);

            // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop body
            // never runs.
            c.moveToFirst();
            int colFilePath = c.getColumnIndexOrThrow("filePath");
            int colIsDocumentUri = c.getColumnIndexOrThrow("isDocumentUri");

            while (!c.isAfterLast()) {
                final String filePath = c.getString(colFilePath);

                if (filePath != null) {
                    // The flag is stored as an int; any nonzero value counts as true.
                    final boolean isDocumentUri = (c.getInt(colIsDocumentUri) != 0);

                    if (isDocumentUri) {
                        Logger.i("IS", "documentUri: " + filePath);
                        // Document URIs are not deleted here; they are collected and deleted
                        // through DocumentsContract after the cursor is closed.
                        documentUris.add(Uri.parse(filePath));
                    } else {
                        Logger.i("IS", "file: " + filePath);
                        File file = new File(filePath);
                        if (file.exists()) {
                            boolean deleted = file.delete();
                            if (deleted) {
                                Logger.i("IS", " deleted");
                                numDeletedFile++;
                            } else {
                                Logger.i("IS", " delete failed");
                            }
                        } else {
                            Logger.i("IS", " not exist");
                        }
                        // The path is queued for MediaStore removal even when the file was missing
                        // or could not be deleted, so stale index entries are removed too.
                        mediaStoreFilePaths.add(filePath);
                    }
                }
                c.moveToNext();
            }

            // Rows are removed with the same cutoff only after the whole loop. Any earlier
            // exception skips this step silently, while the paths and URIs already collected are
            // still processed below.
            ImageDb.delete(ctx, olderThan);
        } catch (Exception ignore) {
        } finally {
            if (c != null) {
                c.close();
            }
        }


        // delete MediaStore entries
        int mediaStoreDeleteNum = 0;
        if (mediaStoreFilePaths.size() > 0) {
            try {
                // Each pass binds up to 100 paths, then narrows deleteList to the rest. For
                // example, 250 paths run as batches of 100, 100 and 50.
                for (List<String> deleteList =  mediaStoreFilePaths; deleteList.size() > 0;) {
                    StringBuilder where = new StringBuilder();

                    // bind at most this many arguments per delete query
                    final int SQLITE_MAX_VARIABLE_NUMBER = 100;
                    // j starts at 1 because "IN (?" already holds the first placeholder. The loop
                    // leaves j equal to the number of placeholders, so one path gives "IN (?)"
                    // with one argument.
                    int j = 1;
                    where.append(MediaStore.Images.ImageColumns.DATA + " IN (?");
                    for (; j < deleteList.size() && j < SQLITE_MAX_VARIABLE_NUMBER; j++) {
                        where.append(",?");
                    }
                    where.append(")");
                    String[] whereArgs = new String[j];
                    for (int i = 0; i < j; i++) {
                        whereArgs[i] = deleteList.get(i);
                    }

                    mediaStoreDeleteNum += ctx.getContentResolver().delete(
                            MediaStoreUtil.MEDIA_STORE_URI,
                            where.toString(),
                            whereArgs);

                    // subList returns a view of the remaining elements, not a copy; the loop ends
                    // when that view is empty.
                    deleteList = deleteList.subList(j, deleteList.size());
                }

            } catch (UnsupportedOperationException ignore) {
                // The exception stops any remaining batches, but counts from earlier batches are
                // kept.
                shouldSendBroadcast = true;
            }
        }
        Logger.i("IS", "num of deleted mediaStore entries=" + mediaStoreDeleteNum);

        if (shouldSendBroadcast) {
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }

        int numDeletedDocumentUri = 0;
        // DocumentsContract.deleteDocument needs KitKat; below it, document URIs are left in place
        // and their count stays 0.
        if (documentUris.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ContentResolver cr = ctx.getContentResolver();
            for (Uri uri : documentUris) {
                try {
                    // Only true results are counted, and a failure on one URI is ignored so the
                    // rest are still tried.
                    if (DocumentsContract.deleteDocument(cr, uri)) {
                        numDeletedDocumentUri++;
                    }
                } catch (Exception ignore) {
                }
            }
        }
        Logger.i("IS", "num of deleted documentUri entries=" + numDeletedDocumentUri + "/" + documentUris.size());

        Logger.i("IS", "done");
        return numDeletedFile + numDeletedDocumentUri;
    }

}
