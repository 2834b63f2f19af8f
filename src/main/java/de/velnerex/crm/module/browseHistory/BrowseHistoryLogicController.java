/*
 * Keeps a single local workspace, looked up by the id "BrowseHistory", that stores browse history
 * entries. resolveBrowseHistoryWorkSpace reads it inside a database transaction, creates it on
 * first use and detaches it from the entity observers. The two fetch methods pass the resolved
 * workspace to EntityLogicController to get the entries or primary keys of one entity type.
 * cleanUpLocalBrowseHistoryWorkSpace empties the stored workspace before fresh history is loaded.
 */
package de.velnerex.crm.module.browseHistory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.EntityLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.ArrayList;
import java.util.LinkedList;

public class BrowseHistoryLogicController {
    public static final String BROWSE_HISTORY_ENTITY_NAME = "BrowseHistory";

    /**
     * Removes every element from the stored workspace and deletes each element's attribute
     * container. Cached images are removed only for elements whose pk is absent from
     * activelyFetchedHistoryIds, so images of entries the server still lists stay cached. Returns
     * the emptied workspace, or null when none is stored.
     */
    public static WorkSpaceParcelable cleanUpLocalBrowseHistoryWorkSpace(Context context, LinkedList<String> activelyFetchedHistoryIds) {
        SQLiteDatabase db = DatabaseManager.getInstance()
                                           .openTransaction();
        WorkSpaceParcelable browseHistoryWorkSpace = DatabaseManager.getInstance()
                                                                    .readSingleEntry(WorkSpaceParcelable.class, new Predicate(new Condition("ID", BROWSE_HISTORY_ENTITY_NAME)));
        if (browseHistoryWorkSpace != null && browseHistoryWorkSpace.elements != null) {
//first we clean up the local workspace
            for (int i = browseHistoryWorkSpace.elements.size() - 1; i >= 0; i--) {
                AttributeContainerParcelable ac = browseHistoryWorkSpace.elements.get(i);
                browseHistoryWorkSpace.elements.remove(ac);
                if (!activelyFetchedHistoryIds.contains(ac.pk)) {
                    ImageCacheController.removeImagesOfAttributeContainer(context, ac);
                }
                AttributeContainerLogicController.deleteAttributeContainer(ac, browseHistoryWorkSpace.metaData.id, false);
            }
        }
        DatabaseManager.getInstance()
                       .closeTransaction(db);
        return browseHistoryWorkSpace;
    }


    /**
     * Always returns a workspace: the stored one, or a new empty one that is saved on the first
     * call.
     */
    public static WorkSpaceParcelable resolveBrowseHistoryWorkSpace() {
        SQLiteDatabase db = DatabaseManager.getInstance()
                                           .openTransaction();
        WorkSpaceParcelable browseHistoryWorkSpace = DatabaseManager.getInstance()
                                                                    .readSingleEntry(WorkSpaceParcelable.class, new Predicate(new Condition("ID", BROWSE_HISTORY_ENTITY_NAME)));
        if (browseHistoryWorkSpace == null) {
            browseHistoryWorkSpace = new WorkSpaceParcelable();
//we initialize the browse history workspace
            browseHistoryWorkSpace.elements = new ArrayList<AttributeContainerParcelable>();
            browseHistoryWorkSpace.metaData = new WorkSpaceMetaDataParcelable();
            // Insert and remove are disallowed, and entity and id both use the same name as the
            // lookup condition above.
            browseHistoryWorkSpace.metaData.insertAllowed = false;
            browseHistoryWorkSpace.metaData.removeAllowed = false;
            browseHistoryWorkSpace.metaData.entity = BROWSE_HISTORY_ENTITY_NAME;
            browseHistoryWorkSpace.metaData.id = BROWSE_HISTORY_ENTITY_NAME;
            DatabaseManager.getInstance()
                           .create(browseHistoryWorkSpace, false);
        }
        DatabaseManager.getInstance()
                       .closeTransaction(db);
//the browse history workspace is removed from the entity observers
        DefaultObservable.getInstance()
                         .deleteObserver(browseHistoryWorkSpace);
        return browseHistoryWorkSpace;
    }


    public static ArrayList<String> fetchBrowseHistoryPksForEntity(String entityTypeId) {
        return EntityLogicController
                .fetchEntityEntryPksForEntity(entityTypeId, resolveBrowseHistoryWorkSpace());
    }


    public static ArrayList<AttributeContainerParcelable> fetchBrowseHistoryForEntity(String entityTypeId) {
        return EntityLogicController
                .fetchEntityEntriesForEntity(entityTypeId, resolveBrowseHistoryWorkSpace());
    }

}
