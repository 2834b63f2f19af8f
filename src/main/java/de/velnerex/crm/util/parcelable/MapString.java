/*
 * Carries a String-to-String map through an Android Parcel. writeToParcel writes the size and then
 * alternating key and value strings. The private constructor behind CREATOR reads that many pairs
 * back into a new HashMap.
 */
package de.velnerex.crm.util.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class MapString implements Parcelable {
	private Map<String, String> data_map;

	public static final Parcelable.Creator<MapString> CREATOR = new Parcelable.Creator<MapString>() {
		public MapString createFromParcel(Parcel in) {
			return new MapString(in);
		}

		public MapString[] newArray(int size) {
			return new MapString[size];
		}
	};

	private MapString(Parcel in) {
		data_map = new HashMap<String, String>();

		int data_pairs = in.readInt();
		for (int i = 0; i < data_pairs; ++i)
			data_map.put(in.readString(), in.readString());
	}

	public MapString(Map<String, String> data_map) {
		this.data_map = data_map;
	}

	public Map<String, String> getDataMap() {
		return data_map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// A null map is written as count 0, so it reads back as an empty map, not null.
		if (data_map == null) {
			out.writeInt(0);
			return;
		}
		final int data_size = data_map.size();
		out.writeInt(data_size);

		if (data_size > 0) {
			for (Map.Entry<String, String> entry : data_map.entrySet()) {
				out.writeString(entry.getKey());

				out.writeString(entry.getValue());

			}
		}
	}

}
