/*
 * Sets up and sizes the entity filter grid of the command search screen. openSearch loads the
 * available entity IDs with the preselected ones first, maps them to display names, installs a
 * selectable-entries adapter on the grid, and wires a toggle label. The label switches between a
 * collapsed grid sized to the checked entries and an expanded grid sized to every entry. Heights
 * are computed in pixels from dp row sizes and the column count, then written straight into the
 * grid's layout params. The expanded flag and last collapsed height live in static fields, so they
 * outlast one screen and are shared by every caller.
 */
package de.velnerex.crm.module.commandsearch;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.bpm.CommandSearchLevelFragment;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.module.view.GridViewSelectableEntriesAdapter;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CommandViewController
{
    /**
     * Last collapsed height in pixels from calculateRowHeight; openSearch relies on it being
     * refreshed just before it collapses the grid.
     */
    public static int mRowHeight;
    /**
     * Whether the grid shows all entries; it survives across openSearch calls, so a reopened
     * screen returns in the same state.
     */
    public static boolean mIsMoreViewExpanded;

    public static void openSearch(final ArrayList<String> selectedEntityIDs, final CommandSearchLevelFragment searchLevelFragment)
    {

        final boolean isEntitySearch = searchLevelFragment.mIsEntitySearch;
        final List<String>               entities;
        final List<String>               entityNames              = new ArrayList<>();
        final ArrayList<EntityMetaDataParcelable> entityMetaDataParcelables;

        // Entity IDs and metadata are both read inside one database transaction, which is closed
        // before any view work starts.
        final SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();
        entities                  = sortEntities(EntityMetaDataLogicController.availableEntities(null), selectedEntityIDs);
        final RetainedFragment           retainedMainFragment     = (RetainedFragment) searchLevelFragment.getActivity().getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");
        entityMetaDataParcelables = EntityMetaDataLogicController.resolveEntityMetaDatas(retainedMainFragment);
        DatabaseManager.getInstance().closeTransaction(db);

        // Names follow the order of the sorted IDs; the two lists stay index-aligned only while
        // each ID matches exactly one metadata entry.
        for (String entityID : entities)
        {
            for (EntityMetaDataParcelable entityMetaDataParcelable : entityMetaDataParcelables)
            {
                if (entityMetaDataParcelable.id.equals(entityID))                    
                {
                    entityNames.add(entityMetaDataParcelable.displayName);
                }
            }
        }

        // Each click can change the checked count, so a collapsed grid has its height recomputed
        // to keep fitting the selection, while an expanded grid already fits all entries.
        searchLevelFragment.mCommandSearchEntitiesAdapter = new GridViewSelectableEntriesAdapter(entities, selectedEntityIDs, entityNames, entities, searchLevelFragment.getContext(), isEntitySearch)
        {
            @Override
            protected void handleGridEntryClicked(List<String> selectedIDs)
            {
                super.handleGridEntryClicked(selectedIDs);

                if (!CommandViewController.mIsMoreViewExpanded)
                {
                    final GridView gridView  = (GridView) searchLevelFragment.getView().findViewById(R.id.command_entities_grid);
                    final TextView moreView  = (TextView) searchLevelFragment.getView().findViewById(R.id.command_entities_more);

                    CommandViewController.collapseMoreView(moreView, gridView, CommandViewController.calculateRowHeight(gridView, moreView));
                }
            }
        };
        final GridView gridView = (GridView) searchLevelFragment.getView().findViewById(R.id.command_entities_grid);
        gridView.setAdapter(searchLevelFragment.mCommandSearchEntitiesAdapter);

        final TextView moreView = (TextView) searchLevelFragment.getView().findViewById(R.id.command_entities_more);
        // Called for its side effect of storing mRowHeight, which the collapsed branch below
        // reads; without it that branch would apply a stale height.
        calculateRowHeight(gridView, moreView);

        if (!CommandViewController.mIsMoreViewExpanded)
        {
            handleMoreEntitiesViewState(moreView, gridView, mRowHeight, R.string.COMMANDView_selectedEntities_more);
        }
        else
        {
            expandMoreView(moreView, entities.size(), gridView, searchLevelFragment);
        }

        // INVISIBLE rather than GONE keeps the label's space in the layout during an entity
        // search.
        moreView.setVisibility(isEntitySearch ? View.INVISIBLE : View.VISIBLE);
        moreView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The label text is the toggle state: the "more" text means collapsed, so a click
                // expands; any other text means expanded, so a click hides the extra entries and
                // collapses.
                if (moreView.getText().equals(searchLevelFragment.getString(R.string.COMMANDView_selectedEntities_more)))
                {
                    expandMoreView(moreView, entities.size(), gridView, searchLevelFragment);
                }
                else
                {
                    searchLevelFragment.mCommandSearchEntitiesAdapter.showAll(false);
                    searchLevelFragment.mCommandSearchEntitiesAdapter.notifyDataSetChanged();

                    gridView.invalidateViews();
                    collapseMoreView(moreView, gridView, calculateRowHeight(gridView, moreView));
                }
            }
        });
    }

    private static int calculateRowHeight(GridView gridView, TextView moreView)
    {
        final float columnNum;
        int         rowHeight;

        columnNum = getColumnNum(gridView);
        GridViewSelectableEntriesAdapter adapter    = (GridViewSelectableEntriesAdapter) gridView.getAdapter();
        float                            checkSize  = adapter.getCheckedSize();
        // Rows needed for the checked entries, never fewer than one. With 4 columns and 7 checked,
        // 7/4 = 1.75 rounds up to 2 rows, giving 120dp; with 0 to 4 checked it stays at 1 row,
        // 60dp.
        int                              rowCount   = (checkSize > columnNum) ? (int) Math.ceil(checkSize / columnNum) : 1;
        rowHeight                                   = Utilities.dp2px(moreView.getContext(), 60) * rowCount;
        mRowHeight = rowHeight;

        return rowHeight;
    }

    /**
     * Returns the grid's column count or an estimate from screen width; the estimate divides
     * integers, so a 1080px width and a 200px item give 5, not 5.4.
     */
    private static float getColumnNum(GridView gridView)
    {
        float columnNum;

        columnNum = gridView.getNumColumns();
        // the number of columns is unknown (-1) before layout, so estimate it from the screen width
        columnNum = (columnNum == -1) ? gridView.getResources().getDisplayMetrics().widthPixels / gridView.getResources().getDimensionPixelSize(R.dimen.command_search_item_size) : columnNum;

        return columnNum;
    }

    /**
     * Clears the expanded flag before resizing, so later grid clicks keep resizing the collapsed
     * grid to the checked entries.
     */
    public static void collapseMoreView(final TextView moreView, final View gridView, final int rowHeight)
    {
        mIsMoreViewExpanded = false;
        handleMoreEntitiesViewState(moreView, gridView, rowHeight, R.string.COMMANDView_selectedEntities_more);
    }

    /**
     * Shows every entry and sizes the grid to hold them all at 62dp per row: 10 entities in 4
     * columns is 2.5, rounded up to 3 rows, so 186dp.
     */
    private static void expandMoreView(final TextView moreView, final int entitySize, final GridView gridView, final CommandSearchLevelFragment searchLevelFragment)
    {
        searchLevelFragment.mCommandSearchEntitiesAdapter.showAll(true);
        gridView.invalidateViews();

        mIsMoreViewExpanded = true;

        final float columnNum;
        final float rowCount;
        final int   fixedRowHeight;
        final int          rowHeight;

        columnNum      = getColumnNum(gridView);
        rowCount       = (float) entitySize / columnNum;
        fixedRowHeight = Utilities.dp2px(moreView.getContext(), 62);

        rowHeight = (int) Math.ceil(rowCount) * fixedRowHeight;
        handleMoreEntitiesViewState(moreView, gridView, rowHeight, R.string.COMMANDView_selectedEntities_less);
    }

    private static void handleMoreEntitiesViewState(final TextView moreView, final View gridView, final int rowHeight, final int textResourceId)
    {
        final ViewGroup.LayoutParams gridViewLayoutParams;

        gridViewLayoutParams = gridView.getLayoutParams();
        // The height is fixed in pixels, so the grid stops sizing itself from its content.
        gridViewLayoutParams.height = rowHeight;
        gridView.setLayoutParams(gridViewLayoutParams);
        // The label text doubles as the state the click handler in openSearch reads.
        moreView.setText(moreView.getContext().getString(textResourceId));
    }

    /**
     * Stable partition: preselected IDs move to the front and each group keeps its original order.
     * The given list is cleared, refilled in place and returned, so [A, B, C] with C preselected
     * becomes [C, A, B] in the caller's list as well.
     */
    public static List<String> sortEntities(final List<String> entities, final List<String> preTickedEntityIDs)
    {

        final List<String> preTickedEntities = new ArrayList<>();
        final List<String> notPreTickedEntities = new ArrayList<>();

        for (String entity : entities)
        {
            if (preTickedEntityIDs.contains(entity))
            {
                preTickedEntities.add(entity);
            }
            else
            {
                notPreTickedEntities.add(entity);
            }
        }

        entities.clear();

        entities.addAll(preTickedEntities);
        entities.addAll(notPreTickedEntities);

        return entities;
    }
}
