/*
 * Maps rows of the rWSPAC table to and from RelationWspAcParcelable. getContentValues turns a
 * relation into the values of wspID, acPK and orderCol, and createDataBaseObject reads the same
 * three columns from the cursor's current row. getTableName names the table that the shared base
 * class works on.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.module.search.parcelable.RelationWspAcParcelable;

/**
 * Rows of rWSPAC: which container belongs to which workspace, and at which place (orderCol).
 */
public class RelationWspAcDataBaseStrategy extends DefaultDataBaseStrategy<RelationWspAcParcelable> {

	/**
	 * Created eagerly when the class loads. The strategy has no fields, so this one instance
	 * serves every caller.
	 */
	private static final RelationWspAcDataBaseStrategy INSTANCE = new RelationWspAcDataBaseStrategy();

	public static RelationWspAcDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	@Override
	public ContentValues getContentValues(RelationWspAcParcelable relation) {
		ContentValues cv = new ContentValues();
		cv.put("wspID", relation.wspId);
		cv.put("acPK", relation.acPk);
		cv.put("orderCol", relation.order);
		return cv;
	}

	@Override
	public RelationWspAcParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		RelationWspAcParcelable relation = new RelationWspAcParcelable();
		// Each column is looked up by name, so a query that feeds this method must select wspID,
		// acPK and orderCol. If one is missing, getColumnIndexOrThrow throws
		// IllegalArgumentException.
		relation.wspId = cursor.getString(cursor.getColumnIndexOrThrow("wspID"));
		relation.acPk = cursor.getString(cursor.getColumnIndexOrThrow("acPK"));
		relation.order = cursor.getInt(cursor.getColumnIndexOrThrow("orderCol"));
		return relation;
	}

	@Override
	public String getTableName() {
		return "rWSPAC";
	}
}
