/*
 * Carries a String-to-Object map through a Parcel using Parcel's own tagged value encoding.
 * writeToParcel writes the size and then each key with writeValue. The private constructor behind
 * CREATOR reads that many pairs back with readValue into a new HashMap, so values must be types
 * that writeValue accepts.
 */
package de.velnerex.crm.util.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class MapStringObjectParcelable implements Parcelable {
	private Map<String, Object> data_map;

	public static final Parcelable.Creator<MapStringObjectParcelable> CREATOR = new Parcelable.Creator<MapStringObjectParcelable>() {
		public MapStringObjectParcelable createFromParcel(Parcel in) {
			return new MapStringObjectParcelable(in);
		}

		public MapStringObjectParcelable[] newArray(int size) {
			return new MapStringObjectParcelable[size];
		}
	};

	private MapStringObjectParcelable(Parcel in) {
		data_map = new HashMap<String, Object>();

		int data_pairs = in.readInt();
		// readValue resolves Parcelable values with this class's class loader.
		for (int i = 0; i < data_pairs; ++i)
			data_map.put(in.readString(), in.readValue(MapStringObjectParcelable.class.getClassLoader()));
	}

	public MapStringObjectParcelable(Map<String, Object> data_map) {
		this.data_map = data_map;
	}

	public Map<String, Object> getDataMap() {
		return data_map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// A null map is written as count 0 and reads back as an empty map rather than null.
		if (data_map == null) {
			out.writeInt(0);
			return;
		}
		final int data_size = data_map.size();
		out.writeInt(data_size);

		if (data_size > 0) {
			for (Map.Entry<String, Object> entry : data_map.entrySet()) {
				out.writeString(entry.getKey());

				out.writeValue(entry.getValue());

			}
		}
	}

}
