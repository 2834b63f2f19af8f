package de.velnerex.crm.module.lookup.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.LookupEvent;

/**
 * Hands the value picked in the lookup browser to the field that opened it: the event carries the
 * picked item as a LOOKUP_RESULT addressed to the source fragment.
 */
public class HandleLookupSelectionCommand extends AbstractCommand {

    private final LookupEvent mLookupEvent;

    public HandleLookupSelectionCommand(LookupEvent lookupEvent) {
        mLookupEvent = lookupEvent;
    }

    @Override
    protected boolean handleResultInUI() {
        DefaultObservable.getInstance().handleLookup(mLookupEvent);
        return super.handleResultInUI();
    }
}
