package de.velnerex.crm.core.persistence.controller;

import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.contract.RelationMetaDataContract;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Operator;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.core.persistence.strategy.RelationMetaDataBaseStrategy;
import de.velnerex.crm.module.session.parcelable.metadata.DependentMaskConfigParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataMapParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static access to the relation metadata: which relations the subview of an entity shows.
 */
public class RelationMetaDataLogicController {

    private static String column(String key) {
        return RelationMetaDataContract.columnInfo.getColumnName(key);
    }

    /**
     * Replaces the stored relation metadata by the loaded one, one row per entity and relation,
     * inside one transaction.
     */
    public static void persistRelationMetaData(RelationMetaDataMapParcelable relationMetaData) {
        SQLiteDatabase database = DatabaseManager.getInstance().openTransaction();
        DatabaseManager.getInstance().truncateTable(RelationMetaDataContract.TABLE_NAME_RMD, database);
        if (relationMetaData.dependentMaskConfigs != null) {
            for (Map.Entry<String, List<DependentMaskConfigParcelable>> entry : relationMetaData.dependentMaskConfigs.entrySet()) {
                for (DependentMaskConfigParcelable config : entry.getValue()) {
                    database.insertWithOnConflict(RelationMetaDataContract.TABLE_NAME_RMD, null,
                            RelationMetaDataBaseStrategy.getInstance().getContentValues(entry.getKey(), config),
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        }
        DatabaseManager.getInstance().closeTransaction(database);
    }

    /**
     * The relations shown in the subview of the entity, in the order they were loaded. Relations
     * hidden in the subview are left out.
     */
    public static ArrayList<RelationMetaDataParcelable> resolveRelationMetaData(String entity) {
        Condition condition = new Condition(column("COLUMN_NAME_ENTITY"), entity);
        condition.addOperator(new Operator(Operator.Op.AND, new Condition(column("COLUMN_NAME_HIDDEN_IN_SUBVIEW"), "0")));
        Predicate predicate = new Predicate(condition);
        predicate.setOrderColumn("rowid");
        return DatabaseManager.getInstance().readEntries(RelationMetaDataParcelable.class, predicate);
    }

    /**
     * True when any entity has a relation of this name, hidden in the subview or not.
     */
    public static boolean isRelationAvailable(String relationName) {
        return DatabaseManager.getInstance().readEntries(RelationMetaDataParcelable.class,
                new Predicate(new Condition(column("COLUMN_NAME_RELATION_NAME"), relationName))).size() > 0;
    }
}
