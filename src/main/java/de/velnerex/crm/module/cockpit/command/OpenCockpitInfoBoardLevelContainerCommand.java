/*
 * Opens the infoboard cockpit as a new level, creating its fragment with the cursor fragment's
 * next tag index.
 */
package de.velnerex.crm.module.cockpit.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.module.cockpit.CockpitInfoboardLevelFragment;

/**
 * Opens the infoboard cockpit, the server's dashboard page.
 */
public class OpenCockpitInfoBoardLevelContainerCommand extends AbstractOpenLevelContainerCommand<CockpitInfoboardLevelFragment> {

    @Override
    protected CockpitInfoboardLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        // Post-increment: this level takes the current index, and the counter moves on for the
        // next one.
        return CockpitInfoboardLevelFragment.newInstance(cursorMainFragment.mFragmentTagIndex++);
    }
}
