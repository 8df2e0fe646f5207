/*
 * An image error with a fixed generic cause, described by the localized string for decoding the
 * input bitmap returning null.
 */
package app.error;

import android.content.Context;

import com.gmail.anolivetree.R;

public class DecodeFailedException extends ImageException {
    public DecodeFailedException() {
        super(new RuntimeException("input file decode failed"));
    }

    @Override
    public String describe(Context context) {
        return context
                .getString(R.string.error_reason__decode_bitmap_returned_null);
    }
}
