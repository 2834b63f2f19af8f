package de.velnerex.crm.module.bpm.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.bpm.TaskListObservable;
import de.velnerex.crm.module.bpm.parcelable.BpmnTaskContainerParcelable;

/**
 * Command to claim a candidate process task for the user.
 */
public class ClaimTaskDataCommand extends AbstractRestCommand<BpmnTaskContainerParcelable, String> {

	/**
	 * PUT bpm/v1/tasks/{id}/claim
	 */
	public ClaimTaskDataCommand(String taskId) {
		super("bpm/v1/tasks", RestHttpRequestMethod.PUT, BpmnTaskContainerParcelable.class, "");
		mPathParams.add(taskId);
		mPathParams.add("claim");
	}

	@Override
	protected boolean handleResultInUI() {
		// The task changes from candidate to user task.
		TaskListObservable.getInstance().updateTaskList();
		return super.handleResultInUI();
	}

	@Override
	public boolean executeOfflineRequest() {
		return false;
	}
}
