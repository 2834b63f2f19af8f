/*
 * Describes the client system as five strings, client type, product name, version, release and
 * mobile OS, carried through a Parcel. The single-argument constructor sets only clientType and
 * leaves the other four null, and null strings come back as null. readFromParcel reads the five
 * strings in the same order writeToParcel writes them.
 */
package de.velnerex.crm.module.session.parcelable.board;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class SystemInfoParcelable extends AbstractParcelable {

	public String clientType;
	public String productName;
	public String productVersion;
	public String productRelease;
	public String mobileOS;

	public SystemInfoParcelable(){}

	public SystemInfoParcelable(String pClientType){
		clientType = pClientType;
	}

	/**
	 * Delegates so the read order is defined in one place, readFromParcel, kept in step with
	 * writeToParcel.
	 */
	private SystemInfoParcelable(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(clientType);
		dest.writeString(productName);
		dest.writeString(productVersion);
		dest.writeString(productRelease);
		dest.writeString(mobileOS);
	}

	protected void readFromParcel(Parcel in) {
		clientType = in.readString();
		productName = in.readString();
		productVersion = in.readString();
		productRelease = in.readString();
		mobileOS = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SystemInfoParcelable> CREATOR = new Creator<SystemInfoParcelable>() {
		@Override
		public SystemInfoParcelable createFromParcel(Parcel in) {
			return new SystemInfoParcelable(in);
		}

		@Override
		public SystemInfoParcelable[] newArray(int size) {
			return new SystemInfoParcelable[size];
		}
	};
}
