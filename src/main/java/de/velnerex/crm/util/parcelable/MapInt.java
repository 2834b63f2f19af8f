/*
 * Carries a String-to-Integer map through an Android Parcel. writeToParcel writes the entry count
 * and then a key and an int for each entry. The private constructor behind CREATOR reads that
 * sequence back, in the same order, into a fresh HashMap.
 */
package de.velnerex.crm.util.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class MapInt implements Parcelable {
	private Map<String, Integer> data_map;

	public static final Parcelable.Creator<MapInt> CREATOR = new Parcelable.Creator<MapInt>() {
		public MapInt createFromParcel(Parcel in) {
			return new MapInt(in);
		}

		public MapInt[] newArray(int size) {
			return new MapInt[size];
		}
	};

	private MapInt(Parcel in) {
		data_map = new HashMap<String, Integer>();

		int data_pairs = in.readInt();
		for (int i = 0; i < data_pairs; ++i)
			data_map.put(in.readString(), in.readInt());
	}

	public MapInt(Map<String, Integer> data_map) {
		// Keeps the caller's map itself, so changes made to it before writeToParcel are what get
		// written.
		this.data_map = data_map;
	}

	public Map<String, Integer> getDataMap() {
		return data_map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		final int data_size = data_map.size();
		out.writeInt(data_size);

		if (data_size > 0) {
			for (Map.Entry<String, Integer> entry : data_map.entrySet()) {
				out.writeString(entry.getKey());

				out.writeInt(entry.getValue());

			}
		}
	}

}
