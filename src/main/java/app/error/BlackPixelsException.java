/*
 * An image error with a fixed generic cause, described to the user by the localized string for
 * black pixels.
 */
package app.error;

import android.content.Context;

import com.gmail.anolivetree.R;

public class BlackPixelsException extends ImageException {
    public BlackPixelsException() {
        super(new RuntimeException("pixels are black"));
    }

    @Override
    public String describe(Context context) {
        return context
                .getString(R.string.error_reason__pixel_black);
    }
}
