/*
 * Runs image shrink jobs in a started service and reports progress to clients over Messenger.
 * Clients send intents built by the create*Intent helpers with a command extra: 1 starts a job, 3
 * attaches a messenger to an existing job by id, and 4 removes a job. Jobs live in the static jobs
 * map under generated ids, and the job methods synchronize on that map. ShrinkTask calls back once
 * per image into handleShrinkResult, which records the outcome in the job's ShrinkResultTotal and
 * sends the updated total to the job's current messenger. The service stops itself only when a
 * removal leaves the map empty.
 */
package com.gmail.anolivetree.shrinker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.error.ImageException;
import org.parceler.Parcels;
import app.stats.DebugLog;
import com.gmail.anolivetree.lib.ShrinkRequest;
import com.gmail.anolivetree.lib.ShrinkResultTotal;
import shrink.ShrinkOption;

import java.util.HashMap;
import java.util.Random;

public class ShrinkService extends Service {

    /**
     * Per-job state. total accumulates results, messenger can be replaced by a register request,
     * and shrinker is cleared once the job is all done or removed.
     */
    static class Job {
        public Job(ShrinkResultTotal result, Messenger messenger) {
            this.total = result;
            this.messenger = messenger;
            this.shrinker = null;
        }

        private ShrinkResultTotal total;
        private Messenger messenger;
        private ShrinkTask shrinker;
    }

    /**
     * Static, so it is shared by every instance of the service in the process. newJobId also
     * stores null placeholders here.
     */
    private static HashMap<Long, Job> jobs = new HashMap<Long, Job>();

    public static Intent createShrinkIntent(Context context, ShrinkRequest uriList, ShrinkResultTotal result,
                                            ShrinkOption option, Handler handler) {
        // Wraps the caller's handler, so the service's replies arrive on that handler's thread.
        Messenger messenger = new Messenger(handler);

        Intent intent = new Intent(context, ShrinkService.class);
        intent.putExtra("com.gmail.anolivetree.imageshrink.cmd", 1);
        intent.putExtra("com.gmail.anolivetree.imageshrink.urilist", Parcels.wrap(uriList));
        intent.putExtra("com.gmail.anolivetree.imageshrink.shrinkresult", Parcels.wrap(result));
        intent.putExtra("com.gmail.anolivetree.imageshrink.shrinkoption", option);
        intent.putExtra("com.gmail.anolivetree.imageshrink.messenger", messenger);

        return intent;
    }

    /**
     * The handler may be null. The job then gets a null messenger and its results are computed but
     * not sent.
     */
    public static Intent createRegisterIntent(Context context, long jobId, Handler handler) {
        Messenger messenger = null;
        if (handler != null) messenger = new Messenger(handler);

        Intent intent = new Intent(context, ShrinkService.class);
        intent.putExtra("com.gmail.anolivetree.imageshrink.cmd", 3);
        intent.putExtra("com.gmail.anolivetree.imageshrink.messenger", messenger);
        intent.putExtra("com.gmail.anolivetree.imageshrink.jobid", jobId);
        return intent;
    }

    public static Intent createCancelIntent(Context context, long jobId) {
        Intent intent = new Intent(context, ShrinkService.class);
        intent.putExtra("com.gmail.anolivetree.imageshrink.cmd", 4);
        intent.putExtra("com.gmail.anolivetree.imageshrink.jobid", jobId);
        return intent;
    }

    /**
     * Sends what=1 with the new job id. Like the other send helpers, it returns true when there is
     * no messenger and false only when the send throws RemoteException.
     */
    private boolean notifyJobStarted(Messenger messenger, long jobId) {
        if (messenger == null) return true;

        Message msg = Message.obtain();
        msg.what = 1; // job is started
        {
            Bundle bundle = new Bundle();
            bundle.putLong("jobId", jobId);
            msg.setData(bundle);
        }
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            // ignore
            return false;
        }
        return true;
    }

    private boolean notifyNoJob(Messenger messenger) {
        if (messenger == null) return true;

        Message msg = Message.obtain();
        msg.what = 3; // no job
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            // ignore
            return false;
        }
        return true;
    }

    /**
     * what=2 carries the whole running total wrapped with Parceler, plus the URIs and JPEG flag of
     * the image just finished.
     */
    private static boolean sendResult(Messenger messenger, ShrinkResultTotal result, Uri oldUri,
                               ImageInfo oldImageInfo,
                               Uri newUri, boolean isJpeg) {
        if (messenger == null) return true;

        Message msg = Message.obtain();
        msg.what = 2;
        {
            Bundle bundle = new Bundle();
            bundle.putParcelable("result", Parcels.wrap(result));
            bundle.putParcelable("oldUri", oldUri);
            bundle.putParcelable("newUri", newUri);
            bundle.putBoolean("isJpeg", isJpeg);
            msg.setData(bundle);
        }
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            // ignore
            return false;
        }
        return true;
    }

    /**
     * The first total goes out with null URIs and isJpeg false, since no image has finished yet.
     */
    private boolean sendInitialResult(Messenger messenger, ShrinkResultTotal result) {
        return sendResult(messenger, result, null, null, null, false);
    }

    /**
     * A missing job means it was removed by a cancel request, so the result is dropped. Otherwise
     * the outcome is stored by index. When that completes the job, the task is cancelled and
     * released, and the result is still sent afterward.
     */
    private void handleShrinkResult(long jobId, int index, Uri oldUri, ImageInfo oldInfo, ImageException error, Uri newUri, boolean isJpeg, long fileSize) {
        synchronized (jobs) {
            Job job = jobs.get(jobId);
            if (job == null) {
                // maybe client cancelled this job
                DebugLog.debug("", "handleShrinkResult: no job found. cancelled by client? jobId=" + jobId);
                return;
            }

            if (error == null) {
                job.total.putSuccess(index, oldUri, oldInfo, newUri, isJpeg, fileSize);
            } else {
                job.total.putFail(index, oldUri, oldInfo, error);
            }
            DebugLog.debug("", job.total.toString());

            if (job.total.isAllDone()) {
                if (job.shrinker != null) {
                    DebugLog.debug("", "cleanup shrinker");
                    job.shrinker.cancel();
                    job.shrinker = null;
                } else {
                    DebugLog.debug("", "shrinker is alread null??");
                }
            }

            sendResult(job.messenger, job.total, oldUri, oldInfo, newUri, isJpeg);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.info("", "service onCreate");
    }

    @Override
    public void onDestroy() {
        DebugLog.info("", "service onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The legacy start callback simply delegates to onStartCommand.
        onStartCommand(intent, startId, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without a command reads as -1 and is ignored.
        int cmd = intent.getIntExtra("com.gmail.anolivetree.imageshrink.cmd", -1);

        return onStartCommandInternal(cmd, intent, flags, startId);
    }

    private int onStartCommandInternal(int cmd, Intent intent, int flags, int startId) {
        switch (cmd) {
            case 3:
                return start_register(intent, flags, startId);
            case 4:
                return start_cancel(intent, flags, startId);
            case 1:
                return start_shrink(intent, flags, startId);
            case -1:
            default:
                return START_NOT_STICKY;
        }
    }

    /**
     * Example: at time 1000 ms the base is 1000 << 32 = 4294967296000. Adding a random int of -5
     * gives 4294967295995, and new random ints are added until the id is unused. Storing null
     * reserves the id inside the same lock, so two concurrent calls cannot get the same id.
     */
    private long newJobId() {
        // time in the upper bits plus random increments until the id is unused
        long timeJobId = System.currentTimeMillis() << 32;
        Random r = new Random();
        synchronized (jobs) {
            do {
                long randomLong = r.nextInt();
                timeJobId += randomLong;
            } while (jobs.containsKey(timeJobId));
            jobs.put(timeJobId, null);
        }
        return timeJobId;
    }
    private int start_register(Intent intent, int flags, int startId) {
        long jobId = intent.getLongExtra("com.gmail.anolivetree.imageshrink.jobid", -1);
        Messenger messenger = intent.getParcelableExtra("com.gmail.anolivetree.imageshrink.messenger");
        DebugLog.debug("", "register observer. messenger=" + messenger + " jobId="+jobId);

        synchronized(jobs) {
            Job job = jobs.get(jobId);
            if (job == null) {
                DebugLog.debug("", "no such job found as " + jobId);
                notifyNoJob(messenger);
            } else {
                // Replaces any earlier messenger, so only the latest registered client gets
                // results. The current total is sent at once so that client can catch up.
                job.messenger = messenger;
                sendInitialResult(job.messenger, job.total);
            }
        }
        return START_NOT_STICKY;
    }

    private int start_cancel(Intent intent, int flags, int startId) {
        long jobId = intent.getLongExtra("com.gmail.anolivetree.imageshrink.jobid", -1);
        DebugLog.debug("", "cleanup. jobId=" + jobId);
        synchronized (jobs) {
            // Removing the job first makes later handleShrinkResult calls for this id drop their
            // results. A still-running task is then cancelled.
            Job job = jobs.remove(jobId);

            String msg = null;
            if (job == null) {
                msg = "no job found";
                DebugLog.debug("", msg);
            } else {
                if (job.shrinker != null) {
                    // cleanup shrinker
                    job.shrinker.cancel();
                    job.shrinker = null;

                    msg = "shrinker still exist. cleanup";
                    DebugLog.debug("", msg);
                }
            }
        }
        int size = jobs.size();
        DebugLog.debug("", "#jobs is " + size);
        // The service stops once no jobs remain, and reserved ids still count as jobs.
        if (size == 0) {
            DebugLog.debug("", "stop the service");
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    private int start_shrink(Intent intent, int flags, final int startId) {
        // The id is reserved before the Job object exists; the placeholder is replaced below.
        long jobId = newJobId();
        if (!jobs.containsKey(jobId)) {
            DebugLog.info("", "?? job id is not registered");
        }

        ShrinkRequest uriList = Parcels.unwrap(intent.getParcelableExtra("com.gmail.anolivetree.imageshrink.urilist"));
        ShrinkOption option = (ShrinkOption) intent.getSerializableExtra("com.gmail.anolivetree.imageshrink.shrinkoption");
        Messenger messenger = intent.getParcelableExtra("com.gmail.anolivetree.imageshrink.messenger");
        ShrinkResultTotal result = Parcels.unwrap(intent.getParcelableExtra("com.gmail.anolivetree.imageshrink.shrinkresult"));

        Job job = new Job(result, messenger);
        synchronized(jobs) {
            jobs.put(jobId, job);
        }

        // The job-started message and the initial total are sent before the task starts, so they
        // reach the client before any per-image result.
        notifyJobStarted(job.messenger, jobId);
        sendInitialResult(job.messenger, job.total);

        job.shrinker = ShrinkTask.start(getContentResolver(), this, uriList, option, new ShrinkTask.ShrinkListener() {
            @Override
            public void onResult(int index, Uri oldUri, ImageInfo oldInfo, ImageException error, Uri newUri, boolean isJpeg, long fileSize) {
                handleShrinkResult(jobId, index, oldUri, oldInfo, error, newUri, isJpeg, fileSize);
            }
        });

        return START_NOT_STICKY;
    }
}
