package app.parcel;

/**
 * Single accessor that returns the held value typed as T.
 */
public interface ParcelHolder<T> {
    T getParcel();
}
