/*
 * Error raised when pixels are found to be black; it carries a fixed RuntimeException and a
 * localized message.
 */
package com.gmail.anolivetree.error;

import android.content.Context;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.R;

public class PixelBlackError extends ISError {
    public PixelBlackError() {
        super(new RuntimeException("pixels are black"));
    }

    @Override
    public String getFriendlyMessage(Context ctx) {
        return ctx.getString(R.string.error_reason__pixel_black);
    }
}
