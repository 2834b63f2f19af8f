/*
 * Defines the relation metadata table in the same way as the other metadata contracts, through a
 * static ColumnContractInfo registry and createTable/createDropTable builders. Its uniqueness is
 * on the pair of entity and relation name rather than on a single ID.
 */
package de.velnerex.crm.core.persistence.contract;

import java.util.Iterator;

import de.velnerex.crm.util.Triple;

public final class RelationMetaDataContract {

    public static final String TABLE_NAME_RMD = "RELATIONMETADATA";

    public static ColumnContractInfo columnInfo;

    static {
        columnInfo = new ColumnContractInfo();

        columnInfo.addColumnInfo("COLUMN_NAME_ENTITY", "ENTITY", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_RELATION_NAME", "RELATION", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_MASTER", "MASTER", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_SLAVE", "SLAVE", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_DISPLAYNAME", "DISPLAYNAME", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_HIDDEN_IN_SUBVIEW", "HIDDEN_IN_SUBVIEW", "NUMERIC");
    }

    public static String createTable() {

        StringBuilder stringBuilder = new StringBuilder();

        Iterator iterator = columnInfo.getColumnContractInfo().iterator();

        while (iterator.hasNext()) {
            Triple<String, String, String> triple = (Triple) iterator.next();
            stringBuilder.append(triple.getSecond()).append(" ").append(triple.getThird()).append(", ");
        }

        // The two names form one composite constraint, so the same relation name may appear under
        // different entities.
        String uniqueConstraintColumnEntity = columnInfo.getColumnName("COLUMN_NAME_ENTITY");
        String uniqueConstraintColumnRelationName = columnInfo.getColumnName("COLUMN_NAME_RELATION_NAME");

        // Rows (ENTITY "x", RELATION "r") and ("y", "r") coexist, while a second ("x", "r")
        // replaces the first row.
        return "CREATE TABLE " + TABLE_NAME_RMD + " (" + stringBuilder + " UNIQUE (" + uniqueConstraintColumnEntity + ", " + uniqueConstraintColumnRelationName + ") ON CONFLICT REPLACE)";
    }

    public static String createDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME_RMD;
    }

}
