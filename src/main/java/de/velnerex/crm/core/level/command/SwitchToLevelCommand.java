/*
 * Works only in the UI step: the main fragment comes from the retained fragment's target, and the
 * switch is handed to the pager adapter of its current level container.
 */
package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;

/**
 * Shows the level at mPosition of the current level container.
 */
public class SwitchToLevelCommand extends AbstractCommand {

    private final int mPosition;

    public SwitchToLevelCommand(int position) {
        mPosition = position;
    }

    @Override
    protected boolean handleResultInUI() {
        CursorMainFragment mainFragment = (CursorMainFragment) mRetainedFragment.getTargetFragment();
        // With no container open there is no current one to ask.
        if (mainFragment.mLevelContainerPagerAdapter.getCount() > 0) {
            LevelContainerFragment container = mainFragment.mLevelContainerPagerAdapter.getCurrentFragment();
            // An index past the last level is ignored: with three levels, position 2 shows the top
            // one and position 3 does nothing.
            if (container.mLevelPagerAdapter != null && mPosition < container.mLevelPagerAdapter.getCount()) {
                container.mLevelPagerAdapter.switchToLevel(container, mPosition);
            }
        }
        return super.handleResultInUI();
    }
}
