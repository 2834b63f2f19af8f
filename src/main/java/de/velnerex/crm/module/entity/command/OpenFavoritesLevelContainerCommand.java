/*
 * Opens the favourites list level. It takes the main fragment's current tag index and then
 * increments it, so every opened level gets its own index.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.module.search.FavoritesLevelFragment;

public class OpenFavoritesLevelContainerCommand extends AbstractOpenLevelContainerCommand<FavoritesLevelFragment> {

    @Override
    protected FavoritesLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        return FavoritesLevelFragment.newInstance(cursorMainFragment.mFragmentTagIndex++);
    }
}
