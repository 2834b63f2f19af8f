/*
 * Switches the target CursorMainFragment's pager to the level container at a given position and
 * redraws that container's tab view. The target comes from the inherited mRetainedFragment and is
 * cast unchecked.
 */
package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.CursorMainFragment;

public class SwitchToLevelContainerCommand extends AbstractCommand {

    private final int mPosition;

    public SwitchToLevelContainerCommand(int position) {
        mPosition = position;
    }

    @Override
    protected boolean handleResultInUI() {
        CursorMainFragment cursorMainFragment = (CursorMainFragment) mRetainedFragment.getTargetFragment();
        // An empty container list returns false without switching; a null list passes this check.
        if (cursorMainFragment.mLevelContainerPagerAdapter.mFragments != null && cursorMainFragment.mLevelContainerPagerAdapter.mFragments.size() == 0) {
            return false;
        }
        cursorMainFragment.mLevelContainerPagerAdapter.switchToLevel(cursorMainFragment, mPosition);
        // The custom view is set after the switch, for the tab at the same position.
        cursorMainFragment.mLevelContainerPagerAdapter.setTabCustomView(cursorMainFragment.mTabLayout.getTabAt(mPosition), cursorMainFragment.mLevelContainerPagerAdapter.mFragments.get(mPosition), cursorMainFragment.getContext());

        return super.handleResultInUI();
    }
}
