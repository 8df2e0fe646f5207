/*
 * Opens ImageShrinkActivity once per test and drives its options menu, the how-to button and the
 * dialogs they open, checking the intents the activity asks to start. openedHelpText follows a
 * help intent into a real HelpActivity and reads the first text of its page. turnOnNotifications
 * and denyNotifications split the notification flow into the request and the answer, so a test can
 * change the rationale flag in between. Started intents are taken from the shadow's queue one at a
 * time, in the order the activity started them.
 */
package com.gmail.anolivetree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs of the launcher's options menu and how-to buttons: help pages, About, the menu items
 * each edition keeps, and the notification setting.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherMenuTest {

    /**
     * A fresh launch per test, made after resetStatics.
     */
    private ImageShrinkActivity activity;

    @Before
    public void setUp() throws Exception {
        LauncherTestSupport.resetStatics();
        activity = LauncherTestSupport.launch().get();
    }

    @After
    public void restoreSpinners() {
        LauncherTestSupport.restoreSpinners();
    }

    /** Starts the activity that activity asked for, and returns the text its page shows. */
    private String openedHelpText() {
        // Takes the next started intent off the queue, so each help click needs one call to read
        // its page.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The page is the first child of the content frame, and the text read is that page's first
        // child.
        ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) page.getChildAt(0)).getText().toString();
    }

    @Test
    public void menuAndEasyButtonsOpenTheHelpPages() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.help1));
        assertTrue(openedHelpText().startsWith("How to use"));

        // The how-to button is on the easy panel, so the switch is flipped first to show it.
        activity.findViewById(R.id.advancedSwitch).performClick();
        activity.findViewById(R.id.howToUse2Button).performClick();
        assertTrue(openedHelpText().startsWith("About the options"));
    }

    @Test
    public void fullEditionMenuKeepsOnlyHelpAndAbout() {
        RoboMenu menu = new RoboMenu(activity);
        // onCreateOptionsMenu is called directly on an empty RoboMenu, so only what this edition
        // inflates and keeps is counted: three items.
        activity.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        assertNotNull(menu.findItem(R.id.help1));
        assertNotNull(menu.findItem(R.id.help2));
        assertNotNull(menu.findItem(R.id.about));
        // PLAYSTORE_FULL has no link URLs, no notification setting and no upgrade item.
        assertNull(menu.findItem(R.id.fullVersion));
        assertNull(menu.findItem(R.id.push));
        assertNull(menu.findItem(R.id.eula));
    }

    @Test
    public void aboutShowsVersionAndSharesTheStoreLink() {
        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("2.11.1.01", ((TextView) about.findViewById(R.id.version)).getText().toString());

        // The positive button shares rather than closes: the test expects an ACTION_SEND whose
        // text is the app name, a CRLF, then a Google Play link.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Image Shrink\r\nhttps://play.google.com/"));
    }

    /**
     * Opens the notification setting through its menu handler (the item itself is shown only in
     * editions with customLinkEnabled), presses "Turn on" and returns the permission request.
     */
    private int turnOnNotifications() {
        shadowOf(activity).clickMenuItem(R.id.push);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.pushOnButton).performClick();
        ShadowLooper.idleMainLooper();
        // The system's permission prompt.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // The request code is handed back by denyNotifications to onRequestPermissionsResult, so
        // the activity can match the answer to its own request.
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    private void denyNotifications(int requestCode) {
        activity.onRequestPermissionsResult(requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void turningOnAsksForPermissionAndADenialOpensNotificationSettings() {
        assertEquals(105, turnOnNotifications());

        // A plain denial, with no rationale shown, makes the activity open the system's per-app
        // notification settings for its own package.
        denyNotifications(105);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(),
                settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void denialAfterARationaleDoesNotOpenSettings() {
        // The rationale flag is set when the request is made and cleared before the denial; in
        // that order the activity starts nothing after the denial.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals(106, turnOnNotifications());

        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        denyNotifications(106);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
