/*
 * Holds one choice of an option pane and moves it through a Parcel as two strings, the id first
 * and then the displayName.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * One option of an option pane: the id sent back when it is chosen and the text shown.
 */
public class OptionsTaskParcelable extends AbstractParcelable {

	public String id;
	public String displayName;

	public OptionsTaskParcelable(){

	}

	/**
	 * The read order must match writeToParcel; if only one side is swapped, the shown text ends up
	 * where the id is sent back to the server.
	 */
	protected OptionsTaskParcelable(Parcel in){
		id = in.readString();
		displayName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(displayName);
	}

	public static final Parcelable.Creator<OptionsTaskParcelable> CREATOR = new Parcelable.Creator<OptionsTaskParcelable>() {

		@Override
		public OptionsTaskParcelable[] newArray(int size) {
			return new OptionsTaskParcelable[size];
		}

		@Override
		public OptionsTaskParcelable createFromParcel(Parcel source) {
			return new OptionsTaskParcelable(source);
		}
	};
}
