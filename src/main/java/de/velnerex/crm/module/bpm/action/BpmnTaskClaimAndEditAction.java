/*
 * Claims the first selected task and then loads it. ClaimTaskDataCommand and GetTaskDataCommand
 * for the same id are chained in that order, so the task is loaded only after the claim.
 */
package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.command.ClaimTaskDataCommand;
import de.velnerex.crm.module.bpm.command.GetTaskDataCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

/**
 * Claims the first selected candidate task and then opens it in the BPMN dialog, as the dialog's
 * own edit button does.
 */
public class BpmnTaskClaimAndEditAction extends TaskListAction {

    public BpmnTaskClaimAndEditAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        super(actionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_step_edit;
    }

    @Override
    public int getStringRes() {
        return R.string.taskList_edit_process;
    }

    @Override
    public void execute(RetainedFragment rf) {
        // Only the first selected entry is used. A null or empty selection skips both commands.
        if (getSelectedEntries() != null && getSelectedEntries().size() > 0) {
            String id = getSelectedEntries().get(0).id;
            rf.getCommandLogicController().createCommandChain(rf, new ClaimTaskDataCommand(id), new GetTaskDataCommand(id));
        }

        // The base execute runs in every case, after any chain has been started.
        super.execute(rf);
    }
}
