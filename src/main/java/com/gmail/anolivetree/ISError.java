/*
 * Base exception that wraps a cause and makes subclasses build a user-facing message from a
 * Context.
 */
package com.gmail.anolivetree;

import android.content.Context;

abstract public class ISError extends Exception {
    protected ISError(Throwable e) {
        super(e);
    }

    abstract public String getFriendlyMessage(Context ctx);
}
