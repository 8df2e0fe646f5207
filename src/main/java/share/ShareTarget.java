/*
 * Describes one share destination: its label, icon, package and activity names, the type that
 * picks the intent form in ShareHelper.createIntent, and a recent flag set when it was moved to
 * the top. The main constructor fills everything from a ResolveInfo; the two factories build
 * partial targets, one with only display data and one with only component data.
 */
package share;

import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;

public class ShareTarget {
    /**
     * Type codes read by ShareHelper.createIntent to choose action and extras.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_MULTIPLE = 2;
    public static final int TYPE_MMS = 3;
    public static final int TYPE_EMAIL_HTCMAIL = 4;
    public static final int TYPE_HTCMMS = 5;

    public CharSequence label;
    public Drawable icon;
    public String packageName;
    public String activityName;
    public ResolveInfo resolveInfo;
    public int type;
    /**
     * Set by ShareHelper.moveToTop; the list adapter draws a separator after the last recent row.
     */
    public boolean recent;

    public ShareTarget() {
        this.recent = false;
    }

    public ShareTarget(PackageManager pm, ResolveInfo resolveInfo, int type) {
        this.recent = false;
        this.resolveInfo = resolveInfo;

        label = resolveInfo.loadLabel(pm);
        final ActivityInfo activity = resolveInfo.activityInfo;
        final ServiceInfo service = resolveInfo.serviceInfo;
        // Uses the activity when the ResolveInfo has one, otherwise the service.
        final ComponentInfo component = activity == null ? service : activity;
        // When loadLabel gives null, the activity's name serves as the label.
        if (label == null && component != null)
            label = activity.name;
        icon = resolveInfo.loadIcon(pm);
        packageName = component.applicationInfo.packageName;
        activityName = component.name;
        this.type = type;
    }

    /**
     * Gives a display-only target with no package, activity, resolve info or type set.
     */
    public static ShareTarget ofIconAndLabel(Drawable icon, String label) {
        ShareTarget target = new ShareTarget();
        target.icon = icon;
        target.label = label;
        return target;
    }

    /**
     * Gives a component-only target with no label or icon.
     */
    public static ShareTarget ofComponent(String packageName, String activityName, int type) {
        ShareTarget target = new ShareTarget();
        target.packageName = packageName;
        target.activityName = activityName;
        target.type = type;
        return target;
    }
}
