/*
 * Sends MARK_AS_DONE for each selected entry. TaskListActionCommand.forTasks builds one command
 * per task, and all of them run in one chain before the base execute.
 */
package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.command.TaskListActionCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.ArrayList;

/**
 * Sets each selected activity reminder to done on the server.
 */
public class MarkAsDoneTaskAction extends TaskListAction {

    public MarkAsDoneTaskAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        super(actionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_ok;
    }

    @Override
    public int getStringRes() {
        return R.string.taskList_action_done;
    }

    @Override
    public boolean hasMultiSelectionMode() {
        // Returns true for the general multi-selection flag, not the type-bound one.
        return true;
    }

    @Override
    public void execute(RetainedFragment rf) {
        ArrayList<TaskListActionCommand> commands = TaskListActionCommand.forTasks(getSelectedEntries(), TaskListActionCommand.Action.MARK_AS_DONE);
        // When there are no commands, such as for an empty selection, no chain is started.
        // super.execute still runs.
        if (commands.size() > 0) {
            rf.getCommandLogicController().createCommandChain(rf, commands);
        }

        super.execute(rf);
    }
}
