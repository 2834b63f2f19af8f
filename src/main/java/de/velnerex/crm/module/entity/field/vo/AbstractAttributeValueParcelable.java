/*
 * Base for typed attribute values: a generic value plus status, writable and readable flags, and a
 * _type tag. Jackson chooses the concrete subclass from the existing _type property, so each
 * subclass must set _type to its registered name. The base Parcel methods move only the shared
 * fields, and each subclass writes and reads its own value after them, in matching order. Equality
 * and hashing look only at the inner value. clone builds a new instance by reflection and copies
 * the shared fields.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.velnerex.crm.module.entity.parcelable.StatusParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.CompareAttributes;

/**
 * With visible = true, the _type field is filled during deserialization as well as being used to
 * select the subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "_type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = AttributeValueBooleanParcelable.class, name = "Boolean"),
        @JsonSubTypes.Type(value = AttributeValueTimeStampParcelable.class, name = "Timestamp"),
        @JsonSubTypes.Type(value = AttributeValueDoubleParcelable.class, name = "Double"),
        @JsonSubTypes.Type(value = AttributeValueBigDecimalParcelable.class, name = "BigDecimal"),
        @JsonSubTypes.Type(value = AttributeValueDataDimensionParcelable.class, name = "DataDimensionVO"),
        @JsonSubTypes.Type(value = AttributeValueIntegerParcelable.class, name = "Integer"),
        @JsonSubTypes.Type(value = AttributeValueLongParcelable.class, name = "Long"),
        @JsonSubTypes.Type(value = AttributeValueLookupVOParcelable.class, name = "Lookup"),
        @JsonSubTypes.Type(value = AttributeValueStringParcelable.class, name = "String")
})
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AbstractAttributeValueParcelable<T, P extends AbstractAttributeValueParcelable> extends AbstractParcelable implements Cloneable {

    public T value;
    public StatusParcelable status;
    public boolean writable = true;
    public boolean readable = true;
    public String _type;

    public AbstractAttributeValueParcelable() {}

    // Reads in exactly the order writeToParcel writes. Subclasses read their own value after
    // calling this.
    public void readFromParcel(final Parcel in) {
        _type = in.readString();
        // Uses this class's loader to resolve the status creator. A null status written by
        // writeParcelable reads back as null.
        status = in.readParcelable(AbstractAttributeValueParcelable.class.getClassLoader());
        writable = in.readByte() == 1;
        readable = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(_type);
        dest.writeParcelable(status, flags);
        dest.writeByte((byte) (writable ? 1 : 0));
        dest.writeByte((byte) (readable ? 1 : 0));
    }

    @Override
    public boolean equals(Object otherValue) {
        if(otherValue == this) {
            return true;
        }
        // Any subclass passes this check, so values of different concrete types are compared by
        // their inner values alone. Status and both flags are ignored.
        if(!(otherValue instanceof AbstractAttributeValueParcelable)) {
            return false;
        }
        Object otherInnerValue = ((AbstractAttributeValueParcelable) otherValue).value;
        // The same reference, including both values being null, counts as equal without calling
        // CompareAttributes.
        if(otherInnerValue == value) {
            return true;
        }

        return CompareAttributes.areEqual(value, otherInnerValue);
    }

    @Override
    public int hashCode() {
        // A null value hashes to the fixed 111, and any other value uses its own hashCode.
        return value != null ? value.hashCode() : 111;
    }

    @Override
    public P clone() {
        P newInstance = null;
        try {
            // Needs an accessible no-argument constructor in the runtime class. If reflection
            // fails, the error is logged and null is returned.
            newInstance = (P) getClass().newInstance();
            newInstance._type = this._type;
            newInstance.status = status != null ? status.clone() : null;
            newInstance.writable = this.writable;
            newInstance.readable = this.readable;
            // value is assigned by reference, while status was replaced above by the result of its
            // own clone().
            newInstance.value = this.value;
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(getClass().getName(), "Error while trying to clone attributeValue [" + this + "]", e);
        }
        return newInstance;
    }

    @JsonIgnore
    public boolean isEmpty() {
        // Base default that never reports empty; subclasses override it with their own test.
        return false;
    }
}
