/*
 * Reloads offline data by chaining a favorites pk fetch, a browse-history pk fetch and a finishing
 * notification as one command chain.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.module.browseHistory.command.LoadBrowseHistoryPksCommand;

import java.util.ArrayList;

public class ReloadOfflineDataCommand extends AbstractCommand {

    @Override
    protected boolean handleResultInUI() {
        ArrayList commands = new ArrayList<>(3);
        // false marks this as no login call, so no login status is reported from here.
        commands.add(new LoadFavoritePksCommand(false));
        commands.add(new LoadBrowseHistoryPksCommand(false));
        // The notification is added last, after both loads in the chain.
        commands.add(new NotifyOfflineDataReloadedCommand());

        CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, commands);
        return super.handleResultInUI();
    }
}
