/*
 * Error for input that does not decode as an image; its cause is a fixed RuntimeException and its
 * localized text comes from a string resource.
 */
package com.gmail.anolivetree.error;

import android.content.Context;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.R;

public class InputFileUnsupportedImageOrNotImage extends ISError {
    public InputFileUnsupportedImageOrNotImage() {
        super(new RuntimeException("input file not decodable image"));
    }

    @Override
    public String getFriendlyMessage(Context ctx) {
        return ctx.getString(R.string.error_reason__input_file_unsupported_iamge_or_not_image);
    }
}
