/*
 * Fetches the attribute metadata, grouped per entity, during login and rebuilds the attribute
 * metadata table from it. writeToOfflineStorage flattens the map into one list and stamps each
 * attribute with its entity name. It then empties the table and bulk-inserts the list between one
 * openTransaction and closeTransaction pair.
 */
package de.velnerex.crm.module.session.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.contract.AttributeMetaDataContract;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataMapParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads the attribute metadata per entity and replaces the stored attribute metadata with it.
 */
public class LoadAttributeMetaDataCommand extends AbstractLoginCommand<AttributeMetaDataMapParcelable> {

    public LoadAttributeMetaDataCommand() {
        super("metadata/v1/attributes", RestHttpRequestMethod.GET, AttributeMetaDataMapParcelable.class, "");
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        ArrayList<AttributeMetaDataParcelable> metaDatas = new ArrayList<>();
        // A null map leaves the list empty, so the table is still truncated and ends up empty.
        if (mResultParcelable.metaData != null) {
            // The entity is the map's key; the JSON of an attribute does not name it.
            for (Map.Entry<String, List<AttributeMetaDataParcelable>> entry : mResultParcelable.metaData.entrySet()) {
                for (AttributeMetaDataParcelable metaData : entry.getValue()) {
                    // For a map {Account: [a, b]}, both a and b get entityName "Account" before
                    // they are inserted.
                    metaData.entityName = entry.getKey();
                    metaDatas.add(metaData);
                }
            }
        }

        // The truncate and the bulk insert both run on this one writable database, opened here and
        // closed after the insert.
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().openTransaction();
        DatabaseManager.getInstance().truncateTable(AttributeMetaDataContract.TABLE_NAME_AMD, writableDatabase);
        // createBulk is skipped for an empty list, but the truncate above still applies.
        if (metaDatas.size() > 0) {
            DatabaseManager.getInstance().createBulk(writableDatabase, metaDatas, AttributeMetaDataContract.columnInfo);
        }
        DatabaseManager.getInstance().closeTransaction(writableDatabase);
    }
}
