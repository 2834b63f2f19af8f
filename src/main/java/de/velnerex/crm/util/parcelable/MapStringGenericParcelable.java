/*
 * Carries a map from String keys to values of any type that Parcel.writeValue supports.
 * writeToParcel writes the size and then each key followed by its tagged value. The private
 * constructor behind CREATOR reads that many pairs back with readValue, using this class's class
 * loader for Parcelable values.
 */
package de.velnerex.crm.util.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class MapStringGenericParcelable<V> implements Parcelable {
	private Map<String, V> data_map;

	public static final Parcelable.Creator<MapStringGenericParcelable> CREATOR = new Parcelable.Creator<MapStringGenericParcelable>() {
		public MapStringGenericParcelable createFromParcel(Parcel in) {
			return new MapStringGenericParcelable(in);
		}

		public MapStringGenericParcelable[] newArray(int size) {
			return new MapStringGenericParcelable[size];
		}
	};

	@SuppressWarnings("unchecked")
	private MapStringGenericParcelable(Parcel in) {
		data_map = new HashMap<String, V>();

		int data_pairs = in.readInt();
		// The cast to V is unchecked and erased at runtime, so a value of another type fails only
		// where the caller uses it as V.
		for (int i = 0; i < data_pairs; ++i)
			data_map.put(in.readString(), (V) in.readValue(MapStringGenericParcelable.class.getClassLoader()));
	}

	public MapStringGenericParcelable(Map<String, V> data_map) {
		this.data_map = data_map;
	}

	public Map<String, V> getDataMap() {
		return data_map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// A null map is written as count 0, so it reads back as an empty map.
		if (data_map == null) {
			out.writeInt(0);
			return;
		}
		final int data_size = data_map.size();
		out.writeInt(data_size);

		if (data_size > 0) {
			for (Map.Entry<String, V> entry : data_map.entrySet()) {
				out.writeString(entry.getKey());

				out.writeValue(entry.getValue());

			}
		}
	}

}
