/*
 * Opens the circum search as a new level whose fragment gets the next tag index of the cursor main
 * fragment.
 */
package de.velnerex.crm.module.circumSearch.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.module.circumSearch.CircumSearchLevelFragment;

public class OpenCircumSearchLevelContainerCommand extends AbstractOpenLevelContainerCommand<CircumSearchLevelFragment> {

    @Override
    protected CircumSearchLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        // The post-increment passes the current index and advances the shared counter, so the next
        // level gets a different index.
        return CircumSearchLevelFragment.newInstance(cursorMainFragment.mFragmentTagIndex++);
    }
}
