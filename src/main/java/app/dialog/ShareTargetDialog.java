/*
 * Chooses where to send the shrunk images. It lists share targets for the MIME type and image
 * count, with recently used targets first, and titles the list with the file name or the count. If
 * a component was saved for the single or multi case and the counter finds exactly one matching
 * activity, the intent goes straight to the listener and no dialog is returned. Otherwise the
 * saved choice is cleared and the list is shown. Picking a row remembers the target and passes the
 * built intent to the listener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gmail.anolivetree.R;
import com.gmail.anolivetree.lib.ComponentKey;
import com.gmail.anolivetree.lib.ExportedActivityCounter;
import com.gmail.anolivetree.lib.Settings;
import com.gmail.anolivetree.lib.ShrinkResultTotal;

import app.stats.DebugLog;
import share.FilteredShareAdapter;
import share.ShareHelper;
import share.ShareTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to choose Intent application.
 */
public class ShareTargetDialog {


    public interface ShareResultListener {
        void onIntentReady(Intent intent);
        void onCancelled();
    }

    /**
     * The result is null when the saved component is used, and by then the listener has already
     * been called, so callers must check for null before showing it.
     */
    public static Dialog createShareDialog(Context context, Settings setting, String mimeType, ShrinkResultTotal total, ShareResultListener listener) {

        DebugLog.info("IS", "CHOOSE_APP_ID");
        ArrayList<Uri> uris = total.getSuccessUris();
        List<ShareTarget> targets = ShareHelper.getShareTargets(
                context, mimeType, uris.size(), context.getPackageManager());
        ShareHelper.moveRecentToTop(context, targets);

        final FilteredShareAdapter filteredShareAdapter = new FilteredShareAdapter(context, targets);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String shareTitle;
        if (uris.size() == 1) {
            String fileName;
            try {
                Uri uri = uris.get(0);
                // Any exception while reading the DATA column, including one from a null cursor,
                // falls back to a generic name.
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                try {
                    cursor.moveToFirst();

                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    fileName = (new File(cursor.getString(idx))).getName();
                } finally {
                    cursor.close();
                }
            } catch(Exception ignore) {
                fileName = "an image";
            }
            // One image shows its file name in the title. Any other count, including zero
            // successes, shows the count instead.
            shareTitle = String.format(context.getString(R.string.sendto_title1), fileName);
        } else {
            shareTitle = String.format(context.getString(R.string.sendto_title2), uris.size());
        }
        builder.setTitle(shareTitle);

        // Resolved once here, so the saved-component path and the list clicks both send the same
        // type.
        final String finalMimeType = resolveMimeType(mimeType, total);

        ComponentKey savedComponent;
        if (uris.size() > 1) {
            savedComponent = setting.getSendMulti();
        } else {
            savedComponent = setting.getSendSingle();
        }

        if (savedComponent != null){
            Intent savedIntent = ShareHelper.createIntent(
                    ShareTarget.ofComponent(
                            savedComponent.getPackageName(),
                            savedComponent.getPackageName(),
                            savedComponent.getValue()),
                    context.getContentResolver(),
                    finalMimeType, uris );

            int numActivities = ExportedActivityCounter.countExportedActivities(context, savedIntent, savedComponent.getComponent());
            // Any count other than one, whether zero or several, falls through to the list and
            // clears the saved choice.
            if (numActivities == 1) {
                try {
                    savedIntent.setComponent(savedComponent.getComponent());
                    listener.onIntentReady(savedIntent);
                    return null;
                } catch (Exception e) {
                    // fallback to the dialog if we can't instantiate the saved component.
                }
            }

            // Reached both when the count was not one and when using the saved component threw, so
            // the user is asked again on the next share.
            if (uris.size() > 1) {
                setting.setSendMulti(null);
            } else {
                setting.setSendSingle(null);
            }
        }

        builder.setAdapter(filteredShareAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShareTarget target = targets.get(which);
                ShareHelper.rememberLastUsed(context, target);
                Intent intent = ShareHelper.createIntent(target, context.getContentResolver(),
                        finalMimeType, uris);

                listener.onIntentReady(intent);
            }
        });

        builder.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog){
                listener.onCancelled();
            }
        });

        return builder.create();
    }

    /**
     * Picks the MIME type to send. A forced type from the result always wins. Otherwise, with at
     * most one finished image, the type narrows to what was produced, checking JPEG before PNG,
     * and in every other case the given type is kept. For example, one finished JPEG gives
     * "image/jpeg", while two finished images keep the given type even if both are JPEG.
     */
    public static String resolveMimeType(String mimeType, ShrinkResultTotal total) {
        if (total.getForcedMimeType() != null) {
            mimeType = total.getForcedMimeType();
        } else {
            // whenever possible, use a less generic mime type
            if (total.numFinished() <= 1) {
                if (total.getNumJpeg() > 0) {
                    mimeType = "image/jpeg";
                } else if (total.getNumPng() > 0) {
                    mimeType = "image/png";
                }
            }
        }
        return mimeType;
    }

}
