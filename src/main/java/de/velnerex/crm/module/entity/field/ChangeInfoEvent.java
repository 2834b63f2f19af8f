package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

/**
 * Carries a workspace whose entries changed elsewhere. Receivers match it by workspace id, not by
 * fragment tag. The flag tells them to leave the list selection alone.
 */
public class ChangeInfoEvent {

    private final WorkSpaceParcelable mWorkSpace;
    private final boolean mDisableListSelection;
    private final String mChangeSource;

    public ChangeInfoEvent(WorkSpaceParcelable workSpace, boolean disableListSelection, String changeSource) {
        mWorkSpace = workSpace;
        mDisableListSelection = disableListSelection;
        mChangeSource = changeSource;
    }

    public WorkSpaceParcelable getWorkSpace() {
        return mWorkSpace;
    }

    public boolean isDisableListSelection() {
        return mDisableListSelection;
    }

    public String getChangeSource() {
        return mChangeSource;
    }
}
