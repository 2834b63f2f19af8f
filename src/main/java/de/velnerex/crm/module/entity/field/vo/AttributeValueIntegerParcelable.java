/*
 * Integer attribute value that is parceled header first via the superclass and value second, and
 * rebuilt from that Parcel through CREATOR; writeValue tags the Integer, so a missing value comes
 * back as null rather than zero.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.velnerex.crm.util.Utilities;

/**
 * Attribute value of an integer field.
 */
@JsonTypeName("Integer")
public class AttributeValueIntegerParcelable extends AbstractAttributeValueParcelable<Integer, AttributeValueIntegerParcelable> {

    /**
     * Android finds this field by its name when unparceling, so it has to remain public, static
     * and called CREATOR.
     */
    public static final Parcelable.Creator<AttributeValueIntegerParcelable> CREATOR = new Parcelable.Creator<AttributeValueIntegerParcelable>() {
        @Override
        public AttributeValueIntegerParcelable createFromParcel(Parcel in) {
            return new AttributeValueIntegerParcelable(in);
        }

        @Override
        public AttributeValueIntegerParcelable[] newArray(int size) {
            return new AttributeValueIntegerParcelable[size];
        }
    };

    public AttributeValueIntegerParcelable() {
        // Kept equal to the JsonTypeName annotation.
        this._type = "Integer";
    }

    /**
     * Reads the header via super, then the value, mirroring writeToParcel.
     */
    protected AttributeValueIntegerParcelable(Parcel in) {
        super.readFromParcel(in);
        value = (Integer) in.readValue(AttributeValueIntegerParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must come after the header, in the order the Parcel constructor reads.
        dest.writeValue(value);
    }

    @Override
    public int describeContents() {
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
        // A missing value shows as an empty string, not "null".
        return value != null ? value.toString() : "";
    }
}
