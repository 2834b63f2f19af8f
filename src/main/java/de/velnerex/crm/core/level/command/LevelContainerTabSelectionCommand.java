package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;

/**
 * Goes back from a level that picked a value (a lookup, a code scan) to the level below it, whose
 * field receives the value: the picking level and any level above it close and the level below
 * is shown.
 */
public class LevelContainerTabSelectionCommand extends AbstractCommand {

    private final AbstractLevelFragment mLevel;
    private final LevelContainerFragment mContainer;

    public LevelContainerTabSelectionCommand(AbstractLevelFragment level, LevelContainerFragment container) {
        mLevel = level;
        mContainer = container;
    }

    @Override
    public void beforeCommandCall() {
        super.beforeCommandCall();

        if (mContainer == null || mContainer.mLevelPagerAdapter == null) {
            return;
        }
        int index = mContainer.mLevelPagerAdapter.mFragments.indexOf(mLevel);
        if (index > 0) {
            CommandLogicController.getINSTANCE().appendCommandsTo(this, mContainer.resolveCloseLevelCommands(index - 1));
        }
    }
}
