/*
 * Holds the user info answer and parcels its two strings, the name first and the image data
 * second.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * The signed-in user's full name and picture (Base64, or null without a picture).
 */
public class UserInfoParcelable extends AbstractParcelable {

	public String fullUserName;
	/**
	 * May be null. writeString and readString carry a null through the parcel unchanged.
	 */
	public String userImageData;

	public UserInfoParcelable() {
	}

	/**
	 * Reads must follow the write order, fullUserName and then userImageData. Swapping either side
	 * would put the name into the image field.
	 */
	protected UserInfoParcelable(Parcel in) {
		fullUserName = in.readString();
		userImageData = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fullUserName);
		dest.writeString(userImageData);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<UserInfoParcelable> CREATOR = new Parcelable.Creator<UserInfoParcelable>() {
		@Override
		public UserInfoParcelable createFromParcel(Parcel in) {
			return new UserInfoParcelable(in);
		}

		@Override
		public UserInfoParcelable[] newArray(int size) {
			return new UserInfoParcelable[size];
		}
	};
}
