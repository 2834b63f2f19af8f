package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * One row of the METADATA table: a value stored under a name (MyCRM, task list, key ranges,
 * lookup symbols).
 */
public class MetaDataParcelable extends AbstractParcelable {

	public String name;
	public String value;

	public MetaDataParcelable() {

	}

	public MetaDataParcelable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Read order must match writeToParcel: name, then value.
	 */
	protected MetaDataParcelable(Parcel in) {
		name = in.readString();
		value = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<MetaDataParcelable> CREATOR = new Creator<MetaDataParcelable>() {
		@Override
		public MetaDataParcelable createFromParcel(Parcel in) {
			return new MetaDataParcelable(in);
		}

		@Override
		public MetaDataParcelable[] newArray(int size) {
			return new MetaDataParcelable[size];
		}
	};
}
