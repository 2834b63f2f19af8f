package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

/**
 * Rows of HISTORY: the command search history. An entry is stored as JSON under the hash of its
 * query, so running the same query again replaces the entry instead of adding one.
 */
public class HistoryDataBaseStrategy extends DefaultDataBaseStrategy<SearchHistoryParcelable> {

	private static final HistoryDataBaseStrategy INSTANCE = new HistoryDataBaseStrategy();

	public static HistoryDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	@Override
	public ContentValues getContentValues(SearchHistoryParcelable history) {
		ContentValues cv = new ContentValues();
		cv.put("pk", String.valueOf(history.data.hashCode()));
		cv.put("data", ObjectMapperHelper.INSTANCE.getMappedJson(history));
		return cv;
	}

	@Override
	public SearchHistoryParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		return ObjectMapperHelper.INSTANCE.getMappedParcelable(cursor.getString(cursor.getColumnIndexOrThrow("data")),
				SearchHistoryParcelable.class);
	}

	@Override
	public String getTableName() {
		return "HISTORY";
	}
}
