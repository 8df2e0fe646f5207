/*
 * Posts a single error notification; tapping it launches a plain-text ACTION_SEND carrying every
 * exception reported so far in this process. Earlier notifications are cancelled and id 0 is
 * reused, so at most one is shown, always holding the full accumulated text.
 */
package com.gmail.anolivetree.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.gmail.anolivetree.R;

public class DebugNotification {
	/**
	 * Grows by one e.toString() line per call for the life of the process and is never cleared
	 * here.
	 */
	static String errorsSoFar = "";

	public static void showErrorNotification(Context ctx, Exception e) {
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		errorsSoFar += e.toString() + "\n";

		Notification notification = new Notification(R.drawable.icon, "error", System.currentTimeMillis());
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, errorsSoFar);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Image Shrink error");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"developer@mail.example"});
		sendIntent.setType("text/plain");
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent so the new, longer error text is
		// what gets sent.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, sendIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(ctx,"Image Shrink", "error", pendingIntent);
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.cancelAll();
		nm.notify(0, notification);
	}
}
