package de.velnerex.crm.core.command;

import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * State of level fragments kept in the retained fragment across configuration changes, one value
 * per key. The keys carry the fragment tag, so the fragments of all levels share this cache.
 */
public class SaveStateCache<T extends Parcelable> {

    private final Map<String, T> mCacheValues = new HashMap<>();

    /**
     * @return the value stored under the key, or null.
     */
    public T get(String key) {
        return mCacheValues.get(key);
    }

    public void put(String key, T value) {
        mCacheValues.put(key, value);
    }

    public void clearCacheEntry(String key) {
        mCacheValues.remove(key);
    }
}
