/*
 * Keeps app launch counters and one-time flags in memory, mirrored in the private "STAT"
 * SharedPreferences file. Values are read once when the object is built; each increment or mark
 * method then updates its field and queues an asynchronous write with apply(). getInstance shares
 * one object built on the application context, and the public methods synchronize on that object,
 * so counts changed from different threads are not lost in memory.
 */
package app.stats;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 앱 실행 통계 보관 클래스
 */
public class LaunchStats {

    /**
     * 이 앱이 처음으로 실행된 밀리세컨도 시각
     */
    private long firstLaunchTimeMillis;
    private int launchCount;
    private int launchFromLauncherCount;
    private boolean hasUsedMultipleImageShrinking;
    private int launchForShrinking; // 사진 축소 이미지를 만들기 위해 앱을 실행한 개수
    private boolean hasErrorBefore; // 정의되지 않은 에러 등을 한번이라도 만나본 적이 있는지

    private boolean hasAskedReview;
    /**
     * Built lazily by getInstance; the constructor is also public, and any object made with it
     * holds its own in-memory counts.
     */
    private static LaunchStats instance;

    private Context context;

    public LaunchStats(Context context) {
        this.context = context;
        loadPrefs(context);
    }

    public static synchronized LaunchStats getInstance(Context context) {
        if (instance == null) {
            // The application context lives as long as the process, so this static instance does
            // not keep a short-lived Activity alive.
            instance = new LaunchStats(context.getApplicationContext());
        }
        return instance;
    }

    private void loadPrefs(Context context) {
        SharedPreferences p = context.getSharedPreferences("STAT", Context.MODE_PRIVATE);
        firstLaunchTimeMillis = p.getLong("firstLaunchTimeMillis", 0);
        launchCount = p.getInt("launchCount", 0);
        launchFromLauncherCount = p.getInt("launchFromLauncherCount", 0);
        launchForShrinking = p.getInt("launchForShrinking", 0);
        hasUsedMultipleImageShrinking = p.getBoolean("hasUsedMultipleImageShrinking", false);
        hasErrorBefore = p.getBoolean("hasErrorBefore", false);
        hasAskedReview = p.getBoolean("hasAskedReview", false);
        // A stored 0 means no first launch was recorded yet, so the current time is taken and
        // saved once; later loads keep that value.
        if (firstLaunchTimeMillis == 0) {
            firstLaunchTimeMillis = System.currentTimeMillis();
            p.edit().putLong("firstLaunchTimeMillis", firstLaunchTimeMillis).apply();
        }
    }

    public synchronized int getLaunchForShrinking() {
        return launchForShrinking;
    }

    /**
     * Returns the count before this launch: with 3 stored it returns 3 and saves 4, so the very
     * first launch sees 0.
     */
    public synchronized int incrementLaunchCount() {
        int curr = launchCount;
        launchCount++;
        context.getSharedPreferences("STAT", Context.MODE_PRIVATE).edit().putInt("launchCount", launchCount).apply();
        return curr;
    }

    public synchronized int incrementLaunchFromLauncherCount() {
        int curr = launchFromLauncherCount;
        launchFromLauncherCount++;
        context.getSharedPreferences("STAT", Context.MODE_PRIVATE).edit().putInt("launchFromLauncherCount", launchFromLauncherCount).apply();
        return curr;
    }

    public synchronized boolean hasUsedMultipleImageShrinking() {
        return hasUsedMultipleImageShrinking;
    }

    public synchronized void incrementLaunchForShrinking() {
        launchForShrinking++;
        context.getSharedPreferences("STAT", Context.MODE_PRIVATE).edit().putInt("launchForShrinking", launchForShrinking).apply();
    }

    public synchronized void markErrorBefore() {
        context.getSharedPreferences("STAT", Context.MODE_PRIVATE).edit().putBoolean("hasErrorBefore", true).apply();
        hasErrorBefore = true;
    }

    public synchronized void markMultipleImageShrinkingUsed() {
        context.getSharedPreferences("STAT", Context.MODE_PRIVATE).edit().putBoolean("hasUsedMultipleImageShrinking", true).apply();
        hasUsedMultipleImageShrinking = true;
    }

}
