package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.velnerex.crm.util.Utilities;

import java.math.BigDecimal;

/**
 * Attribute value of a big decimal field. It is parceled as its string form, so scale and precision survive.
 */
@JsonTypeName("BigDecimal")
public class AttributeValueBigDecimalParcelable extends AbstractAttributeValueParcelable<BigDecimal, AttributeValueBigDecimalParcelable> {

    public static final Parcelable.Creator<AttributeValueBigDecimalParcelable> CREATOR = new Parcelable.Creator<AttributeValueBigDecimalParcelable>() {
        @Override
        public AttributeValueBigDecimalParcelable createFromParcel(Parcel in) {
            return new AttributeValueBigDecimalParcelable(in);
        }

        @Override
        public AttributeValueBigDecimalParcelable[] newArray(int size) {
            return new AttributeValueBigDecimalParcelable[size];
        }
    };

    public AttributeValueBigDecimalParcelable() {
        this._type = "BigDecimal";
    }

    /**
     * Reads the header via super, then the value, mirroring writeToParcel.
     */
    protected AttributeValueBigDecimalParcelable(Parcel in) {
        super.readFromParcel(in);
        String decimal = in.readString();
        value = decimal != null ? new BigDecimal(decimal) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(value != null ? value.toString() : null);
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
