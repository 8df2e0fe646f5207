/*
 * Checks how the launcher's output-folder spinner and OutputDirStore work together: choosing a
 * stored folder, reaching the document-tree picker through the spinner's last entry, and reading
 * the choice back after the singletons are reset. setUp clears the singletons and installs
 * TreeProvider, so a picker result can name a real tree. The store instance is shared by the
 * activity and the tests, so a test can seed it before launch and read it after a pick.
 */
package com.gmail.anolivetree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.gmail.anolivetree.lib.NamedUri;
import com.gmail.anolivetree.lib.OutputDirStore;
import com.gmail.anolivetree.testutil.TreeProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The output folder job: the folder spinner's "choose directory" entry opens the document-tree
 * picker, and the picked folder is stored and shown by both panels.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherFolderTest {

    @Before
    public void setUp() throws Exception {
        LauncherTestSupport.resetStatics();
        TreeProvider.install();
    }

    /**
     * Both panels hold a spinner with the same id, so the lookup is scoped to the panel view
     * first.
     */
    private static Spinner dirs(Activity activity, int panel) {
        return activity.findViewById(panel).findViewById(R.id.DirsSpinner);
    }

    /**
     * Sends a down and an up touch at (1,1) with the same event time, as a tap reaches the view,
     * then idles the looper so whatever the tap starts is recorded before the caller looks.
     */
    private static void tap(Spinner spinner) {
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void restoreSpinners() {
        LauncherTestSupport.restoreSpinners();
    }

    @Test
    public void newUserPicksFolderAndBothPanelsShowIt() throws Exception {
        ActivityController<ImageShrinkActivity> controller = LauncherTestSupport.launch();
        ImageShrinkActivity activity = controller.get();
        // Opening the screen does not open the picker.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Spinner advanced = dirs(activity, R.id.layoutAdvanced);
        // With no stored folder the spinner holds only the chooser entry.
        assertEquals(1, advanced.getCount());

        // A tap is used rather than select: the chooser entry is already selected, and a selection
        // that does not change is not reported.
        tap(advanced);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // The picked tree is stored under the name TreeProvider gives it, and both panels'
        // spinners switch to that name.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TreeProvider.TREE));
        ShadowLooper.idleMainLooper();
        assertEquals("Shrunk", OutputDirStore.getInstance(activity).getSelected().name);
        assertEquals("Shrunk", advanced.getSelectedItem().toString());
        assertEquals("Shrunk", dirs(activity, R.id.layoutEasy).getSelectedItem().toString());
        controller.pause().stop().destroy();

        // A new process reads the choice back from the prefs.
        LauncherTestSupport.resetStatics();
        ImageShrinkActivity again = LauncherTestSupport.launch().get();
        assertEquals("Shrunk", dirs(again, R.id.layoutAdvanced).getSelectedItem().toString());
    }

    @Test
    public void storedFoldersArePickedAndChooserCancelKeepsChoice() {
        OutputDirStore store = OutputDirStore.getInstance(RuntimeEnvironment.getApplication());
        // Each setSelected also adds its folder to the stored list, so after A then B the list
        // reads B, A with B selected.
        store.setSelected(new NamedUri("A", "content://docs/tree/a"));
        store.setSelected(new NamedUri("B", "content://docs/tree/b"));
        ImageShrinkActivity activity = LauncherTestSupport.launch().get();
        Spinner advanced = dirs(activity, R.id.layoutAdvanced);
        // Newest first, then the chooser entry.
        assertEquals(3, advanced.getCount());
        assertEquals("B", advanced.getSelectedItem().toString());

        // Position 1 is A; picking a stored folder updates the store and starts no activity.
        LauncherTestSupport.select(advanced, 1);
        assertEquals("A", store.getSelected().name);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Position 2, the last, is the chooser entry; a cancelled pick keeps the earlier choice in
        // the store and puts the spinner back on it.
        LauncherTestSupport.select(advanced, 2);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("A", store.getSelected().name);
        assertEquals("A", advanced.getSelectedItem().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedFoldersWithoutSelectionStayUnchosenAndClearEmptiesTheList() throws Exception {
        OutputDirStore store = OutputDirStore.getInstance(RuntimeEnvironment.getApplication());
        store.setSelected(new NamedUri("A", "content://docs/tree/a"));
        // setSelected(null) drops the choice but keeps A in the list, which the spinner then shows
        // without storing it as chosen.
        store.setSelected(null);
        ImageShrinkActivity activity = LauncherTestSupport.launch().get();
        // The first folder is shown, but opening the screen does not choose it.
        assertEquals("A", dirs(activity, R.id.layoutAdvanced).getSelectedItem().toString());
        assertNull(store.getSelected());

        // clear empties the list; one new setSelected followed by a fresh instance reads back
        // exactly one folder, so the cleared entries are not restored from the prefs.
        store.clear();
        assertEquals(0, store.getDirsWithIndex().second.size());
        store.setSelected(new NamedUri("B", "content://docs/tree/b"));
        LauncherTestSupport.resetStatics();
        assertEquals(1, OutputDirStore.getInstance(activity).getDirsWithIndex().second.size());
    }
}
