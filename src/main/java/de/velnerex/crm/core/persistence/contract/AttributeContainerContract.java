/*
 * Holds the SQLite table name, the column names and the CREATE and DROP statements for the
 * attribute container table as compile-time string constants. SQL_CREATE_TABLE is built from the
 * column constants, so renaming a column constant changes both the created schema and any code
 * that refers to that constant.
 */
package de.velnerex.crm.core.persistence.contract;

import android.provider.BaseColumns;

/**
 * Contract-Klasse, welche die Table-Konstanten für die Attribute Container enthält
 */
public final class AttributeContainerContract {

    /**
     * Inherits the BaseColumns names, but the CREATE statement below does not include them; the
     * row key is the PK text column.
     */
    public static abstract class AttributeContainerEntry implements BaseColumns {

        /**
         * Declared TEXT PRIMARY KEY with no conflict clause, so a plain INSERT of a PK that
         * already exists is rejected rather than replacing the row.
         */
        public static final String COLUMN_NAME_PK = "PK";
        public static final String COLUMN_NAME_RIGHT_PK = "RIGHT_PK";
        public static final String COLUMN_NAME_ENTITYNAME = "ENTITYNAME";
        public static final String COLUMN_NAME_WRITABLE = "WRITABLE";
        public static final String COLUMN_NAME_FAVORITE = "FAVORITE";
        public static final String COLUMN_NAME_IS_OBSERVED = "IS_OBSERVED";
        public static final String COLUMN_NAME_UPDATE_DATE = "UPDATE_DATE";
        public static final String COLUMN_NAME_DOWNLOAD_DATE = "DOWNLOAD_DATE";
        /**
         * The column is AC_VALUES, not VALUES; VALUES is an SQL keyword and would break the CREATE
         * statement as an unquoted column name.
         */
        public static final String COLUMN_NAME_VALUES = "AC_VALUES";
        public static final String COLUMN_NAME_STATUS = "STATUS";
        public static final String COLUMN_NAME_LUCENE_DESCRIPTION = "LUCENEDESCRIPTION";
        public static final String COLUMN_NAME_IDENTIFYING_DISPLAYNAME = "IDENTIFYINGDISPLAYNAME";
        public static final String TABLE_NAME_AC = "ATTRIBUTECONTAINER";
        /**
         * Columns declared NUMERIC get SQLite numeric affinity, so a value such as "1" is stored
         * as the integer 1; the date columns are TEXT and keep whatever string is written.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + AttributeContainerEntry.TABLE_NAME_AC
                + " (" + AttributeContainerEntry.COLUMN_NAME_PK + " TEXT PRIMARY KEY, "
                + AttributeContainerEntry.COLUMN_NAME_RIGHT_PK + " TEXT, "
                + AttributeContainerEntry.COLUMN_NAME_ENTITYNAME + " TEXT, "
                + AttributeContainerEntry.COLUMN_NAME_WRITABLE + " NUMERIC, "
                + AttributeContainerEntry.COLUMN_NAME_FAVORITE + " NUMERIC, "
                + AttributeContainerEntry.COLUMN_NAME_IS_OBSERVED + " NUMERIC, "
                + AttributeContainerEntry.COLUMN_NAME_UPDATE_DATE + " TEXT, "
                + AttributeContainerEntry.COLUMN_NAME_DOWNLOAD_DATE + " TEXT, "
                + AttributeContainerEntry.COLUMN_NAME_VALUES + " TEXT, "
                + AttributeContainerEntry.COLUMN_NAME_STATUS + " TEXT, "
                + AttributeContainerEntry.COLUMN_NAME_LUCENE_DESCRIPTION + " TEXT, "
                + AttributeContainerEntry.COLUMN_NAME_IDENTIFYING_DISPLAYNAME + " TEXT)";

        /**
         * IF EXISTS makes the drop succeed on a database where the table was never created, so it
         * can run before SQL_CREATE_TABLE to rebuild the table.
         */
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + AttributeContainerEntry.TABLE_NAME_AC;

    }

}
