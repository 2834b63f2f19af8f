package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.velnerex.crm.util.Utilities;

/**
 * Attribute value of a decimal field, also used for the latitude, longitude and height of a location.
 */
@JsonTypeName("Double")
public class AttributeValueDoubleParcelable extends AbstractAttributeValueParcelable<Double, AttributeValueDoubleParcelable> {

    public static final Parcelable.Creator<AttributeValueDoubleParcelable> CREATOR = new Parcelable.Creator<AttributeValueDoubleParcelable>() {
        @Override
        public AttributeValueDoubleParcelable createFromParcel(Parcel in) {
            return new AttributeValueDoubleParcelable(in);
        }

        @Override
        public AttributeValueDoubleParcelable[] newArray(int size) {
            return new AttributeValueDoubleParcelable[size];
        }
    };

    public AttributeValueDoubleParcelable() {
        this._type = "Double";
    }

    /**
     * Reads the header via super, then the value, mirroring writeToParcel.
     */
    protected AttributeValueDoubleParcelable(Parcel in) {
        super.readFromParcel(in);
        value = (Double) in.readValue(AttributeValueDoubleParcelable.class.getClassLoader());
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
