/*
 * Moves a map from String keys to ArrayLists of strings through a Parcel. writeToParcel records
 * the size, then a class name taken from one list element, then each key with writeStringList. The
 * private constructor reads these in the same order and uses the class name to choose how to read
 * each list.
 */
package de.velnerex.crm.util.parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The layout matches MapParcelableArray: the count, then one class name if the map is non-empty,
 * then a key and a string list for each entry.
 */
public class MapStringArrayParcelable implements Parcelable {
	private Map<String, ArrayList<String>> data_map = null;

	@SuppressWarnings({ "unchecked" })
	private MapStringArrayParcelable(Parcel in) {
		String className;
		Creator<?> c;
		ArrayList<String> list;
		data_map = null;
		int data_list = in.readInt();
		// the class name is only written for a non-empty map
		className = data_list > 0 ? in.readString() : null;
		data_map = new HashMap<String, ArrayList<String>>();
		for (int i = 0; i < data_list; ++i) {
			list = new ArrayList<String>();
			String key = in.readString();
			try {
				// The writer only ever records String's class name or null, and both take the
				// readStringList branch. For example, {"tags":["a","b"]} is written as 1,
				// "java.lang.String", "tags" and a two-string list, and is read back the same way.
				if (className != null && !String.class.getName().equals(className)) {
					// getDeclaredField together with setAccessible also reaches a non-public
					// CREATOR declared on the named class.
					Field creatorField = Class.forName(className).getDeclaredField("CREATOR");
					creatorField.setAccessible(true);
					c = (Creator<?>) creatorField.get(null);
					in.readTypedList(list, (Creator<String>) c);
				} else
					in.readStringList(list);
			} catch (IllegalAccessException | NoSuchFieldException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
			// Even when the lookup fails and is logged, the key is still stored, here with an
			// empty list.
			data_map.put(key, (ArrayList<String>) list);

		}
	}

	public static final Creator<MapStringArrayParcelable> CREATOR = new Creator<MapStringArrayParcelable>() {
		@Override
		public MapStringArrayParcelable createFromParcel(Parcel in) {
			return new MapStringArrayParcelable(in);
		}

		@Override
		public MapStringArrayParcelable[] newArray(int size) {
			return new MapStringArrayParcelable[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public MapStringArrayParcelable(Map<String, ArrayList<String>> data_map) {
		this.data_map = data_map;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void writeToParcel(Parcel out, int flags) {
		// Requires a non-null map, because size() is called on it directly.
		final int data_size = data_map.size();
		out.writeInt(data_size);

		if (data_size > 0) {
			String className = null;
			// className ends as the class of the first string in the last non-empty list. If every
			// list is empty or null, it stays null and null is written.
			for (Map.Entry<String, ArrayList<String>> entry : data_map.entrySet()) {
				ArrayList<String> e = entry.getValue();
				if (e != null && e.size() > 0) {
					String entryString = e.get(0);
					className = entryString.getClass().getName();
				}
			}
			out.writeString(className);
			for (Map.Entry<String, ArrayList<String>> entry : data_map.entrySet()) {
				out.writeString(entry.getKey());
				out.writeStringList(entry.getValue());
			}
		}
	}

	public Map<String, ArrayList<String>> getDataMap() {
		return data_map;
	}
}
