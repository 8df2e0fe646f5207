package app.error;

import android.content.Context;
import android.net.Uri;

import com.gmail.anolivetree.R;

public class InputNotFoundException extends ImageException {
    String uri;

    /**
     * @param uri
     *            input that was not found, may be null
     * @param cause
     *            underlying error
     */
    public InputNotFoundException(Uri uri, Throwable cause) {
        super(cause);
        this.uri = uri == null ? null : uri.toString();
    }

    @Override
    public String describe(Context context) {
        return context
                .getString(R.string.error_reason__input_file_not_found, uri);
    }
}
