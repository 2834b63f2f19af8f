/*
 * Carries a record's web and desktop links through a Parcel as two strings. The constructor reads
 * them in the same order writeToParcel writes them, webLink first.
 */
package de.velnerex.crm.module.entity.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * Links to one record: one for the web client and one for the desktop client.
 */
public class LinkParcelable extends AbstractParcelable {

	public String webLink;
	public String desktopLink;

	public LinkParcelable() {
	}

	protected LinkParcelable(Parcel in) {
		// Swapping these reads without swapping the writes would exchange the two links on the
		// receiving side.
		webLink = in.readString();
		desktopLink = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(webLink);
		dest.writeString(desktopLink);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<LinkParcelable> CREATOR = new Parcelable.Creator<LinkParcelable>() {
		@Override
		public LinkParcelable createFromParcel(Parcel in) {
			return new LinkParcelable(in);
		}

		@Override
		public LinkParcelable[] newArray(int size) {
			return new LinkParcelable[size];
		}
	};
}
