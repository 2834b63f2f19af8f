package de.velnerex.crm.module.session.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;

/**
 * Marks the logout as intended, so the login screen that follows does not sign in again by
 * itself.
 */
public class ResetAutoLoginCommand extends AbstractCommand {

    @Override
    protected boolean runCommandCall() {
        PersistenceLogicController.persistBoolean(mContext, "intended_logout", true);
        return super.runCommandCall();
    }
}
