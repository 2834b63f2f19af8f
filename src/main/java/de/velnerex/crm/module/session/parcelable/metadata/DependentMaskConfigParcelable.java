/*
 * Pairs a relation's metadata with a flag for hiding it in a subview, and passes both through a
 * Parcel in a fixed order: the nested relation first, then the flag as one byte.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

public class DependentMaskConfigParcelable implements Parcelable {

	public RelationMetaDataParcelable relation;
	public boolean hiddenInSubview;

	public DependentMaskConfigParcelable() {

	}

	// -----------------------------------------------------------------------------------------------------------------
	//
	// Serializable
	//
	// -----------------------------------------------------------------------------------------------------------------

	protected DependentMaskConfigParcelable(Parcel in) {
		// The relation class's own class loader resolves its CREATOR. A null relation is written
		// as a null marker and read back as null.
		this.relation = in.readParcelable(RelationMetaDataParcelable.class.getClassLoader());
		// Byte 1 means hidden; any other value reads as false.
		this.hiddenInSubview = in.readByte() == 1;
	}

	public static final Creator<DependentMaskConfigParcelable> CREATOR = new Creator<DependentMaskConfigParcelable>() {
		@Override
		public DependentMaskConfigParcelable createFromParcel(Parcel in) {
			return new DependentMaskConfigParcelable(in);
		}

		@Override
		public DependentMaskConfigParcelable[] newArray(int size) {
			return new DependentMaskConfigParcelable[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.relation, flags);
		dest.writeByte((byte) (this.hiddenInSubview ? 1 : 0));
	}

}
