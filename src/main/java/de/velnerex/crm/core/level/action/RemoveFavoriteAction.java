/*
 * Hands the level, the selected entries and the workspace to
 * FavoriteLogicController.toggleFavorites with false as the last argument; that call does the
 * server work, and the button is online only.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

/**
 * Removes the selected entries from the favourites on the server.
 */
public class RemoveFavoriteAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public RemoveFavoriteAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_favorite;
    }

    @Override
    public int getStringRes() {
        return R.string.RemoveFavoriteAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // Acts on every selected row, not only the current entry, so one tap can handle several
        // entries.
        FavoriteLogicController.toggleFavorites(mEntryActionDelegate.getDelegateContext(), retainedFragment,
                mEntryActionDelegate.getSelectedEntries(), mEntryActionDelegate.getWorkSpace(), false);
    }
}
