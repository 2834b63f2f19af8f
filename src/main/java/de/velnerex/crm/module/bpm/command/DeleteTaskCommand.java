/*
 * Sends a DELETE for one process instance id, appended as a path segment to bpm/v1/processes. Once
 * the result is handled in the UI, it asks TaskListObservable for a fresh task list.
 */
package de.velnerex.crm.module.bpm.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.bpm.TaskListObservable;
import de.velnerex.crm.module.bpm.parcelable.BpmnTaskContainerParcelable;

/**
 * Command to cancel a whole process instance, which ends all its tasks.
 */
public class DeleteTaskCommand extends AbstractRestCommand<BpmnTaskContainerParcelable, String> {

	/**
	 * DELETE bpm/v1/processes/{instanceId}
	 */
	public DeleteTaskCommand(String instanceId) {
		super("bpm/v1/processes", RestHttpRequestMethod.DELETE, BpmnTaskContainerParcelable.class, "");
		mPathParams.add(instanceId);
	}

	@Override
	protected boolean handleResultInUI() {
		// The refresh request goes out before the base handling runs, and it is sent whatever the
		// base handling returns.
		TaskListObservable.getInstance().updateTaskList();
		return super.handleResultInUI();
	}

	@Override
	public boolean executeOfflineRequest() {
		// Returning false gives this command no offline execution.
		return false;
	}
}
