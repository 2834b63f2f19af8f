package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.persistence.contract.RelationMetaDataContract;
import de.velnerex.crm.module.session.parcelable.metadata.DependentMaskConfigParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;

import java.io.Serializable;

/**
 * Rows of RELATIONMETADATA: the relations shown in the subview of an entity. ENTITY is that
 * entity; the entity of the dependent records is the other side of the relation (the slave when
 * ENTITY is the master, else the master), so it is not stored.
 */
public class RelationMetaDataBaseStrategy extends DefaultDataBaseStrategy<RelationMetaDataParcelable> {

	private static final RelationMetaDataBaseStrategy INSTANCE = new RelationMetaDataBaseStrategy();

	public static RelationMetaDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	private static String column(String key) {
		return RelationMetaDataContract.columnInfo.getColumnName(key);
	}

	/**
	 * The row of a relation shown in the subview of the given entity, with the subview flag of its
	 * mask config.
	 */
	public ContentValues getContentValues(String entity, DependentMaskConfigParcelable config) {
		ContentValues cv = new ContentValues();
		cv.put(column("COLUMN_NAME_ENTITY"), entity);
		cv.put(column("COLUMN_NAME_RELATION_NAME"), config.relation.name);
		cv.put(column("COLUMN_NAME_MASTER"), config.relation.master);
		cv.put(column("COLUMN_NAME_SLAVE"), config.relation.slave);
		cv.put(column("COLUMN_NAME_DISPLAYNAME"), config.relation.displayName);
		cv.put(column("COLUMN_NAME_HIDDEN_IN_SUBVIEW"), config.hiddenInSubview);
		return cv;
	}

	/**
	 * A relation on its own is stored under the entity on its other side, shown in the subview.
	 */
	@Override
	public ContentValues getContentValues(RelationMetaDataParcelable relation) {
		DependentMaskConfigParcelable config = new DependentMaskConfigParcelable();
		config.relation = relation;
		return getContentValues(relation.entity != null && relation.entity.equals(relation.master) ? relation.slave : relation.master, config);
	}

	@Override
	public Serializable[] getRawValues(RelationMetaDataParcelable object) {
		return RelationMetaDataContract.columnInfo.getRawValues(getContentValues(object));
	}

	@Override
	public RelationMetaDataParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		RelationMetaDataParcelable relation = new RelationMetaDataParcelable();
		relation.name = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_RELATION_NAME")));
		relation.master = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_MASTER")));
		relation.slave = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_SLAVE")));
		relation.displayName = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_DISPLAYNAME")));
		String entity = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_ENTITY")));
		relation.entity = entity != null && entity.equals(relation.master) ? relation.slave : relation.master;
		return relation;
	}

	@Override
	public String getTableName() {
		return RelationMetaDataContract.TABLE_NAME_RMD;
	}
}
