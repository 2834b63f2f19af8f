/*
 * Parcelable that holds only a fragment tag and is the element bound of DataBaseResultParcelable's
 * result list. The tag is written and read as a single string and is excluded from Jackson JSON
 * mapping, so it survives parcelling but not a JSON round trip.
 */
package de.velnerex.crm.module.session.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class FragmentFinderParcelable extends AbstractParcelable {

	@JsonIgnore
	public String mFragmentTag;

	public FragmentFinderParcelable(){}

	/**
	 * Protected, which lets a subclass read the tag first and then its own fields, in the order
	 * its writeToParcel uses.
	 */
	protected FragmentFinderParcelable(Parcel in) {
		mFragmentTag = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFragmentTag);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<FragmentFinderParcelable> CREATOR = new Creator<FragmentFinderParcelable>() {
		@Override
		public FragmentFinderParcelable createFromParcel(Parcel in) {
			return new FragmentFinderParcelable(in);
		}

		@Override
		public FragmentFinderParcelable[] newArray(int size) {
			return new FragmentFinderParcelable[size];
		}
	};
}
