package de.velnerex.crm.core.level.action.strategy;

import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

/**
 * Activities are offered the default actions, as their entity metadata and workspace allow; their
 * date logic lives in the mask (ActivityMaskLogicController).
 */
public class ActivityEntryActionStrategy extends DefaultEntryActionStrategy {

    public ActivityEntryActionStrategy(EntryActionDelegate<AttributeContainerParcelable> delegate) {
        super(delegate);
    }
}
