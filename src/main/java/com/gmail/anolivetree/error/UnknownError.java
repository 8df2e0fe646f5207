/*
 * Catch-all error that wraps any throwable and passes getMessage() as the format argument of its
 * localized message.
 */
package com.gmail.anolivetree.error;

import android.content.Context;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.R;

public class UnknownError extends ISError {
    public UnknownError(Throwable e) {
        super(e);
    }

    @Override
    public String getFriendlyMessage(Context ctx) {
        return ctx.getString(R.string.error_reason__unknown, getMessage());
    }
}
