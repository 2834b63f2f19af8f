/*
 * Opens the drafts list level. The main fragment's tag index is handed to the new level and then
 * incremented, so the next level opened gets the next index.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.module.search.DraftsLevelFragment;

public class OpenDraftsLevelContainerCommand extends AbstractOpenLevelContainerCommand<DraftsLevelFragment> {

    @Override
    protected DraftsLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        return DraftsLevelFragment.newInstance(cursorMainFragment.mFragmentTagIndex++);
    }
}
