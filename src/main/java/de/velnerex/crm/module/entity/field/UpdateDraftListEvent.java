package de.velnerex.crm.module.entity.field;

/**
 * Carries the current number of drafts, shown as the badge of the drafts menu item.
 */
public class UpdateDraftListEvent {

    private final int mSize;

    public UpdateDraftListEvent(int size) {
        mSize = size;
    }

    public int getSize() {
        return mSize;
    }
}
