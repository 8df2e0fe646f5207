package app.parcel;

/**
 * Unchecked, so callers need no throws clause. The two-argument form keeps the original cause.
 */
public class ParcelException extends RuntimeException {
    public ParcelException(String message) {
        super(message);
    }

    public ParcelException(String message, Exception cause) {
        super(message, cause);
    }
}
