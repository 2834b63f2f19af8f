package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

/**
 * Drops a new entry that the user chose not to save: it leaves the workspace and its draft is
 * deleted. The entry that takes its place (the next one, or the last) becomes the current entry,
 * and the views of the workspace are told through a ChangeInfoEvent.
 */
public class DeleteNewEntryCommand extends AbstractCommand {

    private final WorkSpaceParcelable mWorkSpace;
    private final AttributeContainerParcelable mEntry;

    public DeleteNewEntryCommand(WorkSpaceParcelable workSpace, AttributeContainerParcelable entry) {
        mWorkSpace = workSpace;
        mEntry = entry;
    }

    @Override
    protected boolean runCommandCall() {
        boolean success = super.runCommandCall();

        int index = mWorkSpace.elements.indexOf(mEntry);
        mWorkSpace.elements.remove(mEntry);
        if (AttributeContainerLogicController.isDraft(mEntry)) {
            AttributeContainerLogicController.deleteDraft(mEntry.pk);
        }
        // Static workspaces are built from their own tables and are not stored as a whole.
        if (mWorkSpace.metaData != null && !WorkSpaceLogicController.isStaticWorkSpaceId(mWorkSpace.metaData.id)) {
            DatabaseManager.getInstance().create(mWorkSpace, true);
        }

        if (mWorkSpace.elements.isEmpty()) {
            mWorkSpace.mCurrentEntry = null;
            mWorkSpace.mCurrentIndex = -1;
        } else {
            mWorkSpace.mCurrentIndex = Math.max(0, Math.min(index, mWorkSpace.elements.size() - 1));
            mWorkSpace.mCurrentEntry = mWorkSpace.elements.get(mWorkSpace.mCurrentIndex);
        }
        return success;
    }

    @Override
    protected boolean handleResultInUI() {
        DefaultObservable.getInstance().handleChangeInfos(mWorkSpace, false, mFragmentTag);
        return super.handleResultInUI();
    }
}
