/*
 * Error raised when bitmap compression reports failure; its cause is a fixed RuntimeException and
 * its user-facing text comes from a string resource.
 */
package com.gmail.anolivetree.error;

import android.content.Context;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.R;

public class BitmapCompressReturnedFalseError extends ISError {
    public BitmapCompressReturnedFalseError() {
        super(new RuntimeException("compress failed"));
    }

    @Override
    public String getFriendlyMessage(Context ctx) {
        return ctx.getString(R.string.error_reason__bitmap_compress_returned_false);
    }
}
