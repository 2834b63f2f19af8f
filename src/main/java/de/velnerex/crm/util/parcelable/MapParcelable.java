/*
 * Lets a map of Parcelable values cross a Parcel. writeToParcel stores the size and then each key
 * with its value, and CREATOR's constructor rebuilds a HashMap by reading that many key/value
 * pairs in the same order.
 */
package de.velnerex.crm.util.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Parcels a String-to-Parcelable map as an int count followed by key/value pairs. Each value is
 * written with its class name. Keys are written and read as strings.
 */
public class MapParcelable<K, V extends Parcelable> implements Parcelable {
	private Map<K, V> data_map;

	/**
	 * The Creator is raw because a static field cannot name the type parameters K and V.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static final Parcelable.Creator<MapParcelable> CREATOR = new Parcelable.Creator<MapParcelable>() {
		public MapParcelable createFromParcel(Parcel in) {
			return new MapParcelable(in);
		}

		public MapParcelable[] newArray(int size) {
			return new MapParcelable[size];
		}
	};

	private MapParcelable(Parcel in) {
		data_map = new HashMap<K, V>();

		int data_pairs = in.readInt();
		// Values are loaded with this class's class loader. The casts to K and V are unchecked, so
		// a wrong type surfaces only where the caller uses the entry.
		for (int i = 0; i < data_pairs; ++i)
			data_map.put((K) in.readString(), (V) in.readParcelable(MapParcelable.class.getClassLoader()));
	}

	public MapParcelable(Map<K, V> data_map) {
		this.data_map = data_map;
	}

	public Map<K, V> getDataMap() {
		return data_map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// A null map is written as count 0, so the reader gets back an empty map rather than null.
		if (data_map == null) {
			out.writeInt(0);
			return;
		}
		final int data_size = data_map.size();
		out.writeInt(data_size);

		if (data_size > 0) {
			for (Map.Entry<K, V> entry : data_map.entrySet()) {
				// The key is cast to String, so any K other than String throws ClassCastException
				// here.
				out.writeString((String) entry.getKey());
				out.writeParcelable(entry.getValue(), flags);
			}
		}
	}

}
