package com.gmail.anolivetree;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** Shared setup of the launcher tests: starts the screen as the home screen does. */
final class LauncherTestSupport {

    private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";

    private LauncherTestSupport() {
    }

    /**
     * OutputDirStore and ImageDbHelper keep one instance per process, made from the first test's
     * Application; Robolectric gives each test a new Application, so they are dropped here.
     */
    static void resetStatics() throws Exception {
        // Spinners then report a selection the way the framework does, once, at layout, and only
        // when it changed; by default Robolectric also calls the listener from setSelection.
        System.setProperty(REAL_SPINNERS, "true");
        setStatic(com.gmail.anolivetree.lib.OutputDirStore.class, "instance", null);
        Field db = app.database.ImageDbHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((app.database.ImageDbHelper) db.get(null)).close();
            db.set(null, null);
        }
    }

    /** Undoes resetStatics' spinner setting, so that other test classes are not affected. */
    static void restoreSpinners() {
        System.clearProperty(REAL_SPINNERS);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The intent the home screen sends: the manifest's MAIN/LAUNCHER entry. */
    static ActivityController<ImageShrinkActivity> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<ImageShrinkActivity> controller =
                Robolectric.buildActivity(ImageShrinkActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Picks an entry of a spinner as a user does, and lets its report run. */
    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    static void select(Activity activity, int spinnerId, int position) {
        select((Spinner) activity.findViewById(spinnerId), position);
    }
}
