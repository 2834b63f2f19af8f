/*
 * Boolean attribute value that is parceled as the superclass header followed by the Boolean, and
 * rebuilt from a Parcel through CREATOR in that same order; a null value survives the round trip
 * because writeValue records null as its own tag.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.velnerex.crm.util.Utilities;

/**
 * Attribute value of a check box or radio button.
 */
@JsonTypeName("Boolean")
public class AttributeValueBooleanParcelable extends AbstractAttributeValueParcelable<Boolean, AttributeValueBooleanParcelable> {

    /**
     * Android looks this field up by name to unparcel the class, so it must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<AttributeValueBooleanParcelable> CREATOR = new Parcelable.Creator<AttributeValueBooleanParcelable>() {
        @Override
        public AttributeValueBooleanParcelable createFromParcel(Parcel in) {
            return new AttributeValueBooleanParcelable(in);
        }

        @Override
        public AttributeValueBooleanParcelable[] newArray(int size) {
            return new AttributeValueBooleanParcelable[size];
        }
    };

    public AttributeValueBooleanParcelable() {
        // The type name matches the JsonTypeName annotation.
        this._type = "Boolean";
    }

    /**
     * Reads the header via super, then the value, mirroring writeToParcel.
     */
    protected AttributeValueBooleanParcelable(Parcel in) {
        super.readFromParcel(in);
        // readValue returns the Boolean or null that writeToParcel wrote at this position.
        value = (Boolean) in.readValue(AttributeValueBooleanParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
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
        return value != null ? value.toString() : "";
    }
}
