/*
 * Holds one module entry of the licence answer and moves it through a Parcel as a string followed
 * by one byte.
 */
package de.velnerex.crm.module.session.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A licence module of the signed-in user: its name and whether the user's licence holds it.
 */
public class ModuleParcelable extends AbstractParcelable {

	public String name;
	public boolean licensed;

	public ModuleParcelable() {

	}

	protected ModuleParcelable(Parcel in) {
		name = in.readString();
		// The flag travels as a byte, 1 for true and 0 for false. Any byte other than 1 reads back
		// as false.
		licensed = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeByte((byte) (licensed ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ModuleParcelable> CREATOR = new Parcelable.Creator<ModuleParcelable>() {
		@Override
		public ModuleParcelable createFromParcel(Parcel in) {
			return new ModuleParcelable(in);
		}

		@Override
		public ModuleParcelable[] newArray(int size) {
			return new ModuleParcelable[size];
		}
	};
}
