/*
 * Shows the workspace entries of one entity as a list, with an optional context pane beside it. On
 * first creation the table model is taken from the fragment arguments. It is then moved into the
 * retained fragment's cache under the key fragmentTag + "_" + entityName and read back from there
 * when the fragment is recreated. beforeClose queues a command that removes that cache entry
 * again. handleWorkSpace opens one entry automatically, once, when the model asks for it.
 * getDisplayName and getExtendedLevelIcon read the model from the arguments while it is still
 * there, and from the cache after that.
 */
package de.velnerex.crm.module.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.SaveStateParcelableCacheAccessor;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.command.RemoveFromCacheCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.resolver.CreateNewEntryInWorkSpaceResolver;
import de.velnerex.crm.module.resolver.SingleEntryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.view.command.ShowHiddenViewCommand;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

public class WorkSpaceListLevelFragment extends AbstractWorkSpaceLevelFragment {

    /**
     * The table model for this level: taken from the arguments and put into the cache, or read
     * from the cache, in onCreateView. handleWorkSpace changes its isAutoOpen and selectedIndex.
     */
    public WorkSpaceTableModelParcelable mWorkSpaceTableModel;

    /**
     * entityName and fragmentTag are stored as separate strings because they outlive the
     * parcelable's removal from the arguments and together form the cache key.
     */
    public static WorkSpaceListLevelFragment newInstance(WorkSpaceTableModelParcelable workSpaceTableModel) {
        WorkSpaceListLevelFragment vo = new WorkSpaceListLevelFragment();
        Bundle args = new Bundle();
        args.putParcelable("wspTableModel", workSpaceTableModel);
        args.putString("entityName", workSpaceTableModel.entity);
        args.putString("fragmentTag", workSpaceTableModel.fragmentTag);
        vo.setArguments(args);
        return vo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // First creation with a view takes the model from the arguments. Every other case,
        // including a recreated fragment, reads it from the cache in the else branch.
        if (savedInstanceState == null && rootView != null) {

            String entityName = getArguments().getString("entityName");
            String fragmentTag = getArguments().getString("fragmentTag");

            mWorkSpaceTableModel = (WorkSpaceTableModelParcelable) getArguments().getParcelable("wspTableModel");

            // Cache key example: fragmentTag "list" and entity "Account" give "list_Account".
            // beforeClose, getDisplayName and getExtendedLevelIcon build the same key.
            new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment).getCache()
                    .put(fragmentTag + "_" + entityName, mWorkSpaceTableModel);

            // After this removal, the instanceof checks in getDisplayName and getExtendedLevelIcon
            // fail and those methods fall back to the cache.
            getArguments().remove("wspTableModel");

            View slidingComponentList = rootView.findViewById(R.id.sliding_content_view_list);
            // The list stays hidden while an auto-open is pending. handleWorkSpace reveals it
            // through ShowHiddenViewCommand after opening the entry.
            slidingComponentList.setVisibility(mWorkSpaceTableModel.isAutoOpen ? View.INVISIBLE : View.VISIBLE);

            // These arguments go to the context fragment: the entity, the preselected list index
            // and, when present, the dependent context.
            Bundle arguments = new Bundle();
            arguments.putString("entityName", mWorkSpaceTableModel.entity);
            arguments.putInt("selectedListIndex", mWorkSpaceTableModel.selectedIndex);
            if (mWorkSpaceTableModel.context != null) {
                arguments.putParcelable("dependentContext", mWorkSpaceTableModel.context);

                if (mWorkSpaceTableModel.context.contextFragmentName != null) {
                    Fragment f = Fragment.instantiate(getActivity(), mWorkSpaceTableModel.context.contextFragmentName, arguments);

                    // The shared counter is post-incremented, so each context fragment gets its
                    // own tag. For example, index 5 yields tag "5" and leaves the counter at 6.
                    String tagText = String.valueOf(getRetainedVO().mCursorMainFragment.mFragmentTagIndex++);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.sliding_context_view, f, tagText).commit();
                }
            } else {
                // Without a dependent context there is no context fragment, so the context pane is
                // collapsed and the list takes the full width.
                handleContextView(rootView);
            }

        } else {
            String entityName = getArguments().getString("entityName");
            String fragmentTag = getArguments().getString("fragmentTag");

            // This may return null if nothing is cached under the key, which is why the model is
            // checked for null below before use.
            mWorkSpaceTableModel = (WorkSpaceTableModelParcelable) new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment)
                    .getCache().get(fragmentTag + "_" + entityName);

            // The width changes made by handleContextView apply only to the view they were made
            // on, so they are repeated for the recreated view.
            if (mWorkSpaceTableModel != null && mWorkSpaceTableModel.context == null) {
                handleContextView(rootView);
            }
        }
        if (mWorkSpaceTableModel != null) {
            // The resolver records this fragment's current tag, so it refers to this instance
            // after a recreation.
            mWorkSpaceTableModel.mContextWorkSpaceResolver.mFragmentTag = getTag();
        }
        return rootView;
    }

    @Override
    public boolean beforeClose(AbstractCommand command) {
        String entityName = getArguments().getString("entityName");
        String fragmentTag = getArguments().getString("fragmentTag");

        // Appends removal of this level's cache entry to the end of the closing command's chain.
        // The key must match the one used in onCreateView.
        command.getCommandChain().getEndCommand().nextCommand = new RemoveFromCacheCommand(getRetainedVO().mRetainedFragment, fragmentTag + "_"
                + entityName);

        return super.beforeClose(command);
    }

    @Override
    protected void onResumeFragment() {
        super.onResumeFragment();
        // The adapter is refreshed on resume so that entries changed while the level was in the
        // background are redrawn. mRecyclerView can still be null if no list was set up.
        if (mRecyclerView != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        if (mWorkSpaceTableModel != null) {
            // The resolver is detached from the shared observable, so it receives no notifications
            // after this fragment is destroyed.
            DefaultObservable.getInstance().deleteObserver(mWorkSpaceTableModel.mContextWorkSpaceResolver);
        }
        super.onDestroy();
    }

    /**
     * Collapses the context pane to zero width and lets the list container fill the parent's
     * width.
     */
    private void handleContextView(View rootView) {
        View contextView = rootView.findViewById(R.id.sliding_context_view);
        ViewGroup.LayoutParams lp = contextView.getLayoutParams();
        lp.width = 0;
        contextView.setLayoutParams(lp);

        View listView = rootView.findViewById(R.id.sliding_content_view_container);
        ViewGroup.LayoutParams lp2 = listView.getLayoutParams();
        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        listView.setLayoutParams(lp2);
    }

    @Override
    public WorkSpaceResolverParcelable getWorkSpaceResolver() {

        // Only a create-new resolver, with a loaded workspace that has a current entry, is
        // replaced. The replacement is a single-entry resolver listing every loaded element's pk,
        // in list order. In all other cases the model's own resolver is returned.
        if ((mWorkSpaceTableModel.mContextWorkSpaceResolver instanceof CreateNewEntryInWorkSpaceResolver) && mWorkSpace != null
                && mWorkSpace.mCurrentEntry != null) {
            SingleEntryWorkSpaceResolverParcelable workSpaceResolver = new SingleEntryWorkSpaceResolverParcelable();
            workSpaceResolver.mEntity = mWorkSpaceTableModel.entity;
            workSpaceResolver.mFragmentTag = this.getTag();
            ArrayList<String> pks = new ArrayList<String>();
            for (AttributeContainerParcelable item : mWorkSpace.elements) {
                pks.add(item.pk);
            }
            workSpaceResolver.mPks = pks;
            return workSpaceResolver;
        }
        return mWorkSpaceTableModel.mContextWorkSpaceResolver;
    }

    @Override
    protected void handleWorkSpace(WorkSpaceParcelable workSpace) {

        super.handleWorkSpace(workSpace);
        // Auto-open runs only for a non-empty workspace while isAutoOpen is set. Clearing that
        // flag below makes it happen at most once.
        if (mWorkSpaceTableModel.isAutoOpen && workSpace != null && workSpace.elements != null && workSpace.elements.size() > 0) {
            // A workspace index other than -1 overrides the stored selection. For example,
            // selectedIndex 0 with mCurrentIndex 3 opens entry 3 and keeps 3 as the selection.
            if (workSpace.mCurrentIndex != -1 && workSpace.mCurrentIndex != mWorkSpaceTableModel.selectedIndex) {
                mWorkSpaceTableModel.selectedIndex = workSpace.mCurrentIndex;
            }
            this.openWorkSpaceAt(workSpace, mWorkSpaceTableModel.selectedIndex, mWorkSpaceTableModel.mContextWorkSpaceResolver.mNeedPush);
            mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry = workSpace.mCurrentEntry;

            if (getView() != null) {
                // Reveals the list that onCreateView hid while the auto-open was pending.
                executeCommand(new ShowHiddenViewCommand(getView().findViewById(R.id.sliding_content_view_list), null));
            }
            mWorkSpaceTableModel.isAutoOpen = false;
        }
    }

    @Override
    public String getDisplayName(Context context) {
        // instanceof is also false for a missing entry, so once onCreateView has removed the
        // parcelable the name comes from the cache.
        if (getArguments().getParcelable("wspTableModel") instanceof WorkSpaceTableModelParcelable) {
            return ((WorkSpaceTableModelParcelable) getArguments().getParcelable("wspTableModel")).displayName;
        } else {
            String entityName = getArguments().getString("entityName");
            String fragmentTag = getArguments().getString("fragmentTag");

            return ((WorkSpaceTableModelParcelable) new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment)
                    .getCache().get(fragmentTag + "_" + entityName)).displayName;
        }
    }

    @Override
    public Drawable getLevelIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_listview);
    }

    @Override
    public Drawable getExtendedLevelIcon(Context context) {
        String drawableId = null;
        if (getArguments().getParcelable("wspTableModel") instanceof WorkSpaceTableModelParcelable) {
            drawableId = ((WorkSpaceTableModelParcelable) getArguments().getParcelable("wspTableModel")).drawableId;
        } else {
            String entityName = getArguments().getString("entityName");
            String fragmentTag = getArguments().getString("fragmentTag");

            drawableId = ((WorkSpaceTableModelParcelable) new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment)
                    .getCache().get(fragmentTag + "_" + entityName)).drawableId;
        }

        // A model without a drawable id gives no extended icon at all.
        return drawableId == null ? null : Utilities.resolveDrawable( context, drawableId );
    }

    @Override
    public LevelType getLevelType() {
        return LevelType.ENTITY;
    }
}
