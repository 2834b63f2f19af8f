package de.velnerex.crm.core.level.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;

import java.util.ArrayList;

/**
 * Closes the level container at mPosition with its mLevelCount levels: it appends a
 * CloseLevelCommand per level, from the top level down, then the CloseLevelContainerCommand and a
 * reload of the container tabs.
 */
public class CloseLevelContainerBuilderCommand extends AbstractCommand {

    private final int mLevelCount;
    private final int mPosition;

    public CloseLevelContainerBuilderCommand(int levelCount, int position) {
        mLevelCount = levelCount;
        mPosition = position;
    }

    @Override
    public void beforeCommandCall() {
        super.beforeCommandCall();

        CursorMainFragment mainFragment = (CursorMainFragment) mRetainedFragment.getTargetFragment();
        if (mPosition < 0 || mPosition >= mainFragment.mLevelContainerPagerAdapter.getCount()) {
            return;
        }
        LevelContainerFragment container = mainFragment.mLevelContainerPagerAdapter.getItem(mPosition);

        ArrayList<AbstractCommand> commands = new ArrayList<>();
        for (int level = mLevelCount - 1; level >= 0; level--) {
            commands.add(new CloseLevelCommand(level, container));
        }
        commands.add(new CloseLevelContainerCommand(mPosition));
        commands.add(new ReloadLevelContainerTabsCommand());

        CommandLogicController.getINSTANCE().appendCommandsTo(this, commands);
    }
}
