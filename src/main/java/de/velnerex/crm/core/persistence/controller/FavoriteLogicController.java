/*
 * Manages the locally stored favorites workspace and the entries in it. resolveFavoritesWorkSpace
 * reads the workspace with ID Favorite inside a database transaction and creates and stores it if
 * absent; the entity-level fetch helpers go through it. The search helpers read favorite attribute
 * containers with plain SQL whose string values are quote-escaped. toggleFavorites groups the
 * entries whose favorite state must change by entity and starts a command chain that toggles each
 * group.
 */
package de.velnerex.crm.core.persistence.controller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.EntityLogicController;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.command.SaveBuilderCommand;
import de.velnerex.crm.module.entity.command.ToggleFavoritesDataCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.FavoritePksParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoriteLogicController {
    public static final String FAVORITE_ENTITY_NAME = "Favorite";

    /**
     * Runs inside one database transaction. When favPks and its pks list and the stored workspace
     * with its elements are all present, every element is removed from the workspace, its cached
     * images are deleted and its container is deleted from the database.
     */
    public static WorkSpaceParcelable cleanUpLocalFavoritesWorkSpace(Context context, FavoritePksParcelable favPks) {

        SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();

        WorkSpaceParcelable favoritesWorkSpace = DatabaseManager.getInstance()
                .readSingleEntry(WorkSpaceParcelable.class, new Predicate(
                        new Condition("ID", FAVORITE_ENTITY_NAME)));

        if(favPks != null && favPks.pks != null && favoritesWorkSpace != null && favoritesWorkSpace.elements != null) {
            // Walks from the last index down, so removing the current element never shifts an
            // element not yet visited.
            for (int i = favoritesWorkSpace.elements.size() - 1; i >= 0; i--) {
                AttributeContainerParcelable favoriteAc = favoritesWorkSpace.elements.get(i);

                favoritesWorkSpace.elements.remove(favoriteAc);

                //We have to clean the images for the given AttributeContainer
                ImageCacheController.removeImagesOfAttributeContainer(context, favoriteAc);

                int retval = AttributeContainerLogicController.deleteAttributeContainer(favoriteAc, favoritesWorkSpace.metaData.id, false);

                // Only when the delete call returns 0 is the entry's favorite flag cleared through
                // WorkSpaceLogicController.
                if(retval == 0) {
                    WorkSpaceLogicController.updateAcFavoriteState(favoriteAc.pk, false);
                }
            }

        }

        DatabaseManager.getInstance().closeTransaction(db);

        // May return null when no favorites workspace is stored.
        return favoritesWorkSpace;
    }

    public static WorkSpaceParcelable resolveFavoritesWorkSpace() {

        SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();

        WorkSpaceParcelable favoritesWorkSpace = DatabaseManager.getInstance()
                .readSingleEntry(WorkSpaceParcelable.class, new Predicate(
                        new Condition("ID", FAVORITE_ENTITY_NAME)));

        // A missing workspace is created and stored inside the open transaction, with insert and
        // remove disallowed, so later calls read it back.
        if (favoritesWorkSpace == null) {
            favoritesWorkSpace = new WorkSpaceParcelable();

            favoritesWorkSpace.elements = new ArrayList<AttributeContainerParcelable>();

            favoritesWorkSpace.metaData = new WorkSpaceMetaDataParcelable();
            favoritesWorkSpace.metaData.insertAllowed = false;
            favoritesWorkSpace.metaData.removeAllowed = false;
            favoritesWorkSpace.metaData.entity = FAVORITE_ENTITY_NAME;
            favoritesWorkSpace.metaData.id = FAVORITE_ENTITY_NAME;

            DatabaseManager.getInstance().create(favoritesWorkSpace, false);
        }

        DatabaseManager.getInstance().closeTransaction(db);

        // Unregistered from DefaultObservable's observers before being returned.
        DefaultObservable.getInstance().deleteObserver(favoritesWorkSpace);

        return favoritesWorkSpace;
    }

    /**
     * An empty filter returns an empty list without querying. attrMdIds is a comma-separated list
     * of attribute ids, split without trimming, so the ids must match the value map keys exactly.
     */
    public static List<AttributeContainerParcelable> fetchFavoritesForLuceneDescription(String _entityName, String filter, String attrMdIds) {

        if(Utilities.isEmpty(filter)) return new ArrayList<>();

        String[] searchableAttributes = attrMdIds.split(",");

        Predicate predicate = new Predicate();
        StringBuilder whereClause = new StringBuilder();
        // For filter "acme berlin" the clause becomes ENTITYNAME = 'x' AND (LUCENEDESCRIPTION like
        // '%acme berlin%' OR AC_VALUES like '%acme%' OR AC_VALUES like '%berlin%').
        whereClause.append("ENTITYNAME = '" + escapeSql(_entityName)).append("' AND (");
        whereClause.append("LUCENEDESCRIPTION").append(" like '%" + escapeSql(filter) + "%'");

        String[] filterWords = filter.split(" ");

        for (String filterWord : filterWords) {
            whereClause.append(" OR ").append("AC_VALUES").append(" like '%" + escapeSql(filterWord) + "%'");
        }
        whereClause.append(")");

        predicate.setPlainSql(whereClause.toString());
        predicate.usedInOfflineWsp = true;

        List<AttributeContainerParcelable> results = DatabaseManager.getInstance()
                .readEntries(AttributeContainerParcelable.class, predicate);

        Set<AttributeContainerParcelable> filteredResults = new HashSet<AttributeContainerParcelable>();

        // The SQL rows are narrowed again: a container is kept only if some listed attribute's
        // value contains at least one filter word, ignoring case, so a row matched only through
        // LUCENEDESCRIPTION can still be dropped.
        for (AttributeContainerParcelable c : results) {
            for (String searchAttr : searchableAttributes) {
                AbstractAttributeValueParcelable attrValue = c.values.get(searchAttr);

                if (attrValue != null) {
                    for (String filterWord : filterWords) {
                        if (attrValue.value.toString().toLowerCase().contains(filterWord.toLowerCase())) {
                            filteredResults.add(c);
                        }
                    }
                }
            }
        }

        // The HashSet removes rows added for several words or attributes but does not keep the
        // database order.
        return new ArrayList<AttributeContainerParcelable>(filteredResults);
    }

    public static AttributeContainerParcelable fetchFavoriteByPk(String pk) {
        AttributeContainerParcelable fav = null;

        // An empty pk returns null without querying; otherwise the single container whose PK
        // matches is returned, or whatever readSingleEntry gives when none does.
        if(Utilities.isEmpty(pk)) return null;

        Predicate pred = new Predicate();
        pred.setPlainSql("PK" + " = '" + escapeSql(pk) + "'");
        pred.usedInOfflineWsp = true;
        fav = DatabaseManager.getInstance().readSingleEntry(AttributeContainerParcelable.class, pred);

        return fav;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // For example O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Each call resolves the favorites workspace first, which may create it, then hands it to
     * EntityLogicController.
     */
    public static ArrayList<String> fetchFavoritePksForEntity(String entityName) {

        return EntityLogicController.fetchEntityEntryPksForEntity(entityName, FavoriteLogicController.resolveFavoritesWorkSpace());

    }

    public static ArrayList<AttributeContainerParcelable> fetchFavoritesForEntity(String entityName) {

        return EntityLogicController.fetchEntityEntriesForEntity(entityName, FavoriteLogicController.resolveFavoritesWorkSpace());

    }

    /**
     * Only entries whose favorite flag differs from markAsFav are collected. For example, with
     * markAsFav true, Account A (not favorite), Account B (favorite) and Contact C (not favorite)
     * give {Account:[A], Contact:[C]}.
     */
    public static void toggleFavorites(AbstractLevelFragment callingFragment, RetainedFragment retainedFragment, List<AttributeContainerParcelable> destinationEntries, WorkSpaceParcelable currentWorkSpace, boolean markAsFav) {

        Map<String, List<String>> pksPerEntity = new HashMap<String, List<String>>();

        // An entity key is created only when its first qualifying entry is found, so the map never
        // holds empty lists.
        for(AttributeContainerParcelable destinationEntry : destinationEntries) {
            if(pksPerEntity.containsKey(destinationEntry.entity)) {
                if(markAsFav) {
                    if (!destinationEntry.favorite) {
                        pksPerEntity.get(destinationEntry.entity).add(destinationEntry.pk);
                    }
                }
                else {
                    if (destinationEntry.favorite) {
                        pksPerEntity.get(destinationEntry.entity).add(destinationEntry.pk);
                    }
                }
            }
            else {
                if(markAsFav) {
                    if(!destinationEntry.favorite) {
                        List<String> pk = new ArrayList<String>();
                        pk.add(destinationEntry.pk);
                        pksPerEntity.put(destinationEntry.entity, pk);
                    }
                }
                else {
                    if(destinationEntry.favorite) {
                        List<String> pk = new ArrayList<String>();
                        pk.add(destinationEntry.pk);
                        pksPerEntity.put(destinationEntry.entity, pk);
                    }
                }
            }
        }

        ArrayList<AbstractCommand> cmds = new ArrayList<AbstractCommand>();

        // In the detail view, the current entry is saved before the favorites are toggled
        if (currentWorkSpace != null && currentWorkSpace.mCurrentEntry != null && callingFragment instanceof DetailViewLevelFragment) {
            cmds.add(new SaveBuilderCommand((DetailViewLevelFragment) callingFragment, currentWorkSpace, true, true, "FAVORITE_ACTION"));
        }

        // One toggle command per entity follows the optional save; the order among entities
        // follows HashMap iteration and is not fixed.
        for (Map.Entry<String, List<String>> pksPerEntityEntry : pksPerEntity.entrySet()) {
            cmds.add(new ToggleFavoritesDataCommand(pksPerEntityEntry.getKey(), pksPerEntityEntry.getValue(), currentWorkSpace));
        }

        // The chain is started even when cmds is empty.
        CommandLogicController.getINSTANCE().createCommandChain(retainedFragment, cmds);
    }
}
