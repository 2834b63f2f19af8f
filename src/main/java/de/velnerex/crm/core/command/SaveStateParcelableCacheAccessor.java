package de.velnerex.crm.core.command;

import android.os.Parcelable;

/**
 * Gives access to the {@link SaveStateCache} of a retained fragment.
 */
public class SaveStateParcelableCacheAccessor<T extends Parcelable> {

    private final RetainedFragment mRetainedFragment;

    public SaveStateParcelableCacheAccessor(RetainedFragment retainedFragment) {
        mRetainedFragment = retainedFragment;
    }

    /**
     * Without a retained fragment (gone once the activity is destroyed for good, before the views
     * save their state) a cache of its own takes the values, as nothing is restored then.
     */
    @SuppressWarnings("unchecked")
    public SaveStateCache<T> getCache() {
        if (mRetainedFragment == null) {
            return new SaveStateCache<>();
        }
        return (SaveStateCache<T>) (SaveStateCache<?>) mRetainedFragment.getSaveStateCache();
    }
}
