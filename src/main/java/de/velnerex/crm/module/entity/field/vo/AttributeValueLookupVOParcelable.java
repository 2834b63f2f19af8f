/*
 * Attribute value that holds a LookupVOParcelable and is registered for Jackson as Lookup. It
 * parcels the shared base fields followed by the lookup object. It exposes the lookup's parts
 * through getters that Jackson ignores. It also offers tests for emptiness, for the two marker
 * keys, and for whether an entity type counts as a lookup entity.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import de.velnerex.crm.util.Utilities;

@JsonTypeName("Lookup")
@SuppressWarnings("rawtypes")
public class AttributeValueLookupVOParcelable extends AbstractAttributeValueParcelable<LookupVOParcelable, AttributeValueLookupVOParcelable> {

    /**
     * Marker strings that both isEmptyKey methods compare against a pk.
     */
    public static final String EMPTY_KEY = "#EMPTY-KEY#";
    public static final String EMPTY_KEY_NUM = "#EMPTY-KEY-NUM#";

    public static final Parcelable.Creator<AttributeValueLookupVOParcelable> CREATOR = new Parcelable.Creator<AttributeValueLookupVOParcelable>() {
        @Override
        public AttributeValueLookupVOParcelable createFromParcel(Parcel in) {
            return new AttributeValueLookupVOParcelable(in);
        }

        @Override
        public AttributeValueLookupVOParcelable[] newArray(int size) {
            return new AttributeValueLookupVOParcelable[size];
        }
    };

    public AttributeValueLookupVOParcelable () {
        this._type = "Lookup";
    }

    public AttributeValueLookupVOParcelable(LookupVOParcelable value) {
        this._type = "Lookup";
        this.value = value;
    }

    protected AttributeValueLookupVOParcelable(Parcel in) {
        // Reads the base fields first, then the lookup, matching the order writeToParcel writes
        // them.
        super.readFromParcel(in);
        value = in.readParcelable(AttributeValueLookupVOParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(value, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @JsonIgnore
    public String getPk() {
        // These getters dereference value without a check, so they need a non-null value.
        return value.pk;
    }

    @JsonIgnore
    public String getKey() {
        return value.key;
    }

    @JsonIgnore
    public String getDescription() {
        return value.description;
    }

    @Override
    public boolean isEmpty() {
        // Empty when there is no lookup, or when Utilities.isEmpty holds for either its pk or its
        // key. The description is not checked.
        return value == null ||
                Utilities.isEmpty(value.pk) ||
                Utilities.isEmpty(value.key);
    }

    public static boolean isEmptyKey(final String pk) {
        return EMPTY_KEY.equals(pk) || EMPTY_KEY_NUM.equals(pk);
    }

    @JsonIgnore
    public boolean isEmptyKey() {
        // Instance form of the static check above, applied to the lookup's pk; it needs a non-null
        // value.
        return EMPTY_KEY.equals(value.pk) || EMPTY_KEY_NUM.equals(value.pk);
    }

    public static boolean isLookupEntity(final String entityType) {
        // Any non-empty entity type counts except the exact string S_Keytab.
        return !Utilities.isEmpty(entityType) && !entityType.equals("S_Keytab");
    }

    @Override
    public String toString() {
        // Returns an empty string rather than null when no lookup is set.
        return value != null ? value.toString() : "";
    }
}
