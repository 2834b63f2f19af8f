package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.FragmentFinderParcelable;

/**
 * Number of dependent records of one relation, addressed to the fragment that asked for it.
 */
public class CountResultParcelable extends FragmentFinderParcelable {

	public int count;
	public boolean moreData;
	public String relation;

	public CountResultParcelable() {
	}

	/**
	 * super(in) reads the fragment tag first, as super.writeToParcel writes it first.
	 */
	protected CountResultParcelable(Parcel in) {
		super(in);
		count = in.readInt();
		moreData = in.readByte() == 1;
		relation = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(count);
		dest.writeByte((byte) (moreData ? 1 : 0));
		dest.writeString(relation);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<CountResultParcelable> CREATOR = new Parcelable.Creator<CountResultParcelable>() {
		@Override
		public CountResultParcelable createFromParcel(Parcel in) {
			return new CountResultParcelable(in);
		}

		@Override
		public CountResultParcelable[] newArray(int size) {
			return new CountResultParcelable[size];
		}
	};
}
