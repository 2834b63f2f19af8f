/*
 * Loads a workspace's current entry, either by searching the server for its single pk or from
 * local storage, then makes the loaded container the current entry. Online, executeRestRequest
 * builds a one-pk query whose result config lists additional attribute names. The response is
 * wrapped into a WorkSpaceParcelable, and its first element is persisted and kept in mAC. Offline,
 * executeOfflineRequest resolves the container locally, preferring a draft's base container pk.
 * handleResultInUI may push mAC onto the browse history, then swaps the current entry and
 * broadcasts the workspace.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.browseHistory.command.PushBrowseElementCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.LoadEntriesQueryParcelable;
import de.velnerex.crm.module.search.parcelable.QueryContainerParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceResultContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.IOException;
import java.util.ArrayList;

public class LoadEntryCommand extends AbstractRestCommand<WorkSpaceParcelable, String> {

    private WorkSpaceParcelable mWorkSpaceParcelable;
    private AttributeContainerParcelable mAC;
    private WorkSpaceTableModelParcelable mWorkSpaceTableModelParcelable;

    public LoadEntryCommand(WorkSpaceParcelable workSpace, WorkSpaceTableModelParcelable workSpaceTableModelParcelable, String notificationName) {
        // The caller's notification name is passed on, unlike the other commands in this package,
        // which pass an empty one.
        super("workspace/v1/search", RestHttpRequestMethod.POST, WorkSpaceParcelable.class,notificationName);
        mWorkSpaceParcelable = workSpace;
        mWorkSpaceTableModelParcelable = workSpaceTableModelParcelable;
    }

    @Override
    protected void executeRestRequest() throws IOException {
        // The query holds exactly one pk, that of the workspace's current entry, so at most one
        // element is expected back.
        ArrayList<String> pks = new ArrayList<>();
        pks.add(mWorkSpaceParcelable.mCurrentEntry.pk);
        LoadEntriesQueryParcelable loadEntriesQuery = new LoadEntriesQueryParcelable(mWorkSpaceParcelable.metaData.id, pks);
        // When the workspace has a config, that same object is used, so the fieldType and
        // additionalFields set below are written into the workspace's own config.
        ResultConfigParcelable resultConfig = mWorkSpaceParcelable.config != null ? mWorkSpaceParcelable.config : new ResultConfigParcelable();
        resultConfig.fieldType = ResultConfigParcelable.FieldConfigType.NONE;
        // The additional attribute names are resolved per entity and differ depending on whether
        // the current entry is a quick entry.
        resultConfig.additionalFields = AttributeMetaDataLogicController.resolveAttributeNamesFor(mWorkSpaceParcelable.metaData.entity, AttributeContainerLogicController.isQuickEntry(mWorkSpaceParcelable.mCurrentEntry));

        mPayload = new QueryContainerParcelable(resultConfig, loadEntriesQuery);

        super.executeRestRequest();
    }


    @Override
    protected void resolveParcelable(String response) {
        // The response is mapped as a WorkSpaceResultContainerParcelable and wrapped, because the
        // command's result type is WorkSpaceParcelable.
        mResultParcelable = new WorkSpaceParcelable( ObjectMapperHelper.INSTANCE.getMappedParcelable(response, WorkSpaceResultContainerParcelable.class));
    }

    @Override
    protected void writeToOfflineStorage(String response) {
        // With an empty element list nothing is persisted and mAC is not set here, so
        // handleResultInUI keeps the shown entry. Only the first element is ever used.
        if(mResultParcelable != null && !((WorkSpaceParcelable) mResultParcelable).elements.isEmpty()) {
            mAC = ((WorkSpaceParcelable) mResultParcelable).elements.get(0);
            String entityId = ((WorkSpaceParcelable) mResultParcelable).metaData.id;
            // The container is stored under the result's metadata id and this command's fragment
            // tag.
            AttributeContainerLogicController.persistAttributeContainer(mContext, mAC, entityId, mFragmentTag);
        }
    }

    @Override
    public boolean executeOfflineRequest() {
        // Pk choice: a draft with a non-empty baseAC resolves baseAC, a draft with an empty one
        // resolves its own pk, and any other entry resolves pk. Example: a draft with pk D9 and
        // baseAC A1 loads A1.
        String pk = mWorkSpaceParcelable.mCurrentEntry instanceof DraftParcelable ? (Utilities.isEmpty(((DraftParcelable) mWorkSpaceParcelable.mCurrentEntry).baseAC) ? ((DraftParcelable) mWorkSpaceParcelable.mCurrentEntry).pk : ((DraftParcelable) mWorkSpaceParcelable.mCurrentEntry).baseAC) : mWorkSpaceParcelable.mCurrentEntry.pk;
        mAC = AttributeContainerLogicController.resolveAttributeContainer( pk, mWorkSpaceParcelable.metaData.id);
        return super.executeOfflineRequest();
    }

    @Override
    protected boolean handleResultInUI() {
        // A browse-history push needs a loaded container, a table model, and its context
        // resolver's mNeedPush flag.
        if(mAC != null && mWorkSpaceTableModelParcelable != null && mWorkSpaceTableModelParcelable.mContextWorkSpaceResolver.mNeedPush) {
            // The push runs as its own command chain, started before the workspace update below is
            // broadcast.
            CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, new PushBrowseElementCommand(mAC));
        }

        // The current entry is replaced before the update is broadcast, so observers see the
        // loaded container. When nothing was loaded (the entry is gone on the server), the shown
        // entry stays.
        if (mAC != null) {
            mWorkSpaceParcelable.mCurrentEntry = mAC;
        }
        DefaultObservable.getInstance().handleWorkSpaceUpdate(mWorkSpaceParcelable, mFragmentTag);
        return super.handleResultInUI();
    }

    @Override
    public boolean forceOfflineRequest(){
        // Returns true only when mReachable is set and the current entry is a draft or a new
        // entry. Otherwise it returns false.
        return mReachable && (AttributeContainerLogicController.isDraft(mWorkSpaceParcelable.mCurrentEntry) || AttributeContainerLogicController.isNewEntry(mWorkSpaceParcelable.mCurrentEntry));
    }

    @Override
    public void dispose() {
        super.dispose();

        // After the base disposal, the result parcelable is removed from DefaultObservable's
        // observers.
        DefaultObservable.getInstance().deleteObserver(mResultParcelable);
    }
}
