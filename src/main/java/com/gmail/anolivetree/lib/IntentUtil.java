/*
 * Counts the exported activities that match an intent once it is pinned to a given component.
 */
package com.gmail.anolivetree.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class IntentUtil {
    public static int numLaunchableActivities(Context ctx, Intent intent, ComponentName cn) {
        Intent tmpIntent = new Intent(intent);
        int numLaunchableActivities = 0;
        // A null component returns 0 without any query. Working on a copy keeps setComponent from
        // changing the caller's intent.
        if (cn != null) {
            tmpIntent.setComponent(cn);
            PackageManager packageManager = ctx.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(tmpIntent, 0);
            List<ResolveInfo> exportedActivities = new ArrayList<ResolveInfo>();
            for (ResolveInfo ri : activities) {
                // Only exported activities are counted, since other apps cannot start unexported
                // ones.
                if (ri.activityInfo.exported) {
                    exportedActivities.add(ri);
                }
            }
            numLaunchableActivities = exportedActivities.size();
        }
        return numLaunchableActivities;
    }
}
