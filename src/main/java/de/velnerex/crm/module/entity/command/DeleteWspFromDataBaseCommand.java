package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

/**
 * A local command that sends no request: it deletes the workspace of a closed or re-resolved list
 * from the database, with its entry relations. The static workspaces (drafts, favourites, browse
 * history) stay, and a workspace without an id was never stored.
 */
public class DeleteWspFromDataBaseCommand extends AbstractCommand {

    private final WorkSpaceParcelable mWorkSpace;

    public DeleteWspFromDataBaseCommand(WorkSpaceParcelable workSpace) {
        mWorkSpace = workSpace;
    }

    @Override
    protected boolean runCommandCall() {
        if (mWorkSpace.metaData != null && mWorkSpace.metaData.id != null
                && !WorkSpaceLogicController.isStaticWorkSpaceId(mWorkSpace.metaData.id)) {
            WorkSpaceLogicController.deleteWorkSpace(mWorkSpace);
        }
        return true;
    }
}
