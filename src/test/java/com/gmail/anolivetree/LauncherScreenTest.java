/*
 * Checks that the launcher's mode switch, panel visibility, spinners and checkboxes are saved
 * where a second launch reads them, by changing them in one activity, destroying it and starting
 * another. Each test begins from resetStatics, so the only state carried from one launch to the
 * next is what the activity saved. The last test builds a ShareTargetAdapter row by itself, with
 * no activity.
 */
package com.gmail.anolivetree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import share.ShareTarget;
import share.ShareTargetAdapter;

/**
 * The launcher job: ImageShrinkActivity shows the mode switch and one settings panel, and every
 * change made there is shown again when the screen is opened anew.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    @Before
    public void resetStatics() throws Exception {
        LauncherTestSupport.resetStatics();
    }

    @After
    public void restoreSpinners() {
        LauncherTestSupport.restoreSpinners();
    }

    @Test
    public void switchAndEasySizeSurviveReopening() {
        ActivityController<ImageShrinkActivity> first = LauncherTestSupport.launch();
        ImageShrinkActivity activity = first.get();
        // A first launch shows the advanced panel.
        assertTrue(((Switch) activity.findViewById(R.id.advancedSwitch)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAdvanced).getVisibility());

        ((Switch) activity.findViewById(R.id.advancedSwitch)).performClick();
        // Turning the switch off hides the advanced panel and shows the easy one at once, without
        // idling the looper.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAdvanced).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutEasy).getVisibility());
        // select idles the looper after setSelection, so the choice of entry 2 is reported before
        // the activity is torn down.
        LauncherTestSupport.select(activity, R.id.easySizeSpinner, 2);
        // The first activity goes through pause, stop and destroy, so any saving done on those
        // steps has happened before the second launch.
        first.pause().stop().destroy();

        ImageShrinkActivity again = LauncherTestSupport.launch().get();
        assertFalse(((Switch) again.findViewById(R.id.advancedSwitch)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.layoutAdvanced).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutEasy).getVisibility());
        assertEquals(2, ((Spinner) again.findViewById(R.id.easySizeSpinner)).getSelectedItemPosition());
    }

    @Test
    public void advancedSpinnersAndCheckboxesSurviveReopening() {
        ActivityController<ImageShrinkActivity> first = LauncherTestSupport.launch();
        ImageShrinkActivity activity = first.get();
        // Entry 1 is chosen in each spinner; the later check names a failing view by its resource
        // entry name.
        int[] spinners = {R.id.SizeSpinner, R.id.QualitySpinner, R.id.DaysSpinner, R.id.FilenameSpinner};
        for (int id : spinners) {
            LauncherTestSupport.select(activity, id, 1);
        }
        int[] boxes = {R.id.KeepGpsCheckBox, R.id.KeepDateCheckBox, R.id.KeepOthersCheckBox,
                R.id.showOptionsDialogCheckBox};
        for (int id : boxes) {
            // One click per box; the relaunch expects all four checked, so each starts unchecked
            // on a first launch.
            activity.findViewById(id).performClick();
        }
        first.pause().stop().destroy();

        ImageShrinkActivity again = LauncherTestSupport.launch().get();
        for (int id : spinners) {
            assertEquals(again.getResources().getResourceEntryName(id), 1,
                    ((Spinner) again.findViewById(id)).getSelectedItemPosition());
        }
        for (int id : boxes) {
            assertTrue(again.getResources().getResourceEntryName(id),
                    ((CheckBox) again.findViewById(id)).isChecked());
        }
    }

    @Test
    public void appRowOfATargetWithoutResolveInfoShowsItsLabelOnly() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A target built by ofComponent and given only a label; its row shows that label and hides
        // the icon view.
        ShareTarget target = ShareTarget.ofComponent("com.example.mail", "com.example.mail.Send", ShareTarget.TYPE_NORMAL);
        target.label = "Mail";
        View row = new ShareTargetAdapter(ctx, Collections.singletonList(target))
                .getView(0, null, new FrameLayout(ctx));
        assertEquals("Mail", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());
    }
}
