package de.velnerex.crm.module.entity.field;

import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

/**
 * Carries the workspace of the doublet chosen as merge master; its first element is merged into
 * the draft of the detail view whose tag is given.
 */
public class MergeEntryEvent {

    public final WorkSpaceParcelable mWsp;
    public final String mFragmentTag;

    public MergeEntryEvent(WorkSpaceParcelable wsp, String fragmentTag) {
        mWsp = wsp;
        mFragmentTag = fragmentTag;
    }
}
