/*
 * Moves a map from String keys to lists of one Parcelable type through a Parcel. writeToParcel
 * writes the entry count, one class name taken from a list element, and then each key with its
 * typed list. The private constructor reads the count and the class name, then finds that class's
 * CREATOR by reflection to rebuild each list. One class name serves all lists, so every list must
 * hold that class.
 */
package de.velnerex.crm.util.parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapParcelableArray<T extends Parcelable> implements Parcelable {
	private Map<String, List<T>> data_map = null;

	@SuppressWarnings({ "unchecked" })
	private MapParcelableArray(Parcel in) {
		String className;
		Creator<?> c;
		ArrayList<?> list;
		data_map = null;
		int data_list = in.readInt();
		// the class name is only written for a non-empty map
		className = data_list > 0 ? in.readString() : null;
		data_map = new HashMap<String, List<T>>();
		for (int i = 0; i < data_list; ++i) {
			list = new ArrayList<T>();
			String key = in.readString();
			try {
				if (className != null) {
					// The CREATOR lookup is repeated for every key, and getField finds only a
					// public CREATOR.
					Field creatorField = Class.forName(className).getField("CREATOR");
					creatorField.setAccessible(true);
					c = (Creator<?>) creatorField.get(null);
					in.readTypedList((List<T>) list, (Creator<T>) c);
				} else
					in.readTypedList((List<T>) list, null);
			} catch (IllegalAccessException | NoSuchFieldException e) {
				// A failed lookup is only logged. The key is still stored below, with an empty
				// list.
				Log.e(getClass().getName(), e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
			data_map.put(key, (ArrayList<T>) list);

		}
	}

	public static final Creator<MapParcelableArray> CREATOR = new Creator<MapParcelableArray>() {
		@Override
		public MapParcelableArray createFromParcel(Parcel in) {
			return new MapParcelableArray(in);
		}

		@Override
		public MapParcelableArray[] newArray(int size) {
			return new MapParcelableArray[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public MapParcelableArray(Map<String, ? extends List<T>> data_map) {
		// The unchecked cast keeps the caller's map as it is, so maps whose values are a List
		// subtype, such as ArrayList, can be passed in.
		this.data_map = (Map<String, List<T>>) data_map;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Requires a non-null map, because size() is called on it directly.
		final int data_size = data_map.size();
		out.writeInt(data_size);

		if (data_size > 0) {
			// The loop overwrites className for each non-empty list, so the name comes from the
			// first element of the last non-empty list in iteration order. For example, {a:[x],
			// b:[]} gives x's class.
			String className = null;
			for (Map.Entry<String, List<T>> entry : data_map.entrySet()) {
				List<T> e = entry.getValue();
				if (e != null && e.size() > 0) {
					T entryObject = e.get(0);
					className = entryObject.getClass().getName();
				}
			}
			out.writeString(className);
			for (Map.Entry<String, List<T>> entry : data_map.entrySet()) {
				out.writeString(entry.getKey());
				out.writeTypedList(entry.getValue());
			}
		}
	}

	public Map<String, List<T>> getDataMap() {
		return data_map;
	}
}
