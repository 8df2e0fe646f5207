/*
 * Provides a static notification entry point whose body takes no action on its arguments.
 */
package com.gmail.anolivetree.push;

import android.content.Context;

public class NotificationUtil {
    public static void showNotification(Context ctx, String msg, String soundName, String url) {
    }
}
