/*
 * Wraps a list of result items, each bounded by FragmentFinderParcelable, together with a fragment
 * tag for passing through a Parcel. writeToParcel writes the tag and then the list, and the
 * private Parcel constructor reads them back in that same order, so the two must change together.
 */
package de.velnerex.crm.module.session.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DataBaseResultParcelable<T extends FragmentFinderParcelable> implements Parcelable {

	public DataBaseResultParcelable(){}

	private DataBaseResultParcelable(Parcel in){
		mFragmentTag = in.readString();
		mResult = new ArrayList<>();
		// A fresh list is filled because readList appends into the list it is given; each element
		// is rebuilt using this class's class loader to locate its CREATOR.
		in.readList(mResult, DataBaseResultParcelable.class.getClassLoader());
	}

	public DataBaseResultParcelable(ArrayList<T> pResult, String pFragmentTag) {
		mResult = pResult;
		mFragmentTag = pFragmentTag;
	}

	public ArrayList<T> mResult;

	public String mFragmentTag;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFragmentTag);
		dest.writeList(mResult);
	}

	public static final Creator<DataBaseResultParcelable> CREATOR = new Creator<DataBaseResultParcelable>() {
		@Override
		public DataBaseResultParcelable createFromParcel(Parcel in) {
			return new DataBaseResultParcelable(in);
		}

		@Override
		public DataBaseResultParcelable[] newArray(int size) {
			return new DataBaseResultParcelable[size];
		}
	};
}
