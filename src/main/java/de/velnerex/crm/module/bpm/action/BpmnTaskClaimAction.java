/*
 * Turns the selected task list entries into one ClaimTaskDataCommand each and runs them all in a
 * single command chain. Each claim, once its result is handled in the UI, asks TaskListObservable
 * for a fresh task list.
 */
package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.command.ClaimTaskDataCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.ArrayList;

/**
 * Claims each selected candidate task for the user, in one chain.
 */
public class BpmnTaskClaimAction extends TaskListAction {

    public BpmnTaskClaimAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        super(actionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_ok;
    }

    @Override
    public int getStringRes() {
        return R.string.taskList_claim_process;
    }

    @Override
    public boolean hasInTypeMultiSelectionMode() {
        // Returning true flags the action for multi-selection among tasks of one type.
        return true;
    }

    @Override
    public void execute(RetainedFragment rf) {
        ArrayList<ClaimTaskDataCommand> commands = new ArrayList<>();
        // Commands follow the selection order: three selected tasks give three claim commands in
        // that order.
        for (TaskListItemParcelable task : getSelectedEntries()) {
            commands.add(new ClaimTaskDataCommand(task.id));
        }
        // With nothing selected, no chain is started, but the base execute below still runs.
        if (commands.size() > 0) {
            rf.getCommandLogicController().createCommandChain(rf, commands);
        }

        super.execute(rf);
    }
}
