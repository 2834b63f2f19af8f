package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.DefaultFragmentPagerAdapter;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.module.search.AbstractWorkSpaceLevelFragment;

/**
 * Opens a new level container on the main screen with the level of getLevelFragment as its first
 * level, and shows it. For a singleton level type (the cockpits and the SINGLETON_ types) an open
 * container whose first level has that type is shown instead of a second one; a list there is
 * refreshed.
 */
public abstract class AbstractOpenLevelContainerCommand<T extends AbstractLevelFragment> extends AbstractCommand {

    protected abstract T getLevelFragment(CursorMainFragment cursorMainFragment);

    @Override
    protected boolean handleResultInUI() {
        CursorMainFragment mainFragment = (CursorMainFragment) mRetainedFragment.getTargetFragment();
        DefaultFragmentPagerAdapter<LevelContainerFragment> adapter = mainFragment.mLevelContainerPagerAdapter;

        T level = getLevelFragment(mainFragment);
        if (level == null) {
            return false;
        }

        LevelType levelType = level.getLevelType();
        if (levelType != null && LevelType.isSingleton(levelType)) {
            for (int i = 0; i < adapter.getCount(); i++) {
                AbstractLevelFragment rootLevel = rootLevelOf(adapter.getItem(i));
                if (rootLevel != null && rootLevel.getLevelType() == levelType) {
                    adapter.switchToLevel(mainFragment, i);
                    adapter.setTabCustomView(mainFragment.mTabLayout.getTabAt(i), adapter.getItem(i), mainFragment.getContext());
                    // a list shown again loads its rows anew: it missed the updates while hidden
                    if (rootLevel instanceof AbstractWorkSpaceLevelFragment) {
                        ((AbstractWorkSpaceLevelFragment) rootLevel).onRefreshRunning();
                    }
                    return super.handleResultInUI();
                }
            }
        }

        LevelContainerFragment container = LevelContainerFragment.newInstance(level, mainFragment.mFragmentTagIndex++);
        adapter.addItem(container, mainFragment);
        adapter.switchToLevel(mainFragment, adapter.getCount() - 1);

        return super.handleResultInUI();
    }

    private static AbstractLevelFragment rootLevelOf(LevelContainerFragment container) {
        if (container.mLevelPagerAdapter != null && container.mLevelPagerAdapter.getCount() > 0) {
            return container.mLevelPagerAdapter.getItem(0);
        }
        return container.mRootLevel;
    }
}
