/*
 * Base for image errors that wrap a cause and give a localized, user-facing description.
 */
package app.error;

import android.content.Context;

public abstract class ImageException extends Exception {
    protected ImageException(Throwable e) {
        super(e);
    }

    abstract public String describe(Context context);
}
