/*
 * Shows the browse history as a static list level with a fixed title. Once the view exists, and
 * again on every refresh, it chains a LoadBrowseHistoryPksCommand on the retained fragment through
 * CommandLogicController. handleUpdate drops rows whose entity is not among the available
 * entities. When it drops any, it appends one placeholder row with entity "missingEntries" and
 * then passes the list to the superclass. openWorkSpaceAt ignores the placeholder. For any other
 * row it finds that row's pk in the entity's history pks and opens a list level container at that
 * position.
 */
package de.velnerex.crm.module.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.browseHistory.BrowseHistoryLogicController;
import de.velnerex.crm.module.browseHistory.command.LoadBrowseHistoryPksCommand;
import de.velnerex.crm.module.entity.command.OpenWorkSpaceListLevelContainerCommand;
import de.velnerex.crm.module.resolver.BrowseHistoryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.EntityBrowseHistoryWorkSpaceResolver;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

public class BrowseHistoryLevelFragment extends AbstractWorkSpaceLevelFragment implements Observer {

    /**
     * In onDestroy each action is disposed and the list is cleared and set to null; null means
     * there is nothing to dispose.
     */
    private List<IButtonAction> mFabActions;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param fragmentTagId id for resolving fragment tag
     * @return A new instance of fragment BrowseHistoryLevelFragment.
     */
    public static BrowseHistoryLevelFragment newInstance(final int fragmentTagId)
    {
        final Bundle args = new Bundle();
        // The int id is stored as a String under "fragmentTag", so an id of 7 is stored as "7".
        args.putString("fragmentTag", String.valueOf(fragmentTagId));
        final BrowseHistoryLevelFragment fragment = new BrowseHistoryLevelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.fragment_level_static;
    }

    @Override
    protected int getListContainerId()
    {
        return R.id.static_list_container_id;
    }

    @Override
    protected int getListViewId()
    {
        return R.id.listView_static;
    }

    @Override
    protected boolean isMultiActionSupported()
    {
        // Utilities.isReachable is checked on every call, so support for multi-actions follows the
        // activity's current reachability rather than its state at creation.
        return Utilities.isReachable(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The superclass inflates the layout from getLayoutResourceId first, so the static title
        // view can be found in the view it returns.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        //show the static title
        TextView staticTitle = (TextView) v.findViewById(R.id.textView_static_title);
        staticTitle.setVisibility(View.VISIBLE);
        staticTitle.setText(getString(R.string.browseHistory));

        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final AbstractLevelFragment.RetainedVO retainedVO = getRetainedVO();

        // The first load of history pks starts here, once the view exists. onRefreshRunning issues
        // the same command again.
        CommandLogicController.getINSTANCE()
                              .createCommandChain(retainedVO.mRetainedFragment, new LoadBrowseHistoryPksCommand(false));
    }

    @Override
    public void onRefreshRunning()
    {
        final AbstractLevelFragment.RetainedVO retainedVO = getRetainedVO();
        // The reload is queued before super.onRefreshRunning runs.
        CommandLogicController.getINSTANCE()
                              .createCommandChain(retainedVO.mRetainedFragment, new LoadBrowseHistoryPksCommand(false));
        super.onRefreshRunning();
    }

    @Override
    public WorkSpaceResolverParcelable getWorkSpaceResolver()
    {
        // A new resolver is built on each call, and its only setting is this fragment's tag.
        final BrowseHistoryWorkSpaceResolverParcelable workSpaceResolverParcelable = new BrowseHistoryWorkSpaceResolverParcelable();
        workSpaceResolverParcelable.mFragmentTag = getTag();
        return workSpaceResolverParcelable;
    }

    @Override
    protected int handleItemClicked(final RecyclerView rv, final int position, final View itemView)
    {
        super.handleItemClicked(rv, position, itemView);
        // The superclass result is discarded and the selection is reset to 0. So after any click
        // this level reports position 0, whichever row was tapped.
        mSelectedPos = 0;
        return 0;
    }

    @Override
    void handleUpdate(final WorkSpaceParcelable newWorkSpace)
    {
        final AbstractLevelFragment.RetainedVO retainedVO = getRetainedVO();

        final ArrayList<String> availableEntities = EntityMetaDataLogicController.availableEntities(retainedVO.mRetainedFragment);

        boolean missingEntries = false;
        // The loop iterates over a copy so that removing from newWorkSpace.elements inside it does
        // not throw ConcurrentModificationException on the list being walked.
        final ArrayList<AttributeContainerParcelable> elements = new ArrayList<>(newWorkSpace.elements);
        for(final AttributeContainerParcelable attributeContainerParcelable : elements)
        {
            if(!availableEntities.contains(attributeContainerParcelable.entity))
            {
                newWorkSpace.elements.remove(attributeContainerParcelable);
                missingEntries = true;
            }
        }

        // At most one placeholder is added, however many rows were dropped. Five elements with two
        // unavailable entities leave three real rows plus one placeholder.
        if(missingEntries)
        {
            final AttributeContainerParcelable attributeContainerParcelable = new AttributeContainerParcelable();
            attributeContainerParcelable.displayName = getString(R.string.missingEntries_message);
            // openWorkSpaceAt compares against this marker string to recognise the placeholder
            // row.
            attributeContainerParcelable.entity = "missingEntries";
            newWorkSpace.elements.add(attributeContainerParcelable);
        }

        // The superclass receives the filtered list, with the placeholder appended when it
        // applies.
        super.handleUpdate(newWorkSpace);

        //disable counter text view
        final View countView = getView().findViewById(R.id.textView_static_count);
        countView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void openWorkSpaceAt(final WorkSpaceParcelable newWorkSpace, final int selectedPos, final boolean doUpdateRecentVO)
    {
        final AbstractLevelFragment.RetainedVO retainedVO = getRetainedVO();

        // selectedPos must be a valid index into newWorkSpace.elements.
        final AttributeContainerParcelable selectItem = newWorkSpace.elements.get(selectedPos);

        // Tapping the placeholder opens nothing and only resets the selection.
        if(selectItem.entity.equals("missingEntries"))
        {
            mSelectedPos = 0;
            return;
        }

        //get all pks for the entity
        final Iterator<String> iterator = BrowseHistoryLogicController.fetchBrowseHistoryPksForEntity(selectItem.entity)
                                                                      .iterator();

        //find the position of the selected pk
        int index = 0;
        // index counts the pks before the match. For pks [a, b, c] with b selected, index becomes
        // 1. If the pk is absent, every pk is skipped and index ends equal to the list size, 3
        // here; an empty list gives 0.
        while(iterator.hasNext() && !iterator.next().equals(selectItem.pk))
        {
            index++;
        }

        // The same index is passed both as the container's position and inside the
        // EntityBrowseHistoryWorkSpaceResolver, together with the entity and the selected pk. The
        // display name comes from the entity's metadata.
        executeCommand(new OpenWorkSpaceListLevelContainerCommand(selectItem.entity,
                                                                  EntityMetaDataLogicController
                                                                          .resolveEntityMetaData(getRetainedVO().mRetainedFragment,
                                                                                                 selectItem.entity)
                                                                          .displayName,
                                                                  index,
                                                                  true,
                                                                  new EntityBrowseHistoryWorkSpaceResolver(selectItem.entity,
                                                                                                           index,
                                                                                                           selectItem.pk),
                                                                  null,
                                                                  retainedVO.mCursorMainFragment));
    }

    @Override
    public String getDisplayName(final Context context)
    {
        return context.getResources().getString(R.string.browseHistory);
    }

    @Override
    public Drawable getLevelIcon(final Context context)
    {
        return ContextCompat.getDrawable(context, R.drawable.ic_clock);
    }

    @Override
    public LevelType getLevelType()
    {
        // The level type is SINGLETON_BROWSE_HISTORY.
        return LevelType.SINGLETON_BROWSE_HISTORY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The null check covers the case where the list was never assigned, and also makes a
        // second onDestroy call a no-op.
        if(mFabActions != null)
        {
            for(IButtonAction mFabAction : mFabActions)
            {
                mFabAction.dispose();
            }

            mFabActions.clear();
            mFabActions = null;
        }
    }

    @Override
    public boolean beforeClose(final AbstractCommand command)
    {
        // Returns true for every command without inspecting it.
        return true;
    }
}
