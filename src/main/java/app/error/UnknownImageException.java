/*
 * An image error wrapping any other cause; its description embeds getMessage(), which for an
 * exception built from a cause is that cause's toString().
 */
package app.error;

import android.content.Context;

import com.gmail.anolivetree.R;

public class UnknownImageException extends ImageException {
    /**
     * @param cause
     *            underlying error
     */
    public UnknownImageException(Throwable cause) {
        super(cause);
    }

    @Override
    public String describe(Context context) {
        return context.getString(R.string.error_reason__unknown,
                getMessage());
    }
}
