package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;

import java.util.ArrayList;

/**
 * Closes the level at mIndex of a level container. The level is asked through beforeClose when the
 * chain is built, so that the commands it appends run in this chain. A level that answers false
 * (the detail view with its save prompt) is removed by a RemoveTabCommand after those commands; if
 * the chain is dropped before (the prompt cancelled), the level stays.
 */
public class CloseLevelCommand extends AbstractCommand {

    private final int mIndex;
    private final LevelContainerFragment mContainer;
    private AbstractLevelFragment mLevel;
    private boolean mRemoveNow;

    public CloseLevelCommand(int index, LevelContainerFragment container) {
        mIndex = index;
        mContainer = container;
    }

    @Override
    public void beforeCommandCall() {
        super.beforeCommandCall();

        if (mContainer.mLevelPagerAdapter == null || mIndex < 0 || mIndex >= mContainer.mLevelPagerAdapter.getCount()) {
            return;
        }
        mLevel = mContainer.mLevelPagerAdapter.getItem(mIndex);

        AbstractCommand next = nextCommand;
        mRemoveNow = mLevel.beforeClose(this);

        if (!mRemoveNow) {
            // after the last command that beforeClose inserted behind this one
            AbstractCommand last = this;
            while (last.nextCommand != null && last.nextCommand != next) {
                last = last.nextCommand;
            }
            ArrayList<AbstractCommand> remove = new ArrayList<>();
            remove.add(new RemoveTabCommand(mRetainedFragment, mIndex));
            CommandLogicController.getINSTANCE().appendCommandsTo(last, remove);
        }
    }

    @Override
    protected boolean handleResultInUI() {
        if (mRemoveNow && mContainer.mLevelPagerAdapter != null
                && mContainer.mLevelPagerAdapter.mFragments.contains(mLevel)) {
            mContainer.mLevelPagerAdapter.removeItem(mLevel);
        }
        return super.handleResultInUI();
    }
}
