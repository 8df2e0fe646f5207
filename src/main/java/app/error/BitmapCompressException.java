/*
 * An image error with a fixed generic cause, described by the localized string for a bitmap
 * compress call returning false.
 */
package app.error;

import android.content.Context;

import com.gmail.anolivetree.R;

public class BitmapCompressException extends ImageException {
    public BitmapCompressException() {
        super(new RuntimeException("compress failed"));
    }

    @Override
    public String describe(Context context) {
        return context
                .getString(R.string.error_reason__bitmap_compress_returned_false);
    }
}
