package app.parcel;

import java.util.Map;

/**
 * Supplies a map from raw Class keys to values of type T.
 */
public interface ClassMapProvider<T> {
    Map<Class, T> get();
}
