/*
 * Describes the attribute metadata table through a shared ColumnContractInfo registry rather than
 * fixed column constants. The static block registers each column as a key, an SQL column name and
 * an SQL type. createTable then walks the registry to build the column list, and it looks up the
 * ID column name to add a unique constraint. The registry is filled once when the class is
 * initialised, and createTable reads it at call time. createDropTable produces the matching drop
 * statement.
 */
package de.velnerex.crm.core.persistence.contract;

import java.util.Iterator;

import de.velnerex.crm.util.Triple;

/**
 * Contract-Klasse, welche die Table-Konstanten für die Attribute-Metadata enthält
 */
public final class AttributeMetaDataContract {

    /**
     * The same name is written as a literal inside createTable and createDropTable, so a rename
     * must change all three places.
     */
    public static final String TABLE_NAME_AMD = "ATTRIBUTEMETADATA";

    /**
     * Public, static and not final, so any code can add columns or replace the registry;
     * createTable reflects whatever it holds when it is called.
     */
    public static ColumnContractInfo columnInfo;

    static {
        // Runs once on class initialisation, so the registry is complete before any static method
        // of this class can run.
        columnInfo = new ColumnContractInfo();

        // Arguments are the lookup key, the column name in the table and its SQLite type;
        // createTable uses only the second and third, while getColumnName resolves a key such as
        // COLUMN_NAME_ID to the second.
        columnInfo.addColumnInfo("COLUMN_NAME_ID", "ID", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_ENTITYNAME", "ENTITYNAME", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_DISPLAYNAME", "DISPLAYNAME", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_INPUTMASK", "INPUTMASK", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_INPUTMASK_ERROR", "INPUTMASKERROR", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_INPUTMASK_EXAMPLE", "INPUTMASKEXAMPLE", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_READABLE", "READABLE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_READONLY", "READONLY", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_READONLY_APP", "READONLYAPP", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_REQUIRED", "REQUIRED", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_UPPERCASE", "USEUPPERCASE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_WRITEONCE", "WRITEONCE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_CALCULATED", "CALCULATED", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_CONFIDENTIAL", "CONFIDENTIAL", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_VISIBLE", "VISIBLE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_UNIQUE", "UNIQUEFIELD", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_UNIQUEWARNING", "UNIQUEFIELDWARNING", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_DOUBLETCHECKFIELD", "DOUBLETCHECKFIELD", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_MAXLENGTH", "MAXLENGTH", "INTEGER");
        columnInfo.addColumnInfo("COLUMN_NAME_HORIZONTAL_ALIGNMENT", "HORIZONTALALIGNMENT", "INTEGER");
        columnInfo.addColumnInfo("COLUMN_NAME_LOOKUP_RELATION", "LOOKUPRELATION", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_LOOKUP_ENTITY", "LOOKUPENTITY", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_KEY_RANGE", "KEYRANGE", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_PICKLIST", "PICKLIST", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_EMPTYKEY_ALLOWED", "EMPTYKEYALLOWED", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_NUMERIC_LOOKUP", "NUMERICLOOKUP", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_KEYFIELD_VISIBLE", "KEYFIELDVISIBLE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_KEYFIELD_INLIST_VISIBLE", "KEYFIELDVISIBLEINLIST", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_DESC_VISIBLE", "DESCRIPTIONFIELDVISIBLE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_DESC_INLIST_VISIBLE", "DESCRIPTIONFIELDVISIBLEINLIST", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_LARGE_KEYFIELD", "LARGEKEYFIELD", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_INTEGER_INPUT_ONLY", "INTEGERINPUTONLY", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_UNIT", "UNIT", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_USE_GROUPING", "USEROUPING", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_MINIMUM", "MINIMUM", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_MAXIMUM", "MAXIMUM", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_DISPLAY_DIGITS", "DISPLAYDIGITS", "INTEGER");
        columnInfo.addColumnInfo("COLUMN_NAME_EDIT_DIGITS", "EDITDIGITS", "INTEGER");
        columnInfo.addColumnInfo("COLUMN_NAME_TIMEFIELD_VISIBLE", "TIMEFIELDVISIBLE", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_TYPE", "TYPE", "TEXT");
        columnInfo.addColumnInfo("COLUMN_NAME_DISPLAYLOOKUPSYMBOL", "DISPLAYLOOKUPSYMBOL", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_DISPLAYLOOKUPSYMBOLINLIST", "DISPLAYLOOKUPSYMBOLINLIST", "NUMERIC");
        columnInfo.addColumnInfo("COLUMN_NAME_MAXFILESIZE", "MAXFILESIZE", "INTEGER");
        columnInfo.addColumnInfo("COLUMN_NAME_MAXWIDTH", "MAXWIDTH", "INTEGER");
        columnInfo.addColumnInfo("COLUMN_NAME_MAXHEIGHT", "MAXHEIGHT", "INTEGER");
        columnInfo.addColumnInfo("COLUMN_NAME_ERRORMESSAGE", "ERRORMESSAGE", "TEXT");

    }

    /**
     * Produces the full CREATE TABLE statement; the column order in the table follows the order in
     * which the registry's collection iterates.
     */
    public static String createTable() {

        StringBuilder stringBuilder = new StringBuilder();

        Iterator iterator = columnInfo.getColumnContractInfo().iterator();

        while (iterator.hasNext()) {
            // The iterator is raw, so each element is cast unchecked; anything other than a Triple
            // in the collection throws ClassCastException here.
            Triple<String, String, String> triple = (Triple) iterator.next();
            // Each column ends with ", ", including the last, because the UNIQUE table constraint
            // always follows as one more list item. With ID TEXT and ENTITYNAME TEXT the builder
            // holds "ID TEXT, ENTITYNAME TEXT, ".
            stringBuilder.append(triple.getSecond()).append(" ").append(triple.getThird()).append(", ");
        }

        // Resolves the key to the real column name, here ID, so the constraint stays in step with
        // the registration.
        String uniqueConstraintColumn = columnInfo.getColumnName("COLUMN_NAME_ID");

        // ON CONFLICT REPLACE makes SQLite delete an existing row with the same ID before
        // inserting the new one. Inserting ID "a" twice leaves one row that holds the second
        // insert's values, instead of failing.
        return "CREATE TABLE " + "ATTRIBUTEMETADATA" + " (" + stringBuilder + " UNIQUE (" + uniqueConstraintColumn + ") ON CONFLICT REPLACE)";
    }

    /**
     * IF EXISTS lets this run even when the table is absent, so it can come before createTable to
     * rebuild the schema.
     */
    public static String createDropTable() {
        return "DROP TABLE IF EXISTS " + "ATTRIBUTEMETADATA";
    }


}
