/*
 * Carries a service request from the app, with server and app versions, an error description, its
 * frequency, a severity and nested system information, so it can be passed through an Android
 * Parcel. The parcel constructor reads the fields in exactly the order writeToParcel writes them:
 * five strings, then the nested parcelable.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

public class AppServiceRequestParcelable implements Parcelable {

	public String serverVersion;
	public String appVersion;
	public String errorDescription;
	public String errorFrequency;
	public String severity;
	public SystemInformationParcelable systemInformation;

	public AppServiceRequestParcelable() {

	}

	// -----------------------------------------------------------------------------------------------------------------
	//
	// Serializable
	//
	// -----------------------------------------------------------------------------------------------------------------

	protected AppServiceRequestParcelable(Parcel in) {
		this.serverVersion = in.readString();
		this.appVersion = in.readString();
		this.errorDescription = in.readString();
		this.errorFrequency = in.readString();
		this.severity = in.readString();
		// The nested object may be null; writeParcelable records a null marker and readParcelable
		// gives null back.
		this.systemInformation = in.readParcelable(AppServiceRequestParcelable.class.getClassLoader());
	}

	public static final Creator<AppServiceRequestParcelable> CREATOR = new Creator<AppServiceRequestParcelable>() {
		@Override
		public AppServiceRequestParcelable createFromParcel(Parcel in) {
			return new AppServiceRequestParcelable(in);
		}

		@Override
		public AppServiceRequestParcelable[] newArray(int size) {
			return new AppServiceRequestParcelable[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with the parcel constructor, since a Parcel carries no field
		// names and one swapped slot would shift every later value.
		dest.writeString(this.serverVersion);
		dest.writeString(this.appVersion);
		dest.writeString(this.errorDescription);
		dest.writeString(this.errorFrequency);
		dest.writeString(this.severity);
		dest.writeParcelable(this.systemInformation, flags);
	}

}
