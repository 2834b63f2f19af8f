/*
 * Carries a map from string keys to keytab entry lists across Android parcels. The map is written
 * behind a presence byte and wrapped in a MapParcelableArray, so a null map comes back as null.
 */
package de.velnerex.crm.module.lookup.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.entity.field.vo.KeytabSetParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.parcelable.MapParcelableArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KeyRangeContainerParcelable implements Parcelable {

	/**
	 * Starts as an empty map; only the parcel constructor can set it to null.
	 */
	public Map<String, ArrayList<KeytabSetParcelable>> keyRanges = new HashMap<String, ArrayList<KeytabSetParcelable>>();

	public KeyRangeContainerParcelable() {
	}

	protected KeyRangeContainerParcelable(Parcel in) {
		// Must mirror writeToParcel: the flag byte 0x01 means a wrapped map follows, and any other
		// value gives null.
		keyRanges = (in.readByte() == 0x01) ? ((MapParcelableArray) in.readParcelable(AttributeContainerParcelable.class.getClassLoader())).getDataMap() : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing the flag first lets the reader skip the parcelable when the map is null.
		dest.writeByte((byte) (keyRanges != null ? 0x01 : 0x00));
		if (keyRanges != null) {
			dest.writeParcelable(new MapParcelableArray<>(keyRanges), flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<KeyRangeContainerParcelable> CREATOR = new Parcelable.Creator<KeyRangeContainerParcelable>() {
		@Override
		public KeyRangeContainerParcelable createFromParcel(Parcel in) {
			return new KeyRangeContainerParcelable(in);
		}

		@Override
		public KeyRangeContainerParcelable[] newArray(int size) {
			return new KeyRangeContainerParcelable[size];
		}
	};
}
