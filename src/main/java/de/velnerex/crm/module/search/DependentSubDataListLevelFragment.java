/*
 * Lists the relations of a parent workspace list level together with their dependent counts. It
 * keeps its own SubViewWorkSpaceResolverParcelable copied from the parent, and on recreation
 * restores it from saved state under "resolver". While resumed it observes DefaultObservable. A
 * CountResultParcelable for the caller's fragment tag is written into the matching relation item,
 * and that item is refreshed in the adapter. Clicking a relation executes a
 * DeleteWspFromDataBaseCommand for the parent's workspace, updates the parent's table model, and
 * re-resolves the parent with the chosen relation.
 */
package de.velnerex.crm.module.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.module.entity.command.DeleteWspFromDataBaseCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.resolver.SubViewWorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.CountResultParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;
import de.velnerex.crm.module.view.DefaultSelectableListAdapter;

import java.util.Observable;
import java.util.Observer;

public class DependentSubDataListLevelFragment extends AbstractContextListLevelFragment<RelationMetaDataParcelable> implements Observer
{
    /**
     * This is a separate object from the parent's resolver, so setting mRelation on it in
     * handleItemClicked does not assign that field on the parent's instance.
     */
    private SubViewWorkSpaceResolverParcelable mResolverParcelable;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // On first creation the parent must be a WorkSpaceListLevelFragment whose workspace
        // resolver is a SubViewWorkSpaceResolverParcelable, or the casts throw. The parent's view
        // exists already, its resolver field is set only later in onActivityCreated.
        if(savedInstanceState == null)
        {
            final WorkSpaceListLevelFragment wspListFragment = (WorkSpaceListLevelFragment) getParentFragment();

            /*copy the information from the resolver from the parent*/
            mResolverParcelable = new SubViewWorkSpaceResolverParcelable((SubViewWorkSpaceResolverParcelable) wspListFragment.getWorkSpaceResolver());
        }
        else
        {
            // This reads the key written in onSaveInstanceState, so a recreated fragment keeps the
            // relation chosen before.
            mResolverParcelable = (SubViewWorkSpaceResolverParcelable) savedInstanceState.getParcelable("resolver");
        }

        //hide the filter container
        final View filterContainer = view.findViewById(R.id.listView_filter_container);
        if(filterContainer != null)
        {
            final RecyclerView listView = (RecyclerView) view.findViewById(getListViewId());
            listView.setPadding(0, 0, 0, 0);
            filterContainer.setVisibility(View.GONE);
        }

        //a context TV visible now
        final TextView contextTitle = (TextView) view.findViewById(R.id.tv_title_list);
        contextTitle.setVisibility(View.VISIBLE);
        contextTitle.setText(getString(R.string.dependentWorkSpaceCounts_title));

        return view;
    }

    @Override
    protected void onPauseFragment()
    {
        super.onPauseFragment();

        // Pausing removes the observer and resuming adds it back, so count updates only reach this
        // fragment while it is resumed.
        DefaultObservable.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResumeFragment()
    {
        super.onResumeFragment();

        DefaultObservable.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy()
    {
        /*remove from observable for unloaded fragment*/
        DefaultObservable.getInstance().deleteObserver(this);
        // Both this fragment and the resolver copy are removed from DefaultObservable before
        // super.onDestroy runs.
        DefaultObservable.getInstance().deleteObserver(mResolverParcelable);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("resolver", mResolverParcelable);
    }

    @Override
    protected int handleItemClicked(final RecyclerView rv, final int position, final View itemView)
    {
        // If the parent is some other fragment, nothing happens and the current mSelectedPos is
        // returned unchanged.
        if(getParentFragment() instanceof WorkSpaceListLevelFragment)
        {
            mSelectedPos = super.handleItemClicked(rv, position, itemView);

            markListRowSelected(position);

            final WorkSpaceListLevelFragment wspLevelFragment = (WorkSpaceListLevelFragment) getParentFragment();
            executeCommand(new DeleteWspFromDataBaseCommand(wspLevelFragment.getWorkSpace()));

            // The position returned by the superclass indexes mListContentParcelables, so the two
            // must stay in the same order.
            final RelationMetaDataParcelable relationMetaDataParcelable = mListContentParcelables.get(mSelectedPos);
            wspLevelFragment.mWorkSpaceTableModel.displayName = relationMetaDataParcelable.displayName;
            wspLevelFragment.mWorkSpaceTableModel.selectedIndex = mSelectedPos;

            // The relation is set on the copy before resolving, so the parent resolves the
            // workspace for the clicked relation.
            mResolverParcelable.mRelation = relationMetaDataParcelable;
            wspLevelFragment.resolveWorkSpace(mResolverParcelable, true);
        }

        return mSelectedPos;
    }

    @Override
    public void update(final Observable o, final Object arg)
    {
        super.update(o, arg);

        if(arg instanceof CountResultParcelable)
        {
            final CountResultParcelable result = (CountResultParcelable) arg;
            final DependentContextListParcelable dependentContext = (DependentContextListParcelable) getArguments().getParcelable("dependentContext");

            // Count results whose tag differs from the fragment that opened this context are
            // ignored.
            if(!dependentContext.contextCallerFragmentTag.equals(result.mFragmentTag))
                return;

            final RecyclerView listView = (RecyclerView) getView().findViewById(getListViewId());
            final DefaultSelectableListAdapter adapter = (DefaultSelectableListAdapter) listView.getAdapter();

            RelationMetaDataParcelable updatedItem = null;
            // Only the first item whose name equals the result's relation is updated. If no name
            // matches, updatedItem stays null and null is passed to updateItem.
            for(final RelationMetaDataParcelable item : mListContentParcelables)
            {
                if(item.name.equals(result.relation))
                {
                    item.depCountParcelable = result;
                    updatedItem = item;
                    break;
                }
            }

            adapter.updateItem(updatedItem);
        }
    }
}
