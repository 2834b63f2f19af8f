package de.velnerex.crm.core.persistence.contract;

import de.velnerex.crm.util.Triple;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a table in their order: each a lookup key, an SQL column name and an SQL type.
 */
public class ColumnContractInfo {

    private final List<Triple<String, String, String>> mColumns = new ArrayList<>();

    public void addColumnInfo(String key, String columnName, String type) {
        mColumns.add(new Triple<>(key, columnName, type));
    }

    public List<Triple<String, String, String>> getColumnContractInfo() {
        return mColumns;
    }

    /**
     * Returns the SQL name registered under the key, or null for an unknown key.
     */
    public String getColumnName(String key) {
        for (Triple<String, String, String> column : mColumns) {
            if (column.getFirst().equals(key)) {
                return column.getSecond();
            }
        }
        return null;
    }
}
