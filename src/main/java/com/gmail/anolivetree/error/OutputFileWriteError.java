/*
 * Error for a failed output write; it wraps the given throwable and shows a fixed localized
 * message.
 */
package com.gmail.anolivetree.error;

import android.content.Context;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.R;

public class OutputFileWriteError extends ISError {
    public OutputFileWriteError(Throwable e) {
        super(e);
    }

    @Override
    public String getFriendlyMessage(Context ctx) {
        return ctx.getString(R.string.error_reason__output_file_write_error);
    }
}
