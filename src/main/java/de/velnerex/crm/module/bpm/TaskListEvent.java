package de.velnerex.crm.module.bpm;

import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.ArrayList;

/**
 * The task list as stored after a query. A null list counts as empty.
 */
public class TaskListEvent {

	private final ArrayList<TaskListItemParcelable> mTasks;

	public TaskListEvent(ArrayList<TaskListItemParcelable> tasks) {
		mTasks = tasks != null ? tasks : new ArrayList<TaskListItemParcelable>();
	}

	public ArrayList<TaskListItemParcelable> getTasks() {
		return mTasks;
	}
}
