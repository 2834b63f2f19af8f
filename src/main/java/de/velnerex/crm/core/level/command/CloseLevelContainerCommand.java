package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;

/**
 * Removes the level container at mPosition from the main screen. The container is taken when the
 * chain is built, so closing several containers from the last index down removes the right ones.
 */
public class CloseLevelContainerCommand extends AbstractCommand {

    private final int mPosition;
    private LevelContainerFragment mContainer;

    public CloseLevelContainerCommand(int position) {
        mPosition = position;
    }

    @Override
    public void beforeCommandCall() {
        super.beforeCommandCall();
        CursorMainFragment mainFragment = (CursorMainFragment) mRetainedFragment.getTargetFragment();
        if (mPosition >= 0 && mPosition < mainFragment.mLevelContainerPagerAdapter.getCount()) {
            mContainer = mainFragment.mLevelContainerPagerAdapter.getItem(mPosition);
        }
    }

    @Override
    protected boolean handleResultInUI() {
        CursorMainFragment mainFragment = (CursorMainFragment) mRetainedFragment.getTargetFragment();
        if (mContainer != null && mainFragment.mLevelContainerPagerAdapter.mFragments.contains(mContainer)) {
            mainFragment.mLevelContainerPagerAdapter.removeItem(mContainer);
        }
        return super.handleResultInUI();
    }
}
