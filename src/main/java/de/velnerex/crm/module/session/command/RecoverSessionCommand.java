/*
 * Recovers a session by sending a POST with the workspaces whose ids need replacing on the server,
 * then applies the answer locally. executeRestRequest builds the payload just before sending: each
 * stored WorkSpaceParcelable that is neither static nor local is wrapped for recovery.
 * writeToOfflineStorage stores any new session JSON under sessionParams. For each returned
 * workspace it notifies DefaultObservable, then rewrites the old id to the new id in four id
 * update calls. During login no progress indicator is shown, and offline mode is never changed by
 * this command.
 */
package de.velnerex.crm.module.session.command;

import android.preference.PreferenceManager;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.SessionRecoveryParcelable;
import de.velnerex.crm.module.session.parcelable.WorkSpaceRecoveryParcelable;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecoverSessionCommand extends AbstractRestCommand<SessionRecoveryParcelable, String>
{
    /**
     * Only affects whether a progress indicator is shown.
     */
    private boolean mIsLogin;

    public RecoverSessionCommand(boolean useCredential, boolean isLogin)
    {
        // Unlike the login command, the device locale is also sent. Whether credentials are used
        // is left to the caller.
        super("session/v1/session/recovery", RestHttpRequestMethod.POST, SessionRecoveryParcelable.class, "");

        mIsLogin = isLogin;

        setUseCredentials(useCredential);
        mQueryParams.put("loginType", "MOBILE");
        mQueryParams.put("deviceName", Utilities.createDeviceName());
        mQueryParams.put("locale", Utilities.getLocale());
    }

    @Override
    protected void executeRestRequest() throws IOException
    {
        // Building the payload here means it reflects the database at send time rather than at
        // construction.
        mPayload = resolveSessionRecovery();
        super.executeRestRequest();
    }

    private SessionRecoveryParcelable resolveSessionRecovery()
    {
        ArrayList<WorkSpaceRecoveryParcelable> workSpacesToRecover = new ArrayList<>();

        List<WorkSpaceParcelable> entities = DatabaseManager.getInstance().readEntries(WorkSpaceParcelable.class, new Predicate());

        for(WorkSpaceParcelable parcelabel : entities) {
            // Static and local workspaces are excluded. If nothing qualifies, an empty list is
            // still sent.
            if (!WorkSpaceLogicController.isStaticWorkSpaceId(parcelabel.metaData.id)
                    && !WorkSpaceLogicController.isLocal(parcelabel.metaData.id)) {
                workSpacesToRecover.add(new WorkSpaceRecoveryParcelable(parcelabel));
            }
        }

        return new SessionRecoveryParcelable(workSpacesToRecover);
    }

    @Override
    protected void writeToOfflineStorage(String sessionRecoveryString) {
        // Store the new session if one was returned
        if(((SessionRecoveryParcelable) mResultParcelable).newSession != null) {
            String result = ObjectMapperHelper.INSTANCE.getMappedJson(((SessionRecoveryParcelable) mResultParcelable).newSession);
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("sessionParams", result).apply();
        }

        // Observers are notified before the id updates, then the same old/new id pair is applied
        // to workspace, relation, display name and draft data.
        if(((SessionRecoveryParcelable) mResultParcelable).workSpacesToRecover != null) {
            for(WorkSpaceRecoveryParcelable parcelable : ((SessionRecoveryParcelable) mResultParcelable).workSpacesToRecover) {

                DefaultObservable.getInstance().handleSessionRecovery(parcelable);

                WorkSpaceLogicController.updateWspId(parcelable.oldMetaData.id, parcelable.newId);
                WorkSpaceLogicController.updateRelationWspId(parcelable.oldMetaData.id, parcelable.newId);
                WorkSpaceLogicController.updateDisplayNameWspId(parcelable.oldMetaData.id, parcelable.newId);
                WorkSpaceLogicController.updateDraftWspId(parcelable.oldMetaData.id, parcelable.newId);
            }
        }

    }

    @Override
    protected boolean shouldShowProgressIndicator()
    {
        // Returns false during login and true otherwise.
        if (mIsLogin) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected boolean shouldChangeOfflineMode()
    {
        // Always false, so a recovery attempt never switches the app between online and offline.
        return false;
    }
}
