package app.parcel;

import android.os.Parcel;

/**
 * serialize writes nothing to the Parcel, and deserialize always returns null.
 */
public class ParcelBridge implements ParcelSerializer {
    @Override
    public Object deserialize(Parcel data) {
        return null;
    }

    @Override
    public void serialize(Object object, Parcel data) {
    }
}
