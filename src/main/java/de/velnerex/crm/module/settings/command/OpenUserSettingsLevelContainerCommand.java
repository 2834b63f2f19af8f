/*
 * Provides the user settings level fragment to the generic command that opens a level container.
 */
package de.velnerex.crm.module.settings.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.module.settings.UserSettingsLevelFragment;

public class OpenUserSettingsLevelContainerCommand extends AbstractOpenLevelContainerCommand<UserSettingsLevelFragment> {

    @Override
    protected UserSettingsLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        // Post-increment: the new fragment gets the current tag index and the cursor's counter
        // moves on for the next level.
        return UserSettingsLevelFragment.newInstance(cursorMainFragment.mFragmentTagIndex++);
    }
}
