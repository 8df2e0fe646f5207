/*
 * Builds the two intents a launcher shortcut needs. createLaunchIntent makes an intent that opens
 * ImageShrinkActivity as a launcher entry in a new task. createInstallIntent wraps that intent,
 * together with the app label and icon, in an install-shortcut intent. Callers pass the first
 * result into the second and send the returned intent themselves.
 */
package com.gmail.anolivetree.shortcut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gmail.anolivetree.ImageShrinkActivity;
import com.gmail.anolivetree.R;
import com.gmail.anolivetree.appoption.AppOption;

/**
 * Helper class to add shortcut to launcher.
 */
public class ShortcutInstaller {
    public static Intent createLaunchIntent(Context ctx) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The lite app type is refused with a RuntimeException instead of returning an intent, so
        // callers must check AppOption.appType before asking for a shortcut.
        if (AppOption.appType == AppOption.AppType.PLAYSTORE_LITE) {
            throw new RuntimeException("cannot create shortcut for lite");
        } else {
            shortcutIntent.setClass(ctx, ImageShrinkActivity.class);
        }
        return shortcutIntent;
    }

    public static Intent createInstallIntent(Context ctx, Intent launchIntent) {
        // The label is loaded from the application info, so the shortcut shows the same name the
        // app has in the launcher.
        String appName = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        // This is the launcher's install-shortcut action string; the extra below asks the launcher
        // not to add a second shortcut when one already exists.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        return addIntent;
    }
}
