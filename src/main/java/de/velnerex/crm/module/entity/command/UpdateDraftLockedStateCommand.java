package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;

/**
 * Locks or unlocks a stored draft. A locked draft is the one open in a detail view, and the
 * background draft upload leaves it alone.
 */
public class UpdateDraftLockedStateCommand extends AbstractCommand {

    private final String mDraftPk;
    private final boolean mIsLocked;

    public UpdateDraftLockedStateCommand(String draftPk, boolean isLocked) {
        mDraftPk = draftPk;
        mIsLocked = isLocked;
    }

    @Override
    protected boolean runCommandCall() {
        boolean success = super.runCommandCall();
        // An entry without a pk has no stored draft to update.
        if (mDraftPk != null) {
            WorkSpaceLogicController.updateDraftLockState(mDraftPk, mIsLocked);
        }
        return success;
    }
}
