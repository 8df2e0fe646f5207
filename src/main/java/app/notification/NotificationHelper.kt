/*
 * Posts the app's status-bar notifications on one shared channel. Both posting methods first call
 * createChannel. It registers the channel on Android O and later, then sets a flag so later calls
 * return at once. reportError adds each exception's text to an in-memory log and posts a
 * notification whose tap opens an ACTION_SEND activity carrying the whole log. Both methods post
 * under id 0, so each replaces whatever the other last showed.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import com.gmail.anolivetree.R
import java.util.ArrayList

object NotificationHelper {

    /**
     * Only grows: nothing in this object clears it, so each report resends every earlier error of
     * the process.
     */
    var errorLog: String = ""

    /**
     * Set by the first createChannel call on any API level, including below O, where no channel is
     * registered.
     */
    var channelCreated: Boolean = false

    val channelId = "common"

    @JvmStatic
    fun reportError(ctx: Context, e: Exception) {
        createChannel(ctx)

        val notificationManager =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Example: after two failures the text is "e1\ne2\n", with both errors in one message.
        errorLog += e.toString() + "\n"
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, errorLog)
            putExtra(Intent.EXTRA_SUBJECT, "Image Shrink error")
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@example.com"))
            type = "text/plain"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // FLAG_CANCEL_CURRENT drops the earlier PendingIntent with request code 0, so the tap
        // carries the latest log. FLAG_IMMUTABLE is added only on M and later.
        val pendingIntent = PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent.FLAG_IMMUTABLE
                    } else {
                        0
                    })
        )

        val builder = Notification.Builder(ctx).apply {
            setWhen(System.currentTimeMillis())
            setSmallIcon(R.drawable.ic_info_white_24dp)
            setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.icon))
            setTicker("error")
            setContentTitle("Image Shrink")
            setContentText("error")
            setContentIntent(pendingIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setChannelId(channelId)
            }
        }
        val notification = builder.notification
        // Auto-cancel is set on the built object, so tapping the notification also removes it.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        // Removes every notification this app posted before showing the error.
        notificationManager.cancelAll()
        notificationManager.notify(0, notification)
    }

    @JvmStatic
    fun showMultipleShrinkingNotification(ctx: Context) {
        createChannel(ctx)
        val message =
            ctx.getString(R.string.lite_support_multiple_shrinking_notification_message)
        val ticker =
            ctx.getString(R.string.lite_support_multiple_shrinking_notification_title)

        val builder = Notification.Builder(ctx)
        builder
            .setContentTitle(ticker)
            .setContentText(message)
            .setTicker(ticker)
            .setAutoCancel(true)
        builder.setSmallIcon(R.drawable.ic_info_white_24dp)
        builder.setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.icon))
        // On O and later the channel's settings govern sound, vibration and lights instead.
        builder.setDefaults(Notification.DEFAULT_ALL)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId)
        }

        val notification = builder.build()
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same id 0 as reportError, so this replaces any error notification still shown.
        manager.notify(0, notification)
    }

    @JvmStatic
    fun createChannel(ctx: Context) {
        if (channelCreated) return

        // registers the notification channel only once
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = ArrayList<NotificationChannel>()
            val channel = NotificationChannel(
                channelId,
                "ImageShrink",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.enableVibration(true)
            channel.enableLights(false)
            channel.setShowBadge(true)
            channel.description = "notification"
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channels.add(channel)

            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm!!.createNotificationChannels(channels)
        }

        channelCreated = true
    }
}
