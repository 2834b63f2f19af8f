/*
 * Lists the saved searches stored for one entity type, headed by two fixed entries: a basic search
 * at index 0 and the entity's favorites at index 1. On first creation, onCreateView sets the
 * title, hides the filter bar and issues a database read filtered by entity name and tagged with
 * this fragment's tag. The result arrives through update(), which only runs while the fragment is
 * registered with DefaultObservable between resume and pause. It sorts the rows, prepends the
 * fixed entries and fills the list. handleItemClicked then maps each index either to a
 * bottom-sheet command search or to a new workspace level.
 */
package de.velnerex.crm.module.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.CreateNewEntryAction;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.strategy.AbstractEntryActionStrategy;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;
import de.velnerex.crm.core.persistence.command.ReadFromDataBaseCommand;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.bpm.CommandSearchLevelFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.resolver.EntityFavoritesWorkSpaceResolver;
import de.velnerex.crm.module.resolver.ExtendedSearchWorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.DataBaseResultParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;
import de.velnerex.crm.module.view.DefaultSelectableListAdapter;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class EntitySearchLevelFragment extends AbstractListLevelFragment<SearchParcelable> implements Observer {
    private List<IButtonAction> mFabActions;

    /**
     * Keeps only strings in the arguments: the entity id under "entityName", which later methods
     * resolve back to metadata, and the tag index converted with String.valueOf.
     */
    public static EntitySearchLevelFragment newInstance(EntityMetaDataParcelable entity, String displayName, int fragmentTagIndex) {
        final Bundle args = new Bundle();
        args.putString("displayName", displayName);
        args.putString("entityName", entity.id);
        args.putString("fragmentTag", String.valueOf(fragmentTagIndex));
        EntitySearchLevelFragment fragment = new EntitySearchLevelFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // If the superclass produced no view there is nothing to set up, so the title, query and
        // actions are all skipped.
        if (null == view) {
            return null;
        }
        TextView tvTitle = view.findViewById(R.id.tv_title_list);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.entityCockpitView_title, getArguments().getString("displayName")));

        // The filter container is optional in the layout; when present it is hidden and the list's
        // padding is zeroed so no gap is left where it was.
        View entityCockpitSearchFilterContainer = view.findViewById(R.id.listView_filter_container);
        if(null != entityCockpitSearchFilterContainer) {
            mRecyclerView.setPadding(0,0,0,0);
            entityCockpitSearchFilterContainer.setVisibility(View.GONE);
        }

        EntityMetaDataParcelable entityMetaData = EntityMetaDataLogicController.resolveEntityMetaData(getRetainedVO().mRetainedFragment, getArguments().getString("entityName"));
        // With saved state no new read is issued. The condition matches the ENTITYNAME column
        // against the entity id, and getTag() is passed so that update() can recognise this read's
        // result among all results broadcast to observers.
        if(null == savedInstanceState) {
            if(null != entityMetaData) {
                Condition condition = new Condition("ENTITYNAME", entityMetaData.id);
                executeCommand(new ReadFromDataBaseCommand(SearchParcelable.class, new Predicate(condition), getTag()));
            }
        }
        // Pull-to-refresh is turned off, so the list only changes through the read issued above.
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setEnabled(false);
        }

        initFabActions(view);
        return view;
    }

    @Override
    protected void resolveActionStrategy(View view) {
        // The strategy offers at most one floating action, creating a new entry of this entity. It
        // is added only when the metadata resolves and the entity is creatable, and, when offline,
        // only if the action reports itself available offline.
        actionResolverStrategy = new AbstractEntryActionStrategy() {
            @Override
            protected List<IButtonAction> resolveListLevelFragmentFABs(boolean isOffline) {
                List<IButtonAction> existingFabActions = new ArrayList<>();
                EntityMetaDataParcelable entityMetaData = EntityMetaDataLogicController.resolveEntityMetaData(getRetainedVO().mRetainedFragment, getArguments().getString("entityName"));
                if (null != entityMetaData && EntityMetaDataLogicController.isCreatable(entityMetaData.id)) {
                    CreateNewEntryAction createNewEntryAction = new CreateNewEntryAction(EntitySearchLevelFragment.this, entityMetaData.id);
                    if (!isOffline || createNewEntryAction.isAvailableOffline()) {
                        existingFabActions.add(createNewEntryAction);
                    }
                }
                return existingFabActions;
            }
        };
    }

    @Override
    protected void onPauseFragment() {
        super.onPauseFragment();
        // Observer registration follows pause and resume, so results that arrive while the
        // fragment is paused are not applied to its list.
        DefaultObservable.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResumeFragment() {
        super.onResumeFragment();
        DefaultObservable.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        // Removed again here in case destruction comes without a pause; java.util.Observable
        // ignores removal of an observer it does not hold.
        DefaultObservable.getInstance().deleteObserver(this);
        super.onDestroy();
        if(null != mFabActions) {
            for (IButtonAction action : mFabActions) {
                action.dispose();
            }
            mFabActions.clear();
            mFabActions = null;
        }
    }


    @Override
    public String getDisplayName(Context context) {
        return context.getString(R.string.entityCockpitView_title, getArguments().getString("displayName"));
    }

    @Override
    public Drawable getLevelIcon(Context context) {
        // The icon is looked up from the raw entity name argument, not from resolved metadata.
        return Utilities.resolveDrawable(context, getArguments().getString("entityName"));
    }

    @Override
    public Drawable getExtendedLevelIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.ic_cockpit);
    }

    @Override
    public LevelType getLevelType() {
        return LevelType.ENTITY_COCKPIT;
    }

    @Override
    protected int handleItemClicked(RecyclerView parent, int position, View view) {
        // Indices 0 and 1 are the fixed entries prepended in update(), so the meaning of a click
        // depends on that order. Before branching, the adapter's whole list is persisted under
        // this fragment's tag joined by "_" with the dependent fragment's class name, and a
        // workspace model is filled; for index 0 its drawable comes from this fragment's entity
        // name rather than from the clicked entry.
        RetainedVO retainedVO = getRetainedVO();
        DefaultSelectableListAdapter adapter = (DefaultSelectableListAdapter) parent.getAdapter();
        SearchParcelable selectedSearchEntity = (SearchParcelable) adapter.getItem(position);
        WorkSpaceTableModelParcelable workTableModel = new WorkSpaceTableModelParcelable();
        DependentContextListParcelable context = new DependentContextListParcelable();
        context.contextFragmentName = DependentEntitySearchLevelFragment.class.getCanonicalName();
        context.contextCallerFragmentTag = getTag();
        AbstractLevelFragment.persistLocalContent(this, getTag() + "_" + context.contextFragmentName, adapter.getItems()); // speichere Liste vom Parent
        workTableModel.context = context;
        workTableModel.drawableId = position == 0 ? getEntityName() : selectedSearchEntity.getEntityName();
        workTableModel.displayName = selectedSearchEntity.getDisplay();
        workTableModel.selectedIndex = position;
        // Post-increments the shared tag counter on the main fragment, so each opened level gets
        // its own tag; for example a counter of 5 gives tag "5" and leaves 6.
        workTableModel.fragmentTag = String.valueOf(retainedVO.mCursorMainFragment.mFragmentTagIndex++);
        workTableModel.entity = getArguments().getString("entityName");
        // Index 0 opens a command search for just this entity in a bottom sheet and returns
        // without recording a selection. Index 1 gets a favorites resolver for the entity, and any
        // higher index gets an extended-search resolver built from the clicked search.
        if(position == 0) {
            ArrayList<String> searchEntity = new ArrayList<>();
            searchEntity.add(getEntityName());
            CommandSearchLevelFragment commandSearchLevelFragment = CommandSearchLevelFragment.newInstance(searchEntity);
            getRetainedVO().mCursorMainFragment.openLevelInBottomSheet(commandSearchLevelFragment, "CommandSearchFragment");
            return position;
        } else {
            // add the entries to the parcel that is used to resolve the according entries and show them in the workspace table model
            workTableModel.mContextWorkSpaceResolver = position == 1 ? new EntityFavoritesWorkSpaceResolver(getEntityName()) : new ExtendedSearchWorkSpaceResolverParcelable(selectedSearchEntity,false);
        }

        // The workspace level opens in the level container, and only after that is the clicked
        // index stored as the selection.
        OpenEntityLevelCommand openChannelWorkSpaceLevelCommand = new OpenEntityLevelCommand(WorkSpaceListLevelFragment.newInstance(workTableModel), retainedVO.mLevelContainerFragment);
        executeCommand(openChannelWorkSpaceLevelCommand);
        mSelectedPos = position;
        return mSelectedPos;
    }


    @Override
    public void update(Observable o, Object arg) {
        // Only database results whose tag equals this fragment's tag are handled; results for
        // other fragments and other argument types pass through to the superclass alone.
        super.update(o, arg);
        if (arg instanceof DataBaseResultParcelable) {
            DataBaseResultParcelable result = (DataBaseResultParcelable) arg;
            if (getTag().equals(result.mFragmentTag)) {
                // Both fixed entries override isAvailableOffline to return true. Their ids derive
                // from the entity id, so an entity id Account gives Account for favorites and
                // AccountSearch for the search entry.
                SearchParcelable favorite = new SearchParcelable()
                {
                    @Override
                    public boolean isAvailableOffline() {
                        return true;
                    }
                };
                favorite.displayName = getString(R.string.entityFavoritesView_title, getArguments().getString("displayName"));
                favorite.entity = "Favorite";
                favorite.id = getEntityName();
                SearchParcelable entityBasicSearch = new SearchParcelable()
                {
                    @Override
                    public boolean isAvailableOffline() {
                        return true;
                    }
                };
                entityBasicSearch.displayName = getResources().getString(R.string.entitySearchView_search_placeholder, getArguments().getString("displayName"));
                entityBasicSearch.entity = "search";
                entityBasicSearch.id = getEntityName() + "Search";
                // Sorting happens before the fixed entries are inserted, so they stay on top
                // whatever their names; rows "beta" and "Alpha" end as search, favorites, "Alpha",
                // "beta".
                Collections.sort(result.mResult, new Comparator<SearchParcelable>() {
                    @Override
                    public int compare(SearchParcelable lhs, SearchParcelable rhs) {
                        return lhs.getDisplay().compareToIgnoreCase(rhs.getDisplay()); // currently only sort ASC
                    }
                });
                // Insertion order must match handleItemClicked, which treats index 0 as the basic
                // search and index 1 as the favorites.
                result.mResult.add(0, entityBasicSearch);
                result.mResult.add(1, favorite);
                updateListContent(result.mResult, false);
            }
        }
    }

    @Override
    public String getEntityName() {
        // Resolves the metadata on each call and reads its id without a null check, so the entity
        // name argument must resolve to known metadata.
        return EntityMetaDataLogicController.resolveEntityMetaData(getRetainedVO().mRetainedFragment, getArguments().getString("entityName")).id;
    }

    @Override
    protected int getLayoutResourceId() {
        return  R.layout.fragment_level_search;
    }

    @Override
    protected int getListContainerId() {
        return R.id.sliding_content_view_list;
    }

}
