/*
 * On an uncaught exception, marks in LaunchStats that an error happened, then passes the exception
 * on to the default handler.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;

import app.stats.LaunchStats;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public MyUncaughtExceptionHandler(Context context) {
        mContext = context;
        // The handler is captured at construction, so installing this object as the default
        // afterwards still chains to the previous handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LaunchStats.getInstance(mContext).markErrorBefore();
        mDefaultHandler.uncaughtException(thread, throwable);
    }
}
