/*
 * Builds the request describing which entity records to fetch and merges the fetched records back
 * into an in-memory workspace and the local database. createEntityEntriesContainer splits each
 * entity's primary keys into new and already-present ones against the workspace. Within one
 * database transaction it also attaches the result configuration and the dependent relations to
 * query for each entity. After the response arrives, updateEntityEntries persists each returned
 * container under the workspace id and replaces or appends it in ws.elements. The two fetch
 * methods filter ws.elements by entity name for callers that need the keys or containers of one
 * entity.
 */
package de.velnerex.crm.core.persistence;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.browseHistory.parcelable.BrowseElementParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataQueryParcelable;
import de.velnerex.crm.module.search.parcelable.EntityEntriesContainerParcelable;
import de.velnerex.crm.module.search.parcelable.EntriesContainerParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityLogicController {

    /**
     * When delta is false, the stored "lastSyncDate" (now, if none is stored) becomes the result's
     * timestamp and the current time is stored in its place. For example, a stored 1000 with the
     * clock at 5000 returns 1000 and stores 5000. A delta request gets a null date and leaves the
     * stored value alone.
     */
    public static EntityEntriesContainerParcelable createEntityEntriesContainer(Context context, Map<String, ArrayList<String>> entities, WorkSpaceParcelable ws, boolean delta ) {

        Timestamp lastSyncDate = null;
        if( !delta ) {
            long last = PersistenceLogicController.getLong(context, "lastSyncDate", System.currentTimeMillis());
            PersistenceLogicController.persistLong(context, "lastSyncDate", System.currentTimeMillis());
            lastSyncDate = new Timestamp(last);
        }
        EntityEntriesContainerParcelable result = new EntityEntriesContainerParcelable();
        result.lastSyncDate = lastSyncDate;


        // The stored sync date has already advanced, even when no entities are requested.
        if( entities==null )
            return result;
        // The metadata lookups for all entities share one transaction; the finally block commits
        // it whether or not a lookup threw.
        SQLiteDatabase db=DatabaseManager.getInstance().openTransaction();
        try {
        for (Map.Entry<String, ArrayList<String>> entry : entities.entrySet()) {

            EntriesContainerParcelable entries = new EntriesContainerParcelable();
            analyzePks(entries, entry.getValue(), ws );
            entries.config= AttributeMetaDataLogicController.createConfigForEntity(entry.getKey(),false);
            // Forces ID_FIELDS as the display-name type, whatever createConfigForEntity chose.
            entries.config.displayNameType= ResultConfigParcelable.FieldConfigType.ID_FIELDS;
            result.entries.put(entry.getKey(), entries);

            // The dependent-data query is derived from the entity's linked lookup attributes and
            // stored under the same entity key as the entries.
            ArrayList<AttributeMetaDataParcelable> rootEntity=AttributeMetaDataLogicController.resolveLinkedLookupAttributeMetaData(entry.getKey());
            DependentDataQueryParcelable dependentDataRelations=AttributeMetaDataLogicController.createDependentRelationsData(rootEntity);
            result.requestedDependentData.put(entry.getKey(), dependentDataRelations );

        }
        } finally {
            DatabaseManager.getInstance().closeTransaction(db);
        }
        return result;
    }


    /**
     * A key goes to updatePks if a container with that pk is already in ws.elements, otherwise to
     * newPks. With workspace keys [A, B] and requested [B, C], updatePks is [B] and newPks is [C].
     * A null workspace or element list makes every key new, and duplicate keys are kept.
     */
    private static void analyzePks( EntriesContainerParcelable wsp, ArrayList<String> pks, WorkSpaceParcelable ws ) {

        List<String> newPks = new ArrayList<String>();
        List<String> updatePks = new ArrayList<String>();

        for( String pk : pks) {

            boolean exists = false;
            if( ws!=null  && ws.elements!= null)
                for( AttributeContainerParcelable ac : ws.elements)
                    if( ac.pk.equals(pk)) {
                        exists = true;
                        break;
                    }
            if( exists )
                updatePks.add(pk);
            else
                newPks.add(pk);
        }

        wsp.newPks = newPks;
        wsp.updatePks = updatePks;

    }


    /**
     * ws, its elements and its metaData must be non-null, because rows are persisted under
     * ws.metaData.id.
     */
    public static void updateEntityEntries(Activity activity, EntityEntriesContainerParcelable entitiesContainer, WorkSpaceParcelable ws ) {

        if(entitiesContainer.elements != null ){
            // With a browse list, only rows whose pk appears in it are persisted, in browse order,
            // one pass over all entities per browse element.
            for(BrowseElementParcelable element: entitiesContainer.elements.elements){
                updateEntityEntries( activity, entitiesContainer ,ws, element.pk);
            }
            // When the browse list is longer than the workspace's element list, a single
            // placeholder container with entity and pk "deleted" is persisted and appended.
            if( entitiesContainer.elements.elements.size() > ws.elements.size() ) {
                AttributeContainerParcelable ac = new AttributeContainerParcelable();
                ac.entity="deleted";
                ac.pk="deleted";
                AttributeContainerLogicController.persistAttributeContainer( activity, ac, ws.metaData.id, null );
                ws.elements.add(ac);

            }
        }else{
            // Without a browse list, every returned row is persisted because the pk filter is
            // null.
            updateEntityEntries( activity, entitiesContainer ,ws, null);
        }

    }

    /**
     * Each kept row is saved and then replaces the workspace element with the same pk, or is
     * appended. With element keys [A, B], a row B replaces index 1 and a row C is appended; a row
     * with a null pk is always appended.
     */
    private static void updateEntityEntries(Activity activity, EntityEntriesContainerParcelable entitiesContainer, WorkSpaceParcelable ws, String pk) {

        for (Map.Entry<String, EntriesContainerParcelable> entry : entitiesContainer.entries.entrySet()) {
            if( entry.getValue().data != null && entry.getValue().data.rows != null )
                for (AttributeContainerParcelable ac : entry.getValue().data.rows) {
                    // only equal entries
                    if ( pk != null && !pk.equals(ac.pk))
                        continue;
                    AttributeContainerLogicController.persistAttributeContainer(activity, ac, ws.metaData.id, null);
                    // The entity's dependent data is persisted again for every kept row, not once
                    // per entity.
                    WorkSpaceLogicController.persistOfflineWorkSpace(entry.getValue().dependentData);
                    boolean replaced = false;
                    for (int i = 0; i < ws.elements.size() && !replaced; i++)
                        if (ac.pk != null && ac.pk.equals(ws.elements.get(i).pk)) {
                            ws.elements.set(i, ac);
                            replaced = true;
                        }
                    if (!replaced)
                        ws.elements.add(ac);
                }
        }
    }


    /**
     * Returns the keys in the order the matching containers appear in ws.elements.
     */
    public static ArrayList<String> fetchEntityEntryPksForEntity(String entity, WorkSpaceParcelable ws ) {

        ArrayList<String> result = new ArrayList<String>();
        for (AttributeContainerParcelable ac : fetchEntityEntriesForEntity(entity, ws))
            result.add(ac.pk);
        return result;
    }

    /**
     * Matching is exact and case-sensitive on the entity name; the containers themselves are
     * returned, not copies.
     */
    public static ArrayList<AttributeContainerParcelable> fetchEntityEntriesForEntity(String entity, WorkSpaceParcelable ws ) {

        ArrayList<AttributeContainerParcelable> result = new ArrayList<AttributeContainerParcelable>();
        for( AttributeContainerParcelable ac : ws.elements)
            if( ac.entity.equals(entity) )
                result.add(ac);
        return result;
    }


}
