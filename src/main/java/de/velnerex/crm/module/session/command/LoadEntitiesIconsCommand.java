/*
 * Synchronises entity mask icons with the server. Before the request, the payload maps each
 * locally known entity metadata id to an uppercase MD5 of its stored icon, or to null when it has
 * none. The response maps entity ids to icon values, which are written into the matching metadata
 * in one bulk insert inside a transaction.
 */
package de.velnerex.crm.module.session.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.contract.EntityMetadataContract;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.session.parcelable.metadata.EntityIconsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Initial metadata, but only icons.
 */
public class LoadEntitiesIconsCommand extends AbstractLoginCommand<EntityIconsParcelable> {

    public LoadEntitiesIconsCommand() {
        super("metadata/v1/entities/icons", RestHttpRequestMethod.GET, EntityIconsParcelable.class, "");
        mQueryParams.put("client", "ANDROID");
    }

    @Override
    protected void executeRestRequest() throws IOException {
        // The metadata is read inside a transaction that is closed again before the network call.
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().openTransaction();
        ArrayList<EntityMetaDataParcelable> metaDatas = EntityMetaDataLogicController.resolveEntityMetaDatas(mRetainedFragment);
        DatabaseManager.getInstance().closeTransaction(writableDatabase);

        Map<String, String> entityIcons = new HashMap<>();

        for (EntityMetaDataParcelable metaData : metaDatas) {
            String maskIcon = null;
            // Only the hash is sent, not the icon itself. An empty icon maps to null, so the
            // entity id is still listed.
            if (!Utilities.isEmpty(metaData.maskIcon)) {
                maskIcon = Utilities.md5(metaData.maskIcon.getBytes()).toUpperCase();
            }
            entityIcons.put(metaData.id, maskIcon);
        }

        mPayload = new EntityIconsParcelable(entityIcons);
        super.executeRestRequest();
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().openTransaction();
        ArrayList<EntityMetaDataParcelable> metaDatas = new ArrayList<>();
        // Each returned id is looked up locally and its maskIcon replaced with the server value;
        // metadata whose id is not returned is left untouched.
        for (Map.Entry<String, String> entry : mResultParcelable.icons.entrySet()) {
            EntityMetaDataParcelable metaData = EntityMetaDataLogicController.resolveEntityMetaData(mRetainedFragment, entry.getKey());
            metaData.maskIcon = entry.getValue();
            metaDatas.add(metaData);
        }

        // An empty response skips the bulk write, but the transaction is still closed.
        if (metaDatas.size() > 0) {
            DatabaseManager.getInstance().createBulk(writableDatabase, metaDatas, EntityMetadataContract.columnInfo);
        }
        DatabaseManager.getInstance().closeTransaction(writableDatabase);
    }

}
