/*
 * An image error with a fixed generic cause, described by the localized string for an input that
 * is an unsupported image or not an image.
 */
package app.error;

import android.content.Context;

import com.gmail.anolivetree.R;

public class NotDecodableImageException extends ImageException {
    public NotDecodableImageException() {
        super(new RuntimeException("input file not decodable image"));
    }

    @Override
    public String describe(Context context) {
        return context
                .getString(R.string.error_reason__input_file_unsupported_iamge_or_not_image);
    }
}
