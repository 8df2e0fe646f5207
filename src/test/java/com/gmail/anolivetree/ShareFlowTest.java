/*
 * Runs ShrinkActivity end to end under Robolectric. Each test builds a SEND or SEND_MULTIPLE
 * intent around test JPEGs, answers the activity's dialogs through the statically imported
 * helpers, lets the shrink run with shrinkNow, and then inspects the files in the TreeProvider
 * directory and the intent started towards the receiving app. setUp calls resetStatics before
 * taking the Application and installing TreeProvider, whose directory is the output folder once a
 * test picks that tree. launch targets ShrinkActivity explicitly, so the intents carry only what a
 * sending app puts in them.
 */
package com.gmail.anolivetree;

import static com.gmail.anolivetree.testutil.Flows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gmail.anolivetree.lib.ComponentKey;
import com.gmail.anolivetree.lib.Settings;
import com.gmail.anolivetree.lib.ShrinkRequest;
import com.gmail.anolivetree.lib.ShrinkResultTotal;
import com.gmail.anolivetree.licenseemu.GrantPermissionPreserveService;
import com.gmail.anolivetree.testutil.TreeProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import auth.AuthActivity;
import auth.AuthPreferences;
import config.AppConfig;
import share.ShareHelper;
import share.ShareTarget;
import shrink.ShrinkOption;

/**
 * The share flow: an app sends images to ShrinkActivity (SEND / SEND_MULTIPLE image/*), the user
 * answers its dialogs, ShrinkService shrinks, and the chosen app receives the shrunk images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFlowTest {
    private Application app;
    /**
     * Directory behind TreeProvider's tree; listing it shows what a shrink wrote to the chosen
     * folder.
     */
    private File treeDir;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        treeDir = TreeProvider.install();
    }

    private Activity launch(Intent intent) {
        // The component is set explicitly so the intent needs no resolving; the rest is what a
        // sending app would pass.
        intent.setComponent(new ComponentName(app, ShrinkActivity.class));
        return Robolectric.buildActivity(ShrinkActivity.class, intent).setup().get();
    }

    private static Intent send(Uri uri) {
        // JPEG type with one stream URI, the shape of a single-image share.
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
    }

    private static Intent sendMultiple(Uri... uris) {
        // The streams go in as an ArrayList because the extra is read back as a parcelable list.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    @Test
    public void oneImage_asksFolder_size_shrinks_andSendsToChosenApp() throws Exception {
        ComponentName mail = installReceiver("com.example.mail", "Mail", Intent.ACTION_SEND);
        Uri in = jpeg("a.jpg", 800, 600);
        Activity activity = launch(send(in));
        ShadowActivity shadow = shadowOf(activity);

        // No folder yet: the explanation dialog leads to the document-tree picker.
        assertEquals(app.getString(R.string.choose_directory_explanation),
                shadowOf(latestAlert()).getMessage().toString());
        // Confirming the explanation opens the tree picker with request code 103, whose result the
        // test then feeds back directly.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(103, pick.requestCode);
        // Returning the TreeProvider tree makes it the output folder, so the shrunk file lands in
        // treeDir.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(TreeProvider.TREE));

        // Size dialog: the presets with their sizes, then "untouched".
        CharSequence[] sizes = shadowOf(latestAlert()).getItems();
        // Entry 1 is this preset; choosing it shrinks 800x600 to 320x240, as the bounds check
        // further on confirms.
        assertEquals("QVGA (320x240)", sizes[1].toString());
        assertEquals(app.getString(R.string.size_option_untouched), sizes[sizes.length - 1].toString());
        clickItem(1);

        shrinkNow();

        File[] out = treeDir.listFiles();
        assertEquals(1, out.length);
        // The toast gives the output's size in whole kilobytes by integer division of its length
        // by 1024, so 20,000 bytes show as 19KB.
        assertEquals(app.getString(R.string.reduced_size) + out[0].length() / 1024 + "KB",
                ShadowToast.getTextOfLatestToast());

        // Share dialog lists the receiving app; choosing it sends the shrunk image.
        AlertDialog share = latestAlert();
        assertEquals(1, share.getListView().getAdapter().getCount());
        clickItem(0);
        Intent sent = shadow.getNextStartedActivity();
        assertEquals(mail, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The send carries FLAG_GRANT_READ_URI_PERMISSION, so the receiver can open the URI of
        // this app's provider.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shrunk = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(TreeProvider.AUTHORITY, shrunk.getAuthority());
        BitmapFactory.Options o = bounds(shrunk);
        assertEquals(320, o.outWidth);
        assertEquals(240, o.outHeight);
        // Handing the images to the receiver ends the flow, and the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalImages_optionsDialog_recentAppFirst_sendsAllShrunk() throws Exception {
        chooseTreeFolder();
        installReceiver("com.example.album", "Album", Intent.ACTION_SEND_MULTIPLE);
        ComponentName drive = installReceiver("com.example.drive", "Drive", Intent.ACTION_SEND_MULTIPLE);
        // Drive is recorded as last used before launch; the share list built later reads this
        // record.
        ShareHelper.rememberLastUsed(app, ShareTarget.ofComponent(drive.getPackageName(), drive.getClassName(), 0));
        Activity activity = launch(sendMultiple(jpeg("b.jpg", 800, 600), jpeg("c.jpg", 600, 800)));

        // The folder is known, so the size dialog comes first; its box leads to the options dialog.
        CheckBox changeOptions = latestAlert().findViewById(R.id.ChangeSaveOption);
        changeOptions.setChecked(true);
        // Entry 0 is picked with the box ticked, so the options dialog opens before any shrink
        // starts; the ShrinkOption read back below gives this entry a width of 160.
        clickItem(0);
        AlertDialog options = latestAlert();
        assertNotNull(options.findViewById(R.id.KeepGpsCheckBox));
        Spinner naming = options.findViewById(R.id.FilenameSpinner);
        // Position 1 of the naming spinner keeps the source name, which is why the outputs are
        // named b.jpg and c.jpg.
        naming.setSelection(1);
        assertEquals(app.getString(R.string.filename_keep), naming.getSelectedItem().toString());
        ((Spinner) options.findViewById(R.id.QualitySpinner)).setSelection(0);
        ((CheckBox) options.findViewById(R.id.KeepDateCheckBox)).setChecked(true);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // The options travel to the service inside the started service intent; peek reads that
        // intent without taking it off the queue. Quality position 0 comes back as 75, and the
        // untouched GPS box as false.
        ShrinkOption chosen = (ShrinkOption) shadowOf(app).peekNextStartedService()
                .getSerializableExtra("com.gmail.anolivetree.imageshrink.shrinkoption");
        assertEquals(75, chosen.quality);
        assertTrue(chosen.keepDate);
        assertFalse(chosen.keepGps);
        assertEquals(160, chosen.width);

        shrinkNow();
        // Unlike the single-image case, no size toast follows a multi-image shrink.
        assertEquals(0, ShadowToast.shownToastCount());
        String[] names = treeDir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"b.jpg", "c.jpg"}, names);

        // The recently used app leads the list although "Album" sorts first.
        clickItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(drive, sent.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> shrunk = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, shrunk.size());
        // Width 160 bounds the longer side: 800x600 becomes 160 wide, while 600x800 becomes 120
        // wide and 160 high.
        assertEquals(160, bounds(shrunk.get(0)).outWidth);
        assertEquals(120, bounds(shrunk.get(1)).outWidth);
    }

    @Test
    public void untouched_passesOriginalsOnWithoutShrinking() throws Exception {
        chooseTreeFolder();
        installReceiver("com.example.mail", "Mail", Intent.ACTION_SEND);
        Uri in = jpeg("a.jpg", 800, 600);
        Activity activity = launch(send(in));

        // The last size entry is "untouched": the original URI and type go straight to the share
        // step, no service starts and nothing is written to the tree.
        clickItem(shadowOf(latestAlert()).getItems().length - 1);
        clickItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(in, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", sent.getType());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, treeDir.list().length);
        // The pass-through result the activity makes is a finished batch.
        ShrinkResultTotal passed = ShrinkResultTotal.newInstancePassThrough(
                new ShrinkRequest(new ArrayList<>(Arrays.asList(in))), "image/jpeg");
        assertTrue(passed.isAllDone());
        assertEquals(1, passed.numSuccess());
    }

    @Test
    public void rememberedSendApp_isStartedWithoutTheList() throws Exception {
        chooseTreeFolder();
        installReceiver("com.example.album", "Album", Intent.ACTION_SEND);
        ComponentName mail = installReceiver("com.example.mail", "Mail", Intent.ACTION_SEND);
        // Mail is registered as an exported activity and then stored in Settings as the
        // single-send choice.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail).exported = true;
        new Settings(app).setSendSingle(ComponentKey.create(mail.getPackageName(), mail.getClassName(), ShareTarget.TYPE_NORMAL));
        Uri in = jpeg("a.jpg", 80, 60);
        Activity activity = launch(send(in));

        // After "untouched" the remembered app is started at once with the original, with no share
        // list in between.
        clickItem(shadowOf(latestAlert()).getItems().length - 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail, sent.getComponent());
        assertEquals(in, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void easyMode_shrinksToStoredEasySizeWithoutAsking() throws Exception {
        chooseTreeFolder();
        Settings settings = new Settings(app);
        settings.setAdvanced(false);
        // In easy mode the stored easy size is used at once with no dialog; with size 2 an
        // 800-wide input becomes 640 wide.
        settings.setEasySize(2);
        launch(send(jpeg("a.jpg", 800, 600)));

        shrinkNow();
        File[] out = treeDir.listFiles();
        assertEquals(1, out.length);
        assertEquals(640, BitmapFactory.decodeFile(out[0].getPath()).getWidth());
    }

    @Test
    public void failure_listsReason_retryShrinksOnlyTheFailedOne() throws Exception {
        chooseTreeFolder();
        ComponentName album = installReceiver("com.example.album", "Album", Intent.ACTION_SEND_MULTIPLE);
        Uri good = jpeg("a.jpg", 800, 600);
        // A three-byte file that is not an image makes the second input fail to decode.
        Uri bad = Uri.fromFile(new File(app.getCacheDir(), "b.jpg"));
        Files.write(new File(bad.getPath()).toPath(), new byte[]{1, 2, 3});
        Activity activity = launch(sendMultiple(good, bad));
        // Size entry 1 gives width 320 to the image that decodes.
        clickItem(1);
        shrinkNow();

        AlertDialog error = latestAlert();
        assertEquals(app.getString(R.string.error_dialog__title), shadowOf(error).getTitle().toString());
        ListView rows = error.getListView();
        // Only the failed input is listed, its URI as the first line and the unsupported-image
        // reason as the second.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(bad.toString(), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(app.getString(R.string.error_reason__input_file_unsupported_iamge_or_not_image),
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // The file is mended; retry shrinks it and the flow goes on to the share step.
        jpeg("b.jpg", 800, 600);
        // The neutral button retries; after the second shrink the tree holds two files, one for
        // each input.
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        shrinkNow();
        assertEquals(2, treeDir.list().length);

        clickItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(album, sent.getComponent());
        ArrayList<Uri> shrunk = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, shrunk.size());
        for (Uri uri : shrunk) {
            assertEquals(TreeProvider.AUTHORITY, uri.getAuthority());
            // Both outputs come from 800x600 inputs at size entry 1, so both are 320 wide.
            assertEquals(320, bounds(uri).outWidth);
        }
    }

    @Test
    public void failure_sendOriginal_passesTheFailedImageUnshrunk() throws Exception {
        chooseTreeFolder();
        installReceiver("com.example.mail", "Mail", Intent.ACTION_SEND);
        // The URI names a file that does not exist, so the shrink of the only input fails.
        Uri bad = Uri.fromFile(new File(app.getCacheDir(), "missing.jpg"));
        Activity activity = launch(send(bad));
        clickItem(1);
        shrinkNow();

        // The error dialog's positive button sends the original in place of the failed output;
        // item 0 then picks Mail.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        clickItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(bad, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void liteLimit_moreThanThreeImagesStopsAtTheLimitDialog() throws Exception {
        boolean full = AppConfig.fullEdition;
        // fullEdition is static, so the saved value is restored in finally and later tests see it
        // unchanged.
        AppConfig.fullEdition = false;
        try {
            Uri a = jpeg("a.jpg", 80, 60);
            // Four copies of the same URI already pass the limit, so the limit counts streams, not
            // distinct images.
            Activity four = launch(sendMultiple(a, a, a, a));
            assertEquals(app.getString(R.string.lite_limitation_dialog_message),
                    shadowOf(latestAlert()).getMessage().toString());
            // Declining finishes the activity without starting any shrink service.
            clickButton(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(four.isFinishing());
            assertNull(shadowOf(app).getNextStartedService());

            // Three images are within the limit: the flow starts (it asks for the folder).
            launch(sendMultiple(a, a, a));
            assertEquals(app.getString(R.string.choose_directory_explanation),
                    shadowOf(latestAlert()).getMessage().toString());
        } finally {
            AppConfig.fullEdition = full;
        }
    }

    @Test
    public void authEmulation_goesThroughAuthActivityAndComesBack() throws Exception {
        // With the emulation flag set, the first launch starts GrantPermissionPreserveService with
        // the shared stream and AuthActivity, then finishes.
        new AuthPreferences(app).setNeedLicenseAuthEmulation(true);
        Uri in = jpeg("a.jpg", 80, 60);
        Activity first = launch(send(in));

        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals(GrantPermissionPreserveService.class.getName(), keep.getComponent().getClassName());
        assertEquals(in, keep.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent auth = shadowOf(first).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Setting up AuthActivity clears the flag and starts a relaunch that carries
        // relaunchAfterAuth and the original stream.
        Activity authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        assertFalse(new AuthPreferences(app).needsLicenseAuthEmulation());
        Intent relaunch = shadowOf(authActivity).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra("relaunchAfterAuth", false));
        assertEquals(in, relaunch.getParcelableExtra(Intent.EXTRA_STREAM));

        // The relaunched activity runs the flow (it asks for the folder).
        Robolectric.buildActivity(ShrinkActivity.class, relaunch).setup();
        assertEquals(app.getString(R.string.choose_directory_explanation),
                shadowOf(latestAlert()).getMessage().toString());
    }
}
