package com.gmail.anolivetree.review;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * This class requests Google Play Android App Reviews.
 */
public class ReviewContext {
    public static String REVIEW_CONFIG_FOR_DEBUG = "review_config_for_debug";

    /**
     * Both constructors ignore their arguments. shouldFetchConfig and shouldRequestReview always
     * return false, so a review is never requested.
     */
    public ReviewContext(@NonNull Context ctx, int versionCode) {}

    @Deprecated
    public ReviewContext(@NonNull SharedPreferences preferences, int versionCode) {}

    /**
     * Clears all values of the preference. For debug.
     */
    public void clearAllForDebug() {}

    /**
     * Review config should be fetched. In other words, not cached yet.
     */
    public boolean shouldFetchConfig() { return false; }

    /**
     * Counts up launch count. Call this function in onCreate().
     */
    public void countUpLaunchCount(long nowMillis) {}

    /**
     * Returns true or false, depending on if it should request review now.
     */
    public boolean shouldRequestReview(long nowMillis) { return false; }

    /**
     * Call this function when user presses `No,do not shoe again`.
     */
    public void markDontShowAgain() {}

    /**
     * Call this function after requesting a review to Google Play Store.
     */
    public void markRated() {}

    /**
     * Nothing calls this listener, because fetchReviewConfigAsync has an empty body.
     */
    public interface Listener {
        void OnConfigFetched();
    }

    /**
     * Fetches a review config from a given url asynchronously.
     */
    public void fetchReviewConfigAsync(@NonNull final String url,
                                       @NonNull final Listener listener) {}
}
