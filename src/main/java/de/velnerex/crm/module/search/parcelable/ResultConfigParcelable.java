/*
 * Describes how a query result should be shaped: which fields and display-name fields to include,
 * the result format, the column info detail and two flags. The no-argument constructor fills in
 * defaults. The Parcel form writes the enums as name strings, the lists via writeList and the
 * flags as bytes, in an order the Parcel constructor mirrors exactly.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultConfigParcelable extends AbstractParcelable {
    public FieldConfigType fieldType;
    public List<String> additionalFields;
    public FieldConfigType displayNameType;
    public List<String> additionalDisplayNameFields;
    public ResultType resultType;
    public ColumnInfoType columnInfoType;
    public boolean includeBase64ImageValues;
    public boolean resolveDisplayNameFromWorkspaceSearch;

    /**
     * The defaults are no extra fields, list fields as display name, JSON results, no column info
     * and no base64 images. resolveDisplayNameFromWorkspaceSearch stays false, as Java's default.
     * The default lists are immutable empty lists, so callers must assign new lists rather than
     * add to them.
     */
    public ResultConfigParcelable() {
        this.fieldType = FieldConfigType.NONE;
        this.additionalFields = Collections.emptyList();
        this.displayNameType = FieldConfigType.LIST_FIELDS;
        this.additionalDisplayNameFields = Collections.emptyList();
        this.resultType = ResultType.JSON;
        this.columnInfoType = ColumnInfoType.NONE;
        this.includeBase64ImageValues = false;
    }

    public static final Creator<ResultConfigParcelable> CREATOR = new Creator<ResultConfigParcelable>() {
        @Override
        public ResultConfigParcelable createFromParcel(Parcel source) {
            return new ResultConfigParcelable(source);
        }

        @Override
        public ResultConfigParcelable[] newArray(int size) {
            return new ResultConfigParcelable[size];
        }
    };

    protected ResultConfigParcelable(Parcel parcel) {
        // The Parcel order starts with resultType, not with the declaration order. valueOf throws
        // IllegalArgumentException for a name that no constant matches.
        this.resultType = ResultType.valueOf(parcel.readString());
        this.fieldType = FieldConfigType.valueOf(parcel.readString());
        this.additionalFields = new ArrayList<>();
        parcel.readList(this.additionalFields, ResultConfigParcelable.class.getClassLoader());
        this.displayNameType = FieldConfigType.valueOf(parcel.readString());
        this.additionalDisplayNameFields = new ArrayList<>();
        parcel.readList(this.additionalDisplayNameFields, ResultConfigParcelable.class.getClassLoader());
        this.columnInfoType = ColumnInfoType.valueOf(parcel.readString());
        // Only byte 1 reads as true, matching the 1 or 0 that writeToParcel writes.
        this.includeBase64ImageValues = parcel.readByte() == 1;
        this.resolveDisplayNameFromWorkspaceSearch = parcel.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every enum field must be non-null here, since name() is called on each one.
        dest.writeString(this.resultType.name());
        dest.writeString(this.fieldType.name());
        dest.writeList(this.additionalFields);
        dest.writeString(this.displayNameType.name());
        dest.writeList(this.additionalDisplayNameFields);
        dest.writeString(this.columnInfoType.name());
        dest.writeByte((byte) (this.includeBase64ImageValues ? 1 : 0));
        dest.writeByte((byte) (this.resolveDisplayNameFromWorkspaceSearch ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum  ResultType{
        JSON,
        CSV,
        MAP
    }

    public enum FieldConfigType {
        NONE,
        LIST_FIELDS,
        RESULT_FIELDS,
        ID_FIELDS,
        ALL
    }

    public enum ColumnInfoType {
        NONE,
        BASIC,
        ALL
    }
}
