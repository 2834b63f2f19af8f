package de.velnerex.crm.core.command;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists kept in the retained fragment across configuration changes, one list per key.
 */
public class SaveListStateCache<T extends Parcelable> {

    private final Map<String, ArrayList<T>> mCacheValues = new HashMap<>();

    /**
     * @return the list stored under the key, or null.
     */
    public ArrayList<T> get(String key) {
        return mCacheValues.get(key);
    }

    public void put(String key, ArrayList<T> value) {
        mCacheValues.put(key, value);
    }

    public void clearCacheEntry(String key) {
        mCacheValues.remove(key);
    }
}
