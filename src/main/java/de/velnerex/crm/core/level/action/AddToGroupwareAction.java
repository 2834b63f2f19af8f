/*
 * Adds a contact to groupware by calling changeGroupware with PUT. changeGroupware reads the
 * workspace, the delegate's fragment tag and the current entry's pk once. It then builds an
 * anonymous REST command on "groupware/v1/contacts" that carries the pk as a query parameter. When
 * that command's result reaches the UI, it chains a LoadEntryCommand for the same workspace and
 * tag. The request starts on the retained fragment's command controller.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.entity.command.LoadEntryCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

/**
 * Adds the current contact person to the user's groupware contacts. The entry is loaded again
 * afterwards, so its actions are resolved anew (then offering the removal).
 */
public class AddToGroupwareAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public AddToGroupwareAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_contact;
    }

    @Override
    public int getStringRes() {
        return R.string.AddToGroupwareAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        changeGroupware(mEntryActionDelegate, retainedFragment, RestHttpRequestMethod.PUT);
    }

    /**
     * PUT adds and DELETE removes the contact person with the current entry's pk.
     */
    static void changeGroupware(EntryActionDelegate<AttributeContainerParcelable> delegate, RetainedFragment retainedFragment, RestHttpRequestMethod method) {
        final WorkSpaceParcelable workSpace = delegate.getWorkSpace();
        final String fragmentTag = delegate.getDelegateContext().getTag();
        // Read at execution time, so the request names the entry that was current when the action
        // ran, even if the workspace moves on later.
        final String pk = workSpace.mCurrentEntry.pk;
        AbstractRestCommand<AttributeContainerParcelable, String> command = new AbstractRestCommand<AttributeContainerParcelable, String>(
                "groupware/v1/contacts", method, AttributeContainerParcelable.class, fragmentTag) {
            {
                // The instance initializer runs when the command is built, so the pk is set before
                // the command is handed to the controller.
                mQueryParams.put("pk", pk);
            }

            @Override
            protected boolean handleResultInUI() {
                // The reload is chained before the superclass handles the result. It carries the
                // same fragment tag as the request, so the reloaded entry goes back to the
                // fragment that asked.
                CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, new LoadEntryCommand(workSpace, null, fragmentTag));
                return super.handleResultInUI();
            }
        };
        retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, command);
    }
}
