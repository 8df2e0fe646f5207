/*
 * Actor that starts a new HandlerThread for each instance and handles its messages there.
 */
package com.gmail.anolivetree.actor;

import android.os.HandlerThread;

public abstract class WorkerThreadActor<T, R> extends Actor<T, R> {
    public WorkerThreadActor() {
        HandlerThread th = new HandlerThread("workerThreadActor");
        th.start();
        init(th.getLooper());
    }
}
