/*
 * Flips the task adapter's sort direction on each execute by passing the negation of its
 * mAscSorting flag to sortItems. It works offline and drops its references in dispose.
 */
package de.velnerex.crm.core.level.action;

import android.widget.RelativeLayout;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.module.bpm.TaskListAdapter;
import de.velnerex.crm.module.bpm.TaskListLevelFragment;

/**
 * Reverses the date order of the task list: each tap switches between oldest and newest first.
 */
public class SortTaskListAction implements IButtonAction {

    private TaskListLevelFragment mLevel;
    private TaskListAdapter mAdapter;
    private RelativeLayout mFabContainer;

    public SortTaskListAction(TaskListLevelFragment level, TaskListAdapter adapter, RelativeLayout fabContainer) {
        mLevel = level;
        mAdapter = adapter;
        mFabContainer = fabContainer;
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_clock;
    }

    @Override
    public int getStringRes() {
        return R.string.SortTaskListAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return true;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // Once dispose has cleared the adapter, a tap does nothing instead of failing.
        if (mAdapter != null) {
            // The direction is read from the adapter each time, so the adapter alone holds the
            // sort state; true becomes false and the next tap turns it back.
            mAdapter.sortItems(!mAdapter.mAscSorting);
        }
    }

    @Override
    public void dispose() {
        // Drops the level, adapter and view references so the action keeps none of them alive.
        mLevel = null;
        mAdapter = null;
        mFabContainer = null;
    }
}
