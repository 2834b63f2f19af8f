/*
 * Supplies the base open-level command with an entity search level. It is built from the metadata
 * and title kept since construction and the main fragment's tag counter.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.module.search.EntitySearchLevelFragment;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;

/**
 * Opens the search menu of an entity (its saved searches) under the title of its drawer item.
 */
public class OpenEntityLevelContainerCommand extends AbstractOpenLevelContainerCommand<EntitySearchLevelFragment> {

    private final EntityMetaDataParcelable mEntityMetaData;
    private final String mTitle;

    public OpenEntityLevelContainerCommand(EntityMetaDataParcelable entityMetaData, String title) {
        mEntityMetaData = entityMetaData;
        mTitle = title;
    }

    @Override
    protected EntitySearchLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        // The post-increment gives the current tag index to the new level and advances the
        // counter. For example, index 3 goes to this level and the next one gets 4.
        return EntitySearchLevelFragment.newInstance(mEntityMetaData, mTitle, cursorMainFragment.mFragmentTagIndex++);
    }
}
