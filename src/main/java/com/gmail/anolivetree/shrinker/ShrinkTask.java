/*
 * Runs a batch shrink of the request's URIs on a background thread. Each input is probed in order
 * with ImageInfo.load and then submitted for decoding and encoding to a fixed pool sized by memory
 * and processor count. Results are collected in input order, each one saved through DocumentSaver
 * and reported once to the listener, with either the new URI and encoded size or an
 * ImageException. cancel shuts the pool and sets a flag that is checked before each probe and
 * before collection; a cancelled run returns without callbacks for the remaining inputs. Listener
 * calls happen on the task's own thread.
 */
package com.gmail.anolivetree.shrinker;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.gmail.anolivetree.lib.ShrinkRequest;

import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.stats.DebugLog;
import app.error.BitmapCompressException;
import app.error.BlackPixelsException;
import app.error.DecodeFailedException;
import app.error.ImageException;
import app.error.InputNotFoundException;
import app.error.OutputWriteException;
import app.error.UnknownImageException;
import shrink.ShrinkOption;

public class ShrinkTask implements Runnable {
    private static boolean injectErrors = false;
    final AtomicBoolean cancelled = new AtomicBoolean(false);
    final Context appContext;
    final ExecutorService executor;
    final ShrinkRequest request;
    final ShrinkOption options;
    final ShrinkListener listener;

    /**
     * A completed Future for inputs that were never submitted. Its get always throws
     * ExecutionException wrapping the stored error, so the collection loop handles probe failures
     * and worker failures the same way.
     */
    static class FailedFuture implements Future<EncodedImage> {
        private final Throwable error;

        public FailedFuture(Throwable error) {
            this.error = error;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public EncodedImage get() throws ExecutionException {
            throw new ExecutionException(error);
        }

        @Override
        public EncodedImage get(long timeout, TimeUnit unit) throws ExecutionException {
            throw new ExecutionException(error);
        }
    }

    public interface ShrinkListener {
        /**
         * Called once per input with the request key. On failure newUri is null, isJpeg is true
         * and size is 0; on success size is the encoded byte length.
         */
        void onResult(int index, Uri uri, ImageInfo info, ImageException error, Uri newUri, boolean isJpeg, long size);
    }

    /**
     * Needed bytes are target pixels times 4 times 5, truncated to whole MB with a minimum of 1.
     * The large memory class less 10 MB is divided by that figure, capped at the processor count
     * and kept at least 1. E.g. 2000x2000 needs 80,000,000 bytes, which is 76 MB; with a 512 MB
     * class and 8 cores, 502/76 gives 6 threads. Any exception gives 1.
     */
    public static int computeThreadCount(Context context, ShrinkOption options) {
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int needMemorySize = ((options.height * options.width) * 4) * 5;
        try {
            int largeMemoryClass = manager.getLargeMemoryClass();
            int needMemoryClass = needMemorySize / 1024;
            needMemoryClass /= 1024;
            if (needMemoryClass == 0) {
                needMemoryClass = 1;
            }
            return Math.max(Math.min((largeMemoryClass - 10) / needMemoryClass, availableProcessors), 1);
        } catch (Exception e) {
            return 1;
        }
    }

    private ShrinkTask(Context context, ShrinkRequest request, ShrinkOption options, ShrinkListener listener) {
        // Only the application context is kept, so the long-running task holds no reference to the
        // caller's context.
        this.appContext = context.getApplicationContext();
        this.request = request;
        this.options = options;
        this.listener = listener;
        // There are never more threads than inputs, and never fewer than one, which an empty
        // request would give.
        this.executor = Executors.newFixedThreadPool(Math.max(Math.min(computeThreadCount(context, options), request.uris.size()), 1));
    }

    /**
     * Runs on a pool thread. It decodes at the sampled size, then encodes as JPEG with rotation
     * and EXIF unless the source is PNG-like with alpha, in which case it encodes PNG.
     */
    private EncodedImage shrinkImage(ContentResolver contentResolver, Uri uri, ImageInfo info) throws BitmapCompressException, DecodeFailedException, InputNotFoundException, OutputWriteException, BlackPixelsException {
        DebugLog.info("IM", "call(). uri=" + uri.toString());
        ShrinkOption config = this.options;
        SampleSpec spec = SampleSpec.create(info, config.width, config.height);
        Bitmap sampledBitmap = ImageUtils.decodeSampled(this.appContext, contentResolver, uri, spec);
        if (ImageUtils.canCompressAsJpeg(info, sampledBitmap)) {
            return ImageUtils.rotateAndEncode(this.appContext, info.getDecoder(), sampledBitmap, config.quality, config.keepDate, config.keepGps, config.keepOthers);
        }
        return ImageUtils.encodePng(info, sampledBitmap);
    }

    /**
     * Returns at once; the work runs on a new thread, and the returned task can be cancelled.
     */
    public static ShrinkTask start(final ContentResolver contentResolver, Context context, final ShrinkRequest request, ShrinkOption options, ShrinkListener listener) {
        ShrinkTask job = new ShrinkTask(context, request, options, listener);
        new Thread(job).start();
        return job;
    }

    public void cancel() {
        // shutdown still lets queued and running work finish; the flag is what makes run stop
        // early.
        this.executor.shutdown();
        this.cancelled.set(true);
    }

    @Override
    public void run() {
        ContentResolver contentResolver = this.appContext.getContentResolver();
        DocumentSaver saver = new DocumentSaver(this.options);
        int size = this.request.uris.size();
        Future<EncodedImage>[] futures = new Future[size];
        ImageInfo[] infos = new ImageInfo[size];
        // Probing runs on this thread in order, so a slow provider delays submission of later
        // images.
        for (int i = 0; i < size; i++) {
            if (this.cancelled.get()) {
                return;
            }
            final Uri uri = this.request.uris.valueAt(i);
            try {
                final ImageInfo info = ImageInfo.load(contentResolver, uri);
                infos[i] = info;
                // A probe error becomes a failed future rather than an immediate callback, which
                // keeps callbacks in input order.
                if (info.getError() != null) {
                    futures[i] = new FailedFuture(info.getError());
                } else if (injectErrors && new Random().nextInt(3) == 0) {
                    throw new RuntimeException("error demo!");
                } else {
                    futures[i] = this.executor.submit(new Callable<EncodedImage>() {
                        @Override
                        public EncodedImage call() throws
                                BitmapCompressException, DecodeFailedException, InputNotFoundException, OutputWriteException, BlackPixelsException {
                            return ShrinkTask.this.shrinkImage(contentResolver, uri, info);
                        }
                    });
                }
            } catch (Throwable e) {
                // Any throwable from probing or submission is wrapped here, including
                // RejectedExecutionException after cancel. infos[i] stays null when load itself
                // threw.
                futures[i] = new FailedFuture(new UnknownImageException(e));
            }
        }
        if (this.cancelled.get()) {
            return;
        }
        // Futures are awaited in input order, so a slow early image holds back reports for later
        // images that are already done.
        for (int i = 0; i < size; i++) {
            int index = this.request.uris.keyAt(i);
            Uri uri = this.request.uris.valueAt(i);
            try {
                // save() may throw ImageException without declaring it
                if (false) {
                    throw (ImageException) null;
                }
                EncodedImage encodedImage = futures[i].get();
                // Saving happens on the task thread, one image at a time; a save failure reaches
                // the ImageException catch below.
                this.listener.onResult(index, uri, infos[i], null, saver.save(this.appContext, contentResolver, infos[i], encodedImage), encodedImage.jpeg, encodedImage.data.length);
            } catch (ImageException e) {
                this.listener.onResult(index, uri, infos[i], e, null, true, 0);
            } catch (InterruptedException e) {
                this.listener.onResult(index, uri, infos[i], new UnknownImageException(e), null, true, 0);
            } catch (ExecutionException e) {
                // Worker failures arrive wrapped. An ImageException cause is reported as it is,
                // and anything else is wrapped in UnknownImageException.
                Throwable cause = e.getCause();
                if (cause instanceof ImageException) {
                    this.listener.onResult(index, uri, infos[i], (ImageException) cause, null, true, 0);
                } else {
                    this.listener.onResult(index, uri, infos[i], new UnknownImageException(cause), null, true, 0);
                }
            } catch (Throwable e) {
                this.listener.onResult(index, uri, infos[i], new UnknownImageException(e), null, true, 0);
            }
        }
        // The pool is shut down once every result is collected so its threads can end.
        this.executor.shutdown();
    }
}
