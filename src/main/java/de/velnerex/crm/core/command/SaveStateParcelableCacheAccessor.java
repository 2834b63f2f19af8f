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

    @SuppressWarnings("unchecked")
    public SaveStateCache<T> getCache() {
        // A finishing activity has dropped its retained fragment before the views save their
        // state: that state is not kept then.
        return (SaveStateCache<T>) (SaveStateCache<?>) (mRetainedFragment != null ? mRetainedFragment.getSaveStateCache() : new SaveStateCache<>());
    }
}
