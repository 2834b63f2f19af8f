/*
 * Shows the stored drafts in a static level with a title and a count. handleUpdate ignores the
 * workspace it is given and takes the drafts workspace from DraftsLogicController instead. It
 * passes that to the superclass, writes the element count into the count view and reports the same
 * count to DefaultObservable.handleDraftList. Rows are shown by a DraftsListAdapter,
 * pull-to-refresh is off, and the only contextual action is DeleteDraftEntryAction.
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
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.action.DeleteDraftEntryAction;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.strategy.AbstractEntryActionStrategy;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.module.entity.DraftsListAdapter;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.resolver.DraftsWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.ArrayList;
import java.util.List;

public class DraftsLevelFragment extends AbstractWorkSpaceLevelFragment
{

    /**
     * In onDestroy each action is disposed and the list is cleared and set to null; null means
     * nothing to dispose.
     */
    private List<IButtonAction> mFabActions;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param fragmentTagId id for resolving fragment tag
     * @return A new instance of fragment DraftsLevelFragment.
     */
    public static DraftsLevelFragment newInstance(final int fragmentTagId)
    {
        final Bundle args = new Bundle();
        args.putString("fragmentTag", String.valueOf(fragmentTagId));
        final DraftsLevelFragment fragment = new DraftsLevelFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        //show the static title
        TextView staticTitle = (TextView) v.findViewById(R.id.textView_static_title);
        staticTitle.setVisibility(View.VISIBLE);
        staticTitle.setText(getString(R.string.draftsTableView_title));

        // Refresh is disabled only when the superclass has created a swipe layout.
        if(mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setEnabled(false);
        }

        return v;
    }

    @Override
    public WorkSpaceResolverParcelable getWorkSpaceResolver()
    {
        final DraftsWorkSpaceResolverParcelable draftsWsp = new DraftsWorkSpaceResolverParcelable();
        draftsWsp.mFragmentTag = getTag();
        return draftsWsp;
    }

    @Override
    void handleUpdate(final WorkSpaceParcelable newWorkSpace)
    {
        // The incoming workspace is discarded, and the drafts are read again on every update.
        final WorkSpaceParcelable draftsWorkSpace = DraftsLogicController.resolveDraftsWorkSpace();
        super.handleUpdate(draftsWorkSpace);

        final TextView staticCount = (TextView) getView().findViewById(R.id.textView_static_count);
        // The count is the size of the list just displayed, so three drafts show "3". This needs
        // getView() to be non-null.
        staticCount.setText(String.valueOf(draftsWorkSpace.elements.size()));

        // The same count is broadcast through DefaultObservable, so any registered observers learn
        // the current number of drafts.
        DefaultObservable.getInstance().handleDraftList(draftsWorkSpace.elements.size());
    }

    @Override
    public String getDisplayName(final Context context)
    {
        return context.getResources().getString(R.string.draftsTableView_title);
    }

    @Override
    public Drawable getLevelIcon(final Context context)
    {
        return ContextCompat.getDrawable(context, R.drawable.drafts);
    }

    @Override
    public LevelType getLevelType()
    {
        return LevelType.SINGLETON_DRAFTS;
    }

    @Override
    protected void resolveActionStrategy(final View v)
    {
        actionResolverStrategy = new AbstractEntryActionStrategy()
        {
            @Override
            protected List<AbstractEntryAction> resolveListViewCABs(final boolean deviceIsReachable)
            {
                // deviceIsReachable is ignored, so the delete action is offered whether or not the
                // device is reachable.
                final List<AbstractEntryAction> actions = new ArrayList<>();
                actions.add(new DeleteDraftEntryAction(DraftsLevelFragment.this));
                return actions;
            }
        };
    }

    @Override
    protected RecyclerView.Adapter createListAdapter()
    {
        // The adapter starts with an empty list.
        return new DraftsListAdapter(new ArrayList<>());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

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
}
