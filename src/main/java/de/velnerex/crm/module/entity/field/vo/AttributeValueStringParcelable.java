package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.velnerex.crm.util.Utilities;

/**
 * Attribute value of a text field, and of every field type without a value class of its own.
 */
@JsonTypeName("String")
public class AttributeValueStringParcelable extends AbstractAttributeValueParcelable<String, AttributeValueStringParcelable> {

    public static final Parcelable.Creator<AttributeValueStringParcelable> CREATOR = new Parcelable.Creator<AttributeValueStringParcelable>() {
        @Override
        public AttributeValueStringParcelable createFromParcel(Parcel in) {
            return new AttributeValueStringParcelable(in);
        }

        @Override
        public AttributeValueStringParcelable[] newArray(int size) {
            return new AttributeValueStringParcelable[size];
        }
    };

    public AttributeValueStringParcelable() {
        this._type = "String";
    }

    /**
     * Reads the header via super, then the value, mirroring writeToParcel.
     */
    protected AttributeValueStringParcelable(Parcel in) {
        super.readFromParcel(in);
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Empty when there is no value; a blank string counts as empty too.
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
