/*
 * Carries a String-to-Boolean map through an Android Parcel. writeToParcel writes the entry count
 * and then, for each entry, the key and a byte of 1 or 0. The private constructor, reached through
 * CREATOR, reads that same sequence into a new HashMap, so both sides must keep this order.
 */
package de.velnerex.crm.util.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class MapBoolean implements Parcelable {
	private Map<String, Boolean> data_map;

	public static final Parcelable.Creator<MapBoolean> CREATOR = new Parcelable.Creator<MapBoolean>() {
		public MapBoolean createFromParcel(Parcel in) {
			return new MapBoolean(in);
		}

		public MapBoolean[] newArray(int size) {
			return new MapBoolean[size];
		}
	};

	private MapBoolean(Parcel in) {
		data_map = new HashMap<String, Boolean>();

		int data_pairs = in.readInt();
		// Each true is written as byte 1, so reading compares against 1 and any other byte reads
		// back as false.
		for (int i = 0; i < data_pairs; ++i)
			data_map.put(in.readString(), in.readByte() == 1);
	}

	public MapBoolean(Map<String, Boolean> data_map) {
		// Keeps the caller's map itself rather than a copy. Changes made to it before
		// writeToParcel are what get written.
		this.data_map = data_map;
	}

	public Map<String, Boolean> getDataMap() {
		return data_map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Requires a non-null map, because size() is called on it directly.
		final int data_size = data_map.size();
		out.writeInt(data_size);

		if (data_size > 0) {
			for (Map.Entry<String, Boolean> entry : data_map.entrySet()) {
				out.writeString(entry.getKey());

				out.writeByte((byte) (entry.getValue() ? 1 : 0));

			}
		}
	}

}
