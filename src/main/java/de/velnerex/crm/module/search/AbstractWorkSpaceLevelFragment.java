/*
 * Base list fragment that shows the elements of one workspace and keeps it in step with workspace
 * events. On a fresh start it asks the subclass for a resolver and runs the resolver's command. On
 * restore it takes the workspace from the retained fragment's cache under the key tag_workSpace.
 * Events from the shared DefaultObservable pass a filter; handleWorkSpace then swaps in the
 * workspace, tags and caches it, and refreshes the list. Clicking a row opens a detail level for
 * that element, and closing the level queues deletion of the workspace and removal of its cache
 * entry.
 */
package de.velnerex.crm.module.search;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.SaveStateParcelableCacheAccessor;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;
import de.velnerex.crm.core.level.command.ReloadLevelContainerTabsCommand;
import de.velnerex.crm.core.level.command.RemoveFromCacheCommand;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.command.DeleteWspFromDataBaseCommand;
import de.velnerex.crm.module.entity.field.ChangeInfoEvent;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.UpdateWorkSpaceEvent;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.resolver.EntityFavoritesWorkSpaceResolver;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.view.DefaultSelectableListAdapter;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Descendants can decide whether creating a new workspace or resolving existing workspace is required.
 */
public abstract class AbstractWorkSpaceLevelFragment extends AbstractListLevelFragment<AttributeContainerParcelable> implements Observer, ConfirmMessageDialogFragment.ConfirmMessageDialogFragmentListener {

    /**
     * Current workspace, replaced by handleWorkSpace, which also registers it as an observer and
     * caches it. getEntityName, getSelectedEntries and row clicks read it without a null check.
     */
    protected WorkSpaceParcelable mWorkSpace;
    /**
     * Resolver last passed to resolveWorkSpace; only its mRefreshWsp and mNeedPush are read here,
     * and it is unregistered from DefaultObservable when replaced or on destroy.
     */
    protected WorkSpaceResolverParcelable mWorkSpaceResolver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // resolve new workspace or restore cached workspace
        mWorkSpaceResolver = getWorkSpaceResolver();
        // A fresh start builds and runs the resolver command. On restore no command runs, and the
        // workspace is taken from the tag_workSpace cache entry that handleWorkSpace wrote.
        if (savedInstanceState == null) {
            resolveWorkSpace(mWorkSpaceResolver, false);
        } else {
            SaveStateParcelableCacheAccessor<WorkSpaceParcelable> cacheAccessor = new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment);
            mWorkSpace = (WorkSpaceParcelable) cacheAccessor.getCache().get(getTag() + "_" + "workSpace");
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean beforeClose(AbstractCommand command) {
        // With no workspace nothing is appended. Otherwise the delete command is appended to the
        // closing command. The cache removal, using the same tag_workSpace key, is set as the next
        // command after the chain's end command.
        if (mWorkSpace != null) {
            ArrayList<AbstractCommand> commands = new ArrayList<>();
            commands.add(new DeleteWspFromDataBaseCommand(mWorkSpace));
            CommandLogicController.getINSTANCE().appendCommandsTo(command, commands);

            //append remove from cache command
            command.getCommandChain().getEndCommand().nextCommand = new RemoveFromCacheCommand(getRetainedVO().mRetainedFragment, getTag() + "_" + "workSpace");
        }

        return true;
    }

    @Override
    protected void onPauseFragment() {
        super.onPauseFragment();
        // While paused the fragment receives no events; onResumeFragment registers it again.
        DefaultObservable.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResumeFragment() {
        super.onResumeFragment();
        DefaultObservable.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters the fragment, the current workspace and the current resolver, since all
        // three can be registered as observers.
        DefaultObservable.getInstance().deleteObserver(this);
        DefaultObservable.getInstance().deleteObserver(mWorkSpace);
        DefaultObservable.getInstance().deleteObserver(mWorkSpaceResolver);
        super.onDestroy();
    }

    @Override
    public void onRefreshRunning() {
        // Takes a new resolver from the subclass, marks it as a refresh and carries over the
        // current workspace id when known, then runs its command without a tab reload.
        WorkSpaceResolverParcelable resolver = getWorkSpaceResolver();
        resolver.mRefreshWsp = true;
        if (mWorkSpace != null && mWorkSpace.metaData != null) {
            resolver.mSelfWorkSpaceId = mWorkSpace.metaData.id;
        }
        resolveWorkSpace(resolver, false);
    }

    public abstract WorkSpaceResolverParcelable getWorkSpaceResolver();

    public ArrayList<AbstractCommand> resolveWorkSpace(WorkSpaceResolverParcelable resolver, boolean needReload) {
        return resolveWorkSpace(resolver, needReload, true);
    }

    /* builds the commands resolving the workspace and runs them if execute is true. If needReload is true,
        the containing level tabs will be reloaded as well.
     */
    public ArrayList<AbstractCommand> resolveWorkSpace(WorkSpaceResolverParcelable resolver,
                                                       boolean needReload, boolean execute) {
        // The replaced resolver stops receiving recovery events from the shared observable before
        // the new one is stored.
        DefaultObservable.getInstance().deleteObserver(mWorkSpaceResolver);
        mWorkSpaceResolver = resolver;
        ArrayList<AbstractCommand> commands = new ArrayList<>();
        // The resolver's command always comes first; with needReload the tab reload follows it.
        commands.add(resolver.getWorkSpaceCommand());

        if (needReload) {
            // reload parent tabs: set position for tag navigation
            RetainedVO retainedVO = getRetainedVO();
            // Position of the retained fragment among the main fragment's pager pages, or -1 from
            // indexOf if it is not there.
            int selectedIndex = retainedVO.mCursorMainFragment.mLevelContainerPagerAdapter.mFragments.indexOf(retainedVO.mRetainedFragment);
            commands.add(new ReloadLevelContainerTabsCommand(selectedIndex));
        }

        // With execute false, the caller gets the list back to run or combine itself.
        if (execute) {
            executeCommand(commands);
        }

        return commands;
    }

    @Override
    public void update(Observable observable, Object data) {

        super.update(observable, data);
        // An UpdateWorkSpaceEvent is handled when its workspace carries this fragment's tag or has
        // the same id as the current workspace. It is also handled whenever the current workspace
        // id is Drafts_WorkSpace, which takes every update.
        if (data instanceof UpdateWorkSpaceEvent) {
            WorkSpaceParcelable workSpace = ((UpdateWorkSpaceEvent) data).getWorkSpace();

            // if refresh running
            if ((mWorkSpaceResolver != null
                    && mWorkSpaceResolver.mRefreshWsp
                    && getTag().equals(workSpace.mFragmentTag))

                    // workspace tagged with this fragment
                    || getTag().equals(workSpace.mFragmentTag)

                    // workspace with the same id
                    || WorkSpaceLogicController.hasEqualWorkSpaceIDs(mWorkSpace, workSpace)

                    // workspace from outside (drafts)
                    || (mWorkSpace != null && mWorkSpace.metaData != null && "Drafts_WorkSpace".equals(mWorkSpace.metaData.id))
                    ) {
                handleUpdate(workSpace);
            }
        } else if (data instanceof ChangeInfoEvent) {
            ChangeInfoEvent event = (ChangeInfoEvent) data;

            // A ChangeInfoEvent is handled only for a workspace whose id equals the current one.
            if (WorkSpaceLogicController.hasEqualWorkSpaceIDs(event.getWorkSpace(), mWorkSpace)) {
                handleUpdate(event.getWorkSpace());
            }
        }

    }

    /**
     * Shared by both event branches: it applies the workspace, rebuilds the floating action
     * buttons for the current view and stops a running pull-to-refresh indicator.
     */
    void handleUpdate(WorkSpaceParcelable workSpace) {
        handleWorkSpace(workSpace);
        initFabActions(getView());

        // hide pull to refresh progress
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    protected void handleWorkSpace(WorkSpaceParcelable workSpace) {
        // The previous workspace is unregistered before the new one is registered, so the replaced
        // one stops getting events through this fragment.
        DefaultObservable.getInstance().deleteObserver(mWorkSpace);
        mWorkSpace = workSpace;
        DefaultObservable.getInstance().addObserver(mWorkSpace);

        // tag the workspace with this fragment
        mWorkSpace.mFragmentTag = getTag();

        // save cache
        SaveStateParcelableCacheAccessor<WorkSpaceParcelable> cacheAccessor = new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment);
        // Same key that onActivityCreated reads on restore and beforeClose removes on close.
        cacheAccessor.getCache().put(getTag() + "_" + "workSpace", mWorkSpace);

        // A pull is requested only when the subclass's resolver is an
        // EntityFavoritesWorkSpaceResolver; getWorkSpaceResolver is called again here rather than
        // reading mWorkSpaceResolver.
        boolean needsPull = getWorkSpaceResolver() instanceof EntityFavoritesWorkSpaceResolver;
        ArrayList<AttributeContainerParcelable> content = workSpace.elements;
        updateListContent(content, needsPull);
    }

    @Override
    public String getEntityName() {
        // Throws if no workspace or no metadata has been set yet.
        return mWorkSpace.metaData.entity;
    }

    @Override
    public WorkSpaceParcelable getWorkSpace() {
        return mWorkSpace;
    }

    @Override
    public List<AttributeContainerParcelable> getSelectedEntries() {
        List<AttributeContainerParcelable> selectedContent = new ArrayList<>();

        // Only a DefaultSelectableListAdapter yields selections; any other adapter gives an empty
        // list. Each selected position goes through getModelIndex first, e.g. selected position 2
        // mapped to model index 5 returns the element at index 5.
        if (mRecyclerView.getAdapter() instanceof DefaultSelectableListAdapter) {
            DefaultSelectableListAdapter adapter = (DefaultSelectableListAdapter) mRecyclerView.getAdapter();

            ArrayList<Integer> selectedIndexes = (ArrayList<Integer>) adapter.getSelectedItems();
            for (Integer key : selectedIndexes) {
                selectedContent.add(mWorkSpace.elements.get(adapter.getModelIndex(key)));
            }
        }

        return selectedContent;
    }

    @Override
    protected int handleItemClicked(RecyclerView parent, int position, View v) {
        // The position from the parent is stored and used to open that element, with the current
        // resolver's mNeedPush as the push flag.
        mSelectedPos = super.handleItemClicked(parent, position, v);
        openWorkSpaceAt(mWorkSpace, mSelectedPos, mWorkSpaceResolver.mNeedPush);
        return mSelectedPos;
    }

    /**
     * Builds a table model for a detail level of the chosen element and opens it. The elements are
     * persisted under callerTag_contextFragmentName, the same key
     * AbstractContextListLevelFragment.getListContentId builds, so the dependent list can read
     * them back.
     */
    protected void openWorkSpaceAt(WorkSpaceParcelable workSpace, int index, boolean push) {
        // set current parent attribute container
        workSpace.mCurrentEntry = workSpace.elements.get(index);

        RetainedVO retainedVO = getRetainedVO();

        // open detailView of dependent fields
        final WorkSpaceTableModelParcelable dependentFieldModel = new WorkSpaceTableModelParcelable();

        // set parent context
        DependentContextListParcelable dependentContextListParcelable = new DependentContextListParcelable();
        dependentContextListParcelable.contextFragmentName = DependentWorkSpaceListLevelFragment.class.getCanonicalName();
        dependentContextListParcelable.contextCallerFragmentTag = getTag();

        // persist list content with this fragment as holder for later retrieval
        AbstractLevelFragment.persistLocalContent(this, getTag()+ "_" + dependentContextListParcelable.contextFragmentName, workSpace.elements);

        dependentFieldModel.context = dependentContextListParcelable;

        dependentFieldModel.drawableId = workSpace.mCurrentEntry.entity;

        // select that element which will be opened
        dependentFieldModel.selectedIndex = index;

        // Uses the main fragment's tag counter as this level's tag, then advances it; e.g. a
        // counter of 7 gives tag "7" and leaves 8.
        dependentFieldModel.fragmentTag = String.valueOf(retainedVO.mCursorMainFragment.mFragmentTagIndex++);
        dependentFieldModel.displayName = workSpace.mCurrentEntry.displayName;

        // set entity of the opened entry
        dependentFieldModel.entity = workSpace.mCurrentEntry.entity;

        // This resolver is registered as an observer by its constructor. Its master id is the
        // current workspace id, or an empty string when metadata is missing, and its default
        // mNeedPush of true is overwritten with push.
        dependentFieldModel.mContextWorkSpaceResolver = new WorkSpaceResolverParcelable();
        dependentFieldModel.mContextWorkSpaceResolver.mMasterWorkSpaceId = workSpace.metaData != null ? workSpace.metaData.id : "";
        dependentFieldModel.mContextWorkSpaceResolver.mCurrentEntry = workSpace.mCurrentEntry;
        dependentFieldModel.mContextWorkSpaceResolver.mNeedPush = push;

        executeCommand(new OpenEntityLevelCommand(DetailViewLevelFragment.newInstance(dependentFieldModel), retainedVO.mLevelContainerFragment));
    }

    @Override
    protected boolean isMultiActionSupported() {
        return true;
    }

    @Override
    protected void setOfflineEnabled(boolean isEnabled) {
        // Marks list items whose pk matches a fully stored offline container before the parent
        // handles the flag. Items without a pk are skipped, and this only sets flags, never clears
        // them.
        if (isEnabled && useSpecialOfflineHandling()) {
            ArrayList<AttributeContainerParcelable> offlineAttributeContainers = AttributeContainerLogicController.resolveAllFullAttributeContainer();
            if (mRecyclerView.getAdapter() instanceof DefaultSelectableListAdapter) {
                ArrayList<AttributeContainerParcelable> items = ((DefaultSelectableListAdapter) mRecyclerView.getAdapter()).getItems();

                if (items != null) {
                    for (AttributeContainerParcelable attributeContainer : items) {
                        for (AttributeContainerParcelable offlineAttributeContainer : offlineAttributeContainers) {
                            if (attributeContainer.pk != null && attributeContainer.pk.equals(offlineAttributeContainer.pk)) {
                                attributeContainer.isOfflineAvailable = true;
                            }
                        }
                    }
                }
            }
        }

        super.setOfflineEnabled(isEnabled);
    }

    /**
     * A subclass can return false to skip the offline marking in setOfflineEnabled.
     */
    protected boolean useSpecialOfflineHandling() {
        return true;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        dialog.dismiss();

        RetainedVO retainedVO = getRetainedVO();

        // Only dialogs tagged with this fragment's tag or DELETE_ACTION resume the suspended
        // chains; any other dialog is just dismissed.
        if (getTag().equals(dialog.getTag()) || "DELETE_ACTION".equals(dialog.getTag())) {
            for (CommandChain chain : retainedVO.mRetainedFragment.getCommandLogicController().getCommandChains()) {
                if (chain.isSuspended()) {
                    chain.resume();
                }
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();

        if ("DELETE_ACTION".equals(dialog.getTag()) || getTag().equals(dialog.getTag())) {
            // Declining a delete or a costly search disposes the pending command chains instead
            // of resuming them.
            getRetainedVO().mRetainedFragment.getCommandLogicController().disposeCommandChains();
        }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        // The neutral button only closes the dialog and leaves any suspended chains as they are.
        dialog.dismiss();
    }

    @Override
    public AbstractLevelFragment getDelegateContext() {
        return this;
    }

    @Override
    protected int getListContainerId() {
        return R.id.sliding_content_view_list;
    }
}
