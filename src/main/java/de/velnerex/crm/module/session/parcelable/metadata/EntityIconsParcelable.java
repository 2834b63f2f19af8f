/*
 * Maps names to icon strings and passes the map through a Parcel via MapString, led by a presence
 * byte so that a null map comes back as null.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.parcelable.MapString;

import java.util.Map;

public class EntityIconsParcelable extends AbstractParcelable {

	public Map<String, String> icons;

	public EntityIconsParcelable() {

	}

	/**
	 * Keeps the given map itself rather than a copy.
	 */
	public EntityIconsParcelable(Map<String, String> icons) {
		this.icons = icons;
	}

	// -----------------------------------------------------------------------------------------------------------------
	//
	// Serializable
	//
	// -----------------------------------------------------------------------------------------------------------------

	private EntityIconsParcelable(Parcel in) {
		// Byte 1 means a MapString follows. A null icons map was written as just 0, so nothing
		// more is read and icons stays null.
		icons = in.readByte() == 1 ? ((MapString) in.readParcelable(EntityIconsParcelable.class.getClassLoader())).getDataMap() : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (icons != null ? 1 : 0));
		if(icons != null) {
			dest.writeParcelable(new MapString(icons), flags);
		}
	}

	public static final Creator<EntityIconsParcelable> CREATOR = new Creator<EntityIconsParcelable>() {

		public EntityIconsParcelable createFromParcel(Parcel in) {
			return new EntityIconsParcelable(in);
		}

		@Override
		public EntityIconsParcelable[] newArray(int size) {
			return new EntityIconsParcelable[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
