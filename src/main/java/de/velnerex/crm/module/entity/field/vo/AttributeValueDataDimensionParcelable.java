/*
 * Attribute value whose payload is a string, carried with a checksum and a byte size, and
 * registered for Jackson as DataDimensionVO. Its Parcel layout is the shared base fields, then
 * value, then checksum, then byteSize. The private Parcel constructor reads them back in that
 * order.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.velnerex.crm.util.Utilities;

@JsonTypeName("DataDimensionVO")
public class AttributeValueDataDimensionParcelable extends AbstractAttributeValueParcelable<String, AttributeValueDataDimensionParcelable> {

    public static final Parcelable.Creator<AttributeValueDataDimensionParcelable> CREATOR = new Parcelable.Creator<AttributeValueDataDimensionParcelable>() {
        @Override
        public AttributeValueDataDimensionParcelable createFromParcel(Parcel in) {
            return new AttributeValueDataDimensionParcelable(in);
        }

        @Override
        public AttributeValueDataDimensionParcelable[] newArray(int size) {
            return new AttributeValueDataDimensionParcelable[size];
        }
    };
    public String checksum;
    public int byteSize;

    public AttributeValueDataDimensionParcelable() {
        // Sets the type tag that Jackson's subtype mapping expects, so a serialized instance comes
        // back as this class.
        this._type = "DataDimensionVO";
    }

    private AttributeValueDataDimensionParcelable(final Parcel in) {
        // readFromParcel covers the base fields and value. The two extra fields follow because
        // writeToParcel writes them last.
        readFromParcel(in);
        checksum = in.readString();
        byteSize = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(value);
        dest.writeString(checksum);
        dest.writeInt(byteSize);
    }

    public void readFromParcel(final Parcel in) {
        super.readFromParcel(in);
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public String toString() {
        // Returns null when no value is set.
        return value;
    }

    @Override
    public boolean isEmpty() {
        // Empty only when both value and checksum are empty; byteSize is not considered.
        return Utilities.isEmpty(value) && Utilities.isEmpty(checksum);
    }

    @Override
    public AttributeValueDataDimensionParcelable clone() {
        // The base clone copies the shared fields and value. The two fields that only this class
        // has are added here.
        AttributeValueDataDimensionParcelable result = super.clone();
        result.checksum = this.checksum;
        result.byteSize = this.byteSize;
        return result;
    }
}
