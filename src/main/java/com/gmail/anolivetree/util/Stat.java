/*
 * Keeps usage counters and flags for one app in a "STAT" preference file, mirrored in fields of a
 * shared instance. getInstance builds that instance once from the application context. The
 * constructor loads every value and records the first-launch time when none is stored. Each setter
 * or incrementer updates its field and writes the matching key with apply while holding the
 * instance lock, so readers see the new value at once while the disk write finishes in the
 * background.
 */
package com.gmail.anolivetree.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Stat {
	/**
	 * Built lazily by getInstance from the application context rather than the caller's context.
	 */
	private static Stat sInstance;
	/**
	 * Used to reopen the STAT preferences on every write.
	 */
	private Context mCtx;


	private long mFirstLaunchTimeMillis;
	private int mLaunchCount;
	private int mLaunchFromLauncherCount;
	private int mLaunchForShrinking;
	private boolean mHasUsedMultipleImageShrinking;
	private boolean mHasErrorBefore;
	private boolean mHasAskedReview;


	public static synchronized Stat getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new Stat(ctx.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * An instance built directly keeps its own copy of the fields, separate from the one
	 * getInstance returns.
	 */
	public Stat(Context ctx) {
		mCtx = ctx;
		loadPref(ctx);
	}

	private void loadPref(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("STAT", Context.MODE_PRIVATE);
		mFirstLaunchTimeMillis = pref.getLong("firstLaunchTimeMillis", 0);
		mLaunchCount = pref.getInt("launchCount", 0);
		mLaunchFromLauncherCount = pref.getInt("launchFromLauncherCount", 0);
		mLaunchForShrinking = pref.getInt("launchForShrinking", 0);
		mHasUsedMultipleImageShrinking = pref.getBoolean("hasUsedMultipleImageShrinking", false);
		mHasErrorBefore = pref.getBoolean("hasErrorBefore", false);
		mHasAskedReview = pref.getBoolean("hasAskedReview", false);

		//firstLaunchTimeMillisが0→最初の起動として現在時刻を保存。
		if (mFirstLaunchTimeMillis == 0) {
			mFirstLaunchTimeMillis = System.currentTimeMillis();
			pref.edit()
					.putLong("firstLaunchTimeMillis", mFirstLaunchTimeMillis)
					.apply();
		}
	}

	public long getFirstLaunchTimeMillis() {
		return mFirstLaunchTimeMillis;
	}

	/**
	 * Returns the count before this call. The very first call returns 0 and stores 1.
	 */
	public synchronized int getLaunchFromAnyCountAndInc() {
		int ret = mLaunchCount;
		mLaunchCount ++;

		SharedPreferences pref = mCtx.getSharedPreferences("STAT", Context.MODE_PRIVATE);
		pref.edit()
				.putInt("launchCount", mLaunchCount)
				.apply();
		return ret;
	}

	/**
	 * Same pattern as getLaunchFromAnyCountAndInc, kept under its own key.
	 */
	public synchronized int getLaunchFromLauncherCountAndInc() {
		int ret = mLaunchFromLauncherCount;
		mLaunchFromLauncherCount ++;

		SharedPreferences pref = mCtx.getSharedPreferences("STAT", Context.MODE_PRIVATE);
		pref.edit()
				.putInt("launchFromLauncherCount", mLaunchFromLauncherCount)
				.apply();
		return ret;
	}

	/**
	 * Increments without returning a value; read the count with getLaunchForShrinkingCount.
	 */
	public synchronized void incLaunchForShrinkingCount() {
		mLaunchForShrinking ++;

		SharedPreferences pref = mCtx.getSharedPreferences("STAT", Context.MODE_PRIVATE);
		pref.edit()
				.putInt("launchForShrinking", mLaunchForShrinking)
				.apply();
	}

	public synchronized int getLaunchForShrinkingCount() {
		return mLaunchForShrinking;
	}

	/**
	 * 複数画像の縮小機能を使用したことを記録する。
	 * 回数は記録しない。
	 */
	public synchronized void setHasUsedMultipleImageShrinking() {
		SharedPreferences pref = mCtx.getSharedPreferences("STAT", Context.MODE_PRIVATE);
		pref.edit()
				.putBoolean("hasUsedMultipleImageShrinking", true)
				.apply();
		mHasUsedMultipleImageShrinking = true;
	}

	public synchronized boolean hasUsedMultipleImageShrinking() {
		return mHasUsedMultipleImageShrinking;
	}

	public synchronized void setErrorOccurred() {
		SharedPreferences pref = mCtx.getSharedPreferences("STAT", Context.MODE_PRIVATE);
		pref.edit()
				.putBoolean("hasErrorBefore", true)
				.apply();
		mHasErrorBefore =  true;
	}

	/**
	 * Inverted flag: true until setErrorOccurred has run in this or any earlier run.
	 */
	public synchronized boolean getHasNoErrorBefore() {
		return ! mHasErrorBefore;
	}

	/**
	 * One-way flag that nothing here resets, so it stays true across launches.
	 */
	public synchronized void setAskedReview() {
		SharedPreferences pref = mCtx.getSharedPreferences("STAT", Context.MODE_PRIVATE);
		pref.edit()
				.putBoolean("hasAskedReview", true)
				.apply();
		mHasAskedReview =  true;
	}
	public synchronized boolean getHasAskedReview() {
		return mHasAskedReview;
	}

}
