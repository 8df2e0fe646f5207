/*
 * Shrinks a batch of images in the background and reports each one through ImageShrinkerListener.
 * shrink builds the instance and starts run on a new thread. run first reads each input's info and
 * submits the decode, scale and encode work (doShrink) to a fixed pool sized by
 * calcNumOfThreadsToLaunch. It then walks the results in request order, waiting on each future,
 * saving through ImageSaver and calling the listener once per input. Inputs that fail early get an
 * ErrorFuture, so the second loop handles every failure the same way. cleanup sets isCancelled,
 * which run checks only while it is submitting.
 */
package com.gmail.anolivetree.shrinker;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.error.UnknownError;
import com.gmail.anolivetree.lib.IMLog;
import com.gmail.anolivetree.lib.ShrinkRequest;
import com.gmail.anolivetree.util.Logger;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 画像を非同期で縮小するクラスです。
 */
public class ImageShrinker implements Runnable {
    /**
     * 縮小前後のファイルを受け取るコールバック
     */
    public interface ImageShrinkerListener {
        /**
         * 1ファイルの縮小が終わったときに呼び出されます。
         * @param i 何番目のファイルか？
         * @param originalUri 入力URI
         * @param inInfo 入力ファイル情報
         * @param error 結果
         * @param newUri 出力URI
         * @param isJpeg 出力のタイプ(JPEG or PNG)
         * @param newSize 出力ファイルサイズ
         */
        void onShrinkResult(int i, Uri originalUri, InputResourceInfo inInfo,
                            ISError error,
                            Uri newUri, boolean isJpeg, long newSize);
    }

    /**
     * When true, each readable input has a one-in-three chance of failing on purpose with a
     * RuntimeException, which is then reported as UnknownError.
     */
    private static boolean RANDOM_FAIL = false;

    final Context ctx;
    final ShrinkRequest request;
    final ShrinkOption option;
    final ImageShrinkerListener listener;

    /**
     * Runs the doShrink tasks in parallel. It is shut down by cleanup, or by run once every input
     * has been reported.
     */
    final ExecutorService executors;

    /**
     * Set by cleanup from the caller's thread. run checks it only before and after submitting, so
     * once result collection has begun, the listener is still called for every input.
     */
    final AtomicBoolean isCancelled = new AtomicBoolean(false);

    /**
     * privateなコンストラクター
     * @param ctx コンテクスト
     * @param request 縮小したい画像群
     * @param option 縮小するときのオプション
     * @param listener コールバック
     */
    private ImageShrinker(Context ctx, ShrinkRequest request, ShrinkOption option,
                          ImageShrinkerListener listener)
    {
        // Keeps the application context so the background thread does not hold a reference to a
        // shorter-lived Activity context.
        this.ctx = ctx.getApplicationContext();
        this.request = request;
        this.option = option;
        this.listener = listener;

        // The pool is never larger than the number of URIs, and never smaller than one, which an
        // empty request would give.
        int numThreads = Math.max(Math.min(calcNumOfThreadsToLaunch(ctx, option), request.uris.size()), 1);
        executors = Executors.newFixedThreadPool(numThreads);
    }

    /**
     * 画像の縮小を開始します。
     * @param cr コンテントリゾルバ
     * @param ctx コンテクスト
     * @param request 縮小したい画像群
     * @param option 縮小するときのオプション
     * @param listener コールバック
     * @return ImageShrinker 内部に実行スレッドを持つ縮小クラス。このインスタンスを使って、処理をキャンセルできます。
     */
    public static ImageShrinker shrink(final @NonNull ContentResolver cr,
                                       final @NonNull Context ctx,
                                       final @NonNull ShrinkRequest request,
                                       final @NonNull ShrinkOption option,
                                       @NonNull ImageShrinkerListener listener)
    {
        // The worker thread starts at once, so the listener is called on that thread, possibly
        // before shrink returns, and never on the caller's thread.
        final ImageShrinker shrinker = new ImageShrinker(ctx, request, option, listener);
        Thread th = new Thread(shrinker);
        th.start();  // 非同期で動かします。
        return shrinker;
    }

    /**
     * 作業中のスレッドを終了させます。
     * スレッド終了のタイミングは保証しません。
     */
    public void cleanup() {
        // shutdown lets tasks that were already submitted finish. The flag stops run from
        // submitting more work and from entering the result loop.
        executors.shutdown();
        isCancelled.set(true);
    }

    /**
     * スレッドで実行される内容を記述します。
     */
    @Override
    public void run() {
        final ContentResolver cr = ctx.getContentResolver();

        // 出力形式(SDカード行き or SAF行き)に従ったImageSaver
        final ImageSaver imageSaver = ImageSaver.getSaver(option);

        // Both arrays are indexed by position in request.uris, not by request key. For example,
        // with keys 3 and 7, slot 0 holds key 3's work, and the listener is told i=3.
        final Future<OutFileInfo>[] futures = new Future[request.uris.size()];
        final InputResourceInfo[] infos = new InputResourceInfo[request.uris.size()];
        for (int i = 0; i < request.uris.size(); i++) {
            // Returning here skips the listener for every input, including inputs already
            // submitted.
            if (isCancelled.get()) {
                return;
            }
            // このiは要求されたファイルのうち何番目か？
            final int index = request.uris.keyAt(i);
            final Uri uri = request.uris.valueAt(i);
            IMLog.add("ImageShrinker. i=" + index + " uri=" + uri.toString());

            // 形式の確認。画像ファイルでない場合や壊れている場合は、これでエラーになる。
            try {
                // Reads the type, size, name and Exif of the input. Missing or undecodable input
                // comes back as an error stored in the info instead of a thrown exception.
                final InputResourceInfo inInfo = InputResourceInfo.newImageInfo(cr, uri);
                infos[i] = inInfo;   // listenerに返す時のために保持する。
                if (inInfo.getError() != null) {
                    // エラーなら、すぐエラーパスへ
                    futures[i] = new ErrorFuture(inInfo.getError());
                } else {
                    // 縮小したいファイルタイプ完成
                    if (RANDOM_FAIL && new Random().nextInt(3) == 0) {
                        // エラー確認のために、ワザとお見舞いします。
                        throw new RuntimeException("error demo!");
                    }
                    // 並列で実行開始。非同期で開始を指示するだけ。
                    final Future<OutFileInfo> future = executors.submit(new Callable<OutFileInfo>() {
                        // The callable captures this iteration's uri and inInfo, so each task
                        // works on its own input.
                        @Override
                        public OutFileInfo call() throws Exception {
                            return doShrink(cr, uri, inInfo);
                        }
                    });
                    futures[i] = future;
                }
            } catch (Throwable e) {
                // Any throw while probing or submitting becomes an UnknownError future, so the
                // second loop still reports this input. This covers the demo failure and a submit
                // rejected after cleanup shut the pool down.
                futures[i] = new ErrorFuture(new UnknownError(e));
            }
        }
        // Checked again so that a cancellation during the last submission skips all reporting.
        if (isCancelled.get()) {
            return;
        }

        // 画像生成に対する処理。ファイルの書き出しと、UIへの返信を行う。
        for (int i = 0; i < request.uris.size(); i++) {
            final int index = request.uris.keyAt(i);
            final Uri originalUri = request.uris.valueAt(i);
            try {
                // ここでgetすることで、縮小完成を待ちます。
                OutFileInfo outFileInfo = futures[i].get();

                // Saving runs one input at a time on this thread, in request order, so a slow
                // early image delays the reports for later ones even when those have already
                // finished shrinking.
                Uri newUri = imageSaver.saveImage(ctx, cr, originalUri, infos[i], outFileInfo);

                // A success reports the saved Uri, the output format and the encoded byte count.
                listener.onShrinkResult(index, originalUri, infos[i], null, newUri, outFileInfo.isJpeg, outFileInfo.data.length);
            } catch (ISError e) {
                // A failure reports a null Uri, isJpeg true and size 0; only the non-null error
                // argument tells it apart from a success.
                listener.onShrinkResult(index, originalUri, infos[i], e, null, true, 0);
            } catch (InterruptedException e) {
                listener.onShrinkResult(index, originalUri, infos[i], new UnknownError(e), null, true, 0);
            } catch (ExecutionException e) {
                // ErrorFuture inputs and failed doShrink tasks both arrive here. An ISError cause
                // is passed on unchanged, and any other cause is wrapped in UnknownError.
                Throwable t = e.getCause();
                if (t instanceof ISError) {
                    listener.onShrinkResult(index, originalUri, infos[i], (ISError)t, null, true, 0);
                } else {
                    listener.onShrinkResult(index, originalUri, infos[i], new UnknownError(t), null, true, 0);
                }
            } catch (Throwable e) {
                // これ以外は想定してないけど、例外が関係ないメモリーリークとか起きて死ぬ可能性があるので。
                listener.onShrinkResult(index, originalUri, infos[i], new UnknownError(e), null, true, 0);
            }
        }
        // Reached only after every input has been reported; it lets the idle pool threads end.
        executors.shutdown();
    }

    /**
     * 画像の縮小を実際にやっています。
     * @param cr コンテンツリゾルバ
     * @param uri 入力Uri
     * @param inInfo 入力ファイル情報
     * @return 出力ファイル情報
     */
    private OutFileInfo doShrink(ContentResolver cr, Uri uri, InputResourceInfo inInfo)
            throws Exception
    {
        Logger.i("IM", "call(). uri=" + uri.toString());
        // Picks a sample size that fits within maxw by maxh, decodes a scaled bitmap, then encodes
        // it.
        SampleInfo si = SampleInfo.getSizeCandidate(inInfo, option.maxw, option.maxh);
        Bitmap srcBmp = Shrink.getScaledBitmap(ctx, cr, uri, si);
        OutFileInfo outFileInfo;

        // The format is chosen from the input info and the decoded bitmap. Only the JPEG path
        // carries Exif and the keep-GPS, keep-date and keep-other options.
        boolean isJpeg = Shrink.shouldEncodeToJpeg(inInfo, srcBmp);
        if (isJpeg) {
            outFileInfo = Shrink.encodeToJpg(ctx, inInfo.exif(), srcBmp,
                    option.quality, option.keepGps, option.keepDate, option.keepOthers);
        } else {
            outFileInfo = Shrink.encodeToPng(inInfo, srcBmp);
        }
        return outFileInfo;
    }

    /**
     * 現在の端末の情報から、ベストな並列処理数を推定して返します。
     * @param ctx コンテクスト
     * @param option 縮小時のオプション。画像サイズ(MaxW,MaxH)を参照します
     * @return 推定された並列処理数
     */
    public static int calcNumOfThreadsToLaunch(Context ctx, ShrinkOption option) {
        final int num_by_core = Runtime.getRuntime().availableProcessors();

        ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        int approx_bytes_for_each_img = option.maxh * option.maxw * 4;
        // num_by_memoryは、アプリが扱えるメモリサイズ(getLargeMemoryClass)から算出
        // 扱う画像サイズは、この画像の4倍くらいと推定しています。(バイト)
        // getLargeMemoryClassが最新の端末でないとなく、その場合は仕方ないので1とします。
        int mb = 1;
        try {
            // The method is looked up by reflection so the code still runs where
            // getLargeMemoryClass is missing. Any failure returns 1 at once, without considering
            // the core count.
            Method method = activityManager.getClass().getMethod("getLargeMemoryClass");
            mb = (Integer)method.invoke(activityManager);
        } catch (Exception e) {
            return 1;
        }

        // 画像の4倍のデータを処理しています。(inputStream, outputStream, bitmap, byte[])
        int approx_bytes_needs_for_each_img_in_process = approx_bytes_for_each_img * 4;
        // Adding one more image's worth gives five times width times height times 4 bytes,
        // truncated to whole megabytes. For example, 1000x1000 gives 20,000,000 bytes, which is 19
        // MB.
        int approx_mb_needs_for_each_img = (approx_bytes_needs_for_each_img_in_process + approx_bytes_for_each_img) / 1024 / 1024;
        if (approx_mb_needs_for_each_img == 0) {
            // だれも起こらないけど、一応
            approx_mb_needs_for_each_img = 1;
        }

        // userが開いているアプリを全部即終了したとしても、
        // 余裕を持って10MB残しておきます。
        // もし10MB使いきった場合は、1並列で実行したとしても落ちる可能性があります。
        int mb_margin = 10;
        // Example: with 256 MB and 19 MB per image, (256-10)/19 = 12, and on an 8-core device the
        // minimum below gives 8.
        final int num_by_memory = (mb - mb_margin) / approx_mb_needs_for_each_img;

        // 並列数は以下の方法で得られる数値の小さい方とします。
        // 1) コア数から得られる数値
        // 2) メモリ量から得られる数値
        int numOfThreadsToLaunch = Math.min(num_by_memory, num_by_core);

        // メモリ量が少ない端末では、上記で計算すると0以下になってしまうので、1にします。
        if (numOfThreadsToLaunch < 1) {
            // For example, 16 MB with 19 MB per image gives (16-10)/19 = 0, and under 10 MB the
            // result is negative; both are raised to 1 here.
            numOfThreadsToLaunch = 1;
        }
        return numOfThreadsToLaunch;
    }

    /**
     * A future that is already done and always fails. Both get calls throw ExecutionException
     * wrapping the stored error, and cancel never succeeds, so an input that failed early goes
     * through the same ExecutionException handling in run as a failed task.
     */
    static class ErrorFuture implements Future<OutFileInfo> {
        private final Throwable t;

        public ErrorFuture(Throwable t) {
            this.t = t;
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
        public OutFileInfo get() throws InterruptedException, ExecutionException {
            throw new ExecutionException(t);
        }

        @Override
        public OutFileInfo get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            throw new ExecutionException(t);
        }
    }
}
