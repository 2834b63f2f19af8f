package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.TaskType;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.List;

/**
 * Resolves the actions of one task type. The first resolved action is the one a row tap, a
 * notification tap or an auto-opened task runs.
 */
public class TaskListActionLogicController {

    private final TaskType mTaskType;

    public TaskListActionLogicController(TaskType taskType) {
        mTaskType = taskType;
    }

    /**
     * All actions of the type, without a delegate. The caller hands the tasks to the action
     * through TaskListAction.setSelectedEntries.
     */
    public List<AbstractEntryAction> resolveActions() {
        return mTaskType.resolveActions(null, false);
    }

    /**
     * The actions of a task tapped in the delegate's list. A tap selects no row, so these are all
     * actions of the type, as for one selected entry; the caller hands the tapped task to the
     * action through TaskListAction.setSelectedEntries.
     */
    public List<AbstractEntryAction> resolveActions(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        return resolveActions();
    }

    /**
     * The actions offered for the delegate's current selection; isTypeMode is set when all
     * selected tasks share one type.
     */
    public List<AbstractEntryAction> resolveActions(EntryActionDelegate<TaskListItemParcelable> actionDelegate, boolean isTypeMode) {
        return mTaskType.resolveActions(actionDelegate, isTypeMode);
    }
}
