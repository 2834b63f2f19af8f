package de.velnerex.crm.module.search;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.module.bpm.CommandSearchLevelFragment;
import de.velnerex.crm.module.entity.command.DeleteWspFromDataBaseCommand;
import de.velnerex.crm.module.resolver.EntityFavoritesWorkSpaceResolver;
import de.velnerex.crm.module.resolver.ExtendedSearchWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;

import java.util.ArrayList;

/**
 * The searches of an entity cockpit, shown beside the result list opened from it. Tapping another
 * search shows its results in that list; the rows keep the cockpit's order: the basic search
 * (which opens the command search), the favourites, then the saved searches.
 */
public class DependentEntitySearchLevelFragment extends AbstractContextListLevelFragment<SearchParcelable> {

    @Override
    protected int handleItemClicked(RecyclerView recyclerView, int position, View view) {
        if (!(getParentFragment() instanceof WorkSpaceListLevelFragment)) {
            return mSelectedPos;
        }
        String entityName = getArguments().getString("entityName");
        int index = super.handleItemClicked(recyclerView, position, view);

        // The basic search row opens the command search, as in the cockpit.
        if (index == 0) {
            ArrayList<String> searchEntity = new ArrayList<>();
            searchEntity.add(entityName);
            getRetainedVO().mCursorMainFragment.openLevelInBottomSheet(CommandSearchLevelFragment.newInstance(searchEntity), "CommandSearchFragment");
            return mSelectedPos;
        }
        mSelectedPos = index;
        markListRowSelected(position);

        final WorkSpaceListLevelFragment wspLevelFragment = (WorkSpaceListLevelFragment) getParentFragment();
        final SearchParcelable search = mListContentParcelables.get(mSelectedPos);
        WorkSpaceResolverParcelable resolver = index == 1 ? new EntityFavoritesWorkSpaceResolver(entityName)
                : new ExtendedSearchWorkSpaceResolverParcelable(search, false);
        resolver.mFragmentTag = wspLevelFragment.getTag();

        // The list's current workspace is dropped before the new search fills it.
        if (wspLevelFragment.getWorkSpace() != null) {
            executeCommand(new DeleteWspFromDataBaseCommand(wspLevelFragment.getWorkSpace()));
        }
        wspLevelFragment.mWorkSpaceTableModel.displayName = search.getDisplay();
        wspLevelFragment.mWorkSpaceTableModel.selectedIndex = mSelectedPos;
        wspLevelFragment.mWorkSpaceTableModel.mContextWorkSpaceResolver = resolver;
        wspLevelFragment.resolveWorkSpace(resolver, true);
        return mSelectedPos;
    }
}
