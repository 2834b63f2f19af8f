/*
 * Sends a PUT to observation/v1/observations for the entries given by bName (a path parameter) and
 * the pk list (a query parameter), then refreshes what the screen shows. The constructor records
 * the workspace and, when the caller is a workspace list fragment, that fragment's table model.
 * handleResultInUI uses both to choose a refresh. If an entry is open, that entry is reloaded.
 * Otherwise, if a table model is known, the whole workspace command is run again and observers are
 * told. Only after that does it defer to the base handler.
 */
package de.velnerex.crm.module.observe.command;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.module.entity.command.LoadEntryCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

import java.util.List;

public class ChangeObservationCommand extends AbstractRestCommand<AttributeContainerParcelable, String>
{
    private WorkSpaceParcelable mWorkSpace;
    private WorkSpaceTableModelParcelable mWorkSpaceTableModel;

    public ChangeObservationCommand(String bName, List<String> pks, WorkSpaceParcelable workSpace, AbstractLevelFragment levelFragment)
    {
        super("observation/v1/observations", RestHttpRequestMethod.PUT, AttributeContainerParcelable.class, "");
        mPathParams.add(bName);
        mQueryParams.put("pk", pks);
        mWorkSpace = workSpace;
        // Only a workspace list fragment supplies a table model. For any other fragment the field
        // stays null, and the list refresh branch below is skipped.
        if (levelFragment instanceof WorkSpaceListLevelFragment)
        {
            mWorkSpaceTableModel = ((WorkSpaceListLevelFragment) levelFragment).mWorkSpaceTableModel;
        }
    }

    @Override protected boolean handleResultInUI()
    {
        // An open entry takes priority, so the list is not reloaded while an entry is shown. If
        // there is no entry and no table model, nothing is refreshed.
        if(mWorkSpace.mCurrentEntry != null)
        {
            // The table model passed here can be null when the command came from a fragment that
            // is not a list.
            CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, new LoadEntryCommand(mWorkSpace, mWorkSpaceTableModel, mFragmentTag));
        }
        else if(mWorkSpaceTableModel != null)
        {
            // The workspace command comes from the resolver held by the table model, so the same
            // kind of load that first filled the list is run again.
            CommandLogicController.getINSTANCE()
                    .createCommandChain(mRetainedFragment, mWorkSpaceTableModel.mContextWorkSpaceResolver.getWorkSpaceCommand());
            DefaultObservable.getInstance().handleWorkSpaceUpdate(mWorkSpace, "");
        }

        return super.handleResultInUI();
    }
}
