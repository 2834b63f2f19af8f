/*
 * Converts attribute metadata to and from ATTRIBUTEMETADATA rows through a singleton. Every column
 * name is looked up by its contract key through column(). As a result, the write in
 * getContentValues, the raw-value export in getRawValues and the read in createDataBaseObject all
 * take their names from AttributeMetaDataContract.columnInfo. Boolean flags are stored with put
 * and restored by comparing the integer to 1; numbers and texts are copied as they are.
 */
package de.velnerex.crm.core.persistence.strategy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.persistence.contract.AttributeMetaDataContract;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import java.io.Serializable;

/**
 * Rows of ATTRIBUTEMETADATA, one per attribute id, with the columns of AttributeMetaDataContract.
 */
public class AttributeMetaDataBaseStrategy extends DefaultDataBaseStrategy<AttributeMetaDataParcelable> {

	private static final AttributeMetaDataBaseStrategy INSTANCE = new AttributeMetaDataBaseStrategy();

	public static AttributeMetaDataBaseStrategy getInstance() {
		return INSTANCE;
	}

	/**
	 * Translates a contract key such as COLUMN_NAME_ID into its column name. Because the keys are
	 * plain strings, the compiler does not catch a misspelled key; it shows only at run time, when
	 * the lookup or the cursor read fails.
	 */
	private static String column(String key) {
		return AttributeMetaDataContract.columnInfo.getColumnName(key);
	}

	@Override
	public ContentValues getContentValues(AttributeMetaDataParcelable amd) {
		ContentValues cv = new ContentValues();
		// The keys here must match the keys in createDataBaseObject one for one. A field added on
		// only one side is either written but never read back, or read from a column this write
		// never sets.
		cv.put(column("COLUMN_NAME_ID"), amd.id);
		cv.put(column("COLUMN_NAME_ENTITYNAME"), amd.entityName);
		cv.put(column("COLUMN_NAME_DISPLAYNAME"), amd.displayName);
		cv.put(column("COLUMN_NAME_INPUTMASK"), amd.inputMask);
		cv.put(column("COLUMN_NAME_INPUTMASK_ERROR"), amd.inputMaskError);
		cv.put(column("COLUMN_NAME_INPUTMASK_EXAMPLE"), amd.inputMaskExample);
		cv.put(column("COLUMN_NAME_READABLE"), amd.readable);
		cv.put(column("COLUMN_NAME_READONLY"), amd.readOnly);
		cv.put(column("COLUMN_NAME_READONLY_APP"), amd.readOnlyApp);
		cv.put(column("COLUMN_NAME_REQUIRED"), amd.required);
		cv.put(column("COLUMN_NAME_UPPERCASE"), amd.useUpperCase);
		cv.put(column("COLUMN_NAME_WRITEONCE"), amd.writeOnce);
		cv.put(column("COLUMN_NAME_CALCULATED"), amd.calculated);
		cv.put(column("COLUMN_NAME_CONFIDENTIAL"), amd.confidential);
		cv.put(column("COLUMN_NAME_VISIBLE"), amd.visible);
		cv.put(column("COLUMN_NAME_UNIQUE"), amd.unique);
		cv.put(column("COLUMN_NAME_UNIQUEWARNING"), amd.uniqueWarning);
		cv.put(column("COLUMN_NAME_DOUBLETCHECKFIELD"), amd.doubletCheckField);
		// maxLength, horizontalAlignment and the other integer fields are stored as numbers, not
		// flags, so they are read back with getInt and no comparison.
		cv.put(column("COLUMN_NAME_MAXLENGTH"), amd.maxLength);
		cv.put(column("COLUMN_NAME_HORIZONTAL_ALIGNMENT"), amd.horizontalAlignment);
		cv.put(column("COLUMN_NAME_LOOKUP_RELATION"), amd.lookupRelation);
		cv.put(column("COLUMN_NAME_LOOKUP_ENTITY"), amd.lookupEntity);
		cv.put(column("COLUMN_NAME_KEY_RANGE"), amd.keyRange);
		cv.put(column("COLUMN_NAME_PICKLIST"), amd.picklist);
		cv.put(column("COLUMN_NAME_EMPTYKEY_ALLOWED"), amd.emptyKeyAllowed);
		cv.put(column("COLUMN_NAME_NUMERIC_LOOKUP"), amd.numericLookup);
		cv.put(column("COLUMN_NAME_KEYFIELD_VISIBLE"), amd.keyFieldVisible);
		cv.put(column("COLUMN_NAME_KEYFIELD_INLIST_VISIBLE"), amd.keyFieldInListVisible);
		cv.put(column("COLUMN_NAME_DESC_VISIBLE"), amd.descriptionFieldVisible);
		cv.put(column("COLUMN_NAME_DESC_INLIST_VISIBLE"), amd.descriptionFieldInListVisible);
		cv.put(column("COLUMN_NAME_LARGE_KEYFIELD"), amd.largeKeyField);
		cv.put(column("COLUMN_NAME_INTEGER_INPUT_ONLY"), amd.integerInputOnly);
		cv.put(column("COLUMN_NAME_UNIT"), amd.unit);
		cv.put(column("COLUMN_NAME_USE_GROUPING"), amd.useGrouping);
		// minimum and maximum are text fields, so the bounds are stored and read as text, not as
		// numbers.
		cv.put(column("COLUMN_NAME_MINIMUM"), amd.minimum);
		cv.put(column("COLUMN_NAME_MAXIMUM"), amd.maximum);
		cv.put(column("COLUMN_NAME_DISPLAY_DIGITS"), amd.displayDigits);
		cv.put(column("COLUMN_NAME_EDIT_DIGITS"), amd.editDigits);
		cv.put(column("COLUMN_NAME_TIMEFIELD_VISIBLE"), amd.timeFieldVisible);
		cv.put(column("COLUMN_NAME_TYPE"), amd._type);
		cv.put(column("COLUMN_NAME_DISPLAYLOOKUPSYMBOL"), amd.displayLookupSymbol);
		cv.put(column("COLUMN_NAME_DISPLAYLOOKUPSYMBOLINLIST"), amd.displayLookupSymbolInList);
		cv.put(column("COLUMN_NAME_MAXFILESIZE"), amd.maxFileSize);
		cv.put(column("COLUMN_NAME_MAXWIDTH"), amd.maxWidth);
		cv.put(column("COLUMN_NAME_MAXHEIGHT"), amd.maxHeight);
		cv.put(column("COLUMN_NAME_ERRORMESSAGE"), amd.errorMessage);
		return cv;
	}

	@Override
	public Serializable[] getRawValues(AttributeMetaDataParcelable object) {
		// Builds the raw values from getContentValues rather than from the fields directly, so a
		// column added there reaches the raw values without a second change; columnInfo decides
		// how they are laid out.
		return AttributeMetaDataContract.columnInfo.getRawValues(getContentValues(object));
	}

	@Override
	public AttributeMetaDataParcelable createDataBaseObject(SQLiteDatabase database, Cursor cursor) {
		AttributeMetaDataParcelable amd = new AttributeMetaDataParcelable();
		// Each getColumnIndexOrThrow call throws IllegalArgumentException when the cursor lacks
		// that column, so a cursor that holds only some of the columns cannot be turned into an
		// AttributeMetaDataParcelable.
		amd.id = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_ID")));
		amd.entityName = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_ENTITYNAME")));
		amd.displayName = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_DISPLAYNAME")));
		amd.inputMask = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_INPUTMASK")));
		amd.inputMaskError = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_INPUTMASK_ERROR")));
		amd.inputMaskExample = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_INPUTMASK_EXAMPLE")));
		// A flag reads true only when the stored integer is exactly 1. A true written by put is
		// stored as 1, so write and read agree, while any other value, such as 2, reads as false.
		amd.readable = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_READABLE"))) == 1;
		amd.readOnly = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_READONLY"))) == 1;
		amd.readOnlyApp = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_READONLY_APP"))) == 1;
		amd.required = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_REQUIRED"))) == 1;
		amd.useUpperCase = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_UPPERCASE"))) == 1;
		amd.writeOnce = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_WRITEONCE"))) == 1;
		amd.calculated = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_CALCULATED"))) == 1;
		amd.confidential = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_CONFIDENTIAL"))) == 1;
		amd.visible = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_VISIBLE"))) == 1;
		amd.unique = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_UNIQUE"))) == 1;
		amd.uniqueWarning = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_UNIQUEWARNING"))) == 1;
		amd.doubletCheckField = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_DOUBLETCHECKFIELD"))) == 1;
		// Integer columns come back exactly as written; only the flag columns go through the
		// comparison with 1.
		amd.maxLength = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_MAXLENGTH")));
		amd.horizontalAlignment = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_HORIZONTAL_ALIGNMENT")));
		amd.lookupRelation = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_LOOKUP_RELATION")));
		amd.lookupEntity = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_LOOKUP_ENTITY")));
		amd.keyRange = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_KEY_RANGE")));
		// picklist sits among the text lookup columns but is a flag, so it is compared to 1 like
		// the other flags.
		amd.picklist = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_PICKLIST"))) == 1;
		amd.emptyKeyAllowed = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_EMPTYKEY_ALLOWED"))) == 1;
		amd.numericLookup = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_NUMERIC_LOOKUP"))) == 1;
		amd.keyFieldVisible = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_KEYFIELD_VISIBLE"))) == 1;
		amd.keyFieldInListVisible = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_KEYFIELD_INLIST_VISIBLE"))) == 1;
		amd.descriptionFieldVisible = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_DESC_VISIBLE"))) == 1;
		amd.descriptionFieldInListVisible = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_DESC_INLIST_VISIBLE"))) == 1;
		amd.largeKeyField = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_LARGE_KEYFIELD"))) == 1;
		amd.integerInputOnly = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_INTEGER_INPUT_ONLY"))) == 1;
		amd.unit = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_UNIT")));
		amd.useGrouping = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_USE_GROUPING"))) == 1;
		amd.minimum = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_MINIMUM")));
		amd.maximum = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_MAXIMUM")));
		amd.displayDigits = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_DISPLAY_DIGITS")));
		amd.editDigits = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_EDIT_DIGITS")));
		amd.timeFieldVisible = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_TIMEFIELD_VISIBLE"))) == 1;
		// _type is a text column read with getString, so it is not one of the flags around it.
		amd._type = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_TYPE")));
		amd.displayLookupSymbol = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_DISPLAYLOOKUPSYMBOL"))) == 1;
		amd.displayLookupSymbolInList = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_DISPLAYLOOKUPSYMBOLINLIST"))) == 1;
		// The file-size and dimension limits are plain integers read back with getInt, like
		// maxLength.
		amd.maxFileSize = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_MAXFILESIZE")));
		amd.maxWidth = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_MAXWIDTH")));
		amd.maxHeight = cursor.getInt(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_MAXHEIGHT")));
		amd.errorMessage = cursor.getString(cursor.getColumnIndexOrThrow(column("COLUMN_NAME_ERRORMESSAGE")));
		return amd;
	}

	@Override
	public String getTableName() {
		// The table name comes from the same contract as the column names, so the table and its
		// columns are defined in one place.
		return AttributeMetaDataContract.TABLE_NAME_AMD;
	}
}
