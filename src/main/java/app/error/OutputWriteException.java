/*
 * An image error wrapping the caller's write failure; its localized description is a fixed message
 * that leaves out the cause.
 */
package app.error;

import android.content.Context;

import com.gmail.anolivetree.R;

public class OutputWriteException extends ImageException {
    /**
     * @param cause
     *            underlying write error
     */
    public OutputWriteException(Throwable cause) {
        super(cause);
    }

    @Override
    public String describe(Context context) {
        return context
                .getString(R.string.error_reason__output_file_write_error);
    }
}
