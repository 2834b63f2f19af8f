/*
 * Creates a new entry of an entity in a workspace and stores it as a draft, using either the
 * server's new-entry endpoint or, offline, locally built defaults. Both paths end in
 * handleWorkSpaceResult. Online it is reached through the writeToOfflineStorage override. Offline,
 * executeOfflineRequest first puts a locally built workspace into mResultParcelable. That method
 * merges the result into the stored workspace, turns the entry into a draft titled after the
 * entity, inserts it at the requested index, and persists the merged workspace through the base
 * class.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.parcelable.StatusParcelable;
import de.velnerex.crm.module.search.command.AbstractWorkSpaceCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;

import java.util.ArrayList;

public class CreateNewEntryCommand extends AbstractWorkSpaceCommand {

    /**
     * Position in the workspace's element list where the new draft is inserted. It must lie
     * between 0 and the list size, or List.add throws IndexOutOfBoundsException.
     */
    private final int mIndexOfNewEntry;

    public CreateNewEntryCommand(WorkSpaceWriteParameterParcelable parcelable
            , int index, String tag) {

        super("workspace/v1/entry/new", RestHttpRequestMethod.POST
            , WorkSpaceParcelable.class, tag, false, null);

        //create a result config if none is set
        if (parcelable.config == null) {
            parcelable.config = new ResultConfigParcelable();
        }

        //fetch all required attributes
        parcelable.config.additionalFields = AttributeMetaDataLogicController.resolveAttributeNamesFor(
                parcelable.metaData.entity
                , AttributeContainerLogicController.isQuickEntry(parcelable.entry, parcelable.metaData.entity));

        // The write parameters, with their result config now holding the entity's attribute names,
        // are what gets sent.
        mPayload = parcelable;

        mIndexOfNewEntry = index;
    }

    @Override
    public boolean executeOfflineRequest() {

        // Only write-parameter payloads are built locally; any other payload goes straight to the
        // base offline handling.
        if(mPayload instanceof WorkSpaceWriteParameterParcelable) {

            WorkSpaceWriteParameterParcelable wsWriteParameter = (WorkSpaceWriteParameterParcelable) mPayload;

            //we create a new workspace for the complete new entity
            if (wsWriteParameter.metaData.id == null) {
                // Metadata without an id means a workspace for a brand-new entity. It gets an
                // offline workspace id, and its insert permission is taken from the entity
                // metadata.
                wsWriteParameter.metaData.id = WorkSpaceLogicController.getOfflineWorkSpaceIdFor(wsWriteParameter.metaData.entity);

                wsWriteParameter.metaData.insertAllowed = EntityMetaDataLogicController.isCreatable(wsWriteParameter.metaData.entity);
            }

            AttributeContainerParcelable entry = ((WorkSpaceWriteParameterParcelable)mPayload).entry;

            //we create a new entry from scratch
            if (entry == null) {
                // With no entry given, a writable entry of the workspace's entity is built from
                // the offline default values, with an empty status.
                entry = new AttributeContainerParcelable();
                entry.entity = wsWriteParameter.metaData.entity;
                entry.writable = true;
                entry.values = AttributeContainerLogicController.createOfflineDefaultValues(wsWriteParameter.metaData.entity, entry);
                entry.status = new StatusParcelable();
            }

            //Setup Dummy Workspace Result
            WorkSpaceParcelable wsResult = new WorkSpaceParcelable();
            wsResult.mCurrentEntry = entry;
            wsResult.metaData = wsWriteParameter.metaData;

            // For a local workspace id, the workspace object is removed from the
            // DefaultObservable's observers.
            if (WorkSpaceLogicController.isLocal(wsResult.metaData.id)) {
                DefaultObservable.getInstance().deleteObserver(wsResult);
            }

            // handleWorkSpaceResult reads mResultParcelable, so the locally built result must be
            // stored here before it runs.
            mResultParcelable = wsResult;

            handleWorkSpaceResult();
        }

        return super.executeOfflineRequest();
    }

    @Override
    protected void writeToOfflineStorage(String data) {
        handleWorkSpaceResult();
    }

    private void handleWorkSpaceResult() {

        // An unknown workspace id starts from an empty workspace, which updateWspMetadata then
        // fills from the result.
        WorkSpaceParcelable workSpace = WorkSpaceLogicController.resolveWorkSpace(mResultParcelable.metaData.id);

        if (workSpace == null) {
            workSpace = new WorkSpaceParcelable();
        }

        AttributeContainerParcelable entry;

        // The offline path always sets mCurrentEntry. A server result without it falls back to the
        // first element, so that element list must be non-empty.
        if (mResultParcelable.mCurrentEntry != null) {
            entry = mResultParcelable.mCurrentEntry;
        }else {
            entry = mResultParcelable.elements.get(0);
        }

        EntityMetaDataParcelable entityMetaData = EntityMetaDataLogicController.resolveEntityMetaData(null, mResultParcelable.metaData.entity);

        // The entry is named with the new-draft title string, formatted with the entity's display
        // name.
        entry.displayName = mContext.getString(R.string.workSpaceTableView_newDraftTitle, entityMetaData.displayName);

        WorkSpaceParcelable updatedWorkSpace = WorkSpaceLogicController.updateWspMetadata(workSpace, mResultParcelable);
        // The entry is replaced by its draft form. The cast below requires resolveDraft to return
        // a DraftParcelable, which then records the id of the workspace it belongs to.
        updatedWorkSpace.mCurrentEntry = WorkSpaceLogicController.resolveDraft(entry);
        ((DraftParcelable)updatedWorkSpace.mCurrentEntry).baseWspId = updatedWorkSpace.metaData.id;

        if (updatedWorkSpace.elements == null) {
            updatedWorkSpace.elements = new ArrayList<>();
        }

        // The same draft object becomes both the current entry and the element at
        // mIndexOfNewEntry; the entries that follow shift up by one.
        updatedWorkSpace.elements.add(mIndexOfNewEntry, updatedWorkSpace.mCurrentEntry);

        mResultParcelable = updatedWorkSpace;

        // The merged workspace becomes the result and is persisted through the base class; the
        // empty string is passed because the override ignores its argument.
        super.writeToOfflineStorage("");
    }
}
