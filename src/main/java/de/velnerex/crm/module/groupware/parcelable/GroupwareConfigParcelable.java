/*
 * Carries one flag through a Parcel as a single byte.
 */
package de.velnerex.crm.module.groupware.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * Whether the server has a groupware configuration for the signed-in user.
 */
public class GroupwareConfigParcelable extends AbstractParcelable {

	/**
	 * Stays false when the object is made with the no-arg constructor and nothing sets it.
	 */
	public boolean configExists;

	public GroupwareConfigParcelable() {

	}

	protected GroupwareConfigParcelable(Parcel in) {
		// Only a byte of exactly 1 reads as true. writeToParcel writes 1 for true and 0 for false,
		// and any other value would read as false.
		configExists = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (configExists ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<GroupwareConfigParcelable> CREATOR = new Parcelable.Creator<GroupwareConfigParcelable>() {
		@Override
		public GroupwareConfigParcelable createFromParcel(Parcel in) {
			return new GroupwareConfigParcelable(in);
		}

		@Override
		public GroupwareConfigParcelable[] newArray(int size) {
			return new GroupwareConfigParcelable[size];
		}
	};
}
