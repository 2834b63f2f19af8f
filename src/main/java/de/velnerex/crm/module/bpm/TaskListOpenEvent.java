package de.velnerex.crm.module.bpm;

/**
 * Opens the inbox in the bottom sheet with the given type filter (a TaskType name).
 */
public class TaskListOpenEvent {

	private final String mTaskListType;
	private final boolean mShowCtiCalls;

	public TaskListOpenEvent(String taskListType, boolean showCtiCalls) {
		mTaskListType = taskListType;
		mShowCtiCalls = showCtiCalls;
	}

	public String getTaskListType() {
		return mTaskListType;
	}

	public boolean isShowCtiCalls() {
		return mShowCtiCalls;
	}
}
