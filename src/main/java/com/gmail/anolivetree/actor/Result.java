/*
 * Immutable pair of a reply and the Throwable raised, if any.
 */
package com.gmail.anolivetree.actor;

public class Result<R> {
    public final R reply;
    public final Throwable e;

    public Result(R reply, Throwable e) {
        this.reply = reply;
        this.e = e;
    }
}
