package de.velnerex.crm.module.resolver;

import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.module.search.command.LoadEntityEntriesWorkSpaceCommand;

public class EntityFavoritesWorkSpaceResolver extends EntityEntriesWorkSpaceResolver
{
    public EntityFavoritesWorkSpaceResolver(String entity)
    {
        super(entity);
    }

    public EntityFavoritesWorkSpaceResolver(String entity, int selectedIndex, String selectedPk)
    {
        super(entity, selectedIndex, selectedPk);
    }

    @Override public LoadEntityEntriesWorkSpaceCommand getWorkSpaceCommand()
    {
        // Favorite pks are read once, when the command is built. The load reflects the favorites
        // at that moment.
        return new LoadEntityEntriesWorkSpaceCommand(mEntity, FavoriteLogicController.fetchFavoritePksForEntity(mEntity), mFragmentTag, mSelectedIndex,
            mSelectedPk);
    }
}
