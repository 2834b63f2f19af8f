/*
 * Marks favourites through FavoriteLogicController.toggleFavorites, handing it the delegate's
 * context, the retained fragment, the selected entries and the workspace, with the flag true. The
 * action needs the server, so it reports itself unavailable offline.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

/**
 * Marks the selected entries as favourites on the server.
 */
public class AddFavoriteAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public AddFavoriteAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_favorite;
    }

    @Override
    public int getStringRes() {
        return R.string.AddFavoriteAction_title;
    }

    /**
     * False because the favourite flag is set on the server, not locally.
     */
    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // Works on the whole current selection, so several entries are marked in one call.
        FavoriteLogicController.toggleFavorites(mEntryActionDelegate.getDelegateContext(), retainedFragment,
                mEntryActionDelegate.getSelectedEntries(), mEntryActionDelegate.getWorkSpace(), true);
    }
}
