/*
 * Maps saved-search rows of the SEARCH table to and from SearchParcelable. getContentValues writes
 * the display name, the entity name and the search id as PLAINKEY, and createDataBaseObject reads
 * those three columns back from the cursor's current row. A search that is written therefore reads
 * back with the same three fields.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;

/**
 * Rows of SEARCH: the saved searches of the entities, keyed by their plain key (the search id).
 */
public class SearchDataBaseStrategy extends DefaultDataBaseStrategy<SearchParcelable> {

	/**
	 * Created eagerly when the class loads. It has no fields of its own, so the single instance is
	 * shared by all callers.
	 */
	private static final SearchDataBaseStrategy INSTANCE = new SearchDataBaseStrategy();

	public static SearchDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	@Override
	public ContentValues getContentValues(SearchParcelable search) {
		ContentValues cv = new ContentValues();
		cv.put("DISPLAYNAME", search.displayName);
		cv.put("ENTITYNAME", search.entity);
		cv.put("PLAINKEY", search.id);
		return cv;
	}

	@Override
	public SearchParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		SearchParcelable search = new SearchParcelable();
		// Columns are looked up by name. A cursor that lacks one throws IllegalArgumentException
		// instead of leaving a field null.
		search.displayName = cursor.getString(cursor.getColumnIndexOrThrow("DISPLAYNAME"));
		search.entity = cursor.getString(cursor.getColumnIndexOrThrow("ENTITYNAME"));
		search.id = cursor.getString(cursor.getColumnIndexOrThrow("PLAINKEY"));
		return search;
	}

	@Override
	public String getTableName() {
		return "SEARCH";
	}
}
