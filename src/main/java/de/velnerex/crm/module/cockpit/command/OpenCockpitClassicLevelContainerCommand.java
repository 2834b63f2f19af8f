/*
 * Opens the classic cockpit level from the app settings saved on the device. The settings are read
 * as JSON and mapped to AppSettingsParcelable. The metadata of the default cockpit search's entity
 * is resolved, and both are handed to the new fragment.
 */
package de.velnerex.crm.module.cockpit.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.cockpit.CockpitClassicLevelFragment;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

/**
 * Opens the classic cockpit: the result list of the default cockpit search of the app settings.
 */
public class OpenCockpitClassicLevelContainerCommand extends AbstractOpenLevelContainerCommand<CockpitClassicLevelFragment> {

    @Override
    protected CockpitClassicLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        // Reads the settings stored under "AppSettings". If nothing is stored, the empty default
        // string is what reaches the mapper.
        AppSettingsParcelable appSettings = ObjectMapperHelper.INSTANCE.getMappedParcelable(
                PersistenceLogicController.getString(cursorMainFragment.getContext(), "AppSettings", ""),
                AppSettingsParcelable.class);
        // The current tag index is used and then incremented. appSettings and its
        // defaultCockpitSearch must not be null here, or resolving the entity metadata throws a
        // NullPointerException.
        return CockpitClassicLevelFragment.newInstance(cursorMainFragment.mFragmentTagIndex++,
                EntityMetaDataLogicController.resolveEntityMetaData(mRetainedFragment, appSettings.defaultCockpitSearch.entity),
                appSettings);
    }
}
