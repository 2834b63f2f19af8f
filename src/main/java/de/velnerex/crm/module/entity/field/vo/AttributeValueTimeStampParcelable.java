/*
 * Timestamp attribute value that is parceled as the superclass header followed by its epoch
 * milliseconds, and rebuilt through CREATOR in the same order. The extra constructor sets the type
 * name and the value in one step.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.velnerex.crm.util.Utilities;

import java.sql.Timestamp;

/**
 * Attribute value of a date or date-time field. It is parceled as epoch millis.
 */
@JsonTypeName("Timestamp")
public class AttributeValueTimeStampParcelable extends AbstractAttributeValueParcelable<Timestamp, AttributeValueTimeStampParcelable> {

    /**
     * Android locates this field by name when unparceling, so it must stay public, static and
     * called CREATOR.
     */
    public static final Parcelable.Creator<AttributeValueTimeStampParcelable> CREATOR = new Parcelable.Creator<AttributeValueTimeStampParcelable>() {
        @Override
        public AttributeValueTimeStampParcelable createFromParcel(Parcel in) {
            return new AttributeValueTimeStampParcelable(in);
        }

        @Override
        public AttributeValueTimeStampParcelable[] newArray(int size) {
            return new AttributeValueTimeStampParcelable[size];
        }
    };

    public AttributeValueTimeStampParcelable() {
        this._type = "Timestamp";
    }

    public AttributeValueTimeStampParcelable(Timestamp value) {
        this._type = "Timestamp";
        this.value = value;
    }

    /**
     * Reads the header via super, then the value, mirroring writeToParcel.
     */
    protected AttributeValueTimeStampParcelable(Parcel in) {
        super.readFromParcel(in);
        // A null Long means no value was written.
        Long millis = (Long) in.readValue(AttributeValueTimeStampParcelable.class.getClassLoader());
        value = millis != null ? new Timestamp(millis) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // getTime keeps whole milliseconds only, so finer nanos are lost: nanos of 123456789 come
        // back as 123000000.
        dest.writeValue(value != null ? value.getTime() : null);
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
        // Timestamp's own format, yyyy-mm-dd hh:mm:ss.fffffffff; an empty string when there is no
        // value.
        return value != null ? value.toString() : "";
    }
}
