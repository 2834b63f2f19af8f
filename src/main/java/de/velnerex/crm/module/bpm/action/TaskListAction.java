/*
 * Base for task-list actions. By default it has no icon or label resource, is unavailable offline
 * and supports no multi-selection. Its execute closes the action mode of the fragment tagged
 * TaskListFragment; MakeCtiCallTaskAction does its own work first and then calls it.
 */
package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.TaskListLevelFragment;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.util.List;

public class TaskListAction extends AbstractEntryAction<TaskListItemParcelable> {
    public TaskListAction(EntryActionDelegate<TaskListItemParcelable> actionHolder) {
        super(actionHolder);
    }

    @Override
    public int getDrawableRes() {
        return 0;
    }

    @Override
    public int getStringRes() {
        return 0;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    /**
     * Read by TaskType.addAction; returning true keeps the action when zero or several entries are
     * selected.
     */
    public boolean hasMultiSelectionMode() {
        return false;
    }

    /**
     * Same as above, but it counts only when actions are resolved in type mode.
     */
    public boolean hasInTypeMultiSelectionMode() {
        return false;
    }

    @Override
    public void execute(final RetainedFragment rf) {
        // The lookup happens only for a CursorMainFragment target, and the fragment registered
        // under that tag must be a TaskListLevelFragment for the cast to hold.
        if (rf.getTargetFragment() instanceof CursorMainFragment) {
            CursorMainFragment mainActivityFragment = (CursorMainFragment) rf.getTargetFragment();
            TaskListLevelFragment taskListLevelFragment = (TaskListLevelFragment) mainActivityFragment.getActivity()
                    .getSupportFragmentManager().findFragmentByTag("TaskListFragment");

            if (taskListLevelFragment != null) {
                taskListLevelFragment.finishActionMode();
            }
        }
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setSelectedEntries(List<TaskListItemParcelable> selectedEntries) {
        mSelectedEntries = selectedEntries;
    }
}
