/*
 * Counts how many activities the package manager resolves for a copy of the given intent pinned to
 * one component, keeping only those marked exported. Copying the intent keeps setComponent from
 * changing the caller's intent, and a null component gives 0 without any query.
 */
package com.gmail.anolivetree.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ExportedActivityCounter {
    public static int countExportedActivities(Context context, Intent intent, ComponentName component) {
        Intent i = new Intent(intent);
        if (component != null) {
            i.setComponent(component);

            final List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(i, 0);
            List<ResolveInfo> resolveInfoListExported = new ArrayList<ResolveInfo>();

            for(ResolveInfo info: resolveInfoList) {
                if (info.activityInfo.exported)
                    resolveInfoListExported.add(info);
            }


            return resolveInfoListExported.size();
        } else {
            return 0;
        }
    }
}
