/*
 * Fetches the cockpit searches during login and replaces the rows of the SEARCH table with them.
 * The table is truncated inside an opened transaction, and then each search is written one at a
 * time.
 */
package de.velnerex.crm.module.session.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.module.session.parcelable.metadata.SearchListParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;

/**
 * Loads the saved searches that the entity cockpits offer and replaces the stored ones.
 */
public class LoadEntityCockpitSearchesCommand extends AbstractLoginCommand<SearchListParcelable> {

    public LoadEntityCockpitSearchesCommand() {
        super("metadata/v1/searches/cockpit", RestHttpRequestMethod.GET, SearchListParcelable.class, "");
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        SQLiteDatabase writableDatabase = DatabaseManager.getInstance().openTransaction();
        DatabaseManager.getInstance().truncateTable("SEARCH", writableDatabase);
        // Makes one create call per search, so an empty list leaves the table empty after the
        // truncate.
        for (SearchParcelable search : mResultParcelable.searchParcelables) {
            DatabaseManager.getInstance().create(search, false);
        }
        DatabaseManager.getInstance().closeTransaction(writableDatabase);
    }
}
