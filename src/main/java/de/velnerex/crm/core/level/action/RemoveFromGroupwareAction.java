/*
 * Delegates to AddToGroupwareAction.changeGroupware with the DELETE request method instead of
 * building its own request; the button is marked online only.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

/**
 * Removes the current contact person from the user's groupware contacts.
 */
public class RemoveFromGroupwareAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public RemoveFromGroupwareAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_contact;
    }

    @Override
    public int getStringRes() {
        return R.string.RemoveFromGroupwareAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // The whole delegate is passed, so changeGroupware reads the entry and level itself rather
        // than getting them from here.
        AddToGroupwareAction.changeGroupware(mEntryActionDelegate, retainedFragment, RestHttpRequestMethod.DELETE);
    }
}
