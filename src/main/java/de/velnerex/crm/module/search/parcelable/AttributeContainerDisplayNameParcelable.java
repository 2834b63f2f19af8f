/*
 * Three strings pass through a Parcel: writeToParcel writes them, and the protected constructor,
 * reached through CREATOR, reads them back in the same order. A null field is written as null and
 * read back as null.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * Display name of an entry as shown in one workspace, stored per pair of entry pk and workspace
 * id.
 */
public class AttributeContainerDisplayNameParcelable extends AbstractParcelable {
    /**
     * Pk of the entry this name belongs to; together with wspId it forms the key.
     */
    public String acPk;
    /**
     * Id of the workspace in which the entry shows this name.
     */
    public String wspId;
    public String displayName;

    /**
     * Leaves all fields null; they are filled one by one after construction.
     */
    public AttributeContainerDisplayNameParcelable() {

    }

    public static final Creator<AttributeContainerDisplayNameParcelable> CREATOR = new Creator<AttributeContainerDisplayNameParcelable>() {
        @Override
        public AttributeContainerDisplayNameParcelable createFromParcel(Parcel source) {
            return new AttributeContainerDisplayNameParcelable(source);
        }

        @Override
        public AttributeContainerDisplayNameParcelable[] newArray(int size) {
            return new AttributeContainerDisplayNameParcelable[size];
        }
    };

    /**
     * The order is acPk, wspId, displayName, mirroring writeToParcel.
     */
    protected AttributeContainerDisplayNameParcelable(Parcel parcel) {
        this.acPk = parcel.readString();
        this.wspId = parcel.readString();
        this.displayName = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order, or any added field, must be made in the Parcel constructor
        // too, or later fields read the wrong strings.
        dest.writeString(this.acPk);
        dest.writeString(this.wspId);
        dest.writeString(this.displayName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }
}
