/*
 * Error raised when a bitmap decode yields null; its cause is a fixed RuntimeException and its
 * user-facing text comes from a string resource.
 */
package com.gmail.anolivetree.error;

import android.content.Context;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.R;

public class DecodeBitmapReturnedNullError extends ISError {
    public DecodeBitmapReturnedNullError() {
        super(new RuntimeException("input file decode failed"));
    }

    @Override
    public String getFriendlyMessage(Context ctx) {
        return ctx.getString(R.string.error_reason__decode_bitmap_returned_null);
    }
}
