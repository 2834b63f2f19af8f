package de.velnerex.crm.module.session.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.SaveListStateParcelableCacheAccessor;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.contract.EntityMetadataContract;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataListParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;

/**
 * Initial metadata: the entities the user may read. They replace the stored ones; their icons
 * follow with LoadEntitiesIconsCommand.
 */
public class LoadEntityMetaDataCommand extends AbstractLoginCommand<EntityMetaDataListParcelable> {

    public LoadEntityMetaDataCommand() {
        super("metadata/v1/entities", RestHttpRequestMethod.GET, EntityMetaDataListParcelable.class, "");
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().openTransaction();
        DatabaseManager.getInstance().truncateTable(EntityMetadataContract.TABLE_NAME_EMD, writableDatabase);
        if (mResultParcelable.metaData.size() > 0) {
            DatabaseManager.getInstance().createBulk(writableDatabase, mResultParcelable.metaData, EntityMetadataContract.columnInfo);
        }
        DatabaseManager.getInstance().closeTransaction(writableDatabase);

        // The next commands of the chain read the entities through the retained fragment's cache.
        new SaveListStateParcelableCacheAccessor<EntityMetaDataParcelable>(mRetainedFragment).getCache().clearCacheEntry("entityMetaData");
    }
}
