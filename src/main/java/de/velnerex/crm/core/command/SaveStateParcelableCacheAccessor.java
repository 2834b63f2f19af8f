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
     * While the activity is destroyed, its retained fragment can be gone before the views save
     * their state: what they put then goes to a cache that is not kept.
     */
    @SuppressWarnings("unchecked")
    public SaveStateCache<T> getCache() {
        if (mRetainedFragment == null) {
            return new SaveStateCache<>();
        }
        return (SaveStateCache<T>) (SaveStateCache<?>) mRetainedFragment.getSaveStateCache();
    }
}
