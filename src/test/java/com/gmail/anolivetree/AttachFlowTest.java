package com.gmail.anolivetree;

import static com.gmail.anolivetree.testutil.Flows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.gmail.anolivetree.lib.ComponentKey;
import com.gmail.anolivetree.lib.Settings;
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

import java.util.ArrayList;

/**
 * The attach relay: an app asks AttachActivity for an image (GET_CONTENT / PICK image/*), the pick
 * is relayed to a gallery app, the picked images are shrunk by ShrinkActivity, and the caller gets
 * the shrunk images back in the shape its request expects.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachFlowTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        TreeProvider.install();
        chooseTreeFolder();
    }

    private static Intent getContent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .setComponent(new ComponentName("com.gmail.anolivetree", AttachActivity.class.getName()));
    }

    /**
     * Answers the gallery request with picked, runs ShrinkActivity on the relayed images (first
     * size), hands its result back to the attach activity and returns what the caller receives.
     */
    private Intent pickAndShrink(Activity attach, ShadowActivity.IntentForResult gallery, Intent picked)
            throws Exception {
        ShadowActivity shadow = shadowOf(attach);
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        ShadowActivity.IntentForResult toShrink = shadow.getNextStartedActivityForResult();
        assertEquals(ShrinkActivity.class.getName(), toShrink.intent.getComponent().getClassName());
        assertEquals("shrink_and_return", toShrink.intent.getAction());

        Activity shrink = Robolectric.buildActivity(ShrinkActivity.class, toShrink.intent).setup().get();
        clickItem(0);
        shrinkNow();
        assertTrue(shrink.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shrink).getResultCode());

        shadow.receiveResult(toShrink.intent, Activity.RESULT_OK, shadowOf(shrink).getResultIntent());
        assertTrue(attach.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return result;
    }

    @Test
    public void singlePick_viaChooser_returnsShrunkImageAsData() throws Exception {
        // A remembered gallery app that no longer resolves is forgotten; the chooser is offered.
        new Settings(app).setImageChooser(ComponentKey.create("com.example.gone", "com.example.gone.Pick", 0));
        Activity attach = Robolectric.buildActivity(AttachActivity.class, getContent()).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(attach).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent relayed = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, relayed.getAction());
        assertEquals("image/*", relayed.getType());
        assertNull(new Settings(app).getImageChooser());

        Intent result = pickAndShrink(attach, chooser, new Intent().setData(jpeg("a.jpg", 800, 600)));
        Uri shrunk = result.getData();
        assertEquals(TreeProvider.AUTHORITY, shrunk.getAuthority());
        assertEquals(160, bounds(shrunk).outWidth);
    }

    @Test
    public void multiplePick_viaRememberedGallery_returnsShrunkImagesAsClipData() throws Exception {
        ComponentName gallery = installReceiver("com.example.gallery", "Gallery", Intent.ACTION_GET_CONTENT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery).exported = true;
        new Settings(app).setImageChooser(ComponentKey.create(gallery.getPackageName(), gallery.getClassName(), 0));
        Activity attach = Robolectric.buildActivity(AttachActivity.class,
                getContent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(attach).getNextStartedActivityForResult();
        assertEquals(gallery, pick.intent.getComponent());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, jpeg("a.jpg", 800, 600)));
        picked.getClipData().addItem(new ClipData.Item(jpeg("b.jpg", 600, 800)));
        Intent result = pickAndShrink(attach, pick, picked);
        assertNull(result.getData());
        ClipData clip = result.getClipData();
        assertEquals(2, clip.getItemCount());
        assertEquals(160, bounds(clip.getItemAt(0).getUri()).outWidth);
        assertEquals(120, bounds(clip.getItemAt(1).getUri()).outWidth);
    }

    @Test
    public void cropRequest_isRefusedWithToastAndNoResult() {
        Activity attach = Robolectric.buildActivity(AttachActivity.class,
                getContent().putExtra("crop", "true")).setup().get();
        assertEquals(app.getString(R.string.cropping_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(attach.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(attach).getResultCode());
        assertNull(shadowOf(attach).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledPick_endsWithNoResult() {
        Activity attach = Robolectric.buildActivity(AttachActivity.class, getContent()).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(attach).getNextStartedActivityForResult();
        shadowOf(attach).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(attach.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(attach).getResultCode());
        assertNull(shadowOf(attach).getNextStartedActivityForResult());
    }
}
