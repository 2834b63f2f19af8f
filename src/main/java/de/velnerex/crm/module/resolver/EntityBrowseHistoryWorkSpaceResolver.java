package de.velnerex.crm.module.resolver;

import de.velnerex.crm.module.browseHistory.BrowseHistoryLogicController;
import de.velnerex.crm.module.search.command.LoadEntityEntriesWorkSpaceCommand;

public class EntityBrowseHistoryWorkSpaceResolver extends EntityEntriesWorkSpaceResolver
{
    public EntityBrowseHistoryWorkSpaceResolver(String entity)
    {
        super(entity);
    }

    public EntityBrowseHistoryWorkSpaceResolver(String entity, int selectedIndex, String selectedPk)
    {
        super(entity, selectedIndex, selectedPk);
    }

    @Override public LoadEntityEntriesWorkSpaceCommand getWorkSpaceCommand()
    {
        // The pks are read from browse history when the command is built. Later history changes
        // only show up in a newly built command.
        return new LoadEntityEntriesWorkSpaceCommand(mEntity, BrowseHistoryLogicController.fetchBrowseHistoryPksForEntity(mEntity), mFragmentTag,
            mSelectedIndex, mSelectedPk);
    }
}
