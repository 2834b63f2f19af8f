/*
 * Three lists run in parallel by entry index: ids, names and drawable ids. A fourth list holds the
 * checked ids. The grid's positions are not entry indexes: visiblePositions maps each grid
 * position to an index in the full list, and the entries shown depend on the show-all flag. A tap
 * toggles the id shown in that cell and passes the ordered selection to handleGridEntryClicked,
 * which subclasses may override.
 */
package de.velnerex.crm.module.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.velnerex.crm.R;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of entries (the entities of the command search) that the user checks and unchecks with a
 * tap. Collapsed, the grid shows only the checked entries; showAll(true) shows every entry. In an
 * entity search the selection is fixed.
 */
public class GridViewSelectableEntriesAdapter extends BaseAdapter {

    /**
     * Names and drawable ids are read with the same index and may be shorter than the ids; getView
     * then shows the id as text and no image.
     */
    private final List<String> mIds;
    private final List<String> mNames;
    private final List<String> mDrawableIds;
    /**
     * Checked ids in the order they were tapped; getSelectedItems puts them back into entry order.
     */
    private final ArrayList<String> mSelectedIds;
    private final Context mContext;
    private final boolean mFixedSelection;
    /**
     * Starts false, so a new grid shows only the checked entries.
     */
    private boolean mShowAll = false;

    public GridViewSelectableEntriesAdapter(List<String> ids, List<String> selectedIds, List<String> names,
                                            List<String> drawableIds, Context context, boolean fixedSelection) {
        mIds = ids;
        mNames = names;
        mDrawableIds = drawableIds;
        mSelectedIds = new ArrayList<>();
        // Ids that are not among the entries are dropped, so getCheckedSize counts only known
        // entries.
        if (selectedIds != null) {
            for (String id : selectedIds) {
                if (ids.contains(id)) {
                    mSelectedIds.add(id);
                }
            }
        }
        mContext = context;
        mFixedSelection = fixedSelection;
    }

    public void showAll(boolean showAll) {
        // Only sets the flag; the grid changes once notifyDataSetChanged is called.
        mShowAll = showAll;
    }

    public int getCheckedSize() {
        return mSelectedIds.size();
    }

    /**
     * The checked ids, in the order of the entries.
     */
    public ArrayList<String> getSelectedItems() {
        ArrayList<String> selected = new ArrayList<>();
        // Walking mIds gives entry order. With entries A, B, C, tapping B and then A returns [A,
        // B].
        for (String id : mIds) {
            if (mSelectedIds.contains(id)) {
                selected.add(id);
            }
        }
        return selected;
    }

    /**
     * Called after a tap changed the checked entries.
     */
    protected void handleGridEntryClicked(List<String> selectedIDs) {
        // Refreshes the grid so the check marks and, when collapsed, the set of shown entries
        // follow the tap; an override has to keep this refresh.
        notifyDataSetChanged();
    }

    /**
     * Rebuilt on every call. With ids [a, b, c], only c checked and mShowAll false, it returns
     * [2], so grid position 0 shows c.
     */
    private List<Integer> visiblePositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < mIds.size(); i++) {
            if (mShowAll || mSelectedIds.contains(mIds.get(i))) {
                positions.add(i);
            }
        }
        return positions;
    }

    @Override
    public int getCount() {
        return visiblePositions().size();
    }

    @Override
    public String getItem(int position) {
        return mIds.get(visiblePositions().get(position));
    }

    @Override
    public long getItemId(int position) {
        // The index in the full list, so an entry keeps its item id whether the grid is collapsed
        // or expanded.
        return visiblePositions().get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.grid_item_selectable_entry, parent, false);
        int index = visiblePositions().get(position);
        final String id = mIds.get(index);
        boolean checked = mSelectedIds.contains(id);

        ((ImageView) view.findViewById(R.id.imageView_grid_entry)).setImageDrawable(
                index < mDrawableIds.size() ? Utilities.resolveDrawable(mContext, mDrawableIds.get(index)) : null);
        ((TextView) view.findViewById(R.id.textView_grid_entry)).setText(index < mNames.size() ? mNames.get(index) : id);
        view.findViewById(R.id.imageView_grid_entry_checked).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        view.setActivated(checked);

        // The listener is set again on each bind, so a recycled cell always toggles the id it now
        // shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFixedSelection) {
                    return;
                }
                // remove returns false when the id was not checked; the id is then added, so one
                // tap toggles it.
                if (!mSelectedIds.remove(id)) {
                    mSelectedIds.add(id);
                }
                // When collapsed, an unchecked entry leaves the grid on the refresh that follows.
                handleGridEntryClicked(getSelectedItems());
            }
        });
        return view;
    }
}
