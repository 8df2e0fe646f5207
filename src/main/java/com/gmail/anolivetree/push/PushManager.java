/*
 * Hands out one shared IPushManager, created on the first getInstance call and returned unchanged
 * on every later call. Status names the three local push states an implementation reports, and
 * IPushManager is the contract callers program against. Building the instance fails with a
 * RuntimeException when AppOption.usePush is true, because the PushManagerImpl constructor rejects
 * that option.
 */
package com.gmail.anolivetree.push;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * NOT thread safe.
 */
public class PushManager {
    /**
     * Only getInstance assigns this, and nothing resets it, so the first instance lives for the
     * rest of the process.
     */
    private static PushManagerImpl sInstance = null;

    public enum Status {
        OFF_SHOW, OFF_DONT_SHOW, ON,
    }

    public interface IPushManager {
        Status getLocalStatus();
        void setLocalStatusOn(@Nullable Activity actIfAvail);
        void setLocalStatusOff(@Nullable Activity actIfAvail);
        void setLocalStatusOffDontShowAgain(@Nullable Activity actIfAvail);
        void syncIfDiffer(@Nullable Activity actIfAvail);
        void clearStatus();
    }

    /**
     * The Context is used only when the instance is first built; later calls ignore ctx and return
     * the cached instance.
     */
    public static IPushManager getInstance(@NonNull Context ctx) {
        if (sInstance == null) {
            sInstance = new PushManagerImpl(ctx);
        }
        return sInstance;
    }
}
