/*
 * Looks up entity metadata records and answers per-entity questions from them.
 * resolveEntityMetaDatas is the single source: with a RetainedFragment it reads the list from the
 * fragment's SaveListStateCache under "entityMetaData" and fills that cache from the database when
 * empty; without one it reads the database every time. The lookup and permission helpers all go
 * through it, and the creatable, favoritable and observable checks pass a null fragment, so each
 * of those calls reads the database.
 */
package de.velnerex.crm.core.persistence.controller;

import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.SaveListStateCache;
import de.velnerex.crm.core.command.SaveListStateParcelableCacheAccessor;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

public class EntityMetaDataLogicController {

    /**
     * Returns null for an empty entity name or when no record's id equals it; otherwise the first
     * record with that id.
     */
    public static EntityMetaDataParcelable resolveEntityMetaData(RetainedFragment retainedFragment, String entity) {

        if(Utilities.isEmpty(entity)) return null;

        ArrayList<EntityMetaDataParcelable> entityMetaDatas = resolveEntityMetaDatas(retainedFragment);

        if(entityMetaDatas == null || entityMetaDatas.size() < 0) {
            return null;
        }

        for (EntityMetaDataParcelable emd : entityMetaDatas) {
            if (emd.id.equals(entity)) {
                return emd;
            }
        }

        return null;
    }

    public static ArrayList<EntityMetaDataParcelable> resolveEntityMetaDatas(RetainedFragment retainedFragment) {

        ArrayList<EntityMetaDataParcelable> entityMetaDatas;

        if(retainedFragment != null) {
            // The cache lives with the retained fragment, so later calls with the same fragment
            // reuse the list read here.
            SaveListStateCache entityMetaData = new SaveListStateParcelableCacheAccessor<>(retainedFragment).getCache();

            entityMetaDatas = entityMetaData.get("entityMetaData");

            // An empty cached list counts as missing, so a database read that returns nothing is
            // repeated on every call.
            if (entityMetaDatas == null || entityMetaDatas.size() == 0) {
                entityMetaDatas = DatabaseManager.getInstance().readEntries(EntityMetaDataParcelable.class, new Predicate());

                entityMetaData.put("entityMetaData", entityMetaDatas);
            }
        } else {
            entityMetaDatas = DatabaseManager.getInstance().readEntries(EntityMetaDataParcelable.class, new Predicate());
        }


        return entityMetaDatas;
    }

    /**
     * Lists the ids of all entity metadata records, in the order they were read.
     */
    public static ArrayList<String> availableEntities(RetainedFragment retainedFragment) {
        ArrayList<String> availableEntities = new ArrayList<>();

        ArrayList<EntityMetaDataParcelable> entityMetaDatas = EntityMetaDataLogicController.resolveEntityMetaDatas(retainedFragment);
        for (EntityMetaDataParcelable emd : entityMetaDatas) {
            availableEntities.add(emd.id);
        }

        return availableEntities;
    }

    public static boolean isAvailable(String entityType, RetainedFragment retainedFragment) {
        return availableEntities(retainedFragment).contains(entityType);
    }

    /**
     * An entity is creatable only if its metadata marks it creatable and it either has editable
     * fields or is named "Document", which needs no editable fields.
     */
    public static boolean isCreatable(String entityName) {
        return EntityMetaDataLogicController.isEmdCreatable(entityName) && (
                EntityMetaDataLogicController.isEditable(entityName) ||
                        "Document".equals(entityName));
    }

    public static boolean isEditable(String _entity) {
        return AttributeMetaDataLogicController.hasEditableFields(_entity);
    }

    public static boolean isEmdCreatable (String _entity) {
        EntityMetaDataParcelable emd = EntityMetaDataLogicController.resolveEntityMetaData(null, _entity);

        return emd != null && emd.creatable;
    }

    public static boolean isFavoritable(String _entity) {
        EntityMetaDataParcelable emd = EntityMetaDataLogicController.resolveEntityMetaData(null, _entity);

        return emd != null && emd.favoritable;
    }

    public static boolean isObservable(String _entity) {
        EntityMetaDataParcelable emd = EntityMetaDataLogicController.resolveEntityMetaData(null, _entity);

        return emd != null && emd.observable;
    }

    /**
     * Maps a shortcut typed by the user to an entity id by exact match on shortCut; the first
     * match wins, and null means no entity uses it.
     */
    public static String resolveEntityId(String queryCharacters, RetainedFragment retainedFragment) {
        for(EntityMetaDataParcelable emd :  EntityMetaDataLogicController.resolveEntityMetaDatas(retainedFragment)) {
            if(emd.shortCut.equals(queryCharacters)) {
                return emd.id;
            }
        }

        return null;
    }

    /**
     * Quick search uses the metadata's quickMask, otherwise its mask; a null metadata or missing
     * mask gives null.
     */
    public static String resolveMask(boolean aQuickSearch, EntityMetaDataParcelable emd) {

        return aQuickSearch ? getQuickMask(emd) : getMask(emd);
    }

    private static String getMask(EntityMetaDataParcelable emd) {
        String mask = null;

        if(emd != null) {
            if(emd.mask != null) {
                mask = emd.mask;
            }
        }

        return mask;
    }

    private static String getQuickMask(EntityMetaDataParcelable emd) {
        String quickMask = null;

        if(emd != null) {
            if(emd.quickMask != null) {
                quickMask = emd.quickMask;
            }
        }

        return quickMask;
    }

}
