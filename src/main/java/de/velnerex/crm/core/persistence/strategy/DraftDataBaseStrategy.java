/*
 * Converts drafts to and from DRAFT rows through a singleton. It reuses the JSON readers of
 * AttributeContainerDataBaseStrategy for values and status, so both tables decode them the same
 * way; only the workspace config is decoded here.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceConfigParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

/**
 * Rows of DRAFT, one per draft pk: AC is the pk of the entry the draft edits (at most one draft
 * per entry), WSP_ID its workspace. Values, config and status are stored as JSON.
 */
public class DraftDataBaseStrategy extends DefaultDataBaseStrategy<DraftParcelable> {

	private static final DraftDataBaseStrategy INSTANCE = new DraftDataBaseStrategy();

	public static DraftDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	@Override
	public ContentValues getContentValues(DraftParcelable draft) {
		ContentValues cv = new ContentValues();
		cv.put("PK", draft.pk);
		cv.put("AC", draft.baseAC);
		cv.put("WSP_ID", draft.baseWspId);
		cv.put("ENTITYNAME", draft.entity);
		cv.put("WRITABLE", draft.writable);
		cv.put("DRAFT_DATE", draft.draftDate);
		cv.put("UPDATE_DATE", draft.updateDate);
		cv.put("FAILURE_DATE", draft.failureDate);
		// The download date is set from the clock on every write and is never read back.
		cv.put("DOWNLOAD_DATE", Utilities.getTime(System.currentTimeMillis()));
		// Unlike the container table, an empty values map is not turned into NULL; only a null map
		// is stored as NULL, and any other map is written as JSON.
		cv.put("AC_VALUES", draft.values != null ? ObjectMapperHelper.INSTANCE.getMappedJson(draft.values) : null);
		cv.put("CONFIG", draft.workSpaceConfig != null ? ObjectMapperHelper.INSTANCE.getMappedJson(draft.workSpaceConfig) : null);
		cv.put("STATUS", draft.status != null ? ObjectMapperHelper.INSTANCE.getMappedJson(draft.status) : null);
		// LOCKED is written explicitly as 1 or 0 and read back by comparing to 1, so both true and
		// false survive the round trip.
		cv.put("LOCKED", draft.isLocked ? 1 : 0);
		return cv;
	}

	@Override
	public DraftParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		DraftParcelable draft = new DraftParcelable();
		draft.pk = cursor.getString(cursor.getColumnIndexOrThrow("PK"));
		draft.baseAC = cursor.getString(cursor.getColumnIndexOrThrow("AC"));
		draft.baseWspId = cursor.getString(cursor.getColumnIndexOrThrow("WSP_ID"));
		draft.entity = cursor.getString(cursor.getColumnIndexOrThrow("ENTITYNAME"));
		draft.writable = cursor.getInt(cursor.getColumnIndexOrThrow("WRITABLE")) == 1;
		draft.draftDate = cursor.getString(cursor.getColumnIndexOrThrow("DRAFT_DATE"));
		draft.updateDate = cursor.getString(cursor.getColumnIndexOrThrow("UPDATE_DATE"));
		draft.failureDate = cursor.getString(cursor.getColumnIndexOrThrow("FAILURE_DATE"));
		// AC_VALUES and STATUS go through the package-visible readers of
		// AttributeContainerDataBaseStrategy, which return null for a NULL column.
		draft.values = AttributeContainerDataBaseStrategy.readValues(cursor.getString(cursor.getColumnIndexOrThrow("AC_VALUES")));
		String config = cursor.getString(cursor.getColumnIndexOrThrow("CONFIG"));
		// CONFIG follows the same rule: NULL gives null, and any text is decoded as a
		// WorkSpaceConfigParcelable.
		draft.workSpaceConfig = config != null ? ObjectMapperHelper.INSTANCE.getMappedParcelable(config, WorkSpaceConfigParcelable.class) : null;
		draft.status = AttributeContainerDataBaseStrategy.readStatus(cursor.getString(cursor.getColumnIndexOrThrow("STATUS")));
		draft.isLocked = cursor.getInt(cursor.getColumnIndexOrThrow("LOCKED")) == 1;
		return draft;
	}

	@Override
	public String getTableName() {
		return "DRAFT";
	}
}
