package de.velnerex.crm.module.bpm;

import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Shared observable of the task inbox. CursorMainFragment and the open TaskListLevelFragment
 * observe it; each call sends one event, which CursorMainFragment dispatches by its simple class
 * name.
 */
public class TaskListObservable extends Observable {

	private static TaskListObservable sInstance;

	private TaskListObservable() {
	}

	public static synchronized TaskListObservable getInstance() {
		if (sInstance == null) {
			sInstance = new TaskListObservable();
		}
		return sInstance;
	}

	/**
	 * Asks for a fresh task list from the server (QueryTaskListCommand, started by the observing
	 * CursorMainFragment).
	 */
	public void updateTaskList() {
		setChanged();
		notifyObservers(new UpdateTaskListEvent());
	}

	/**
	 * Opens the inbox filtered by the given TaskType name.
	 */
	public void openTaskList(String taskListType, boolean showCtiCalls) {
		setChanged();
		notifyObservers(new TaskListOpenEvent(taskListType, showCtiCalls));
	}

	/**
	 * Hands the stored task list on, so the badge and an open inbox show it.
	 */
	public void handleTaskListBadgeCount(ArrayList<TaskListItemParcelable> tasks) {
		setChanged();
		notifyObservers(new TaskListEvent(tasks));
	}
}
