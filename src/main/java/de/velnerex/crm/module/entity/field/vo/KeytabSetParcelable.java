/*
 * Lookup entry extended with three flags: selectable, selectableSD and active. It parcels as the
 * parent's fields followed by three flag bytes, and the Parcel constructor reads them back through
 * the parent constructor in the same order. Identity is the pk, falling back to the key only when
 * both pks are empty. The flags take no part in equals or hashCode.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.CompareAttributes;

public class KeytabSetParcelable extends LookupVOParcelable {
    public static final Parcelable.Creator<KeytabSetParcelable> CREATOR = new Parcelable.Creator<KeytabSetParcelable>() {
        @Override
        public KeytabSetParcelable createFromParcel(Parcel in) {
            return new KeytabSetParcelable(in);
        }

        @Override
        public KeytabSetParcelable[] newArray(int size) {
            return new KeytabSetParcelable[size];
        }
    };

    public boolean selectable;
    public boolean selectableSD;
    public boolean active;

    public KeytabSetParcelable() {
    }

    protected KeytabSetParcelable(Parcel in) {
        // The parent reads pk, key, description and symbol first, so the three flags are read
        // after them.
        super(in);
        selectable = in.readByte() == 1;
        selectableSD = in.readByte() == 1;
        active = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (selectable ? 1 : 0));
        dest.writeByte((byte) (selectableSD ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
    }

    @Override
    public boolean equals(Object otherKeytabSet) {
        if (otherKeytabSet == this) {
            return true;
        }

        // This is an exact class match, so a plain LookupVOParcelable or a further subclass never
        // equals this one. The parent's equals rejects this class in the same way.
        if (otherKeytabSet == null || otherKeytabSet.getClass() != KeytabSetParcelable.class) {
            return false;
        }

        String thisPk = pk == null ? "" : pk;
        String otherPk = ((KeytabSetParcelable) otherKeytabSet).pk == null ? "" : ((KeytabSetParcelable) otherKeytabSet).pk;

        // Keys are compared only when both pks are null or empty, so if just one side has a pk the
        // pk comparison decides. For example, pk null with key A against pk empty with key A is
        // equal.
        if (thisPk.equals("") && otherPk.equals("")) {
            thisPk = key == null ? "" : key.toString();
            otherPk = ((KeytabSetParcelable) otherKeytabSet).key == null ? "" : ((KeytabSetParcelable) otherKeytabSet).key.toString();
        }

        return CompareAttributes.areEqual(thisPk, otherPk);
    }

    /**
     * Hashes the pk, or the key's string when the pk is null or empty, with null counting as 0.
     */
    @Override
    public int hashCode() {
        if (pk != null && !pk.equals("")) {
            return pk.hashCode();
        }
        return key == null ? 0 : key.toString().hashCode();
    }

    @Override
    public String toString() {
        // Produces the string "null" when key is null.
        return String.valueOf(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
