/*
 * A lookup entry made of pk, key, description and an optional symbol. The Parcel constructor reads
 * the four fields in the order writeToParcel writes them. Equality uses the pk and falls back to
 * the key only when both pks are null or empty. hashCode makes the same pk-or-key choice, and
 * toString shows the key.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.CompareAttributes;

public class LookupVOParcelable extends AbstractParcelable {

    public String pk;
    public String key;
    public String description;
    public LookupSymbolParcelable symbol;

    public static final Parcelable.Creator<LookupVOParcelable> CREATOR = new Parcelable.Creator<LookupVOParcelable>() {
        @Override
        public LookupVOParcelable createFromParcel(Parcel in) {
            return new LookupVOParcelable(in);
        }

        @Override
        public LookupVOParcelable[] newArray(int size) {
            return new LookupVOParcelable[size];
        }
    };

    public LookupVOParcelable() {
    }

    public LookupVOParcelable(String pk, String key, String description) {
        this.pk = pk;
        this.key = key;
        this.description = description;
    }

    protected LookupVOParcelable(Parcel in) {
        pk = in.readString();
        key = in.readString();
        description = in.readString();
        // A null symbol written by writeParcelable reads back as null.
        symbol = in.readParcelable(LookupVOParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pk);
        dest.writeString(key);
        dest.writeString(description);
        dest.writeParcelable(symbol, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object otherLookupVO) {
        if (otherLookupVO == this) {
            return true;
        }

        // This is an exact class match, so a KeytabSetParcelable never equals a plain lookup, even
        // when both have the same pk.
        if (otherLookupVO == null || otherLookupVO.getClass() != LookupVOParcelable.class) {
            return false;
        }

        String thisPk = pk == null ? "" : pk;
        String otherPk = ((LookupVOParcelable) otherLookupVO).pk == null ? "" : ((LookupVOParcelable) otherLookupVO).pk;

        // Examples: pk "7" against pk "7" compares the pks. pk null with key "A" against an empty
        // pk with key "A" is equal. pk "7" against pk null never falls back to the keys and is
        // unequal.
        if (thisPk.equals("") && otherPk.equals("")) {
            thisPk = key == null ? "" : key.toString();
            otherPk = ((LookupVOParcelable) otherLookupVO).key == null ? "" : ((LookupVOParcelable) otherLookupVO).key.toString();
        }

        return CompareAttributes.areEqual(thisPk, otherPk);
    }

    @Override
    public int hashCode() {
        // Makes the same identity choice as equals: the pk if it is non-empty, otherwise the key,
        // with a null key hashing as an empty string.
        String id = (pk == null || pk.equals("")) ? (key == null ? "" : key) : pk;
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Produces the string "null" when key is null.
        return String.valueOf(key);
    }

}
