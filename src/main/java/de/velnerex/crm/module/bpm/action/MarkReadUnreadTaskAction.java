/*
 * Sends MARK_READ_UNREAD for each selected entry. TaskListActionCommand.forTasks builds one
 * command per task, and they run as one chain before the base execute.
 */
package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.command.TaskListActionCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.ArrayList;

/**
 * Toggles the read state of each selected task on the server.
 */
public class MarkReadUnreadTaskAction extends TaskListAction {

    public MarkReadUnreadTaskAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        super(actionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_mail_field;
    }

    @Override
    public int getStringRes() {
        return R.string.taskList_action_markReadUnread;
    }

    @Override
    public boolean hasMultiSelectionMode() {
        // Returns true for the general multi-selection flag, not the type-bound one.
        return true;
    }

    @Override
    public void execute(RetainedFragment rf) {
        ArrayList<TaskListActionCommand> commands = TaskListActionCommand.forTasks(getSelectedEntries(), TaskListActionCommand.Action.MARK_READ_UNREAD);
        // A chain is started only when forTasks produced at least one command. The base execute
        // runs in every case.
        if (commands.size() > 0) {
            rf.getCommandLogicController().createCommandChain(rf, commands);
        }

        super.execute(rf);
    }
}
