package de.velnerex.crm.module.bpm.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.bpm.parcelable.BpmnTaskContainerParcelable;
import de.velnerex.crm.module.view.dialog.BpmnMessageDialogFragment;

/**
 * Command to load a BPMN process task (phases and option pane) and show it in the BPMN dialog.
 */
public class GetTaskDataCommand extends AbstractRestCommand<BpmnTaskContainerParcelable, String> {

	public static final String BPMN_MESSAGE_DIALOG = "BPMN_MESSAGE_DIALOG";

	/**
	 * GET bpm/v1/tasks/{id}
	 */
	public GetTaskDataCommand(String taskId) {
		super("bpm/v1/tasks", RestHttpRequestMethod.GET, BpmnTaskContainerParcelable.class, "");
		mPathParams.add(taskId);
	}

	@Override
	protected boolean handleResultInUI() {
		// The dialog looks up RETAINED_FRAGMENT_MAIN in its own fragment manager, so it is shown in
		// the activity's manager, which holds that fragment.
		if (mResultParcelable != null && !mContext.isFinishing()) {
			BpmnMessageDialogFragment.newInstance(mResultParcelable)
					.show(mContext.getSupportFragmentManager(), BPMN_MESSAGE_DIALOG);
		}
		return super.handleResultInUI();
	}

	@Override
	public boolean executeOfflineRequest() {
		// Process tasks are only held by the server.
		return false;
	}
}
