/*
 * Extends the default action list with a RelationGraphAction appended last. It is added only when
 * the current entry is stored, the device is a tablet and the offline mode allows it.
 */
package de.velnerex.crm.core.level.action.strategy;

import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.RelationGraphAction;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.List;

/**
 * Adds the relation graph of the customer after the default actions, on tablets only.
 */
public class CustomerEntryActionStrategy extends DefaultEntryActionStrategy {

    public CustomerEntryActionStrategy(EntryActionDelegate<AttributeContainerParcelable> delegate) {
        super(delegate);
    }

    @Override
    protected List<IButtonAction> resolveLevelFragmentFABs(boolean offlineMode) {
        // Starts from the parent's list and appends, so the default actions keep their order and
        // the graph comes last.
        List<IButtonAction> entryActions = super.resolveLevelFragmentFABs(offlineMode);

        // Built before the check so its own isAvailableOffline answers the offline test; that
        // returns false, so in offline mode the graph is never added.
        RelationGraphAction relationGraphAction = new RelationGraphAction(mDelegate);
        // Only a stored entry has a graph.
        if (mDelegate.getWorkSpace() != null && mDelegate.getWorkSpace().mCurrentEntry != null
                && !AttributeContainerLogicController.isNewEntry(mDelegate.getWorkSpace().mCurrentEntry)
                && (!offlineMode || relationGraphAction.isAvailableOffline())
                && Utilities.isTablet(mDelegate.getDelegateContext().getContext())) {
            entryActions.add(relationGraphAction);
        }
        return entryActions;
    }
}
