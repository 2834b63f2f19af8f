/*
 * Gives callers the retained fragment's list cache, typed to their own Parcelable element type.
 */
package de.velnerex.crm.core.command;

import android.os.Parcelable;

/**
 * Gives access to the {@link SaveListStateCache} of a retained fragment.
 */
public class SaveListStateParcelableCacheAccessor<T extends Parcelable> {

    private final RetainedFragment mRetainedFragment;

    public SaveListStateParcelableCacheAccessor(RetainedFragment retainedFragment) {
        mRetainedFragment = retainedFragment;
    }

    @SuppressWarnings("unchecked")
    public SaveListStateCache<T> getCache() {
        // The cast goes through the wildcard type because Java rejects a direct cast between these
        // generic types; the elements are not checked.
        return (SaveListStateCache<T>) (SaveListStateCache<?>) mRetainedFragment.getSaveListStateCache();
    }
}
