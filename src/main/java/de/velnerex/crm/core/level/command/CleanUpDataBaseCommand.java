package de.velnerex.crm.core.level.command;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.action.DeleteDraftEntryAction;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;

/**
 * A local command that sends no request. It removes the workspaces of the ended session from the
 * database and keeps what is used offline: the static workspaces (drafts, favourites, browse
 * history) with their entries, the workspaces that drafts are based on (session recovery and
 * saving need them) and the stored dependent data of entries (workspaces with a lookup parent).
 * Relations, display names and containers that no kept workspace holds go with them. Drafts
 * stay for the same user.
 * With clearMetaData, which the login sets for a first login online (another user or server),
 * the metadata of the old user or server is cleared as well; the login loads it anew. The drafts
 * of the old user or server go too, so that the new session does not send them.
 */
public class CleanUpDataBaseCommand extends AbstractCommand {

    private static final String[] STATIC_WORKSPACE_IDS = {"Drafts_WorkSpace", "Favorite", "BrowseHistory"};

    private final boolean mClearMetaData;

    public CleanUpDataBaseCommand(boolean clearMetaData) {
        mClearMetaData = clearMetaData;
    }

    @Override
    protected boolean runCommandCall() {
        if (mClearMetaData) {
            DatabaseManager.clearDatabase();
            DeleteDraftEntryAction.deleteDrafts(DraftsLogicController.resolveDraftsWorkSpace().elements);
        }

        SQLiteDatabase database = DatabaseManager.getInstance().openTransaction();
        database.delete("WORKSPACE", "ID NOT IN (?,?,?) AND LOOKUP_PARENT_PK IS NULL"
                + " AND ID NOT IN (SELECT WSP_ID FROM DRAFT WHERE WSP_ID IS NOT NULL)", STATIC_WORKSPACE_IDS);
        database.delete("rWSPAC", "wspID NOT IN (?,?,?) AND wspID NOT IN (SELECT ID FROM WORKSPACE WHERE ID IS NOT NULL)", STATIC_WORKSPACE_IDS);
        database.delete("DISPLAYNAMES", "wspID NOT IN (?,?,?) AND wspID NOT IN (SELECT ID FROM WORKSPACE WHERE ID IS NOT NULL)", STATIC_WORKSPACE_IDS);
        database.delete("ATTRIBUTECONTAINER", "PK NOT IN (SELECT acPK FROM rWSPAC WHERE acPK IS NOT NULL)", null);
        DatabaseManager.getInstance().closeTransaction(database);
        return true;
    }
}
