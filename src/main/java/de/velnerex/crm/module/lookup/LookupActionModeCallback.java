/*
 * Shows a contextual action bar titled with the lookup field's display name, and recolours the
 * status bar while a lookup is open in a detail view. onCreateActionMode saves the window's
 * current status bar colour before it overrides it, and onDestroyActionMode later closes the
 * fragment's suggestion list and restores that saved colour. The restore depends on create having
 * run first. It is skipped once the fragment no longer has a view.
 */
package de.velnerex.crm.module.lookup;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.FieldSplittedLookupView;

public class LookupActionModeCallback implements ActionMode.Callback {
    private final DetailViewLevelFragment mDetailViewLevelFragment;
    /**
     * This is the status bar colour captured in onCreateActionMode and restored in
     * onDestroyActionMode. It stays 0 until create runs.
     */
    private int mStatusBarColor;

    private FieldSplittedLookupView mFieldView;

    public LookupActionModeCallback(DetailViewLevelFragment detailViewLevelFragment, FieldSplittedLookupView fieldView) {
        mDetailViewLevelFragment = detailViewLevelFragment;
        mFieldView = fieldView;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The colour must be read before the override below, or the restore would bring back the
        // primary dark colour instead of the original one.
        mStatusBarColor = mDetailViewLevelFragment.getActivity().getWindow().getStatusBarColor();
        TextView customView = new TextView(mDetailViewLevelFragment.getContext());
        customView.setTextSize(18);
        customView.setText(mDetailViewLevelFragment.getString(R.string.lookupBrowser_title, mFieldView.getAttributeProperties().displayName));
        customView.setTextColor(ContextCompat.getColor(mDetailViewLevelFragment.getContext(), R.color.white));

        mode.setCustomView(customView);
        mDetailViewLevelFragment.getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(mDetailViewLevelFragment.getContext(), R.color.colorPrimaryDark));
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No menu items are added in onCreateActionMode, so there are no clicks to handle.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The cleanup needs a live fragment view. If the fragment's view is already gone, the
        // suggestion list is not closed and the status bar colour is not restored.
        if (mDetailViewLevelFragment.getView() != null) {
            mDetailViewLevelFragment.closeLookupSuggestionList();
            mDetailViewLevelFragment.getActivity().getWindow().setStatusBarColor(mStatusBarColor);
        }
    }
}
