package de.velnerex.crm.module.bpm.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.bpm.TaskListObservable;
import de.velnerex.crm.module.bpm.parcelable.BpmnTaskContainerParcelable;

import java.util.Map;

/**
 * Command to complete a process task with the chosen process variables.
 */
public class CompleteTaskDataCommand extends AbstractRestCommand<BpmnTaskContainerParcelable, String> {

	/**
	 * POST bpm/v1/tasks/{id}/complete with the variables as a JSON object.
	 */
	public CompleteTaskDataCommand(String taskId, Map<String, Object> variables) {
		super("bpm/v1/tasks", RestHttpRequestMethod.POST, BpmnTaskContainerParcelable.class, "");
		mPathParams.add(taskId);
		mPathParams.add("complete");
		mPayload = variables;
	}

	@Override
	protected boolean handleResultInUI() {
		TaskListObservable.getInstance().updateTaskList();
		return super.handleResultInUI();
	}

	@Override
	public boolean executeOfflineRequest() {
		return false;
	}
}
