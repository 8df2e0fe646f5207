/*
 * Started service that receives a copy of a share intent carrying read-URI permission, built by
 * createGrantIntent, and keeps running for three minutes after each start. onStartCommand posts
 * the stop to a handler on the main looper and returns START_NOT_STICKY, so the system does not
 * restart it after killing it.
 */
package com.gmail.anolivetree.licenseemu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import app.validation.Preconditions;

import java.util.concurrent.TimeUnit;

public final class GrantPermissionPreserveService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static final Intent createGrantIntent(Context context, Intent intent) {
        return companion.createGrantIntent(context, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // stopSelfResult(startId) stops the service only if no later start has arrived. Each new
        // start therefore pushes the stop to three minutes after the latest one.
        handler.postDelayed(()-> stopAfterDelay(this, startId), TimeUnit.MINUTES.toMillis(3));

        return START_NOT_STICKY;
    }

    private static final void stopAfterDelay(GrantPermissionPreserveService grantPermissionPreserveService, int startId) {
        Preconditions.checkParameterNotNull(grantPermissionPreserveService, "");
        grantPermissionPreserveService.stopSelfResult(startId);
    }

    public static final Companion companion = new Companion(null);

    public static final class Companion {
        public final Intent createGrantIntent(Context ctx, Intent originalShareIntent) {
            Preconditions.checkParameterNotNull(ctx, "ctx");
            Preconditions.checkParameterNotNull(originalShareIntent, "originalShareIntent");

            // Copying keeps the original's data and extras. The intent then gains
            // FLAG_GRANT_READ_URI_PERMISSION and is redirected to this service.
            Intent intent = new Intent(originalShareIntent);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClass(ctx, GrantPermissionPreserveService.class);
            return intent;
        }

        private Companion() {
        }

        /**
         * Public constructor taking a marker argument; it only delegates to the private one and is
         * what the static companion field uses.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
