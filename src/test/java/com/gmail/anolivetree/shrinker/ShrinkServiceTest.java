/*
 * Runs the app's shrink job end to end under Robolectric and checks the images it writes. Each
 * test starts a job through ShrinkServiceWrapper, hands the started intent to a ShrinkService
 * built by hand, and polls until the shared ShrinkResultTotal or the Recorder listener shows the
 * job has ended. The outputs are read back from the TreeProvider directory to check pixel size,
 * format and kept EXIF tags. setUp gives each test a fresh application, tree and database helper.
 * Other tests cover retrying failed items, file naming, reattaching a listener, TempFileCleaner,
 * ShrinkTask thread shutdown and ExifReader on a buffered stream.
 */
package com.gmail.anolivetree.shrinker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import com.gmail.anolivetree.lib.NamedUri;
import com.gmail.anolivetree.lib.ShrinkRequest;
import com.gmail.anolivetree.lib.ShrinkResultTotal;
import com.gmail.anolivetree.lib.TempFileCleaner;
import com.gmail.anolivetree.testutil.TreeProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.database.ImageDbHelper;
import app.error.InputNotFoundException;
import app.error.NotDecodableImageException;
import app.exif.ExifReader;
import shrink.ShrinkOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shrink job as ShrinkActivity runs it: ShrinkServiceWrapper.start with a ShrinkRequest, a
 * ShrinkResultTotal and a ShrinkOption whose output folder is a document tree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShrinkServiceTest {
    /**
     * The Robolectric application of the current test; it is the context for every service call
     * and the home of the cache dir where inputs are written.
     */
    private Application app;
    /**
     * Directory behind TreeProvider.TREE; every output file lands here, so its listing is what the
     * tests compare.
     */
    private File tree;

    /** Records what the service reports, as ShrinkActivity's listener receives it. */
    static class Recorder implements ShrinkServiceWrapper.Listener {
        /**
         * Stays 0 until onShrinkStarted arrives, so tests use a nonzero value as the sign that the
         * job was accepted.
         */
        long jobId;
        /**
         * Only the finished count of each report is kept, so the last entry is the count at the
         * final progress report.
         */
        final List<Integer> progress = new ArrayList<>();
        final List<ShrinkResultTotal> done = new ArrayList<>();
        /**
         * Set when the service answers for an id it no longer knows, as after cleanup.
         */
        boolean noSuchJob;

        public void onShrinkStarted(long id) { jobId = id; }
        public void onShrinkProgress(ShrinkResultTotal r) { progress.add(r.numFinished()); }
        public void onShrinkDone(ShrinkResultTotal r) { done.add(r); }
        public void onShrinkErrorNoSuchJob() { noSuchJob = true; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The returned directory is the one the tree uri resolves to, so tests can list and open
        // outputs as plain files.
        tree = TreeProvider.install();
        // ImageDbHelper keeps the first context it sees; each test has a new application.
        Field instance = ImageDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target sets the static field; once it is cleared, the next
        // ImageDbHelper.getInstance call no longer returns a helper from an earlier test.
        instance.set(null, null);
    }

    /** The options as ShrinkActivity.initShrinkOption sets them in advanced mode. */
    private static ShrinkOption option(int w, int h, boolean gps, boolean date, boolean others, int naming) {
        ShrinkOption o = new ShrinkOption();
        o.ageSeconds = -1;
        // Points output at the test tree, so results appear as files in tree.
        o.outputPath = new NamedUri("Shrunk", TreeProvider.TREE.toString());
        o.quality = 90;
        o.keepGps = gps;
        o.keepDate = date;
        o.keepOthers = others;
        // Tests pass the ShrinkOption constants or the raw values 1 to 3.
        o.fileNameType = naming;
        o.width = w;
        o.height = h;
        return o;
    }

    /** A 400x300 JPEG with GPS, date and camera tags; orientation as given. */
    private Uri jpeg(String name, String orientation) throws IOException {
        File f = new File(app.getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The pixels are written first; the EXIF tags below are then added by ExifInterface
            // rewriting the same file.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(f.getPath());
        // Degrees, minutes and seconds as rationals: 35°40' is 35 + 40/60 = 35.667 and 139°45' is
        // 139.75, the values another test reads back with getLatLong.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,40/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,45/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05");
        exif.setAttribute(ExifInterface.TAG_MAKE, "TestMake");
        exif.setAttribute(ExifInterface.TAG_MODEL, "TestModel");
        // Given as the EXIF string value; "1" is the normal orientation, while
        // ORIENTATION_ROTATE_90 (6) asks for a quarter turn.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return Uri.fromFile(f);
    }

    /** Starts a job as ShrinkActivity does and runs the service until it reports done. */
    private Recorder shrink(ShrinkRequest request, ShrinkResultTotal result, ShrinkOption option) throws Exception {
        Recorder rec = new Recorder();
        // rec is the listener, so every report of this job reaches the Recorder.
        ShrinkServiceWrapper.start(app, request, result, option, rec);
        // Consumes the start intent so the job actually begins.
        runService();
        // the service fills the same result object; all its messages queue up first, as they
        // do behind a busy main thread
        waitFor(result::isAllDone, false);
        // Only now is the main looper idled, which delivers the queued reports in order until
        // onShrinkDone is seen.
        waitFor(() -> !rec.done.isEmpty(), true);
        // as ShrinkActivity.onShrinkDone does; ShrinkService.jobs is static
        ShrinkServiceWrapper.cleanup(app, rec.jobId);
        // Runs the cleanup command started by the line above.
        runService();
        return rec;
    }

    private void runService() {
        // Takes the oldest intent the app started and has not yet consumed, so each call runs one
        // command: start, setListener or cleanup.
        Intent intent = shadowOf(app).getNextStartedService();
        // called directly: the controller's startCommand would also idle the main looper
        Robolectric.buildService(ShrinkService.class, intent).create().get().onStartCommand(intent, 0, 1);
    }

    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        waitFor(cond, true);
    }

    /**
     * Polls every 20 ms for up to 20 s; when idle is true, all pending main-looper messages run
     * before each check, and a timeout fails the test with "timed out".
     */
    private static void waitFor(java.util.function.BooleanSupplier cond, boolean idle) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (cond.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that turns true right at the deadline
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private List<String> treeFiles() {
        // Sorted because the listing order of File.list is not defined, which lets tests compare
        // against fixed lists.
        String[] names = tree.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private File outputOf(ShrinkResultTotal result, int index) {
        Uri uri = result.getSuccessUris().get(index);
        // The uri's last segment holds "root/" and then the file name in the tree, so "root/a.jpg"
        // maps to tree/a.jpg.
        return new File(tree, uri.getLastPathSegment().substring("root/".length()));
    }

    private static ExifInterface exifOf(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            // ExifInterface parses the tags while it is constructed, so the stream can be closed
            // as soon as it returns.
            return new ExifInterface(in);
        }
    }

    private static BitmapFactory.Options bounds(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is decoded: outWidth, outHeight and outMimeType are filled in, and no
        // pixels are loaded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o;
    }

    @Test
    public void twoImageJobScalesRotatesAndKeepsOnlyChosenExif() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                jpeg("a.jpg", "1"), jpeg("b.jpg", String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))));
        ShrinkResultTotal result = new ShrinkResultTotal(uris.size());
        Recorder rec = shrink(new ShrinkRequest(uris), result,
                option(200, 150, false, true, true, ShrinkOption.FILENAME_TYPE_UNIQDIGIT));

        assertNotEquals(0, rec.jobId);
        assertEquals(1, rec.done.size());
        ShrinkResultTotal total = rec.done.get(0);
        assertEquals(2, total.numSuccess());
        assertEquals(0, total.numFail());
        assertEquals(2, total.getNumJpeg());
        // The last progress report counts both images as finished.
        assertEquals(Integer.valueOf(2), rec.progress.get(rec.progress.size() - 1));
        assertEquals(2, treeFiles().size());

        // landscape fits 200x150; the rotated one is turned upright and fits 150x200
        File a = outputOf(total, 0);
        File b = outputOf(total, 1);
        // The total byte count equals the sum of the two output file sizes.
        assertEquals(a.length(), total.getTotalBytes() - b.length());
        BitmapFactory.Options sa = bounds(a);
        assertEquals("image/jpeg", sa.outMimeType);
        assertEquals(200, sa.outWidth);
        // 400x300 fitted into 200x150 is halved on both sides.
        assertEquals(150, sa.outHeight);
        BitmapFactory.Options sb = bounds(b);
        // Upright 300x400 is halved as well, giving 150x200.
        assertEquals(150, sb.outWidth);
        assertEquals(200, sb.outHeight);
        // The pixels are already upright, so the tag must say normal or viewers would turn the
        // image a second time.
        assertEquals(ExifInterface.ORIENTATION_NORMAL,
                exifOf(b).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        for (File f : new File[]{a, b}) {
            ExifInterface exif = exifOf(f);
            assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            assertEquals("2020:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
            assertEquals("TestMake", exif.getAttribute(ExifInterface.TAG_MAKE));
        }
    }

    @Test
    public void withoutOtherTagsGpsIsKeptAndDateDropped() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Collections.singletonList(jpeg("a.jpg", "1")));
        Recorder rec = shrink(new ShrinkRequest(uris), new ShrinkResultTotal(1),
                option(200, 150, true, false, false, ShrinkOption.FILENAME_TYPE_UNIQDIGIT));

        ExifInterface exif = exifOf(outputOf(rec.done.get(0), 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        // 35 + 40/60 = 35.667 within 0.01.
        assertEquals(35.667, latLong[0], 0.01);
        assertEquals(139.75, latLong[1], 0.01);
        assertNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertNull(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertNull(exif.getAttribute(ExifInterface.TAG_MAKE));
        assertNull(exif.getAttribute(ExifInterface.TAG_MODEL));
    }

    @Test
    public void failuresAreReportedPerItemAndRetryShrinksOnlyThem() throws Exception {
        File missing = new File(app.getCacheDir(), "later.jpg");
        File text = new File(app.getCacheDir(), "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        File png = new File(app.getCacheDir(), "icon.png");
        Bitmap alpha = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Alpha 128 makes every pixel half transparent.
        alpha.eraseColor(Color.argb(128, 0, 200, 0));
        try (FileOutputStream out = new FileOutputStream(png)) {
            alpha.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                jpeg("a.jpg", "1"), Uri.fromFile(missing), Uri.fromFile(text), Uri.fromFile(png)));
        ShrinkResultTotal result = new ShrinkResultTotal(uris.size());
        // Original names, so the outputs can be checked by name.
        ShrinkOption option = option(200, 150, false, false, false, ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL);
        ShrinkResultTotal total = shrink(new ShrinkRequest(uris), result, option).done.get(0);

        assertEquals(2, total.numSuccess());
        assertEquals(2, total.numFail());
        // Failures are looked up by their input positions: 1 is the missing file and 2 is the text
        // file.
        assertTrue(total.getFails().get(1).error instanceof InputNotFoundException);
        assertTrue(total.getFails().get(2).error instanceof NotDecodableImageException);
        // the PNG with alpha stays PNG
        assertEquals(1, total.getNumPng());
        assertEquals(Arrays.asList("a.jpg", "icon.png"), treeFiles());
        assertEquals("image/png", bounds(new File(tree, "icon.png")).outMimeType);

        // the missing input appears; the retry shrinks the two failed items only
        jpeg("later.jpg", "1");
        ShrinkRequest retry = total.popFailsForRetry();
        // The same total is passed in, so the new result adds to the earlier counts: 2 + 1
        // successes and 1 failure left.
        total = shrink(retry, total, option).done.get(0);

        assertEquals(3, total.numSuccess());
        assertEquals(1, total.numFail());
        // The text file still fails at its original position 2.
        assertTrue(total.getFails().get(2).error instanceof NotDecodableImageException);
        assertEquals(Arrays.asList("a.jpg", "icon.png", "later.jpg"), treeFiles());
    }

    @Test
    public void namingTypes() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Collections.singletonList(jpeg("photo.jpeg", "1")));
        // Each pass shrinks the same input into the same tree with its own fresh result object.
        for (int type = 1; type <= 3; type++) {
            shrink(new ShrinkRequest(uris), new ShrinkResultTotal(1),
                    option(200, 150, false, false, false, type));
        }
        List<String> names = treeFiles();
        // Three distinct names, so no pass overwrote an earlier file.
        assertEquals(3, names.size());
        // 1: unique digits, 2: the source name with .jpg, 3: the source name with its .jpeg
        assertTrue(names.get(0), names.get(0).matches("\\d{14,}\\.jpg"));
        assertEquals("photo.jpeg", names.get(1));
        assertEquals("photo.jpg", names.get(2));
    }

    @Test
    public void reattachGetsTheResultAndCancelForgetsTheJob() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Collections.singletonList(jpeg("a.jpg", "1")));
        ShrinkResultTotal result = new ShrinkResultTotal(1);
        Recorder first = new Recorder();
        ShrinkServiceWrapper.start(app, new ShrinkRequest(uris), result, option(200, 150, false, false, false, 1), first);
        runService();
        // Idles the main looper until onShrinkStarted has delivered the job id.
        waitFor(() -> first.jobId != 0);
        // the activity is recreated: it detaches, and the new one registers with the saved id
        ShrinkServiceWrapper.setListener(app, first.jobId, null);
        // Runs the setListener(null) command, so the job has no listener while it finishes.
        runService();
        // The job ends with no listener attached; only the shared result object shows it.
        waitFor(result::isAllDone);
        Recorder second = new Recorder();
        ShrinkServiceWrapper.setListener(app, first.jobId, second);
        runService();
        // The listener registered after the job ended still gets the done report.
        waitFor(() -> !second.done.isEmpty());
        assertEquals(1, second.done.get(0).numSuccess());

        ShrinkServiceWrapper.cleanup(app, first.jobId);
        runService();
        Recorder third = new Recorder();
        ShrinkServiceWrapper.setListener(app, first.jobId, third);
        runService();
        // After cleanup the id is unknown, so the listener gets noSuchJob and no result.
        waitFor(() -> third.noSuchJob);
        assertTrue(third.done.isEmpty());
    }

    @Test
    public void tempFileCleanerDeletesOutputsOlderThanTheAge() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(jpeg("old.jpg", "1"), jpeg("new.jpg", "1")));
        ShrinkResultTotal total = shrink(new ShrinkRequest(uris), new ShrinkResultTotal(2),
                option(200, 150, false, false, false, ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL)).done.get(0);
        SQLiteDatabase db = ImageDbHelper.getInstance(app).getWritableDatabase();
        // Moves the first output's dateAdded back two hours (2 * 3600 * 1000 = 7,200,000 ms), so
        // only that row is older than the age passed below.
        db.execSQL("UPDATE shrunkenImage SET dateAdded = ? WHERE filePath = ?", new Object[]{
                System.currentTimeMillis() - 2 * 3600 * 1000L, total.getSuccessUris().get(0).toString()});

        TempFileCleaner cleaner = new TempFileCleaner();
        cleaner.attach(Robolectric.buildActivity(Activity.class).get());
        // -1 marks "not reported yet", since 0 deleted is a valid count.
        final int[] deleted = {-1};
        cleaner.setListener(n -> deleted[0] = n);
        // With an age of 3600, the row moved back two hours is removed and the fresh one stays, so
        // the count is 1.
        cleaner.execute(3600);
        waitFor(() -> deleted[0] != -1);

        assertEquals(1, deleted[0]);
        assertEquals(Collections.singletonList("new.jpg"), treeFiles());
        assertFalse(new File(tree, "old.jpg").exists());
    }

    @Test
    public void finishedTaskStopsItsThreads() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Collections.singletonList(jpeg("a.jpg", "1")));
        List<Uri> saved = Collections.synchronizedList(new ArrayList<>());
        // Bypasses the service and runs ShrinkTask directly; the callback records each saved
        // output uri.
        ShrinkTask task = ShrinkTask.start(app.getContentResolver(), app, new ShrinkRequest(uris),
                option(200, 150, false, false, false, 1),
                (i, uri, info, error, newUri, isJpeg, size) -> saved.add(newUri));
        // No main-looper idling here, so saving has to finish without the main thread.
        waitFor(() -> saved.size() == 1, false);
        // awaitTermination returns true only if the executor has been shut down and its tasks have
        // ended within 5 s.
        assertTrue(task.executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void exifAfterALargeSegmentIsReadThroughABufferedStream() throws Exception {
        // Orientation 6 is ORIENTATION_ROTATE_90, the value the reader must find.
        byte[] plain = java.nio.file.Files.readAllBytes(new File(jpeg("a.jpg", "6").getPath()).toPath());
        // a 10000-byte APP2 segment right after the start-of-image marker, more than the buffer holds
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies the two bytes of the start-of-image marker.
        bytes.write(plain, 0, 2);
        // An APP2 marker with a big-endian length of 10002, which counts the two length bytes plus
        // the 10000-byte payload: 0x27 0x12.
        bytes.write(new byte[]{(byte) 0xFF, (byte) 0xE2, (byte) (10002 >> 8), (byte) (10002 & 0xFF)});
        bytes.write(new byte[10000]);
        // The rest of the original file, including its EXIF segment, follows the inserted one.
        bytes.write(plain, 2, plain.length - 2);

        // BufferedInputStream's default buffer of 8192 bytes is smaller than the 10000-byte
        // segment that has to be skipped.
        ExifReader exif = new ExifReader(new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(exif.isParsed());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getOrientation());
    }
}
