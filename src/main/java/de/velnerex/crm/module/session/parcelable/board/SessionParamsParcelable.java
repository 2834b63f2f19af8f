/*
 * Holds the session's parameters, a nested system-information object and seven strings such as the
 * token, locale, layer and configuration values and an employee key, for passing through a Parcel.
 * The private Parcel constructor delegates to readFromParcel, which reads the nested
 * SystemInfoParcelable first and then the seven strings in exactly the order writeToParcel writes
 * them.
 */
package de.velnerex.crm.module.session.parcelable.board;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class SessionParamsParcelable extends AbstractParcelable {

	public SystemInfoParcelable systemInfo;

	public String sessionToken;
	public String shortCut;
	public String locale;
	public String custLayer;
	public String layerSpecificPrefix;
	public String configGroup;
	public String employeePk;

	public SessionParamsParcelable(){}

	private SessionParamsParcelable(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written first, so readFromParcel must also start with it; a null systemInfo is written
		// as a null entry and read back as null.
		dest.writeParcelable(systemInfo, flags);
		dest.writeString(sessionToken);
		dest.writeString(shortCut);
		dest.writeString(locale);
		dest.writeString(custLayer);
		dest.writeString(layerSpecificPrefix);
		dest.writeString(configGroup);
		dest.writeString(employeePk);
	}

	protected void readFromParcel(Parcel in) {
		// Uses SystemInfoParcelable's class loader so the nested CREATOR can be located when the
		// object is rebuilt.
		systemInfo = in.readParcelable(SystemInfoParcelable.class.getClassLoader());
		sessionToken = in.readString();
		shortCut = in.readString();
		locale = in.readString();
		custLayer = in.readString();
		layerSpecificPrefix = in.readString();
		configGroup = in.readString();
		employeePk = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SessionParamsParcelable> CREATOR = new Creator<SessionParamsParcelable>() {
		@Override
		public SessionParamsParcelable createFromParcel(Parcel in) {
			return new SessionParamsParcelable(in);
		}

		@Override
		public SessionParamsParcelable[] newArray(int size) {
			return new SessionParamsParcelable[size];
		}
	};
}
