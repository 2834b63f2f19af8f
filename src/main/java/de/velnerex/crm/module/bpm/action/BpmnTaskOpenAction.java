/*
 * Starts a chain of one GetTaskDataCommand for the id of the first selected entry. Any further
 * selected entries are ignored.
 */
package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.command.GetTaskDataCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

/**
 * Loads the process task of the first selected entry and shows it in the BPMN dialog.
 */
public class BpmnTaskOpenAction extends TaskListAction {

    public BpmnTaskOpenAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        super(actionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_open;
    }

    @Override
    public int getStringRes() {
        return R.string.taskListView_action_open;
    }

    @Override
    public void execute(RetainedFragment rf) {
        // A null or empty selection starts no command, while the base execute below still runs.
        if (getSelectedEntries() != null && getSelectedEntries().size() > 0) {
            rf.getCommandLogicController().createCommandChain(rf, new GetTaskDataCommand(getSelectedEntries().get(0).id));
        }

        super.execute(rf);
    }
}
