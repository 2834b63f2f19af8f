/*
 * Maps Parcelable objects to rows of one SQLite table; subclasses supply the table name, the row
 * conversion and the cursor-to-object mapping. Writes go either through ContentValues for one
 * object or through a single compiled INSERT reused for a list. Reads, deletes and updates build
 * SQL text from a Predicate, taking its plain SQL when present and otherwise a WHERE clause
 * assembled from its chained conditions. Both read methods open a cursor, turn rows into objects
 * through createDataBaseObject, and close the cursor before returning.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.contract.ColumnContractInfo;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.localCache.LazyLoadImageStatus;
import de.velnerex.crm.util.Triple;
import de.velnerex.crm.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class DefaultDataBaseStrategy<T extends Parcelable> {

	/**
	 * Inserts all objects with one precompiled statement, binding the raw values
	 * according to the column types of the contract.
	 */
	public void insertBulk(SQLiteDatabase database, List<T> objects, ColumnContractInfo info) {
		// The placeholder list is one "?" plus ",?" for each further column, so three columns give
		// "?,?,?". The INSERT names no columns, so values bind in table column order and the
		// contract's order must match it.
		int columnAmount = info.getColumnContractInfo().size();
		StringBuilder sbPlaceHolder = new StringBuilder();
		sbPlaceHolder.append("?");
		for (int i = 0; i < columnAmount-1; i++) {
			sbPlaceHolder.append(",?");
		}

		SQLiteStatement stmt = database.compileStatement("INSERT INTO "+getTableName()+" VALUES (" + sbPlaceHolder + ")");
		for(T object : objects) {
			Serializable[] rawValues = getRawValues(object);
			// The default getRawValues returns null, so a subclass that does not override it
			// inserts nothing here.
			if(rawValues == null) {
				continue;
			}
			int currentIndex = 0;
			for (Triple<String, String, String> column : info.getColumnContractInfo()) {
				String fieldType = column.getThird();
				// Parameter indices are 1-based, hence currentIndex + 1. A type other than these
				// three leaves its parameter unbound (NULL) while the index still advances.
				// INTEGER expects a boxed Integer. NUMERIC stores a boolean as 1 or 0, with null
				// stored as 0.
				switch (fieldType) {
					case "INTEGER":
						stmt.bindLong(currentIndex + 1, (long) ((int) rawValues[currentIndex]));
						break;
					case "NUMERIC":
						Serializable rawValue = rawValues[currentIndex];
						stmt.bindLong(currentIndex + 1, (long) ((rawValue != null && (boolean)rawValue) ? 1 : 0));
						break;
					case "TEXT":
						// When Utilities.isEmpty reports true, an empty string is bound instead of
						// the value.
						stmt.bindString(currentIndex + 1, Utilities.isEmpty((String) rawValues[currentIndex]) ? "" : (String) rawValues[currentIndex]);
						break;
				}
				currentIndex++;
			}
			stmt.execute();
			// Bindings are cleared so values from one object do not carry over to the next.
			stmt.clearBindings();
		}
		stmt.close();
	}

	public long insertOrUpdateEntry(SQLiteDatabase database, T object) {
		return insertOrUpdateEntry(database, object, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Conflict algorithms
	 * @see SQLiteDatabase#CONFLICT_NONE
	 * @see SQLiteDatabase#CONFLICT_ROLLBACK
	 * @see SQLiteDatabase#CONFLICT_ABORT
	 * @see SQLiteDatabase#CONFLICT_FAIL
	 * @see SQLiteDatabase#CONFLICT_IGNORE
	 * @see SQLiteDatabase#CONFLICT_REPLACE
	 */
	public long insertOrUpdateEntry(SQLiteDatabase database, T object, int conflictAlgoritm) {
		// The lazy-image handler is notified before the values are built, even when no row ends up
		// being written.
		DefaultObservable.getInstance().handleLazyLoadImage(new LazyLoadImageStatus(object));
		ContentValues cv = getContentValues(object);
		if(cv != null) {
			return database.insertWithOnConflict(getTableName(), null, cv, conflictAlgoritm);
		} else {
			// -1 matches what insertWithOnConflict returns on failure.
			return -1;
		}
	}

	public abstract ContentValues getContentValues(T object);

	public Serializable[] getRawValues(T object) {
		return null;
	}

	public T readSingleEntry(SQLiteDatabase database, Predicate predicate) {
		List<Column> cols = predicate.getColumns();
		// Requested columns are joined with commas, for example "a,b"; with none, the query
		// selects "*".
		boolean returnsOnlySpecificColumns = cols != null && cols.size() > 0;
		String columns = "";
		if(returnsOnlySpecificColumns) {
			for(int i = 0; i < cols.size(); i++) {
				columns += (cols.get(i) + (i == cols.size() - 1 ? "" : ","));
			}
		}
		String sql = predicate.getPlainSql();
		if(Utilities.isEmpty(sql)) {
			// Plain SQL from the predicate takes precedence over the condition chain.
			sql = buildWhereCondition(predicate.getCondition());
		}
		String x = (returnsOnlySpecificColumns ? columns : "*");
		String query = "SELECT " + x + " FROM " + getTableName() + (!Utilities.isEmpty(sql) ? " WHERE " + sql : "");
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return null;
		}
		// Zero matches and several matches both yield null.
		if(cursor.getCount() != 1) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		T object = createDataBaseObject(database, cursor);
		cursor.close();
		return object;
	}

	public ArrayList<T> readEntries(SQLiteDatabase database, Predicate predicate) {
		List<Column> cols = predicate.getColumns();
		boolean returnsOnlySpecificColumns = cols != null && cols.size() > 0;
		String columns = "";
		if(returnsOnlySpecificColumns) {
			for(int i = 0; i < cols.size(); i++) {
				columns += (cols.get(i) + (i == cols.size() - 1 ? "" : ","));
			}
		}
		String sql = predicate.getPlainSql();
		if(Utilities.isEmpty(sql)) {
			sql = buildWhereCondition(predicate.getCondition());
		}

		String orderColumn = predicate.getOrderColumn();
		// the order clause is only applied together with a where clause
		String query = "SELECT " + (returnsOnlySpecificColumns ? columns : "*") + " FROM " + getTableName() + (!Utilities.isEmpty(sql) ? " WHERE ".concat(sql) + (!Utilities.isEmpty(orderColumn) ? " ORDER BY ".concat(orderColumn) : "") : "");

		ArrayList<T> objects = new ArrayList<>();
		Cursor cursor = database.rawQuery(query, null);
		// An empty result leaves moveToFirst false, and an empty list is returned.
		if (cursor.moveToFirst()) {
			do {
				objects.add(createDataBaseObject(database, cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return objects;
	}

	/**
	 * Builds a where clause from a chain of conditions joined by their operators.
	 */
	private String buildWhereCondition(Condition condition) {
		String sql = "";
		if(condition != null) {
			// Each condition becomes key='value' with single quotes doubled, so it's becomes
			// 'it''s'. The operator's enum name joins the next condition recursively, giving for
			// example a='1' AND b='2'.
			sql += condition.getKey() + "=" + "'" + String.valueOf(condition.getValue()).replace("'", "''") + "'";
			Operator operator = condition.getOperator();
			if(operator != null) {
				sql += " " + operator.getOperator().name() + " ";
				Condition cond = operator.getCondition();
				if(cond != null) {
					sql += buildWhereCondition(cond);
				}
			}
		}
		return sql;
	}

	public abstract T createDataBaseObject(SQLiteDatabase database, Cursor cursor);

	public abstract String getTableName();

	public int deleteEntries(SQLiteDatabase database, T object, Predicate predicate) {
		String sql = predicate.getPlainSql();
		if(Utilities.isEmpty(sql)) {
			sql = buildWhereCondition(predicate.getCondition());
		}
		// A null where clause makes delete remove every row.
		return database.delete(getTableName(), (Utilities.isEmpty(sql) ? null : sql), null);
	}

	public int deleteAllEntries(SQLiteDatabase database) {
		// Passing "1" instead of null makes delete report the number of rows removed.
		return database.delete(getTableName(), "1", null);
	}

	/**
	 * Without plain SQL, the first condition is the value to set and the condition
	 * of its operator selects the rows to update.
	 */
	public void update(SQLiteDatabase database, Predicate predicate) {
		if(Utilities.isEmpty(predicate.getPlainSql())) {
			Condition cond = predicate.getCondition();
			ContentValues contentValues = new ContentValues();
			contentValues.put(cond.getKey(), cond.getValue());
			// Example: a condition status=done whose operator holds id=7 becomes SET status='done'
			// WHERE id = ? with 7 bound. This path needs an operator with a non-null condition.
			String whereClause = cond.getOperator().getCondition().getKey() + " = ?";
			database.update(getTableName(), contentValues, whereClause, new String[]{cond.getOperator().getCondition().getValue()});
		} else {
			// The plain SQL is executed as given, with no table name or bindings added.
			database.execSQL(predicate.getPlainSql());
		}
	}

}
