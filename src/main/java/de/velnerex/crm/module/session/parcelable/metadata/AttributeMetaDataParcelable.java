/*
 * Describes one attribute with its display text, input mask and mask messages, numeric and lookup
 * settings, many visibility and editing flags, and size limits, and passes it through an Android
 * Parcel. Jackson skips the @JsonIgnore fields, but the parcel still carries them, so they survive
 * the trip between Android components. The parcel constructor and writeToParcel share one fixed
 * sequence of strings, ints and one-byte booleans, and any change to one must be made to the other
 * at the same position. isReadOnly combines several of the flags into one editability check.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class AttributeMetaDataParcelable extends AbstractParcelable {

	public String _type;
	public String id;
	@JsonIgnore
	public String entityName;
	@JsonIgnore
	public String errorMessage;
	public String displayName;
	public String inputMask;
	public String inputMaskError;
	public String inputMaskExample;
	public int maxLength;
	/**
	 * The default 10 applies only to objects built with the no-arg constructor; a parcelled
	 * instance takes the written value instead.
	 */
	public int horizontalAlignment = 10;
    public boolean readable;
	public boolean readOnly;
	public boolean readOnlyApp;
	public boolean required;
	public boolean useUpperCase;
	public boolean writeOnce;
	public boolean calculated;
	public boolean confidential;
	public boolean unique;
	public boolean uniqueWarning;
	public boolean doubletCheckField;
	public boolean timeFieldVisible;
	public int displayDigits;
	public int editDigits;
	public String unit;
	public boolean useGrouping;
	public String minimum;
	public String maximum;
	public String lookupEntity;
	public String lookupRelation;
	public String keyRange;
	public boolean picklist;
	public boolean emptyKeyAllowed;
	public boolean numericLookup;
	public boolean keyFieldVisible;
	public boolean keyFieldInListVisible;
	public boolean descriptionFieldVisible;
	public boolean descriptionFieldInListVisible;
	public boolean largeKeyField;
	public boolean integerInputOnly;
	public boolean displayLookupSymbol;
	public boolean displayLookupSymbolInList;
	public int maxFileSize;
	public int maxWidth;
	public int maxHeight;

	@JsonIgnore
	public int fieldHeight;
	@JsonIgnore
	public String fieldMaskType;
	@JsonIgnore
	public boolean valid = true;
    /**
     * visible is neither written nor read in the parcel, so a recreated instance always has it
     * false.
     */
    public boolean visible;

	public AttributeMetaDataParcelable() {

	}

	// -----------------------------------------------------------------------------------------------------------------
	//
	// Serializable
	//
	// -----------------------------------------------------------------------------------------------------------------

	protected AttributeMetaDataParcelable(Parcel in) {
	    _type = in.readString();
	    this.id = in.readString();
	    // entityName is the part of id after its first dot, so id "a.b.c" gives "b.c". An id with
	    // no dot gives indexOf -1, so the whole id is kept. The id slot must hold a non-null
	    // string, since substring is called on it.
	    this.entityName = this.id.substring(this.id.indexOf(".")+1);
	    in.readString(); // stored entity name slot; the value is derived from id above
	    this.errorMessage = in.readString();
	    this.displayName = in.readString();
	    this.inputMask = in.readString();
	    this.inputMaskError = in.readString();
	    this.inputMaskExample = in.readString();
	    this.maxLength = in.readInt();
	    this.horizontalAlignment = in.readInt();
	    // Each boolean takes one byte, and only 1 reads as true.
	    this.readable = in.readByte() == 1;
	    this.readOnly = in.readByte() == 1;
	    this.readOnlyApp = in.readByte() == 1;
	    this.required = in.readByte() == 1;
	    this.useUpperCase = in.readByte() == 1;
	    this.writeOnce = in.readByte() == 1;
	    this.calculated = in.readByte() == 1;
	    this.confidential = in.readByte() == 1;
	    this.unique = in.readByte() == 1;
	    this.uniqueWarning = in.readByte() == 1;
	    this.doubletCheckField = in.readByte() == 1;
	    this.timeFieldVisible = in.readByte() == 1;
	    this.displayDigits = in.readInt();
	    this.editDigits = in.readInt();
	    this.unit = in.readString();
	    this.useGrouping = in.readByte() == 1;
	    this.minimum = in.readString();
	    this.maximum = in.readString();
	    this.lookupEntity = in.readString();
	    this.lookupRelation = in.readString();
	    this.keyRange = in.readString();
	    this.picklist = in.readByte() == 1;
	    this.emptyKeyAllowed = in.readByte() == 1;
	    this.numericLookup = in.readByte() == 1;
	    this.keyFieldVisible = in.readByte() == 1;
	    this.keyFieldInListVisible = in.readByte() == 1;
	    this.descriptionFieldVisible = in.readByte() == 1;
	    this.descriptionFieldInListVisible = in.readByte() == 1;
	    this.largeKeyField = in.readByte() == 1;
	    this.integerInputOnly = in.readByte() == 1;
	    this.displayLookupSymbol = in.readByte() == 1;
	    this.displayLookupSymbolInList = in.readByte() == 1;
	    // The three size limits are plain ints with no check, so whatever was written comes back
	    // unchanged, including 0 or negative values.
	    this.maxFileSize = in.readInt();
	    this.maxWidth = in.readInt();
	    this.maxHeight = in.readInt();
	    this.fieldHeight = in.readInt();
	    this.fieldMaskType = in.readString();
		this.valid = in.readByte() == 1;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(_type);
	    dest.writeString(this.id);
	    // entityName is still written even though the reader rebuilds it from id, because the
	    // reader consumes this slot to keep the positions aligned.
	    dest.writeString(this.entityName);
	    dest.writeString(this.errorMessage);
	    dest.writeString(this.displayName);
		dest.writeString(this.inputMask);
		dest.writeString(this.inputMaskError);
		dest.writeString(this.inputMaskExample);
	    dest.writeInt(this.maxLength);
	    dest.writeInt(this.horizontalAlignment);
	    dest.writeByte((byte) (this.readable ? 1 : 0));
	    dest.writeByte((byte) (this.readOnly ? 1 : 0));
		dest.writeByte((byte) (this.readOnlyApp ? 1 : 0));
	    dest.writeByte((byte) (this.required ? 1 : 0));
	    dest.writeByte((byte) (this.useUpperCase ? 1 : 0));
	    dest.writeByte((byte) (this.writeOnce ? 1 : 0));
	    dest.writeByte((byte) (this.calculated ? 1 : 0));
	    dest.writeByte((byte) (this.confidential ? 1 : 0));
	    dest.writeByte((byte) (this.unique ? 1 : 0));
	    dest.writeByte((byte) (this.uniqueWarning ? 1 : 0));
	    dest.writeByte((byte) (this.doubletCheckField ? 1 : 0));
	    dest.writeByte((byte) (this.timeFieldVisible ? 1 : 0));
	    dest.writeInt(this.displayDigits);
	    dest.writeInt(this.editDigits);
	    dest.writeString(this.unit);
	    dest.writeByte((byte) (this.useGrouping ? 1 : 0));
	    dest.writeString(this.minimum);
	    dest.writeString(this.maximum);
		dest.writeString(this.lookupEntity);
	    dest.writeString(this.lookupRelation);
	    dest.writeString(this.keyRange);
	    dest.writeByte((byte) (this.picklist ? 1 : 0));
	    dest.writeByte((byte) (this.emptyKeyAllowed ? 1 : 0));
	    dest.writeByte((byte) (this.numericLookup ? 1 : 0));
	    dest.writeByte((byte) (this.keyFieldVisible ? 1 : 0));
	    dest.writeByte((byte) (this.keyFieldInListVisible ? 1 : 0));
	    dest.writeByte((byte) (this.descriptionFieldVisible ? 1 : 0));
	    dest.writeByte((byte) (this.descriptionFieldInListVisible ? 1 : 0));
	    dest.writeByte((byte) (this.largeKeyField ? 1 : 0));
	    dest.writeByte((byte) (this.integerInputOnly ? 1 : 0));
	    dest.writeByte((byte) (this.displayLookupSymbol ? 1 : 0));
	    dest.writeByte((byte) (this.displayLookupSymbolInList ? 1 : 0));
	    dest.writeInt(this.maxFileSize);
	    dest.writeInt(this.maxWidth);
	    dest.writeInt(this.maxHeight);
	    dest.writeInt(this.fieldHeight);
	    dest.writeString(this.fieldMaskType);
		dest.writeByte((byte) (this.valid ? 1 : 0));
    }

	/**
	 * Android looks up this CREATOR field to rebuild the class from a Parcel, so readParcelable
	 * and readList can create instances of it.
	 */
	public static final Creator<AttributeMetaDataParcelable> CREATOR = new Creator<AttributeMetaDataParcelable>() {
		@Override
		public AttributeMetaDataParcelable createFromParcel(Parcel in) {
			return new AttributeMetaDataParcelable(in);
		}

		@Override
		public AttributeMetaDataParcelable[] newArray(int size) {
			return new AttributeMetaDataParcelable[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	// write-once fields stay editable only while the record is new
	@JsonIgnore
	public boolean isReadOnly(boolean isNew) {
		// && binds tighter than ||, so writeOnce counts only for records that aren't new. A field
		// that is unreadable, read-only, app read-only or calculated is always read-only. For
		// example, with readable true, writeOnce true and the other flags false, isNew true gives
		// false and isNew false gives true.
		return !this.readable || this.readOnly || this.readOnlyApp || this.calculated || this.writeOnce && !isNew;
	}

	@Override
	public String toString() {
		// Formats as [id][displayName], for example "[a.b][Name]"; a null part prints as "null".
		return "[" + this.id + "][" + this.displayName + "]";
	}

}
