/*
 * Describes the entity metadata table with a ColumnContractInfo registry that is filled in a
 * static block. createTable joins each registered column name and type into a CREATE statement and
 * adds a unique, replace-on-conflict constraint on the column registered as COLUMN_NAME_ID.
 * createDropTable gives the statement that removes the table.
 */
package de.velnerex.crm.core.persistence.contract;

import java.util.Iterator;

import de.velnerex.crm.util.Triple;

/**
 * ID is registered after the four NUMERIC columns, so it is not the first column in the table;
 * only the UNIQUE clause marks it as the key.
 */
public final class EntityMetadataContract {

    public static final String TABLE_NAME_EMD = "ENTITYMETADATA";

    public static ColumnContractInfo columnInfo;

    static {
        columnInfo = new ColumnContractInfo();

        columnInfo.addColumnInfo("COLUMN_NAME_CREATABLE", "CREATABLE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_EDITABLE", "EDITABLE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_FAVORITABLE", "FAVORITABLE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_IS_OBSERVABLE", "ISOBSERVABLE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_ID", "ID", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_DISPLAYNAME", "DISPLAYNAME", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_SHORTCUT", "SHORTCUT", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_SEARCH_SHORTCUT", "SEARCHSHORTCUT", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_MASK", "MASK", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_MASK_ICON", "ICON", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_QUICKMASK", "QUICKMASK", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_LUCENEDESCRIPTIONFIELDS", "LUCENEDESCRIPTIONFIELDS", "TEXT");
    }


    /**
     * Builds "CREATE TABLE ENTITYMETADATA (" followed by "name type, " for each registered column,
     * then the UNIQUE clause. The trailing comma of the last column separates it from that
     * constraint.
     */
    public static String createTable() {

        StringBuilder stringBuilder = new StringBuilder();

        Iterator iterator = columnInfo.getColumnContractInfo().iterator();

        while (iterator.hasNext()) {
            Triple<String, String, String> triple = (Triple) iterator.next();
            stringBuilder.append(triple.getSecond()).append(" ").append(triple.getThird()).append(", ");
        }

        String uniqueConstraintColumn = columnInfo.getColumnName("COLUMN_NAME_ID");

        // A second insert with an ID that already exists replaces the stored row rather than
        // raising a constraint error.
        return "CREATE TABLE " + TABLE_NAME_EMD + " (" + stringBuilder + " UNIQUE (" + uniqueConstraintColumn + ") ON CONFLICT REPLACE)";
    }

    public static String createDropTable() {
        return "DROP TABLE IF EXISTS " + TABLE_NAME_EMD;
    }
}
