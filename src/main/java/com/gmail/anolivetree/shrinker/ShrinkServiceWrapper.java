/*
 * Lets callers drive the shrink service through Intents. start, setListener and cleanup each build
 * an Intent with a ShrinkService factory method and send it with startService. Events come back
 * through ShrinkEventHandler, which unpacks message data (a job id, or a Parceler-wrapped
 * ShrinkResultTotal) and forwards it to the caller's Listener.
 */
package com.gmail.anolivetree.shrinker;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.gmail.anolivetree.lib.ShrinkRequest;
import com.gmail.anolivetree.lib.ShrinkResultTotal;
import com.gmail.anolivetree.util.Logger;

import org.parceler.Parcels;

import shrink.ShrinkOption;

public class ShrinkServiceWrapper {
    /**
     * Starts a new job. The handler that wraps listener is created on the calling thread, so
     * callbacks run on that thread's looper.
     */
    public static void start(Context ctx, ShrinkRequest request, ShrinkResultTotal result, ShrinkOption option, Listener listener) {
        Logger.i("IS", "jobId=0. start shrinking service");

        Intent serviceIntent = ShrinkService.createShrinkIntent(ctx, request, result, option, new ShrinkEventHandler(listener));
        ctx.startService(serviceIntent);
    }

    /**
     * Attaches a listener to an existing job by id. A null listener sends a null handler instead
     * of being wrapped.
     */
    public static void setListener(Context ctx, long jobId, Listener listener) {
        Logger.i("IS", "jobId=" + jobId + " register observer");
        Intent serviceIntent = ShrinkService.createRegisterIntent(ctx, jobId, (listener == null) ? null : new ShrinkEventHandler(listener));
        ctx.startService(serviceIntent);
    }

    /**
     * Sends the cancel intent for jobId through the same startService path.
     */
    public static void cleanup(Context ctx, long jobId) {
        Intent serviceIntent = ShrinkService.createCancelIntent(ctx, jobId);
        ctx.startService(serviceIntent);
    }

    /**
     * Receives events from ShrinkService.
     */
    public interface Listener {
        void onShrinkStarted(long jobId);

        void onShrinkProgress(ShrinkResultTotal result);

        void onShrinkDone(ShrinkResultTotal result);

        void onShrinkErrorNoSuchJob();
    }

    /**
     * mDoneSent belongs to each handler, so each wrapped listener sees onShrinkDone at most once.
     */
    static class ShrinkEventHandler extends Handler {
        private Listener mListener;
        private boolean mDoneSent = false;

        public ShrinkEventHandler(Listener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.i("IS", "handleMessage. Got event from shrink service.");
            // Codes: 1 is started, 2 is progress, 3 is no such job; any other code is only logged.
            switch (msg.what) {
                // started
                case 1: {
                    // A missing jobId reads as 0.
                    long jobId = msg.getData().getLong("jobId", 0);    // default if not exists
                    mListener.onShrinkStarted(jobId);
                    break;
                }

                // progress
                case 2: {
                    Parcelable parcelable = msg.getData().getParcelable("result");
                    ShrinkResultTotal result = Parcels.unwrap(parcelable);

                    Logger.i("IS", result.toString());

                    mListener.onShrinkProgress(result);

                    // On the first progress message that finds the result all done the listener
                    // gets onShrinkProgress and then onShrinkDone with the same result. In one
                    // process the result object is shared with the service, so later queued
                    // messages find it all done too; they get onShrinkProgress only.
                    if (result.isAllDone() && !mDoneSent) {
                        mDoneSent = true;
                        mListener.onShrinkDone(result);
                    }

                    break;
                }

                // no such job
                case 3: {
                    Logger.i("IS", "EVENT_NO_SUCH_JOB service killed? exit.");
                    mListener.onShrinkErrorNoSuchJob();
                    break;
                }

                default:
                    Logger.i("IS", "unknown event??? what=" + msg.what);
                    break;
            }
        }
    }
}
