package de.velnerex.crm.core.persistence.contract;

import android.content.ContentValues;

import de.velnerex.crm.util.Triple;

import java.io.Serializable;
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

    /**
     * The values of a row in column order, as a bulk insert binds them: a Boolean for NUMERIC, an
     * Integer for INTEGER and a String for TEXT.
     */
    public Serializable[] getRawValues(ContentValues values) {
        Serializable[] rawValues = new Serializable[mColumns.size()];
        for (int i = 0; i < mColumns.size(); i++) {
            rawValues[i] = (Serializable) values.get(mColumns.get(i).getSecond());
        }
        return rawValues;
    }
}
