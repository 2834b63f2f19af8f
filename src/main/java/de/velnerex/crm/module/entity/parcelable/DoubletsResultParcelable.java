/*
 * Carries a doublet count and the tag of the fragment it is addressed to through a Parcel. The
 * inherited part is written and read first, then the count, so both sides keep the same order.
 */
package de.velnerex.crm.module.entity.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.FragmentFinderParcelable;

/**
 * Number of doublets found for the entry being typed, addressed to its detail view.
 */
public class DoubletsResultParcelable extends FragmentFinderParcelable {

	public int mCount;

	public DoubletsResultParcelable() {
	}

	/**
	 * Sets the inherited mFragmentTag directly, so the result is addressed to the fragment with
	 * that tag.
	 */
	public DoubletsResultParcelable(int count, String fragmentTag) {
		mCount = count;
		mFragmentTag = fragmentTag;
	}

	protected DoubletsResultParcelable(Parcel in) {
		super(in);
		// Must come after super(in), matching the order in which writeToParcel writes the fields.
		mCount = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mCount);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DoubletsResultParcelable> CREATOR = new Parcelable.Creator<DoubletsResultParcelable>() {
		@Override
		public DoubletsResultParcelable createFromParcel(Parcel in) {
			return new DoubletsResultParcelable(in);
		}

		@Override
		public DoubletsResultParcelable[] newArray(int size) {
			return new DoubletsResultParcelable[size];
		}
	};
}
