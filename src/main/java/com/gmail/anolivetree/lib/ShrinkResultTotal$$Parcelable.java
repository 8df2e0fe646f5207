/*
 * Wraps a ShrinkResultTotal so it can travel in an Android Parcel, writing and reading its fields
 * in one fixed order: fail entries, left, success entries, forcedMimeType, numJpeg, totalBytes,
 * numPng. Each object first gets an integer id from an IdentityCollection. A repeated object is
 * written as its id alone, and read returns the instance already built for a known id, so shared
 * references survive. Each entry's value is handed to the ShrinkResultOne wrapper with the same
 * IdentityCollection, which keeps ids consistent across both classes. read must consume exactly
 * what write produced, so the two methods have to change together.
 */
package com.gmail.anolivetree.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ShrinkResultTotal$$Parcelable
	implements Parcelable, ParcelWrapper<ShrinkResultTotal> {

	private ShrinkResultTotal shrinkResultTotal$$0;

	public ShrinkResultTotal$$Parcelable(ShrinkResultTotal shrinkResultTotal$$0) {
		this.shrinkResultTotal$$0 = shrinkResultTotal$$0;
	}

	/**
	 * The Android framework looks up this static CREATOR to rebuild instances; each rebuild starts
	 * with a fresh IdentityCollection.
	 */
	public static final Parcelable.Creator<ShrinkResultTotal$$Parcelable>
	CREATOR = new Parcelable.Creator<ShrinkResultTotal$$Parcelable>() {

		public ShrinkResultTotal$$Parcelable createFromParcel(Parcel parcel) {
				return new ShrinkResultTotal$$Parcelable(read(parcel, new IdentityCollection()));
		}

		public ShrinkResultTotal$$Parcelable[] newArray(int size) {
			return new ShrinkResultTotal$$Parcelable[size];
		}
	
};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		write(shrinkResultTotal$$0, parcel, flags, new IdentityCollection());
	}

	public static void write(ShrinkResultTotal shrinkResultTotal, Parcel parcel, int $_identity_flags, IdentityCollection $_where_my_instances_at) {
		// getKey gives -1 for an object not yet written; for a known object only its id is written
		// and the fields are skipped.
		int $_id_of_this_$000 = $_where_my_instances_at.getKey(shrinkResultTotal);
		if ($_id_of_this_$000 != -1) {
			parcel.writeInt($_id_of_this_$000);
			return;
		}
		// put registers the object and returns its new id, which is written ahead of the fields so
		// read sees the id first.
		parcel.writeInt($_where_my_instances_at.put(shrinkResultTotal));
		if (shrinkResultTotal.fail == null) {
			// An empty array writes size 0, which keeps it distinct from the -1 written for null.
			parcel.writeInt(-1);
		} else {
			int sparseArraySize$$0 = shrinkResultTotal.fail.size();
			parcel.writeInt(sparseArraySize$$0);
			for (int i$$0 = 0; i$$0 < shrinkResultTotal.fail.size(); i$$0++) {
				// Each entry is its int key followed by the value's own id-prefixed record.
				parcel.writeInt(shrinkResultTotal.fail.keyAt(i$$0));
				ShrinkResultTotal$ShrinkResultOne$$Parcelable.write(shrinkResultTotal.fail.valueAt(i$$0), parcel, $_identity_flags, $_where_my_instances_at);
			}
		}
		parcel.writeInt(shrinkResultTotal.left);
		if (shrinkResultTotal.success == null) {
			parcel.writeInt(-1);
		} else {
			int sparseArraySize$$1 = shrinkResultTotal.success.size();
			parcel.writeInt(sparseArraySize$$1);
			for (int i$$1 = 0; i$$1 < shrinkResultTotal.success.size(); i$$1++) {
				parcel.writeInt(shrinkResultTotal.success.keyAt(i$$1));
				ShrinkResultTotal$ShrinkResultOne$$Parcelable.write(shrinkResultTotal.success.valueAt(i$$1), parcel, $_identity_flags, $_where_my_instances_at);
			}
		}
		parcel.writeString(shrinkResultTotal.forcedMimeType);
		parcel.writeInt(shrinkResultTotal.numJpeg);
		parcel.writeLong(shrinkResultTotal.totalBytes);
		parcel.writeInt(shrinkResultTotal.numPng);
	}

	public ShrinkResultTotal getParcel() {
		return shrinkResultTotal$$0;
	}

	public static ShrinkResultTotal read(Parcel parcel, IdentityCollection $_where_my_instances_at) {
		int $_id_of_this_$000 = parcel.readInt();
		// A reserved id belongs to an object still being built further up the call chain;
		// returning it would hand out a half-filled instance, so that loop throws instead.
		if($_where_my_instances_at.containsKey($_id_of_this_$000)) {
			if($_where_my_instances_at.isReserved($_id_of_this_$000)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (ShrinkResultTotal) $_where_my_instances_at.get($_id_of_this_$000);
			}
		}
		// A placeholder slot is reserved and filled with the empty instance before any field is
		// read; the instance is stored under the id read from the parcel once all fields are set.
		int $_placeholder_$000 = $_where_my_instances_at.reserve();
		ShrinkResultTotal shrinkResultTotal$$2 = new ShrinkResultTotal();
		$_where_my_instances_at.put($_placeholder_$000, shrinkResultTotal$$2);
		int failSize = parcel.readInt();
		// a negative size marks an array that was null when written
		SparseArray<ShrinkResultTotal.ShrinkResultOne> sparseArray$$0;
		if (failSize < 0) {
			sparseArray$$0 = null;
		} else {
			sparseArray$$0 = new SparseArray<ShrinkResultTotal.ShrinkResultOne>(failSize);
			for(int i$$0 = 0; i$$0 < failSize; i$$0++) {
				// append suits this because keys arrive in the ascending order that keyAt produced
				// on write.
				sparseArray$$0.append(parcel.readInt(), ShrinkResultTotal$ShrinkResultOne$$Parcelable.read(parcel, $_where_my_instances_at));
			}
		}
		shrinkResultTotal$$2.fail = sparseArray$$0;
		shrinkResultTotal$$2.left = parcel.readInt();
		int successSize = parcel.readInt();
		SparseArray<ShrinkResultTotal.ShrinkResultOne> sparseArray$$1 = null;
		if (successSize >= 0) {
			sparseArray$$1 = new SparseArray<ShrinkResultTotal.ShrinkResultOne>(successSize);
			for(int i$$1 = 0; i$$1 < successSize; i$$1++) {
				sparseArray$$1.append(parcel.readInt(), ShrinkResultTotal$ShrinkResultOne$$Parcelable.read(parcel, $_where_my_instances_at));
			}
		}
		shrinkResultTotal$$2.success = sparseArray$$1;
		shrinkResultTotal$$2.forcedMimeType = parcel.readString();
		shrinkResultTotal$$2.numJpeg = parcel.readInt();
		shrinkResultTotal$$2.totalBytes = parcel.readLong();
		shrinkResultTotal$$2.numPng = parcel.readInt();
		$_where_my_instances_at.put($_id_of_this_$000, shrinkResultTotal$$2);
		return shrinkResultTotal$$2;
	}

}
