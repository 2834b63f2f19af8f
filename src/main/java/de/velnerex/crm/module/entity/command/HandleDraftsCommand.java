package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;

/**
 * Sends the stored drafts to the server: one SaveDraftCommand per draft is appended to this
 * command's chain. Nothing is sent while the server can't be reached.
 */
public class HandleDraftsCommand extends AbstractCommand {

    private final boolean mHandleRelations;
    private final boolean mShowOverviewLevelWhenFinished;

    /**
     * showOverviewLevelWhenFinished also takes the locked drafts along.
     */
    public HandleDraftsCommand(boolean handleRelations, boolean showOverviewLevelWhenFinished) {
        mHandleRelations = handleRelations;
        mShowOverviewLevelWhenFinished = showOverviewLevelWhenFinished;
    }

    @Override
    protected boolean runCommandCall() {
        boolean success = super.runCommandCall();
        DraftsLogicController.handleDrafts(this, mRetainedFragment, mHandleRelations, mShowOverviewLevelWhenFinished, mReachable);
        return success;
    }
}
