package de.velnerex.crm.module.session.command;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.session.parcelable.metadata.UserInfoParcelable;

/**
 * Loads the signed-in user's name and picture and keeps the JSON under "UserInformation", where the
 * main screen's drawer reads it.
 */
public class LoadUserInformationCommand extends AbstractLoginCommand<UserInfoParcelable> {

    public LoadUserInformationCommand() {
        super("user/v1/userinfo", RestHttpRequestMethod.GET, UserInfoParcelable.class, "");
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        PersistenceLogicController.persistString(mContext, "UserInformation", pJson);
    }
}
