/*
 * Drives ImageShrinkActivity's panel buttons under Robolectric and checks what each leaves behind
 * in Settings, the ImageDatabase table, the tree directory and the toasts. setUp clears the
 * per-process singletons through LauncherTestSupport and makes the cleaner's background step run
 * inline, so a click followed by idling the main looper finishes a whole delete. restoreSpinners
 * clears the spinner property again after each test. recordOutput creates a real file under the
 * TreeProvider directory and records its document URI, and recordedCount reads the rows back, so
 * the tests can compare files on disk with database rows.
 */
package com.gmail.anolivetree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gmail.anolivetree.lib.Settings;
import com.gmail.anolivetree.lib.TempFileCleaner;
import com.gmail.anolivetree.testutil.TreeProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.database.ImageDatabase;
import app.database.ImageDbHelper;

/**
 * The jobs of the launcher's panel buttons: the custom size dialog, and deleting the shrunk images
 * that ImageDatabase recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherButtonsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before any launch, so the activity built below makes its stores and database helper
        // from this test's Application.
        LauncherTestSupport.resetStatics();
        // The cleaner's background work runs at once; its result still comes through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreSpinners() {
        LauncherTestSupport.restoreSpinners();
    }

    /**
     * Presses one of the dialog's buttons and then drains the main looper, so anything the click
     * posts, such as the cleaner's result or a toast, has happened before the caller asserts.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customSizeRejectsABadEntryAndStoresAGoodOne() {
        Activity activity = LauncherTestSupport.launch().get();
        activity.findViewById(R.id.customSizeButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText width = dialog.findViewById(R.id.editTextWidth);
        EditText height = dialog.findViewById(R.id.editTextHeight);
        // The width field starts at 800, the same value Settings still reports after the rejected
        // entry below.
        assertEquals("800", width.getText().toString());

        // A zero width is refused: the dialog stays open, one animation runs on the field's
        // parent, and nothing is stored.
        width.setText("0");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        // The field shakes.
        assertEquals(1, shadowOf((View) width.getParent()).getAnimations().size());
        assertEquals(800, new Settings(activity).getCustomW());

        // A valid pair closes the dialog, is written to Settings and becomes the button's label as
        // width "x" height, so 1280 and 720 give "1280x720".
        width.setText("1280");
        height.setText("720");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(1280, new Settings(activity).getCustomW());
        assertEquals(720, new Settings(activity).getCustomH());
        assertEquals("1280x720", ((Button) activity.findViewById(R.id.customSizeButton)).getText().toString());

        // A second activity shows the same label, so it is rebuilt from the stored size and not
        // kept in the first activity's views.
        Activity again = LauncherTestSupport.launch().get();
        assertEquals("1280x720", ((Button) again.findViewById(R.id.customSizeButton)).getText().toString());
    }

    /** Records a shrunk copy in the tree, as a shrink does, and returns its file. */
    private static File recordOutput(File tree, String name) throws Exception {
        File file = new File(tree, name);
        assertTrue(file.createNewFile());
        // Both outputs in a test use the same source URI, yet the delete test expects two files
        // deleted, so each recorded output is kept as its own row.
        ImageDatabase.insertOrUpdateImage(RuntimeEnvironment.getApplication(),
                Uri.parse("content://media/external/images/media/1"),
                DocumentsContract.buildDocumentUriUsingTree(TreeProvider.TREE, "root/" + name));
        return file;
    }

    private static int recordedCount() {
        // The tests treat this count as the number of recorded rows: 1 after one recordOutput, 0
        // after a delete. try-with-resources closes the cursor on every return.
        try (Cursor c = ImageDatabase.queryImagesBefore(RuntimeEnvironment.getApplication(), 0)) {
            return c.getCount();
        }
    }

    @Test
    public void deleteButtonDeletesRecordedOutputsAfterConfirmation() throws Exception {
        File tree = TreeProvider.install();
        File a = recordOutput(tree, "a.jpg");
        File b = recordOutput(tree, "b.jpg");
        Activity activity = LauncherTestSupport.launch().get();

        activity.findViewById(R.id.Button01).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_confirm),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming runs the cleaner; because setUp made its background step synchronous, the
        // toast, the removed files and the emptied table are all in place once click has idled the
        // looper.
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        // The toast counts the files removed: two recorded outputs give "2 files deleted".
        assertEquals("2 files deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals(0, recordedCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void easyDeleteButtonAsksFirstAndCancelKeepsTheFiles() throws Exception {
        File tree = TreeProvider.install();
        File a = recordOutput(tree, "a.jpg");
        Activity activity = LauncherTestSupport.launch().get();
        // The easy delete button is on the easy panel, so the mode switch is flipped first to show
        // it.
        activity.findViewById(R.id.advancedSwitch).performClick();

        activity.findViewById(R.id.easyDeleteAllButton).performClick();
        // Cancelling leaves everything as it was: no toast, the file still on disk and its row
        // still recorded.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(a.exists());
        assertEquals(1, recordedCount());
    }

    @Test
    public void cleanerCountsOnlyTheFilesItDeleted() throws Exception {
        File tree = TreeProvider.install();
        recordOutput(tree, "doc.jpg");
        // Rows of older versions name plain files.
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.jpg");
        assertTrue(plain.createNewFile());
        // Two rows are written straight into the shrunkenImage table with isDocumentUri 0: one
        // names the existing plain file, the other a path with no file behind it.
        for (String path : new String[]{plain.getPath(), plain.getPath() + ".gone"}) {
            ContentValues row = new ContentValues();
            row.put("filePath", path);
            row.put("isDocumentUri", 0);
            row.put("dateAdded", 1L);
            ImageDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                    .insert("shrunkenImage", null, row);
        }
        TempFileCleaner cleaner = new TempFileCleaner();
        // The cleaner is attached to a bare Activity built without setup, and deleteExpired is
        // then called directly rather than through a button.
        cleaner.attach(Robolectric.buildActivity(Activity.class).get());

        // deleteExpired returns the files it actually removed: the document and the plain file
        // count, the missing path does not, giving 2, while all three rows leave the table.
        assertEquals(2, cleaner.deleteExpired(0));
        assertFalse(plain.exists());
        assertEquals(0, recordedCount());
    }
}
