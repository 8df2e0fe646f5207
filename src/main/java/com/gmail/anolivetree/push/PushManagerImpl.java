package com.gmail.anolivetree.push;

import android.app.Activity;
import android.content.Context;

import com.gmail.anolivetree.appoption.AppOption;

/**
 * Every method does nothing, and getLocalStatus always reports OFF_DONT_SHOW.
 */
public class PushManagerImpl implements PushManager.IPushManager {
    public PushManagerImpl(Context ctx) {
        // Construction throws when AppOption.usePush is true. This implementation can only be
        // built with push turned off.
        if (AppOption.usePush) {
            throw new RuntimeException("usePush is true");
        }
    }

    // Get local status. It does not check the server. Returned value may be outdated.
    @Override
    public PushManager.Status getLocalStatus() { return PushManager.Status.OFF_DONT_SHOW; }

    // Turn on on the local status. Call this function after user pressed `Yes` button.
    @Override
    public void setLocalStatusOn(Activity actIfAvail) {}

    // Turn off on local status. Call this function after user pressed `No` button.
    // Call syncIfDiffer() soon.
    @Override
    public void setLocalStatusOff(Activity actIfAvail) {}

    // Call this function after user pressed `No, do not show again`.
    // Call syncIfDiffer() soon.
    @Override
    public void setLocalStatusOffDontShowAgain(Activity actIfAvail) {}

    // Compare local status and server. Fix the difference if any.
    @Override
    public void syncIfDiffer(Activity actIfAvail) {}

    // Clear status for debug.
    @Override
    public void clearStatus() {}

}
