/*
 * Fetches favorite pks for the available entities, reconciles the local favorites workspace with
 * them, and chains a LoadEntityEntriesContainerCommand that loads those entries into the favorites
 * workspace. The follow-up command is built from the cleaned-up workspace and the pk map. When
 * constructed as a login call, the command hides the progress indicator. It then reports the login
 * as OK after handling a result, or as failed on an error.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.EntityLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.EntityEntriesContainerParcelable;
import de.velnerex.crm.module.search.parcelable.FavoritePksParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.LoginStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class LoadFavoritePksCommand extends AbstractRestCommand<FavoritePksParcelable, String> {

    private WorkSpaceParcelable mWorkSpace;
    private boolean mIsLoginCall;

    public LoadFavoritePksCommand(boolean isLoginCall) {
        // The login constructor passes a null workspace, so the chained command marks favorites
        // only in the favorites workspace.
        this((WorkSpaceParcelable)null);

        mIsLoginCall = isLoginCall;
    }

    public LoadFavoritePksCommand(WorkSpaceParcelable workSpaceParcelable) {
        super("favorite/v1/favorites/pks", RestHttpRequestMethod.GET, FavoritePksParcelable.class, "");

        mWorkSpace = workSpaceParcelable;
    }

    @Override
    protected void executeRestRequest() throws IOException {
        // The entities parameter is resolved when the request runs, not at construction.
        mQueryParams.put("entities", EntityMetaDataLogicController.availableEntities(mRetainedFragment));

        super.executeRestRequest();
    }

    @Override
    protected boolean shouldShowProgressIndicator() {
        // For a login call the indicator is off regardless of what the base class decides.
        return !mIsLoginCall && super.shouldShowProgressIndicator();
    }

    @Override
    protected boolean handleResultInUI() {
        WorkSpaceParcelable workSpaceParcelable = FavoriteLogicController.cleanUpLocalFavoritesWorkSpace(mContext, mResultParcelable);

        // A null result gives a null pk map, which is still passed to the container creation
        // below.
        Map pks = mResultParcelable == null ? null : ((FavoritePksParcelable) mResultParcelable).pks;
        ArrayList cmds = new ArrayList<>();
        // The last argument is false for a login call and true otherwise.
        EntityEntriesContainerParcelable entityEntriesContainerParcelable = EntityLogicController.createEntityEntriesContainer(mContext, pks, workSpaceParcelable, !mIsLoginCall);
        cmds.add(new LoadEntityEntriesContainerCommand(entityEntriesContainerParcelable, mWorkSpace, FavoriteLogicController.resolveFavoritesWorkSpace()));
        CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, cmds);

        if(mIsLoginCall) {
            // Login OK is reported once the follow-up chain has been created, not after the
            // entries have loaded.
            DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_OK);
        }

        return super.handleResultInUI();
    }

    @Override
    public void handleErrorInUI() {
        if(mIsLoginCall) {
            // A failed favorites fetch during login is reported as a failed login before the base
            // error handling runs.
            DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_FAILED);
        }
        super.handleErrorInUI();
    }

}
