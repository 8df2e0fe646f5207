/*
 * Wraps a ShrinkResultOne for an Android Parcel and supplies the static write and read that
 * ShrinkResultTotal's wrapper calls for each fail and success entry. The record is an identity id
 * followed by size, isJpeg, newUri, error, originalUri and inInfo, and read consumes them in
 * exactly that order. The URIs go through writeParcelable. error and inInfo go through Java
 * serialization and are cast back to ImageException and ImageInfo on read. A repeated object is
 * written only as its id, and read returns the instance already built for a known id.
 */
package com.gmail.anolivetree.lib;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import app.error.ImageException;
import com.gmail.anolivetree.lib.ShrinkResultTotal.ShrinkResultOne;
import com.gmail.anolivetree.shrinker.ImageInfo;

public class ShrinkResultTotal$ShrinkResultOne$$Parcelable
	implements Parcelable, ParcelWrapper<ShrinkResultOne> {

	private ShrinkResultOne shrinkResultOne$$0;

	public ShrinkResultTotal$ShrinkResultOne$$Parcelable(ShrinkResultOne shrinkResultOne$$0) {
		this.shrinkResultOne$$0 = shrinkResultOne$$0;
	}

	public static final Parcelable.Creator<ShrinkResultTotal$ShrinkResultOne$$Parcelable>
	CREATOR = new Parcelable.Creator<ShrinkResultTotal$ShrinkResultOne$$Parcelable>() {

		public ShrinkResultTotal$ShrinkResultOne$$Parcelable createFromParcel(Parcel parcel) {
				return new ShrinkResultTotal$ShrinkResultOne$$Parcelable(read(parcel, new IdentityCollection()));
		}

		public ShrinkResultTotal$ShrinkResultOne$$Parcelable[] newArray(int size) {
			return new ShrinkResultTotal$ShrinkResultOne$$Parcelable[size];
		}
	
};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(shrinkResultOne$$0, parcel, flags, new IdentityCollection());
	}

	public static void write(ShrinkResultOne shrinkResultOne, Parcel parcel, int $_identity_flags, IdentityCollection $_where_my_instances_at) {
		// -1 means this object has not been written in the current pass; an object seen before,
		// even under the other array, is written as its id alone.
		int $_id_of_this_$000 = $_where_my_instances_at.getKey(shrinkResultOne);
		if ($_id_of_this_$000 != -1) {
			parcel.writeInt($_id_of_this_$000);
			return;
		}
		parcel.writeInt($_where_my_instances_at.put(shrinkResultOne));
		parcel.writeLong(shrinkResultOne.size);
		// The boolean is written as 1 or 0, and read treats only 1 as true.
		parcel.writeInt((shrinkResultOne.isJpeg)?1:0);
		parcel.writeParcelable(shrinkResultOne.newUri, $_identity_flags);
		parcel.writeSerializable(shrinkResultOne.error);
		parcel.writeParcelable(shrinkResultOne.originalUri, $_identity_flags);
		parcel.writeSerializable(shrinkResultOne.inInfo);
	}

	public ShrinkResultOne getParcel() {
		return shrinkResultOne$$0;
	}

	public static ShrinkResultOne read(Parcel parcel, IdentityCollection $_where_my_instances_at) {
		int $_id_of_this_$000 = parcel.readInt();
		if($_where_my_instances_at.containsKey($_id_of_this_$000)) {
			// A reserved id means this object is still being read further up the stack; that loop
			// throws rather than return a half-built instance.
			if($_where_my_instances_at.isReserved($_id_of_this_$000)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (ShrinkResultOne) $_where_my_instances_at.get($_id_of_this_$000);
			}
		}
		int $_placeholder_$000 = $_where_my_instances_at.reserve();
		ShrinkResultOne shrinkResultOne$$2 = new ShrinkResultOne();
		$_where_my_instances_at.put($_placeholder_$000, shrinkResultOne$$2);
		shrinkResultOne$$2.size = parcel.readLong();
		shrinkResultOne$$2.isJpeg = parcel.readInt()==1;
		// The class loader passed here is the one used to locate the stored Parcelable's class.
		shrinkResultOne$$2.newUri = parcel.readParcelable(ShrinkResultTotal$ShrinkResultOne$$Parcelable.class.getClassLoader());
		shrinkResultOne$$2.error = (ImageException) parcel.readSerializable();
		shrinkResultOne$$2.originalUri = parcel.readParcelable(ShrinkResultTotal$ShrinkResultOne$$Parcelable.class.getClassLoader());
		shrinkResultOne$$2.inInfo = (ImageInfo) parcel.readSerializable();
		$_where_my_instances_at.put($_id_of_this_$000, shrinkResultOne$$2);
		return shrinkResultOne$$2;
	}

}
