/*
 * Holds a list of primary-key strings and passes it through a Parcel as a single list. The parcel
 * constructor delegates to readFromParcel, which mirrors writeToParcel.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ClientStateParcelable implements Parcelable {

	public List<String> pks;

	public ClientStateParcelable() {

	}

	public ClientStateParcelable(List<String> pks) {
		// Stores the caller's list itself rather than a copy, so later changes the caller makes to
		// it show through here.
		this.pks = pks;
	}

	// -----------------------------------------------------------------------------------------------------------------
	//
	// Serializable
	//
	// -----------------------------------------------------------------------------------------------------------------

	private ClientStateParcelable(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(pks);
	}

	protected void readFromParcel(Parcel in) {
		// A fresh list is needed because readList adds into it. A null pks written by writeList
		// comes back as an empty list.
		pks = new ArrayList<>();
		in.readList(pks, EntityMetaDataListParcelable.class.getClassLoader());
	}

	public static final Creator<ClientStateParcelable> CREATOR = new Creator<ClientStateParcelable>() {

		public ClientStateParcelable createFromParcel(Parcel in) {
			return new ClientStateParcelable(in);
		}

		@Override
		public ClientStateParcelable[] newArray(int size) {
			return new ClientStateParcelable[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
