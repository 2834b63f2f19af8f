/*
 * Writes and reads ENTITYMETADATA rows through a singleton that accepts any Parcelable.
 * insertOrUpdateEntry dispatches on the runtime type. Masks and icons update columns of existing
 * entity rows by id through updateColumn; every other object goes to the inherited insert. Reads
 * always yield EntityMetaDataParcelable objects built by createDataBaseObject.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.contract.EntityMetadataContract;
import de.velnerex.crm.module.session.parcelable.mask.AppMaskParcelable;
import de.velnerex.crm.module.session.parcelable.mask.MasksParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityIconsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Rows of ENTITYMETADATA. Masks and icons are stored into the rows of their entities, so a
 * MasksParcelable or EntityIconsParcelable updates the MASK, QUICKMASK or ICON column of the
 * entities it names.
 */
public class EntityMetaDataBaseStrategy extends DefaultDataBaseStrategy<Parcelable> {

	private static final EntityMetaDataBaseStrategy INSTANCE = new EntityMetaDataBaseStrategy();

	public static EntityMetaDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	private static String column(String key) {
		return EntityMetadataContract.columnInfo.getColumnName(key);
	}

	@Override
	public long insertOrUpdateEntry(SQLiteDatabase database, Parcelable object, int conflictAlgoritm) {
		if (object instanceof MasksParcelable) {
			MasksParcelable masks = (MasksParcelable) object;
			// The mask and quick-mask updates run one after the other, and the method opens no
			// transaction of its own. The result is the sum of rows changed by both: for example,
			// 3 masks and 2 quick masks for existing entities return 5, and an entity named in
			// both maps counts twice.
			return updateColumn(database, column("COLUMN_NAME_MASK"), masks.masks)
					+ updateColumn(database, column("COLUMN_NAME_QUICKMASK"), masks.quickMasks);
		} else if (object instanceof EntityIconsParcelable) {
			// Icons touch only the icon column. An entity id with no row adds 0 to the count,
			// because update never inserts.
			return updateColumn(database, column("COLUMN_NAME_MASK_ICON"), ((EntityIconsParcelable) object).icons);
		}
		// The conflict algorithm is passed on only here; the mask and icon paths only update and
		// ignore it.
		return super.insertOrUpdateEntry(database, object, conflictAlgoritm);
	}

	/**
	 * Sets the column of each entity named in the map; masks are stored as their JSON. Returns
	 * the number of rows changed.
	 */
	private long updateColumn(SQLiteDatabase database, String columnName, Map<String, ?> valuesPerEntity) {
		long changed = 0;
		// A null map changes nothing and returns 0.
		if (valuesPerEntity == null) {
			return changed;
		}
		for (Map.Entry<String, ?> entry : valuesPerEntity.entrySet()) {
			Object value = entry.getValue();
			ContentValues cv = new ContentValues();
			// An AppMaskParcelable is stored as its JSON. Any other value is cast to String, so a
			// non-string value throws ClassCastException, while a null value sets the column to
			// NULL.
			cv.put(columnName, value instanceof AppMaskParcelable ? ObjectMapperHelper.INSTANCE.getMappedJson(value) : (String) value);
			// Rows are matched by the entity id in the map key; update returns the number of rows
			// it changed, which is 0 for an unknown id.
			changed += database.update(getTableName(), cv, column("COLUMN_NAME_ID") + " = ?", new String[]{entry.getKey()});
		}
		return changed;
	}

	@Override
	public ContentValues getContentValues(Parcelable object) {
		// Casts unconditionally, so only an EntityMetaDataParcelable may reach this method;
		// insertOrUpdateEntry diverts masks and icons before they get here.
		EntityMetaDataParcelable emd = (EntityMetaDataParcelable) object;
		ContentValues cv = new ContentValues();
		cv.put(column("COLUMN_NAME_CREATABLE"), emd.creatable);
		cv.put(column("COLUMN_NAME_EDITABLE"), emd.editable);
		cv.put(column("COLUMN_NAME_FAVORITABLE"), emd.favoritable);
		cv.put(column("COLUMN_NAME_IS_OBSERVABLE"), emd.observable);
		cv.put(column("COLUMN_NAME_ID"), emd.id);
		cv.put(column("COLUMN_NAME_DISPLAYNAME"), emd.displayName);
		cv.put(column("COLUMN_NAME_SHORTCUT"), emd.shortCut);
		cv.put(column("COLUMN_NAME_SEARCH_SHORTCUT"), emd.searchShortCut);
		cv.put(column("COLUMN_NAME_MASK"), emd.mask);
		cv.put(column("COLUMN_NAME_MASK_ICON"), emd.maskIcon);
		cv.put(column("COLUMN_NAME_QUICKMASK"), emd.quickMask);
		// The list from the server is kept as one comma-separated text, as luceneFields holds it.
		cv.put(column("COLUMN_NAME_LUCENEDESCRIPTIONFIELDS"), emd.luceneDescriptionFields != null
				? String.join(",", emd.luceneDescriptionFields) : emd.luceneFields);
		return cv;
	}

	@Override
	public Serializable[] getRawValues(Parcelable object) {
		// Inherits the cast in getContentValues, so raw values can be built only for
		// EntityMetaDataParcelable objects.
		return EntityMetadataContract.columnInfo.getRawValues(getContentValues(object));
	}

	@Override
	public EntityMetaDataParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		EntityMetaDataParcelable emd = new EntityMetaDataParcelable();
		emd.creatable = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_CREATABLE"))) == 1;
		emd.editable = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_EDITABLE"))) == 1;
		emd.favoritable = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_FAVORITABLE"))) == 1;
		emd.observable = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_IS_OBSERVABLE"))) == 1;
		emd.id = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_ID")));
		emd.displayName = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_DISPLAYNAME")));
		emd.shortCut = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_SHORTCUT")));
		emd.searchShortCut = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_SEARCH_SHORTCUT")));
		emd.mask = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_MASK")));
		emd.maskIcon = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_MASK_ICON")));
		emd.quickMask = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_QUICKMASK")));
		// The joined text is read back as luceneFields, then split on commas. For example,
		// "name,city" gives [name, city], and NULL or empty text gives an empty list. Because
		// split drops trailing empty parts, "name," gives [name].
		emd.luceneFields = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_LUCENEDESCRIPTIONFIELDS")));
		emd.luceneDescriptionFields = emd.luceneFields != null && !emd.luceneFields.isEmpty()
				? new ArrayList<>(Arrays.asList(emd.luceneFields.split(","))) : new ArrayList<String>();
		return emd;
	}

	@Override
	public String getTableName() {
		return EntityMetadataContract.TABLE_NAME_EMD;
	}
}
