/*
 * Error for an input that could not be found; it keeps the causing throwable and puts the input
 * Uri, as text, into the localized message.
 */
package com.gmail.anolivetree.error;

import android.content.Context;
import android.net.Uri;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.R;

public class InputFileNotFoundError extends ISError {
    String uri;

    public InputFileNotFoundError(Uri uri, Throwable throwable) {
        super(throwable);
        // A null Uri is kept as null instead of calling toString on it.
        this.uri = uri != null ? uri.toString() : null;
    }

    @Override
    public String getFriendlyMessage(Context ctx) {
        return ctx.getString(R.string.error_reason__input_file_not_found, uri);
    }
}
