/*
 * Drives the contextual action bar for multi-selection in a list fragment. Creation hides the
 * floating button container, turns on adapter check marks, saves the status bar color and installs
 * a white title view on a primary-colored background. Each prepare clears the menu and asks the
 * fragment's action resolver strategy to refill it, keeping the returned map from menu item id to
 * action. A click runs the matching action against the retained fragment and finishes the mode,
 * and destroy undoes the setup: it disposes every action and drops the fragment's reference to the
 * mode.
 */
package de.velnerex.crm.module.view;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.action.AbstractEntryAction;

import java.util.Map;

public class DefaultActionModeCallback implements ActionMode.Callback {

    private AbstractListLevelFragment mAbstractListLevelFragment;
    /**
     * Menu item id to action, rebuilt on every prepare and nulled on destroy.
     */
    private Map<Integer, AbstractEntryAction> mapEntryActions;
    private DefaultSelectableListAdapter mAdapter;
    /**
     * Status bar color saved at creation so destroy can put it back.
     */
    private int mStatusBarColor;

    public DefaultActionModeCallback(AbstractListLevelFragment pAbstractListLevelFragment, DefaultSelectableListAdapter pAdapter){
        mAbstractListLevelFragment = pAbstractListLevelFragment;
        mAdapter = pAdapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Without a strategy, nothing is changed, but the mode is still created with an empty
        // menu.
        if(mAbstractListLevelFragment.actionResolverStrategy != null) {
            View view = mAbstractListLevelFragment.getView();
            FabHandler.onHide(view.findViewById(R.id.fab_container));
           mAdapter.setCheckMarks(true);
            // This read must come before the recolor a few lines below, or the value saved would
            // already be the action-mode color.
            mStatusBarColor = mAbstractListLevelFragment.getRetainedVO().mCursorMainFragment.getActivity().getWindow().getStatusBarColor();
            TextView tv = new TextView(mAbstractListLevelFragment.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
            tv.setTextSize(18);
            tv.setTextColor(ContextCompat.getColor(mAbstractListLevelFragment.getContext(), R.color.white));
            mode.setCustomView(tv);

            mode.getCustomView().setBackgroundColor(ContextCompat.getColor(mAbstractListLevelFragment.getContext(), R.color.colorPrimary));
            mAbstractListLevelFragment.getRetainedVO().mCursorMainFragment.getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(mAbstractListLevelFragment.getContext(), R.color.colorPrimaryDark));
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if(mAbstractListLevelFragment.actionResolverStrategy != null){
            // The menu is cleared on every prepare, so repeated invalidation does not stack
            // duplicate items.
            menu.clear();
            if(mapEntryActions != null){
                mapEntryActions.clear();
            }
            mapEntryActions = mAbstractListLevelFragment.actionResolverStrategy.initCABs(mAbstractListLevelFragment, menu);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Ids outside the map return false, so the click is left to other handlers.
        if(mapEntryActions != null && mapEntryActions.containsKey(item.getItemId())) {
            RetainedFragment retainedFragment = mAbstractListLevelFragment.getRetainedVO().mRetainedFragment;
            mapEntryActions.get(item.getItemId()).execute(retainedFragment);
            mode.finish(); // Action picked, so close the CAB
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        View view = mAbstractListLevelFragment.getView();
        // The fragment's view can already be null when the mode ends during teardown.
        if(view != null) {
            FabHandler.onShow(view.findViewById(R.id.fab_container));
        }
        // Same condition as the save in onCreateActionMode; without it, a never-saved color of 0
        // would be written to the status bar.
        if(mAbstractListLevelFragment.actionResolverStrategy != null) {
            mAbstractListLevelFragment.getRetainedVO().mCursorMainFragment.getActivity().getWindow().setStatusBarColor(mStatusBarColor);
        }
        if(mAdapter != null) {
            mAdapter.setCheckMarks(false);
            mAdapter.clearSelections();
        }
        // Each action is disposed before the map is dropped, so a late click finds no map and does
        // nothing.
        if(mapEntryActions != null) {
            for(Map.Entry<Integer, AbstractEntryAction> entry : mapEntryActions.entrySet()) {
                AbstractEntryAction action = entry.getValue();
                if(action != null){
                    action.dispose();
                }
            }
            mapEntryActions.clear();
            mapEntryActions = null;
        }
        mAbstractListLevelFragment.mLongTouchActionMode = null;

    }

}
