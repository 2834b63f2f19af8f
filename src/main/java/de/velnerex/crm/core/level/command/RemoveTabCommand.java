/*
 * Removes one level tab from the container currently shown in the target CursorMainFragment. The
 * mRetainedFragment set by this constructor supplies the target; any other target type leaves
 * everything unchanged, and only the parent's result is returned.
 */
package de.velnerex.crm.core.level.command;

import androidx.fragment.app.Fragment;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;

public class RemoveTabCommand extends AbstractCommand {

    private int mIndex;
    private RetainedFragment mRetainedFragment;

    public RemoveTabCommand(RetainedFragment fragment, int index) {
        mRetainedFragment = fragment;
        mIndex = index;
    }

    @Override
    protected boolean handleResultInUI() {
        Fragment targetFragment = mRetainedFragment.getTargetFragment();
        if(targetFragment instanceof CursorMainFragment) {
            LevelContainerFragment containerFragment = ((CursorMainFragment)targetFragment).mLevelContainerPagerAdapter.getCurrentFragment();
            // mIndex is resolved to its fragment through getItem, and that object, not the index,
            // is handed to removeItem.
            containerFragment.mLevelPagerAdapter.removeItem(containerFragment.mLevelPagerAdapter.getItem(mIndex));
        }
        return super.handleResultInUI();
    }
}
