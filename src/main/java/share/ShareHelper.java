/*
 * Builds the list of share destinations for a mime type and file count, turns a chosen target into
 * a launch intent, and keeps the last three chosen components in the "pref" preferences.
 * getShareTargets queries and filters targets; moveRecentToTop then pulls remembered ones to the
 * front and marks them recent, which the list adapter uses for its separator; rememberLastUsed
 * records a choice so the next listing reflects it. The type set on each target while querying
 * decides which action and extras createIntent uses.
 */
package share;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ShareHelper {
    /**
     * Drops this app's own activities and any under a fixed package prefix from the sorted query
     * result; removing through the iterator keeps the loop valid while deleting.
     */
    public static List<ShareTarget> getShareTargets(Context context, String mimeType, int numberOfFiles, PackageManager pm) {
        List<ShareTarget> targets = queryTargets(mimeType, numberOfFiles, pm);

        String myPackageName = context.getPackageName();
        for (Iterator<ShareTarget> iterator = targets.iterator(); iterator.hasNext();) {
            ShareTarget target = iterator.next();
            if (target.packageName.startsWith("com.gmail.anolivetree") || target.packageName.equals(myPackageName)) {
                iterator.remove();
            }
        }

        return targets;
    }

    private static List<ShareTarget> queryTargets(String mimeType, int numberOfFiles, PackageManager pm) {
        // query list of applications which can receive the given mime type
        Intent intent = new Intent();
        intent.setType(mimeType);
        ArrayList<ShareTarget> targets = new ArrayList<ShareTarget>(20);

        List<ResolveInfo> infos;
        // More than one file needs SEND_MULTIPLE; zero or one file uses SEND.
        if (numberOfFiles > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            // The same Intent is reused for every query, so component and package are reset before
            // each one to keep an earlier restriction from narrowing the next.
            intent.setComponent(null);
            intent.setPackage(null);
            infos = pm.queryIntentActivities(intent, 0);

            boolean hasHtcMail = false;
            if (infos != null) {
                for (ResolveInfo info: infos) {
                    targets.add(new ShareTarget(pm, info, ShareTarget.TYPE_MULTIPLE));
                    if (info.activityInfo.packageName.equals("com.htc.android.mail"))
                        hasHtcMail = true;
                }
            }

            /* HTC Mail was not found for ACTION_SEND_MULTIPLE. look it up with ACTION_SEND. */
            if (!hasHtcMail) {
                // When the fixed mail package did not answer SEND_MULTIPLE, it is asked through
                // SEND within that package, and only the first match is added, with the email type
                // so createIntent sends file paths for it.
                intent.setAction(Intent.ACTION_SEND);
                intent.setComponent(null);
                intent.setPackage("com.htc.android.mail");
                infos = pm.queryIntentActivities(intent, 0);
                if (infos != null && infos.size() > 0) {
                    ResolveInfo info = infos.get(0);
                    targets.add(new ShareTarget(pm, info, ShareTarget.TYPE_EMAIL_HTCMAIL));
                }
            }
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.setComponent(null);
            intent.setPackage(null);
            infos = pm.queryIntentActivities(intent, 0);

            boolean hasMms = false;
            if (infos != null) {
                for (ResolveInfo info: infos) {
                    targets.add(new ShareTarget(pm, info, ShareTarget.TYPE_NORMAL));
                    if (info.activityInfo.packageName.equals("com.android.mms"))
                        hasMms = true;
                }
            }

            /* messaging app was not found for ACTION_SEND. try its message actions */
            if (!hasMms) {
                // When the messaging package did not answer SEND, two message actions are tried
                // within it, and each match is added with the type that createIntent maps back to
                // the same action.
                intent.setAction("android.intent.action.SEND_MSG");
                intent.setComponent(null);
                intent.setPackage("com.android.mms");
                infos = pm.queryIntentActivities(intent, 0);
                if (infos != null) {
                    for (ResolveInfo info: infos) {
                        targets.add(new ShareTarget(pm, info, ShareTarget.TYPE_MMS));
                    }
                }

                intent.setAction("com.htc.intent.action.SEND_MSG");
                intent.setComponent(null);
                intent.setPackage("com.android.mms");
                infos = pm.queryIntentActivities(intent, 0);
                if (infos != null) {
                    for (ResolveInfo info: infos) {
                        targets.add(new ShareTarget(pm, info, ShareTarget.TYPE_HTCMMS));
                    }
                }
            }
        }

        // Case-sensitive label order, uppercase before lowercase.
        Collections.sort(targets, new Comparator<ShareTarget>() {
            @Override
            public int compare(ShareTarget t1, ShareTarget t2) {
                return t1.label.toString().compareTo(t2.label.toString());
            }
        });

        return targets;
    }

    /**
     * Opens the chosen activity by explicit class name. Every type except the multiple one reads
     * uris.get(0) or walks all entries, so uris must hold at least one URI.
     */
    public static Intent createIntent(ShareTarget target, ContentResolver cr, String mimeType, ArrayList<Uri> uris) {
        Intent intent = new Intent();
        intent.setComponent(null);
        intent.setPackage(null);
        intent.setClassName(target.packageName, target.activityName);
        intent.setType(mimeType);

        // Unknown types fall through to a plain single-file SEND.
        switch (target.type) {
            case ShareTarget.TYPE_NORMAL:
            default:
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                break;

            case ShareTarget.TYPE_MULTIPLE:
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.putExtra(Intent.EXTRA_STREAM, uris);
                break;

            case ShareTarget.TYPE_MMS:
                intent.setAction("android.intent.action.SEND_MSG");
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                break;

            case ShareTarget.TYPE_HTCMMS:
                intent.setAction("com.htc.intent.action.SEND_MSG");
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                break;

            case ShareTarget.TYPE_EMAIL_HTCMAIL: {
                ArrayList<String> paths = new ArrayList<String>(uris.size());
                // Retrieve file paths for uris.
                for (Uri uri: uris) {
                    // Each URI is looked up to read its file path from the MediaStore data column;
                    // the cursor is closed even when reading fails.
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    String path;
                    try {
                        cursor.moveToFirst();
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    } finally {
                        cursor.close();
                    }
                    paths.add(path);
                }

                intent.setAction(Intent.ACTION_SEND);
                // The file paths go in a string-list extra instead of EXTRA_STREAM.
                intent.putExtra("multiple_files", paths);
                break;
            }
        }

        return intent;
    }

    /**
     * Does nothing without context, list or preferences; unset slots read as empty strings and are
     * skipped by moveToTop.
     */
    public static void moveRecentToTop(Context context, List<ShareTarget> list) {
        if (context == null || list == null) return;
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        if (sharedPref == null) return;

        String recent1 = sharedPref.getString("lastApp1", "");
        String recent2 = sharedPref.getString("lastApp2", "");
        String recent3 = sharedPref.getString("lastApp3", "");

        // Moving the oldest first leaves the newest at index 0: with list A, B, C, D, lastApp1 C
        // and lastApp2 A, the list becomes C, A, B, D.
        moveToTop(list, recent3);
        moveToTop(list, recent2);
        moveToTop(list, recent1);
    }

    /**
     * Compares "package/activity" with each target and moves only the first match, marking it
     * recent.
     */
    private static void moveToTop(List<ShareTarget> list, String componentName) {
        if (componentName == null || "".equals(componentName)) return;
        for (int i = 0; i < list.size(); i++) {
            ShareTarget target = list.get(i);
            if (target.packageName != null && target.activityName != null &&
                    componentName.equals(target.packageName + "/" + target.activityName)) {
                list.remove(i);
                target.recent = true;
                list.add(0, target);
                return;
            }
        }
    }

    /**
     * Keeps a most-recent-first list of three "package/activity" names.
     */
    public static void rememberLastUsed(Context context, ShareTarget target) {
        if (context == null || target == null || target.packageName == null || target.activityName == null) return;
        SharedPreferences sharedPref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        if (sharedPref == null) return;

        ArrayList<String> recentList = new ArrayList<String>();
        String recent1 = sharedPref.getString("lastApp1", "");
        String recent2 = sharedPref.getString("lastApp2", "");
        String recent3 = sharedPref.getString("lastApp3", "");

        recentList.add(recent1);
        recentList.add(recent2);
        recentList.add(recent3);

        String toInsert = target.packageName + "/" + target.activityName;
        // A repeat choice is removed before being put first, so it appears once: X, Y, Z with Y
        // chosen becomes Y, X, Z; a new W gives W, X, Y and Z drops off.
        recentList.remove(toInsert);
        recentList.add(0, toInsert);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lastApp1", recentList.get(0));
        editor.putString("lastApp2", recentList.get(1));
        editor.putString("lastApp3", recentList.get(2));
        // apply saves the edits asynchronously.
        editor.apply();
    }
}
