package de.velnerex.crm.core.level.action.strategy;

import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

/**
 * Employees are offered the default actions, as their entity metadata and workspace allow.
 */
public class EmployeeEntryActionStrategy extends DefaultEntryActionStrategy {

    public EmployeeEntryActionStrategy(EntryActionDelegate<AttributeContainerParcelable> delegate) {
        super(delegate);
    }
}
