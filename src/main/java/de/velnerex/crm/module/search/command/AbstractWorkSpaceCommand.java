package de.velnerex.crm.module.search.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.CommandRestTask;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceResultContainerParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

/**
 * Base of the commands that resolve a workspace (a search, a dependent list, a new or saved
 * entry). The server answers with a result container, which becomes the workspace. A workspace
 * with an id is stored locally for offline use, and the result is sent to the fragment of the tag
 * as an UpdateWorkSpaceEvent.
 */
public abstract class AbstractWorkSpaceCommand extends AbstractRestCommand<WorkSpaceParcelable, String> {

    /**
     * The result config sent with the query; it also stands in for a result without config.
     */
    protected ResultConfigParcelable mConfig;

    /**
     * The id of the workspace the fragment shows now, if any. Offline, searches read the stored
     * workspace of this id.
     */
    protected String mSelfWorkSpaceId;

    /**
     * Set when an already shown workspace is resolved again; the copy stored under the old id is
     * then replaced by the new result.
     */
    protected boolean mRefreshWorkSpace;

    public AbstractWorkSpaceCommand(String urlPath, RestHttpRequestMethod requestMethod, Class<WorkSpaceParcelable> clazz,
                                    String fragmentTag, boolean refreshWorkSpace, String selfWorkSpaceId) {
        super(urlPath, requestMethod, clazz, fragmentTag);
        mRefreshWorkSpace = refreshWorkSpace;
        mSelfWorkSpaceId = selfWorkSpaceId;
    }

    /**
     * A search that the server found cost intensive runs again, in a new chain, once the user
     * confirms; the task of its first run is disposed by then, so a new one is made.
     */
    @Override
    protected boolean runCommandCall() {
        if (mRestCall == null) {
            mRestCall = new CommandRestTask<>(this);
        }
        return super.runCommandCall();
    }

    /**
     * A result container (metaData, config, data.rows) becomes a workspace whose elements are the
     * rows; any other body is read as a workspace itself.
     */
    @Override
    protected void resolveParcelable(String response) {
        if (Utilities.isEmpty(response)) {
            return;
        }
        WorkSpaceResultContainerParcelable container = ObjectMapperHelper.INSTANCE.getMappedParcelable(response, WorkSpaceResultContainerParcelable.class);
        if (container != null && container.data != null) {
            mResultParcelable = new WorkSpaceParcelable(container);
        } else {
            super.resolveParcelable(response);
        }
        if (mResultParcelable != null && mResultParcelable.config == null) {
            mResultParcelable.config = mConfig;
        }
    }

    @Override
    protected void writeToOfflineStorage(String response) {
        if (mResultParcelable == null || mResultParcelable.metaData == null || mResultParcelable.metaData.id == null) {
            return;
        }
        if (mRefreshWorkSpace && mSelfWorkSpaceId != null && !mSelfWorkSpaceId.equals(mResultParcelable.metaData.id)
                && !WorkSpaceLogicController.isStaticWorkSpaceId(mSelfWorkSpaceId)) {
            WorkSpaceParcelable oldWorkSpace = WorkSpaceLogicController.resolveWorkSpace(mSelfWorkSpaceId);
            if (oldWorkSpace != null) {
                DefaultObservable.getInstance().deleteObserver(oldWorkSpace);
                WorkSpaceLogicController.deleteWorkSpace(oldWorkSpace);
            }
        }
        DatabaseManager.getInstance().create(mResultParcelable, true);
    }

    @Override
    protected boolean handleResultInUI() {
        DefaultObservable.getInstance().handleWorkSpaceUpdate(mResultParcelable, mFragmentTag);
        return super.handleResultInUI();
    }
}
