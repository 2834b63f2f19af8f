/*
 * Converts attribute containers to and from ATTRIBUTECONTAINER rows through a shared singleton.
 * getContentValues builds the row for a write, and createDataBaseObject rebuilds one parcelable
 * per cursor row. The two read overrides post-process whatever the inherited reads return. The
 * JSON readers readValues and readStatus are package-visible so that DraftDataBaseStrategy decodes
 * its columns the same way.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.persistence.contract.AttributeContainerContract.AttributeContainerEntry;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.parcelable.StatusParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of ATTRIBUTECONTAINER, one per record pk. Values and status are stored as JSON; a container
 * without values (a list row, whose values map is empty) keeps AC_VALUES NULL, so it does not count
 * as stored for offline use. The display name lives per workspace in DISPLAYNAMES.
 */
public class AttributeContainerDataBaseStrategy extends DefaultDataBaseStrategy<AttributeContainerParcelable> {

	private static final AttributeContainerDataBaseStrategy INSTANCE = new AttributeContainerDataBaseStrategy();

	public static AttributeContainerDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	@Override
	public ContentValues getContentValues(AttributeContainerParcelable ac) {
		ContentValues cv = new ContentValues();
		cv.put(AttributeContainerEntry.COLUMN_NAME_PK, ac.pk);
		cv.put(AttributeContainerEntry.COLUMN_NAME_RIGHT_PK, ac.rightPk);
		cv.put(AttributeContainerEntry.COLUMN_NAME_ENTITYNAME, ac.entity);
		cv.put(AttributeContainerEntry.COLUMN_NAME_WRITABLE, ac.writable);
		cv.put(AttributeContainerEntry.COLUMN_NAME_FAVORITE, ac.favorite);
		cv.put(AttributeContainerEntry.COLUMN_NAME_IS_OBSERVED, ac.observed);
		cv.put(AttributeContainerEntry.COLUMN_NAME_UPDATE_DATE, ac.updateDate);
		// The download date is taken from the clock on every call, so each write of a container
		// refreshes it even when nothing else changed; createDataBaseObject never reads it back.
		cv.put(AttributeContainerEntry.COLUMN_NAME_DOWNLOAD_DATE, Utilities.getTime(System.currentTimeMillis()));
		// Both a null map and an empty map are stored as NULL, and readValues turns NULL back into
		// null, so a stored list row comes back with values null rather than an empty map.
		cv.put(AttributeContainerEntry.COLUMN_NAME_VALUES, ac.values != null && !ac.values.isEmpty() ? ObjectMapperHelper.INSTANCE.getMappedJson(ac.values) : null);
		cv.put(AttributeContainerEntry.COLUMN_NAME_STATUS, ac.status != null ? ObjectMapperHelper.INSTANCE.getMappedJson(ac.status) : null);
		cv.put(AttributeContainerEntry.COLUMN_NAME_LUCENE_DESCRIPTION, ac.luceneDescription);
		cv.put(AttributeContainerEntry.COLUMN_NAME_IDENTIFYING_DISPLAYNAME, ac.identifyingDisplayName);
		return cv;
	}

	@Override
	public AttributeContainerParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		AttributeContainerParcelable ac = new AttributeContainerParcelable();
		ac.pk = cursor.getString(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_PK));
		ac.rightPk = cursor.getString(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_RIGHT_PK));
		ac.entity = cursor.getString(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_ENTITYNAME));
		// Booleans written with put are read back by comparing the integer to 1, so any other
		// stored value reads as false.
		ac.writable = cursor.getInt(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_WRITABLE)) == 1;
		ac.favorite = cursor.getInt(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_FAVORITE)) == 1;
		ac.observed = cursor.getInt(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_IS_OBSERVED)) == 1;
		ac.updateDate = cursor.getString(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_UPDATE_DATE));
		// If the cursor lacks any of these columns, getColumnIndexOrThrow throws
		// IllegalArgumentException, so the cursor must include every column read here.
		ac.values = readValues(cursor.getString(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_VALUES)));
		ac.status = readStatus(cursor.getString(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_STATUS)));
		ac.luceneDescription = cursor.getString(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_LUCENE_DESCRIPTION));
		ac.identifyingDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(AttributeContainerEntry.COLUMN_NAME_IDENTIFYING_DISPLAYNAME));
		return ac;
	}

	/**
	 * Returns null for a NULL column and hands any other text to ObjectMapperHelper; the draft
	 * table uses the same reader for its AC_VALUES column.
	 */
	static Map<String, AbstractAttributeValueParcelable> readValues(String json) {
		return json != null ? ObjectMapperHelper.INSTANCE.getMappedMapParcelable(json, AbstractAttributeValueParcelable.class) : null;
	}

	static StatusParcelable readStatus(String json) {
		return json != null ? ObjectMapperHelper.INSTANCE.getMappedParcelable(json, StatusParcelable.class) : null;
	}

	/**
	 * Containers read for an offline workspace are marked as available offline.
	 */
	@Override
	public AttributeContainerParcelable readSingleEntry(SQLiteDatabase database, Predicate predicate) {
		AttributeContainerParcelable ac = super.readSingleEntry(database, predicate);
		// The null check covers a predicate that matches no row. isOfflineAvailable is neither
		// written by getContentValues nor read by createDataBaseObject, so only these two read
		// methods set it, when usedInOfflineWsp is set.
		if (ac != null && predicate.usedInOfflineWsp) {
			ac.isOfflineAvailable = true;
		}
		return ac;
	}

	@Override
	public ArrayList<AttributeContainerParcelable> readEntries(SQLiteDatabase database, Predicate predicate) {
		ArrayList<AttributeContainerParcelable> acs = super.readEntries(database, predicate);
		// Applies the same marking as readSingleEntry to every container in the returned list.
		if (predicate.usedInOfflineWsp) {
			for (AttributeContainerParcelable ac : acs) {
				ac.isOfflineAvailable = true;
			}
		}
		return acs;
	}

	@Override
	public String getTableName() {
		return AttributeContainerEntry.TABLE_NAME_AC;
	}
}
