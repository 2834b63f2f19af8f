/*
 * Maps AttributeContainerDisplayNameParcelable objects to and from DISPLAYNAMES rows through a
 * singleton, using literal column names for the display name, the workspace id and the container
 * pk.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.module.search.parcelable.AttributeContainerDisplayNameParcelable;

/**
 * Rows of DISPLAYNAMES: the display name of a container within one workspace. The table spells
 * its name column DISLAYNAME.
 */
public class AttributeContainerDisplayNameDataBaseStrategy extends DefaultDataBaseStrategy<AttributeContainerDisplayNameParcelable> {

	private static final AttributeContainerDisplayNameDataBaseStrategy INSTANCE = new AttributeContainerDisplayNameDataBaseStrategy();

	public static AttributeContainerDisplayNameDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	@Override
	public ContentValues getContentValues(AttributeContainerDisplayNameParcelable displayName) {
		ContentValues cv = new ContentValues();
		// The same three literals are read back in createDataBaseObject; renaming one on only one
		// side makes the read throw IllegalArgumentException from getColumnIndexOrThrow.
		cv.put("DISLAYNAME", displayName.displayName);
		cv.put("wspID", displayName.wspId);
		cv.put("acPK", displayName.acPk);
		return cv;
	}

	@Override
	public AttributeContainerDisplayNameParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		AttributeContainerDisplayNameParcelable displayName = new AttributeContainerDisplayNameParcelable();
		displayName.displayName = cursor.getString(cursor.getColumnIndexOrThrow("DISLAYNAME"));
		displayName.wspId = cursor.getString(cursor.getColumnIndexOrThrow("wspID"));
		displayName.acPk = cursor.getString(cursor.getColumnIndexOrThrow("acPK"));
		return displayName;
	}

	@Override
	public String getTableName() {
		return "DISPLAYNAMES";
	}
}
