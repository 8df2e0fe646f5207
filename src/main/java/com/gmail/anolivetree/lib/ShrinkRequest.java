package com.gmail.anolivetree.lib;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The inputs of one shrink batch, keyed by their index in the original request. A fresh request
 * uses keys 0..n-1; a retry (ShrinkResultTotal.popFailsForRetry) keeps the keys of the failed
 * items, so results land under the same keys. Parcels.wrap carries it as a plain Parcelable.
 */
public class ShrinkRequest implements Parcelable {
    public SparseArray<Uri> uris;

    public ShrinkRequest() {
        uris = new SparseArray<Uri>();
    }

    public ShrinkRequest(ArrayList<Uri> uriList) {
        uris = new SparseArray<Uri>(uriList.size());
        for (int i = 0; i < uriList.size(); i++) {
            uris.put(i, uriList.get(i));
        }
    }

    protected ShrinkRequest(Parcel in) {
        int size = in.readInt();
        uris = new SparseArray<Uri>(size);
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            uris.append(key, in.readParcelable(Uri.class.getClassLoader()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // size, then each key followed by its Uri, in ascending key order
        dest.writeInt(uris.size());
        for (int i = 0; i < uris.size(); i++) {
            dest.writeInt(uris.keyAt(i));
            dest.writeParcelable(uris.valueAt(i), flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShrinkRequest> CREATOR = new Creator<ShrinkRequest>() {
        @Override
        public ShrinkRequest createFromParcel(Parcel in) {
            return new ShrinkRequest(in);
        }

        @Override
        public ShrinkRequest[] newArray(int size) {
            return new ShrinkRequest[size];
        }
    };
}
