/*
 * Offers one online-only button that starts a GenerateCrmLinkCommand chain for the workspace's
 * current entry, passing its entity, key and display text.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.command.GenerateCrmLinkCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

/**
 * Sends the links to the current entry (web client and desktop client) by mail.
 */
public class GenerateCrmLinkAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public GenerateCrmLinkAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_mail_field;
    }

    @Override
    public int getStringRes() {
        return R.string.GenerateCrmLinkAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // Reads the workspace's current entry rather than getSelectedEntries, so exactly one entry
        // is linked whatever rows are selected.
        AttributeContainerParcelable entry = mEntryActionDelegate.getWorkSpace().mCurrentEntry;
        retainedFragment.getCommandLogicController().createCommandChain(retainedFragment,
                new GenerateCrmLinkCommand(entry.entity, entry.pk, entry.getDisplay()));
    }
}
