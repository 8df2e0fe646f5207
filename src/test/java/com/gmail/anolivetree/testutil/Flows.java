package com.gmail.anolivetree.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.gmail.anolivetree.lib.NamedUri;
import com.gmail.anolivetree.lib.OutputDirStore;
import com.gmail.anolivetree.shrinker.ShrinkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.stats.LaunchStats;

/**
 * Shared steps of the share and attach flow tests: input images, a fake receiving app, running
 * ShrinkService as the activity starts it, and clicking dialogs.
 */
public class Flows {
    /** Clears the singletons that would otherwise carry an earlier test's prefs and counts. */
    public static void resetStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{OutputDirStore.class, LaunchStats.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Writes a w x h JPEG into the cache dir and returns its file:// uri. */
    public static Uri jpeg(String name, int w, int h) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return Uri.fromFile(file);
    }

    /** Bounds of the image behind uri, read through the content resolver. */
    public static BitmapFactory.Options bounds(Uri uri) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream is = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(is, null, o);
        }
        return o;
    }

    /** Installs an app activity that takes the given action for image/*. */
    public static ComponentName installReceiver(String pkg, String label, String... actions) throws Exception {
        ComponentName cn = new ComponentName(pkg, pkg + ".Receive");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
        return cn;
    }

    /**
     * Runs every ShrinkService command the app has started and idles the main looper (where the
     * service's replies arrive) until done holds, for at most 20 s.
     */
    public static void runServiceUntil(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (new ComponentName(app, ShrinkService.class).equals(intent.getComponent())) {
                    Robolectric.buildService(ShrinkService.class, intent).create().startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("shrinking did not end within 20 s");
            }
            Thread.sleep(20);
        }
    }

    /** Stores the test tree as the chosen output folder, as the folder picker would. */
    public static void chooseTreeFolder() {
        OutputDirStore.getInstance(RuntimeEnvironment.getApplication())
                .setSelected(new NamedUri("Shrunk", TreeProvider.TREE.toString()));
    }

    /** Expects the progress dialog on screen and runs ShrinkService until the dialog goes. */
    public static void shrinkNow() throws Exception {
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        if (!progress.isShowing()) {
            throw new AssertionError("no progress dialog on screen");
        }
        runServiceUntil(() -> !progress.isShowing());
    }

    public static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog and lets its click message run. */
    public static void clickButton(int which) {
        latestAlert().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a row of the latest list dialog. */
    public static void clickItem(int position) {
        shadowOf(latestAlert()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
