package de.velnerex.crm.module.bpm.action;

import android.util.Log;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.bpm.TaskType;
import de.velnerex.crm.module.bpm.command.TaskListActionCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.entity.command.OpenWorkSpaceListLevelContainerCommand;
import de.velnerex.crm.module.resolver.SingleEntryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class OpenTaskEntityAction extends TaskListAction {

    /**
     * When this is null, it is resolved from the first selected item on execute and then kept for
     * later executes of this instance.
     */
    private String mEntityName;

    public OpenTaskEntityAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        super(actionDelegate);
    }

    public OpenTaskEntityAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate, String entityName) {
        super(actionDelegate);
        mEntityName = entityName;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_open;
    }

    @Override
    public int getStringRes() {
        return R.string.taskListView_action_open;
    }

    @Override
    public boolean hasInTypeMultiSelectionMode() {
        return true;
    }

    @Override
    public void execute(RetainedFragment rf) {

        List<TaskListItemParcelable> items = getSelectedEntries();

        // All selected items are opened under the first item's entity. targetEntity is preferred
        // over entity. An empty selection makes get(0) throw.
        if (Utilities.isEmpty(mEntityName)) {
            TaskListItemParcelable item = items.get(0);
            if (item.metaInfo != null) {
                mEntityName = (String) (item.metaInfo.get("targetEntity") != null ? item.metaInfo.get("targetEntity") : item.metaInfo.get("entity"));
            } else {
                Log.d(OpenTaskEntityAction.class.getName(), "EntityName to openTransaction is empty!");
                // Returning here skips super.execute, so the action mode stays open.
                return;
            }
        }

        ArrayList openTaskController = new ArrayList<>();
        ArrayList<String> pks = new ArrayList<>();
        for (TaskListItemParcelable selectedTask : items) {
            // There is one pk per selected item, in selection order: targetPk if present,
            // otherwise the task id.
            pks.add(selectedTask.metaInfo != null ? (selectedTask.metaInfo.get("targetPk") != null ? (String) selectedTask.metaInfo.get("targetPk") : selectedTask.id) : selectedTask.id);

            if (!selectedTask.isRead) {
                // Mark this task as read if it is unread
                if (selectedTask.taskType == TaskType.REMIND_ACTIVITY || selectedTask.taskType == TaskType.NOTIFICATION || selectedTask.taskType == TaskType.NEWS) {
                    // These commands are added to the chain before the workspace command.
                    openTaskController.add(new TaskListActionCommand(selectedTask, TaskListActionCommand.Action.MARK_READ_UNREAD));
                }
            }
        }

        SingleEntryWorkSpaceResolverParcelable singleEntryWorkSpaceResolver = new SingleEntryWorkSpaceResolverParcelable();
        singleEntryWorkSpaceResolver.mEntity = mEntityName;
        singleEntryWorkSpaceResolver.mPks = pks;

        // Without metadata, the raw entity name is used as the title.
        EntityMetaDataParcelable metaDataParcelable = EntityMetaDataLogicController.resolveEntityMetaData(rf, mEntityName);

        // Open EntityWorkSpace
        OpenWorkSpaceListLevelContainerCommand workSpaceContainerCommand = new OpenWorkSpaceListLevelContainerCommand(singleEntryWorkSpaceResolver.mEntity, metaDataParcelable == null ? mEntityName : metaDataParcelable.displayName, 0, true, singleEntryWorkSpaceResolver, null, (CursorMainFragment) rf.getTargetFragment());
        openTaskController.add(workSpaceContainerCommand);
        rf.getCommandLogicController().createCommandChain(rf, openTaskController);

        CursorMainFragment fragment = (CursorMainFragment) rf.getTargetFragment();
        if (fragment.mMenuItemInbox != null) {
            fragment.mMenuItemInbox.collapseActionView();
        }

        // This ends the task list's action mode after the chain is started.
        super.execute(rf);
    }
}
