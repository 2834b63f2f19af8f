package de.velnerex.crm.module.view;

import java.util.Observable;

/**
 * Tells its observers when the progress indicator of a fragment is to be shown or hidden.
 * Observers get a {@link ProgressIndicatorEvent}. Call it on the main thread.
 */
public class ProgressIndicatorObserver extends Observable {

    private static final ProgressIndicatorObserver INSTANCE = new ProgressIndicatorObserver();

    private ProgressIndicatorObserver() {
    }

    public static ProgressIndicatorObserver getInstance() {
        return INSTANCE;
    }

    /**
     * @param activate    true when a task of the fragment starts, false when it ends.
     * @param fragmentTag the tag of the fragment whose indicator is meant.
     */
    public void showProgressIndicator(boolean activate, String fragmentTag) {
        setChanged();
        notifyObservers(new ProgressIndicatorEvent(fragmentTag, activate));
    }

    /**
     * Whether the indicator of the fragment with the given tag is to be visible.
     */
    public static class ProgressIndicatorEvent {
        public final String mFragmentTag;
        public final boolean mVisible;

        ProgressIndicatorEvent(String fragmentTag, boolean visible) {
            mFragmentTag = fragmentTag;
            mVisible = visible;
        }
    }
}
