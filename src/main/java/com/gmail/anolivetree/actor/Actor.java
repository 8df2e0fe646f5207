/*
 * Runs messages one at a time on a Looper thread through a Handler. send is fire-and-forget, ask
 * reports the reply through a callback, and askNow blocks for it. init must run before any message
 * is sent, and the subclass constructors call it. A MSG message goes to onReceive, and its
 * exceptions are discarded. A call carries the message and a callback, which receives either the
 * reply or the Throwable raised.
 */
package com.gmail.anolivetree.actor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public abstract class Actor<T, R> {
    /**
     * Both fields are set once by init; the handler posts to this looper's thread.
     */
    Looper looper;
    Handler handler;
    
    /**
     * Message what codes: handleMessage routes MSG to onReceive and treats every other value as a
     * call.
     */
    final static int MSG = 0;
    final static int CALL = 1;
    final static int SEND = 0;
    final static int CALLBACK = 1;

    /**
     * Actorが対応するメッセージを受けた際に対応する処理を行う。
     *
     * @param msg 受信メッセージ
     */
    protected abstract void onReceive(T msg);
    
    /**
     * Actorが対応するメッセージを受け、戻り値を返す。
     * 
     * @param msg 受信メッセージ
     * @return 戻り値
     * @throws Exception 処理中の例外
     */
    protected abstract R onReceiveAndReply(T msg) throws Exception;

    /**
     * Actor's field initializers run before a subclass constructor body, so handleMessage already
     * exists when init passes it to the Handler.
     */
    protected void init(Looper loop) {
        looper = loop;
        handler = new Handler(looper, handleMessage);
    }

    /**
     * 引数で指定されたメッセージをActorに送る。（非同期）。送ったきりでreplyがない。
     * 
     * @param msg 受信メッセージ
     */
    public void send(T msg) {
        // Message.obtain takes a pooled message already targeted at this handler.
        Message m = Message.obtain(handler);
        m.what = MSG;
        m.obj = msg;
        handler.sendMessage(m);
    }
    
    /**
     * 指定されたメッセージをActorに送る。（非同期） 結果は、第2引数のコールバックで
     * 受け取る。コールバックはActorのスレッドで呼ばれる。
     * 
     * @param msg 受信メッセージ
     * @param cb 戻り値を通知するコールバック
     */
    void callInternal(T msg, OnResult<T, R> cb) {
        // Slot 0 holds the message and slot 1 the callback, which handleMessage unpacks in that
        // order.
        Object[] objs = new Object[3];
        objs[0] = msg;
        objs[1] = cb;

        Message m = Message.obtain(handler);
        m.what = CALL;
        m.obj = objs;
        handler.sendMessage(m);
    }
    
    final Handler.Callback handleMessage = new Handler.Callback() {
        public boolean handleMessage(final Message msg) {

            if (msg.what == MSG) {
                try {
                    onReceive((T) msg.obj);
                } catch (Throwable e) {
                }
            } else {
                Object[] objs = (Object[]) msg.obj;
                final T m = (T) objs[0];
                final OnResult<T, R> c = (OnResult<T, R>) objs[1];
                // When onReceiveAndReply throws, r stays null, so the callback gets (msg, null,
                // error).
                R r = null;
                Throwable te = null;
                try {
                    r = onReceiveAndReply(m);
                } catch (Throwable e) {
                    te = e;
                }
                try {
                    c.onResult(m, r, te);
                } catch (Throwable t) {
                }
            }
            return true;
        }
    };

    /**
     * 指定されたメッセージをActorに送り、レスポンスを待ち、戻り値を返す。戻り値は、異常終了の場合
     * Throwableが非nullになる。Actorのスレッド以外から呼ぶと、レスポンスまで呼び出し元がブロックする。
     * 
     * @param msg 受信メッセージ
     * @return 結果
     */
    public Result<R> askNow(T msg) {
        // On the actor's own thread, the work runs inline. Posting and then waiting on the latch
        // would deadlock, because the blocked thread could never handle the message.
        if (Thread.currentThread() == looper.getThread()) {
            // Actorのスレッド内
            // 同一スレッドでonReceiveAndReplyを呼んで戻してやる

            R r = null;
            Throwable te = null;
            try {
                r = onReceiveAndReply(msg);
            } catch (Throwable e) {
                te = e;
            }
            return new Result<R>(r, te);
        } else {
            // 別スレッド

            final Result<R>[] result = new Result[1];
            final CountDownLatch latch = new CountDownLatch(1);

            OnResult<T, R> c = new OnResult<T, R>() {
                @Override
                public void onResult(T msg, R r, Throwable e) {
                    result[0] = new Result<R>(r, e);
                    latch.countDown();
                }
            };

            callInternal(msg, c);

            try {
                // 完了を待つ。
                latch.await();
            } catch (InterruptedException e) {
                // An interrupted wait returns a null reply with the InterruptedException, though
                // the queued call may still run later.
                return new Result<R>(null, e);
            }
            return result[0];
        }
    }

    /**
     * 指定されたメッセージをActorに送り、レスポンスを受けとる。結果は、第2引数のコールバックで
     * 受け取る。呼び出し元スレッドにLooperがあれば、コールバックはそのスレッドで呼ばれる。
     * 
     * @param msg 受信メッセージ
     * @param callback 戻り値を通知するコールバック
     */
    public void ask(final T msg, final OnResult<T, R> callback) {
        OnResult<T, R> c;
        // If the calling thread has no Looper, the callback runs on the actor's thread. Otherwise
        // it is reposted to the caller's thread through a Handler bound there.
        if (Looper.myLooper() == null) {
            c = callback;
        } else {
            final Handler h = new Handler();
            c = new OnResult<T, R>() {
                public void onResult(final T msg, final R result, final Throwable e) {
                    h.post(new Runnable() {
                        public void run() {
                            callback.onResult(msg, result, e);
                        }
                    });
                }
            };
        }

        callInternal(msg, c);
    }
}
