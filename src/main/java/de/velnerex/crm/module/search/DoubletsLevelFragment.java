/*
 * Lists the doublets of one entity in a static level, built entirely from the arguments set by
 * newInstance. Those are the table model, the write parameter, the doublet count, the calling
 * fragment's tag and this fragment's tag. The view shows a fixed title and the count, and
 * pull-to-refresh is switched off. Selection is single, and the only contextual action is a
 * MergeDoubletEntryAction built from the same arguments. Opening a row builds a single-entry
 * resolver holding only that row's pk and opens a workspace list level container for the entity.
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

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.MergeDoubletEntryAction;
import de.velnerex.crm.core.level.action.strategy.AbstractEntryActionStrategy;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.entity.command.OpenWorkSpaceListLevelContainerCommand;
import de.velnerex.crm.module.resolver.DoubletsWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.SingleEntryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;
import de.velnerex.crm.util.DrawableResolverHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class DoubletsLevelFragment extends AbstractWorkSpaceLevelFragment implements Observer
{

    /**
     * In onDestroy each action is disposed and the list is cleared and set to null; null means
     * nothing to dispose.
     */
    private List<IButtonAction> mFabActions;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param workSpaceTableModel workSpaceTable
     * @param writeParameterParcelable write parameter
     * @param doublets      the number of doublets
     * @param fragmentTagId id for resolving fragment tag
     * @param callingFragmentTag the tag of the fragment, which has opened the doublet view
     * @return A new instance of fragment DoubletsLevelFragment.
     */
    public static DoubletsLevelFragment newInstance(final WorkSpaceTableModelParcelable workSpaceTableModel,
                                                    final WorkSpaceWriteParameterParcelable writeParameterParcelable,
                                                    final int doublets,
                                                    final int fragmentTagId,
                                                    final String callingFragmentTag)
    {
        final Bundle args = new Bundle();
        args.putParcelable("workSpaceTableModel", workSpaceTableModel);
        args.putParcelable("writeParameter", writeParameterParcelable);
        // This is the count shown in the static count view. It is kept separately from the list
        // that is displayed.
        args.putInt("doublets", doublets);
        // The calling fragment's tag is handed on to the merge action.
        args.putString("sourceFragmentTag", callingFragmentTag);
        args.putString("fragmentTag", String.valueOf(fragmentTagId));

        final DoubletsLevelFragment fragment = new DoubletsLevelFragment();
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
        final TextView staticTitle = (TextView) v.findViewById(R.id.textView_static_title);
        staticTitle.setVisibility(View.VISIBLE);
        staticTitle.setText(getString(R.string.doubletsListView_title));

        final TextView staticCount = (TextView) v.findViewById(R.id.textView_static_count);
        // A count of 4 is shown as "4". If the key is missing, Bundle.getInt returns 0, so "0" is
        // shown.
        staticCount.setText(String.valueOf(getArguments().getInt("doublets")));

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
        // A new resolver wraps the write parameter from the arguments on every call, and it is
        // tagged with this fragment's tag.
        final DoubletsWorkSpaceResolverParcelable doubletsWsp = new DoubletsWorkSpaceResolverParcelable((WorkSpaceWriteParameterParcelable) getArguments()
                .getParcelable("writeParameter"));
        doubletsWsp.mFragmentTag = getTag();
        return doubletsWsp;
    }

    @Override
    protected boolean isSingleSelectionEnabled()
    {
        // Single selection matches the merge action, which is built for one chosen row at a time.
        return true;
    }

    @Override
    protected void resolveActionStrategy(final View v)
    {
         // deviceIsReachable is ignored, so the merge action is offered whether or not the device
         // is reachable. The arguments are read again each time the actions are resolved.
         actionResolverStrategy = new AbstractEntryActionStrategy()
         {
             @Override
             protected List<AbstractEntryAction> resolveListViewCABs(final boolean deviceIsReachable)
             {
                 WorkSpaceTableModelParcelable workSpaceTableModelParcelable = (WorkSpaceTableModelParcelable) DoubletsLevelFragment.this.getArguments()
                         .getParcelable("workSpaceTableModel");

                 List<AbstractEntryAction> actions = new ArrayList<>();
                 actions.add(new MergeDoubletEntryAction(DoubletsLevelFragment.this,
                                                         workSpaceTableModelParcelable,
                                                         (WorkSpaceWriteParameterParcelable) DoubletsLevelFragment.this.getArguments()
                                                                 .getParcelable("writeParameter"),
                                                         DoubletsLevelFragment.this.getArguments().getString("sourceFragmentTag")));

                 return actions;
             }
         };
    }

    @Override
    public String getDisplayName(final Context context)
    {
        return context.getString(R.string.doubletsListView_title);
    }

    @Override
    public Drawable getLevelIcon(final Context context)
    {
        return ContextCompat.getDrawable(context, R.drawable.doublets);
    }

    @Override
    public Drawable getExtendedLevelIcon(Context context)
    {
        final WorkSpaceWriteParameterParcelable metaParcelable = (WorkSpaceWriteParameterParcelable) getArguments().getParcelable("writeParameter");
        // The extended icon is looked up by the entity of the write parameter's metadata, with
        // prefix "ic_" and an empty suffix.
        return DrawableResolverHelper.resolveMipmap(context, metaParcelable.metaData.entity, "ic_", "");
    }

    @Override
    public LevelType getLevelType()
    {
        // ENTITY is returned, unlike the singleton types used by the drafts and browse history
        // levels.
        return LevelType.ENTITY;
    }

    @Override
    protected void openWorkSpaceAt(final WorkSpaceParcelable newWorkSpace, final int selectedPos, final boolean doUpdateRecentVO)
    {
        // The resolver holds a one-element pk list, so the container is opened at index 0, which
        // is the selected row's pk.
        final SingleEntryWorkSpaceResolverParcelable singleEntryWorkSpaceResolverParcelable = new SingleEntryWorkSpaceResolverParcelable();
        singleEntryWorkSpaceResolverParcelable.mEntity = newWorkSpace.metaData.entity;
        final ArrayList<String> pks = new ArrayList<>();
        pks.add(newWorkSpace.elements.get(selectedPos).pk);
        singleEntryWorkSpaceResolverParcelable.mPks = pks;

        // getActivity() must be a CursorMainActivity, or the cast throws.
        executeCommand(new OpenWorkSpaceListLevelContainerCommand(newWorkSpace.metaData.entity,
                                                                  EntityMetaDataLogicController.resolveEntityMetaData(getRetainedVO().mRetainedFragment,
                                                                                                                      singleEntryWorkSpaceResolverParcelable.mEntity)
                                                                          .displayName,
                                                                  0,
                                                                  ((CursorMainActivity) getActivity()).isConnected(),
                                                                  singleEntryWorkSpaceResolverParcelable,
                                                                  null,
                                                                  getRetainedVO().mCursorMainFragment));

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The null check covers the case where the list was never assigned, and also makes a
        // repeated onDestroy call a no-op.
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
