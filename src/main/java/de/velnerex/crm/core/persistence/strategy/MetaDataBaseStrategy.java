/*
 * Maps METADATA name/value pairs to and from rows through a singleton; both columns are text and
 * are copied as they are.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.module.session.parcelable.metadata.MetaDataParcelable;

/**
 * Name/value rows of the METADATA table; a name holds one value, a new one replaces it.
 */
public class MetaDataBaseStrategy extends DefaultDataBaseStrategy<MetaDataParcelable> {

	private static final MetaDataBaseStrategy INSTANCE = new MetaDataBaseStrategy();

	public static MetaDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	@Override
	public ContentValues getContentValues(MetaDataParcelable object) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", object.name);
		cv.put("VALUE", object.value);
		return cv;
	}

	@Override
	public MetaDataParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		// Builds the parcelable through its two-argument constructor with the name first, so this
		// argument order must match the constructor's.
		return new MetaDataParcelable(cursor.getString(cursor.getColumnIndexOrThrow("NAME")),
				cursor.getString(cursor.getColumnIndexOrThrow("VALUE")));
	}

	@Override
	public String getTableName() {
		return "METADATA";
	}
}
