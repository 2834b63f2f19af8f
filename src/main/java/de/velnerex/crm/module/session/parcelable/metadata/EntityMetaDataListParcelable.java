/*
 * Carries a list of entity metadata objects through an Android Parcel as one list.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EntityMetaDataListParcelable implements Parcelable {

	public ArrayList<EntityMetaDataParcelable> metaData;

	public EntityMetaDataListParcelable() {
		// Starting with an empty list lets callers add entries without a null check.
		metaData = new ArrayList<>();
	}

	// -----------------------------------------------------------------------------------------------------------------
	//
	// Serializable
	//
	// -----------------------------------------------------------------------------------------------------------------

	private EntityMetaDataListParcelable(Parcel in) {
		metaData = new ArrayList<>();
		// readList fills the given list, using this class's class loader to find each element's
		// CREATOR. A null list written by writeList comes back empty.
		in.readList(metaData, EntityMetaDataListParcelable.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(metaData);
	}

	public static final Creator<EntityMetaDataListParcelable> CREATOR = new Creator<EntityMetaDataListParcelable>() {

		public EntityMetaDataListParcelable createFromParcel(Parcel in) {
			return new EntityMetaDataListParcelable(in);
		}

		@Override
		public EntityMetaDataListParcelable[] newArray(int size) {
			return new EntityMetaDataListParcelable[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
