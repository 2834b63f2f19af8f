package de.velnerex.crm.module.entity.field;

/**
 * Result of one draft saved in the background: successful when the server took it and the draft
 * was deleted.
 */
public class DraftResultEvent {

    private final boolean mSuccessful;

    public DraftResultEvent(boolean successful) {
        mSuccessful = successful;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }
}
