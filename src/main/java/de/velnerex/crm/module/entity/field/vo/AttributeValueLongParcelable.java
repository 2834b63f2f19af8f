/*
 * Long attribute value parceled as the superclass header followed by the Long via writeValue, and
 * rebuilt through CREATOR in that same order; a null value is written as a null tag and read back
 * as null.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.velnerex.crm.util.Utilities;

/**
 * Attribute value of a long number field, e.g. a duration in minutes.
 */
@JsonTypeName("Long")
public class AttributeValueLongParcelable extends AbstractAttributeValueParcelable<Long, AttributeValueLongParcelable> {

    /**
     * Android reads this field by name to rebuild instances, so its name and public static form
     * must not change.
     */
    public static final Parcelable.Creator<AttributeValueLongParcelable> CREATOR = new Parcelable.Creator<AttributeValueLongParcelable>() {
        @Override
        public AttributeValueLongParcelable createFromParcel(Parcel in) {
            return new AttributeValueLongParcelable(in);
        }

        @Override
        public AttributeValueLongParcelable[] newArray(int size) {
            return new AttributeValueLongParcelable[size];
        }
    };

    public AttributeValueLongParcelable() {
        // Equal to the JsonTypeName annotation's name.
        this._type = "Long";
    }

    /**
     * Reads the header via super, then the value, mirroring writeToParcel.
     */
    protected AttributeValueLongParcelable(Parcel in) {
        super.readFromParcel(in);
        // The cast holds because writeToParcel wrote a Long or null at this position.
        value = (Long) in.readValue(AttributeValueLongParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(value);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Empty when there is no value.
     */
    @Override
    public boolean isEmpty() {
        return Utilities.isEmpty(value);
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "";
    }
}
