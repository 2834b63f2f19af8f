/*
 * Builds the MyCRM level fragment from app settings read from persistence as JSON under the key
 * "AppSettings". After the base class has handled the result in the UI, it starts a separate
 * command chain that loads the MyCRM tree.
 */
package de.velnerex.crm.module.mycrm.command;

import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.mycrm.MyCrmLevelFragment;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

/**
 * Opens the root folder of MyCRM and loads the tree, whose MyCrmStatus update fills the root.
 */
public class OpenMyCrmLevelContainerCommand extends AbstractOpenLevelContainerCommand<MyCrmLevelFragment> {

    @Override
    protected MyCrmLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
        AppSettingsParcelable appSettings = ObjectMapperHelper.INSTANCE.getMappedParcelable(
                PersistenceLogicController.getString(cursorMainFragment.getContext(), "AppSettings", ""),
                AppSettingsParcelable.class);
        // The post-increment hands the new fragment the current tag index and advances the counter
        // on the main fragment, so the next level built there gets a different index.
        return MyCrmLevelFragment.newInstance(cursorMainFragment.mFragmentTagIndex++, appSettings);
    }

    @Override
    protected boolean handleResultInUI() {
        // The base class's UI handling runs first, so it is finished before the load chain is
        // created; its result is what this method returns.
        boolean result = super.handleResultInUI();
        // LoadMyCrmCommand(false) starts a new chain on the retained fragment instead of joining
        // the current one.
        mRetainedFragment.getCommandLogicController().createCommandChain(mRetainedFragment, new LoadMyCrmCommand(false));
        return result;
    }
}
