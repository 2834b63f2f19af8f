package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.module.bpm.action.TaskListAction;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.List;

/**
 * Runs a task action on the given tasks, for a task that arrived with an intent (a notification
 * or its action button).
 */
public class PerformActionOnTaskCommand extends AbstractCommand {

    private final TaskListAction mAction;
    private final List<TaskListItemParcelable> mTasks;

    public PerformActionOnTaskCommand(TaskListAction action, List<TaskListItemParcelable> tasks) {
        mAction = action;
        mTasks = tasks;
    }

    @Override
    protected boolean handleResultInUI() {
        mAction.setSelectedEntries(mTasks);
        mAction.execute(mRetainedFragment);
        return super.handleResultInUI();
    }
}
