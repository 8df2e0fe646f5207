/*
 * Callback given the sent message plus its reply or thrown error.
 */
package com.gmail.anolivetree.actor;

public interface OnResult<T, R> {
    void onResult(final T msg, final R result, final Throwable e);
}
