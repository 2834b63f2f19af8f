/*
 * Sends a DELETE for one entry of a workspace, with the workspace id and entry key as path
 * parameters, and after a successful response decides what the screen shows next. It builds a
 * follow-up command chain only when marked as the last entry. That chain reloads the whole
 * workspace through the resolver, closes tabs or the level container when no entry would remain,
 * or moves the selection to a neighbouring entry and loads it.
 */
package de.velnerex.crm.module.entity.command;

import androidx.fragment.app.Fragment;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.command.CloseLevelContainerBuilderCommand;
import de.velnerex.crm.core.level.command.ReloadLevelContainerTabsCommand;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

import java.util.ArrayList;

public class DeleteEntryCommand extends AbstractRestCommand<WorkSpaceParcelable, String> {

    private final WorkSpaceTableModelParcelable mWorkSpaceTableModel;
    private final WorkSpaceParcelable mWorkSpace;
    private final WorkSpaceResolverParcelable mWorkSpaceResolver;
    /**
     * Only when this is true does the result handler build a follow-up command chain.
     */
    private final boolean mIsLast;
    /**
     * When true, the resolver is not used for a full reload; the tab and selection logic below
     * runs instead.
     */
    private final boolean mIsDetailView;

    public DeleteEntryCommand(String workSpaceId, String entryPk
            , WorkSpaceParcelable workSpace, WorkSpaceTableModelParcelable workSpaceTableModel
            , WorkSpaceResolverParcelable workSpaceResolver, boolean isLastEntry
            , boolean isDetailView, String tag) {

        super("workspace/v1/entry/delete", RestHttpRequestMethod.DELETE, WorkSpaceParcelable.class, tag);

        // The path parameters are appended in order, workspace id first, then entry key.
        mPathParams.add(workSpaceId);
        mPathParams.add(entryPk);

        mWorkSpaceTableModel = workSpaceTableModel;
        mWorkSpace = workSpace;
        mWorkSpaceResolver = workSpaceResolver;
        mIsLast = isLastEntry;
        mIsDetailView = isDetailView;
    }

    @Override
    protected boolean handleResultInUI() {

        if (mIsLast) {

            ArrayList commandChain = new ArrayList<>();

            //refresh the complete WSP when a resolver was provided and the detailview was not the source
            if (mWorkSpaceResolver != null && !mIsDetailView) {
                commandChain.add(mWorkSpaceResolver.getWorkSpaceCommand());
            }else {

                Fragment mainFragment = mRetainedFragment.getTargetFragment();

                if (mainFragment instanceof CursorMainFragment) {

                    CursorMainFragment mainFrag = (CursorMainFragment) mainFragment;

                    if (mainFrag.mLevelContainerPagerAdapter != null) {

                        // The selected tab of the current level container decides how many levels
                        // to close.
                        LevelContainerFragment levelContainer = mainFrag.mLevelContainerPagerAdapter.getCurrentFragment();

                        int tabPosition = levelContainer.mTabLayout.getSelectedTabPosition();

                        // A null workspace, or one with at most one element, is treated as having
                        // no entry left to show; the null check short-circuits before elements is
                        // read.
                        if (mWorkSpace == null || mWorkSpace.elements.size() <= 1) {

                            // Above tab 2, only the levels beyond it are closed: for example, tab
                            // 4 passes 2 to resolveCloseLevelCommands. At tab 2 or lower, the
                            // whole level container is closed.
                            if (tabPosition > 2) {
                                commandChain.addAll(levelContainer.resolveCloseLevelCommands(tabPosition - 2));
                            }else {
                                // The tab count falls back to 1 when the container has no level
                                // pager adapter; the main tab layout's selected position names the
                                // container to close.
                                int tabCount = ((LevelContainerFragment)mainFrag.mLevelContainerPagerAdapter.getCurrentFragment()).mLevelPagerAdapter != null ?
                                        ((LevelContainerFragment)mainFrag.mLevelContainerPagerAdapter.getCurrentFragment()).mLevelPagerAdapter.getCount() : 1;

                                commandChain.add(new CloseLevelContainerBuilderCommand(tabCount, mainFrag.mTabLayout.getSelectedTabPosition()));
                            }
                        } else {

                            int nextIndex;

                            // The next entry is the following one, unless the current one is last.
                            // Example: with 3 elements, index 2 moves to 1 and index 0 moves to 1.
                            if (mWorkSpace.mCurrentIndex + 1 >= mWorkSpace.elements.size()) {
                                nextIndex = mWorkSpace.mCurrentIndex - 1;
                            }else {
                                nextIndex = mWorkSpace.mCurrentIndex + 1;
                            }

                            mWorkSpace.mCurrentEntry = mWorkSpace.elements.get(nextIndex);

                            // The table model's selection is kept in step with the workspace's new
                            // current entry.
                            mWorkSpaceTableModel.selectedIndex = nextIndex;

                            if (mWorkSpaceResolver != null) {
                                // With a resolver, the workspace is reloaded with refresh set and
                                // the container tabs are reloaded before the neighbouring entry is
                                // loaded.
                                mWorkSpaceResolver.mRefreshWsp = true;
                                commandChain.add(mWorkSpaceResolver.getWorkSpaceCommand());
                                commandChain.add(new ReloadLevelContainerTabsCommand());
                            }

                            // This load is always the last command of the chain, so it runs after
                            // any reload queued above.
                            commandChain.add(new LoadEntryCommand(mWorkSpace, mWorkSpaceTableModel, mFragmentTag));
                        }
                    }
                }
            }

            // The chain is submitted even when it is empty, for example when the target is not a
            // CursorMainFragment or has no level container adapter.
            CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, commandChain);
        }

        return super.handleResultInUI();
    }
}
