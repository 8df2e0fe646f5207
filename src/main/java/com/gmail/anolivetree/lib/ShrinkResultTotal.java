/*
 * Tallies the outcome of a batch of image shrink operations. Each input, keyed by an int, ends up
 * in success or fail, while left counts inputs not yet reported and numJpeg, numPng and totalBytes
 * add up the successful outputs. The int constructor sets left to the batch size, and each
 * putSuccess or putFail lowers it, so isAllDone turns true once every key is reported once.
 * popFailsForRetry turns the failures into a new ShrinkRequest and resets left;
 * convertFailToSuccess instead passes the failed originals through unchanged. The no-argument
 * constructor leaves the arrays null and serves the Parcel wrappers, which fill every field.
 */
package com.gmail.anolivetree.lib;

import android.net.Uri;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Locale;

import org.parceler.Parcel;

import app.error.ImageException;
import com.gmail.anolivetree.shrinker.ImageInfo;

/**
 * The $$Parcelable wrappers read and set these package-private fields directly, so adding a field
 * here needs matching write and read steps there.
 */
@Parcel
public class ShrinkResultTotal {
    @Parcel
    public static class ShrinkResultOne {
        public Uri originalUri;
        public ImageInfo inInfo;
        public ImageException error;

        /**
         * These three matter only for a success; putFail stores null, false and 0.
         */
        Uri newUri;
        boolean isJpeg;
        long size;

        public ShrinkResultOne() {
        }

        public ShrinkResultOne(Uri originalUri, ImageInfo inInfo, ImageException error,
                               Uri newUri, boolean isJpeg, long size) {
            this.originalUri = originalUri;
            this.inInfo = inInfo;
            this.error = error;
            this.newUri = newUri;
            this.isJpeg = isJpeg;
            this.size = size;
        }
    }

    SparseArray<ShrinkResultOne> fail;
    int left;
    SparseArray<ShrinkResultOne> success;
    String forcedMimeType;
    int numJpeg;
    int numPng;
    long totalBytes;

    public ShrinkResultTotal() {

    }

    public ShrinkResultTotal(int total) {
        this.left = total;
        success = new SparseArray<>();
        fail = new SparseArray<>();
        numJpeg = 0;
        numPng = 0;
        totalBytes = 0;
        forcedMimeType = null;
    }

    public static ShrinkResultTotal newInstancePassThrough(ShrinkRequest shrinkRequest, String forcedMimeType) {
        // Every request URI becomes a success whose new URI is the original, with no image info,
        // size 0 and isJpeg false, so numJpeg, numPng and totalBytes stay 0.
        ShrinkResultTotal passThroughResult = new ShrinkResultTotal(shrinkRequest.uris.size());
        passThroughResult.forcedMimeType = forcedMimeType;
        for (int index = 0; index < shrinkRequest.uris.size(); index++) {
            passThroughResult.success.put(shrinkRequest.uris.keyAt(index)
                    , new ShrinkResultOne(shrinkRequest.uris.valueAt(index)
                            , null
                            , null
                            , shrinkRequest.uris.valueAt(index)
                            , false
                            , 0));
        }
        // The loop calls success.put directly rather than putSuccess, so left was never lowered
        // and is zeroed here.
        passThroughResult.left = 0;
        return passThroughResult;
    }

    public void convertFailToSuccess() {
        for (int index = 0; index < fail.size(); ++index) {
            ShrinkResultOne failItem = fail.valueAt(index);
            failItem.error = null;
            // The original URI is reused as the output and marked as JPEG, but numJpeg and
            // totalBytes are left as they were.
            failItem.newUri = failItem.originalUri;
            failItem.isJpeg = true;
            failItem.size = 0;

            // put replaces any success already stored under the same key.
            success.put(fail.keyAt(index), failItem);
        }
        fail.clear();
        left = 0;
    }

    public SparseArray<ShrinkResultOne> getFails() {
        return fail;
    }

    public String getForcedMimeType() {
        return forcedMimeType;
    }

    public int getNumJpeg() {
        return numJpeg;
    }

    public int getNumPng() {
        return numPng;
    }

    public ArrayList<Uri> getSuccessUris() {
        ArrayList<Uri> list = new ArrayList<Uri>();
        for (int index = 0; index < success.size(); index++) {
            // The list follows ascending key order, because SparseArray iterates by key.
            list.add(success.valueAt(index).newUri);
        }
        return list;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isAllDone() {
        return left == 0;
    }

    public int numFail() {
        return fail.size();
    }

    public int numFinished() {
        return success.size() + fail.size();
    }

    public int numSuccess() {
        return success.size();
    }

    public ShrinkRequest popFailsForRetry() {
        ShrinkRequest nextShrinkRequest = new ShrinkRequest();

        for (int index = 0; index < fail.size(); ++index) {
            nextShrinkRequest.uris.put(fail.keyAt(index), fail.valueAt(index).originalUri);
        }
        fail.clear();
        // left becomes the number of retried keys, so the next round of putSuccess and putFail
        // calls counts down to 0 again.
        left = nextShrinkRequest.uris.size();
        return nextShrinkRequest;
    }

    public void putFail(int key, Uri originalUri, ImageInfo inInfo, ImageException exception) {
        fail.put(key, new ShrinkResultOne(originalUri
                , inInfo
                , exception
                , null
                , false
                , 0));

        // A duplicate key replaces the stored entry but still lowers left.
        left--;
    }

    public void putSuccess(int key, Uri originalUri, ImageInfo inInfo, Uri newUri, boolean isJpeg, long size) {
        success.put(key, new ShrinkResultOne(originalUri
                , inInfo
                , null
                , newUri
                , isJpeg
                , size));

        // Each success counts toward exactly one of numJpeg or numPng.
        if (isJpeg) {
            numJpeg++;
        } else {
            numPng++;
        }
        totalBytes += size;

        left--;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits in ASCII whatever the device locale.
        return String.format(Locale.US,
                "success=%d(jpg=%d png=%d) fail=%d ",
                success.size(), numJpeg, numPng, fail.size());
    }
}
