/*
 * Actor whose messages are handled on the app's main thread.
 */
package com.gmail.anolivetree.actor;

import android.os.Looper;

public abstract class UIThreadActor<T, R> extends Actor<T, R> {
    public UIThreadActor() {
        init(Looper.getMainLooper());
    }
}
