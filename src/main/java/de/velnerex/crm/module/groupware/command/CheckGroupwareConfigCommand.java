package de.velnerex.crm.module.groupware.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.groupware.parcelable.GroupwareConfigParcelable;

/**
 * Asks the server whether a groupware configuration exists and keeps the answer under
 * "groupwareConfigExists"; the contact person's groupware actions depend on it.
 */
public class CheckGroupwareConfigCommand extends AbstractRestCommand<GroupwareConfigParcelable, String> {

    public CheckGroupwareConfigCommand() {
        super("groupware/v1/config", RestHttpRequestMethod.GET, GroupwareConfigParcelable.class, "");
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        PersistenceLogicController.persistBoolean(mContext, "groupwareConfigExists", mResultParcelable != null && mResultParcelable.configExists);
    }
}
