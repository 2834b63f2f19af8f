/*
 * Opens a level container whose level is a fresh BrowseHistoryLevelFragment.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.module.search.BrowseHistoryLevelFragment;

public class OpenBrowseHistoryLevelContainerCommand extends AbstractOpenLevelContainerCommand<BrowseHistoryLevelFragment> {

    @Override
    protected BrowseHistoryLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        // Post-increment: with an index of 4, this fragment gets 4 and the main fragment's counter
        // moves to 5 for the next one.
        return BrowseHistoryLevelFragment.newInstance(cursorMainFragment.mFragmentTagIndex++);
    }

}
