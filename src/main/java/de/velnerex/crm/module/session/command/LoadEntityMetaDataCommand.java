package de.velnerex.crm.module.session.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.SaveListStateParcelableCacheAccessor;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.contract.EntityMetadataContract;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataListParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Initial metadata: the entities the user may read. They replace the stored ones; an entity's
 * stored icon is kept, since LoadEntitiesIconsCommand only loads icons that changed.
 */
public class LoadEntityMetaDataCommand extends AbstractLoginCommand<EntityMetaDataListParcelable> {

    public LoadEntityMetaDataCommand() {
        super("metadata/v1/entities", RestHttpRequestMethod.GET, EntityMetaDataListParcelable.class, "");
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        Map<String, String> storedIcons = new HashMap<>();
        for (EntityMetaDataParcelable stored : EntityMetaDataLogicController.resolveEntityMetaDatas(null)) {
            storedIcons.put(stored.id, stored.maskIcon);
        }

        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().openTransaction();
        DatabaseManager.getInstance().truncateTable(EntityMetadataContract.TABLE_NAME_EMD, writableDatabase);
        for (EntityMetaDataParcelable metaData : mResultParcelable.metaData) {
            if (Utilities.isEmpty(metaData.maskIcon)) {
                metaData.maskIcon = storedIcons.get(metaData.id);
            }
        }
        if (mResultParcelable.metaData.size() > 0) {
            DatabaseManager.getInstance().createBulk(writableDatabase, mResultParcelable.metaData, EntityMetadataContract.columnInfo);
        }
        DatabaseManager.getInstance().closeTransaction(writableDatabase);

        // The next commands of the chain read the entities through the retained fragment's cache.
        new SaveListStateParcelableCacheAccessor<EntityMetaDataParcelable>(mRetainedFragment).getCache().clearCacheEntry("entityMetaData");
    }
}
