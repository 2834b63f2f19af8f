/*
 * Calls AddObserveAction.changeObservation with the delegate, the selected entries and false, so
 * removal reuses the adding code; not available offline.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

/**
 * Stops observing the selected entries.
 */
public class RemoveObserveAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public RemoveObserveAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_info;
    }

    @Override
    public int getStringRes() {
        return R.string.RemoveObserveAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // The selection is read at tap time and passed along with the delegate, so all selected
        // rows go in one call.
        AddObserveAction.changeObservation(mEntryActionDelegate, mEntryActionDelegate.getSelectedEntries(), retainedFragment, false);
    }
}
