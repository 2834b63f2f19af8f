package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

/**
 * Carries a loaded or changed workspace and the tag of the fragment it was loaded for.
 */
public class UpdateWorkSpaceEvent {

    private final WorkSpaceParcelable mWorkSpace;
    private final String mFragmentTag;

    public UpdateWorkSpaceEvent(WorkSpaceParcelable workSpace, String fragmentTag) {
        mWorkSpace = workSpace;
        mFragmentTag = fragmentTag;
    }

    public WorkSpaceParcelable getWorkSpace() {
        return mWorkSpace;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }
}
