/*
 * Fetches the MyCrm tree with a GET request, with hideInvalid set and a filter limited to
 * bookmark, search and mask items of the entities that EntityMetaDataLogicController reports as
 * available. The raw response is stored under the "MyCrm" metadata key, which the root
 * MyCrmLevelFragment reads back after an update. Result handling depends on the login flag. During
 * login it reports the result and the login status; otherwise it posts a finished MyCrmStatus that
 * triggers the root reload. In both cases it then publishes the draft count.
 */
package de.velnerex.crm.module.mycrm.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.mycrm.MyCrmStatus;
import de.velnerex.crm.module.mycrm.parcelable.MyCrmContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.LoginStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoadMyCrmCommand extends AbstractRestCommand<MyCrmContainerParcelable, String> {

    /**
     * The same key the fragment passes to MetaDataLogicController.resolve.
     */
    public static final String MYCRM = "MyCrm";

    private boolean mIsLogin;

    public LoadMyCrmCommand(boolean isLogin) {
        super("mycrm/v1/mycrm", RestHttpRequestMethod.GET, MyCrmContainerParcelable.class, "");
        mQueryParams.put("hideInvalid", "true");
        mIsLogin = isLogin;
    }

    @Override
    protected void executeRestRequest() throws IOException {
        final Map<String, String> filter = new HashMap<>();
        filter.put("types", "BOOKMARK|SEARCH|MASK");
        // The entities are joined with "|" and no trailing separator; for example, [A, B, C] gives
        // "A|B|C". An empty list yields an empty string.
        final ArrayList<String> items = EntityMetaDataLogicController.availableEntities(mRetainedFragment);
        String entities = "";
        for(int i = 0; i < items.size(); i++) {
            entities += items.get(i) + (i == items.size() - 1 ? "" : "|");
        }
        filter.put("entities", entities);
        // The filter has to be in the matrix params before super.executeRestRequest sends the
        // request.
        mMatrixParams.put("filter", filter);
        super.executeRestRequest();
    }

    @Override
    protected void writeToOfflineStorage(String data) {
        MetaDataLogicController.set(MYCRM, data, true);
    }

    @Override
    protected boolean handleResultInUI() {
        if (mIsLogin) {
            // The login path passes the parsed container on, then signals a successful login.
            DefaultObservable.getInstance().handleLoginResult(mResultParcelable);
            DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_OK);
        } else {
            DefaultObservable.getInstance().handleMyCrmUpdate(new MyCrmStatus(true));
        }

        // Entwurfsanzahl für Benutzer aktualisieren
        final WorkSpaceParcelable drafts = DraftsLogicController.resolveDraftsWorkSpace();
        // The draft count is published only when the drafts workspace and its element list both
        // exist.
        if(drafts != null && drafts.elements != null) {
            DefaultObservable.getInstance().handleDraftList(drafts.elements.size());
        }

        return super.handleResultInUI();
    }

    @Override
    public void handleErrorInUI() {
        if (mIsLogin) {
            // Only a login-time failure reports LOGIN_FAILED; other failures just use the default
            // error handling.
            DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_FAILED);
        }
        super.handleErrorInUI();
    }

    @Override
    protected boolean shouldShowProgressIndicator() {
        // No progress indicator is shown during login, whatever the default would be.
        return !mIsLogin && super.shouldShowProgressIndicator();
    }
}
