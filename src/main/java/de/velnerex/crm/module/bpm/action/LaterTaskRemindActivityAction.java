/*
 * Builds one REMIND_LATER TaskListActionCommand per selected entry through
 * TaskListActionCommand.forTasks. All of them run in one command chain, and the base execute
 * follows.
 */
package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.command.TaskListActionCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.ArrayList;

/**
 * Postpones each selected activity reminder on the server.
 */
public class LaterTaskRemindActivityAction extends TaskListAction {

    public LaterTaskRemindActivityAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        super(actionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_clock;
    }

    @Override
    public int getStringRes() {
        return R.string.taskList_action_remindLater;
    }

    @Override
    public boolean hasInTypeMultiSelectionMode() {
        // Returning true flags the action for multi-selection among tasks of one type.
        return true;
    }

    @Override
    public void execute(RetainedFragment rf) {
        ArrayList<TaskListActionCommand> commands = TaskListActionCommand.forTasks(getSelectedEntries(), TaskListActionCommand.Action.REMIND_LATER);
        // When forTasks returns no commands, such as for an empty selection, no chain is started.
        // super.execute still runs after this.
        if (commands.size() > 0) {
            rf.getCommandLogicController().createCommandChain(rf, commands);
        }

        super.execute(rf);
    }
}
