package de.velnerex.crm.module.bpm.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.bpm.TaskListObservable;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Command to perform one inbox action on a task on the server. The server answers with the changed
 * task; the inbox is then queried again.
 */
public class TaskListActionCommand extends AbstractRestCommand<TaskListItemParcelable, String> {

	public enum Action {
		MARK_READ_UNREAD,
		MARK_AS_DONE,
		REMIND_LATER,
		REMOVE
	}

	/**
	 * PUT tasklist/v1/tasklist/{taskType}/{id}?action={action}
	 */
	public TaskListActionCommand(TaskListItemParcelable task, Action action) {
		super("tasklist/v1/tasklist", RestHttpRequestMethod.PUT, TaskListItemParcelable.class, "");

		mPathParams.add(task.taskType.name());
		mPathParams.add(task.id);
		mQueryParams.put("action", action.name());
	}

	/**
	 * One command per task, in the order of the tasks.
	 */
	public static ArrayList<TaskListActionCommand> forTasks(List<TaskListItemParcelable> tasks, Action action) {
		ArrayList<TaskListActionCommand> commands = new ArrayList<>();
		if (tasks != null) {
			for (TaskListItemParcelable task : tasks) {
				commands.add(new TaskListActionCommand(task, action));
			}
		}
		return commands;
	}

	@Override
	protected boolean handleResultInUI() {
		// Several actions in one chain query the list once, after the last of them.
		if (!(nextCommand instanceof TaskListActionCommand)) {
			TaskListObservable.getInstance().updateTaskList();
		}
		return super.handleResultInUI();
	}
}
