/*
 * A single shared slot that holds one listener. post delivers a result to that listener at most
 * once and then empties the slot, so each later result needs a new register call.
 */
package com.gmail.anolivetree.auth;

public class AuthResultReceiver {
    private static AuthResultReceiver sInstance = new AuthResultReceiver();

    public static AuthResultReceiver getsInstance() {
        return sInstance;
    }

    public interface Listener {
        void onAuthResult(boolean success);
    }

    private Listener mListener;

    public void register(Listener listener) {
        mListener = listener;
    }

    /**
     * Clears the slot whatever listener is passed in.
     */
    public void unregister(Listener listener) {
        mListener = null;
    }

    public void post(boolean isSuccess) {
        if (mListener != null) {
            mListener.onAuthResult(isSuccess);
        }
        mListener = null;
    }
}
