package app.parcel;

import android.os.Parcel;

/**
 * deserialize returns U, a subtype of L, so it can yield a narrower type than serialize accepts.
 */
public interface ParcelSerializer<L, U extends L> {
    void serialize(L object, Parcel data);

    U deserialize(Parcel data);
}
