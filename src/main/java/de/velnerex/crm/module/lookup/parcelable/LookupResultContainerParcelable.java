/*
 * Holds the list of select items produced by a lookup and parcels it as a plain list.
 */
package de.velnerex.crm.module.lookup.parcelable;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

import java.util.ArrayList;

public class LookupResultContainerParcelable extends AbstractParcelable {

	/**
	 * Is null after dispose; the lookup commands' handleResultInUI then publish no event.
	 */
	public ArrayList<LookupSelectItemParcelable> items;

	public LookupResultContainerParcelable() {
	}

	private LookupResultContainerParcelable(Parcel in) {
		// The list is created before readList fills it, so an unparcelled container always has a
		// non-null list.
		items = new ArrayList<>();
		in.readList(items, LookupResultContainerParcelable.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(items);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@JsonIgnore
	public void dispose() {
		// Clears the list before dropping the reference, so any other holder of the same list also
		// sees it empty. A second call does nothing because of the null check.
		if (items != null) {
			items.clear();
			items = null;
		}
	}

	public static final Creator<LookupResultContainerParcelable> CREATOR = new Creator<LookupResultContainerParcelable>() {
		@Override
		public LookupResultContainerParcelable createFromParcel(Parcel in) {
			return new LookupResultContainerParcelable(in);
		}

		@Override
		public LookupResultContainerParcelable[] newArray(int size) {
			return new LookupResultContainerParcelable[size];
		}
	};
}
