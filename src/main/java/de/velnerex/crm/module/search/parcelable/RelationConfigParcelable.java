/*
 * Holds a relation name, a top count and a nested result configuration, and moves them across
 * Android Parcels in a fixed order. topCount goes as an int, relationName as a string and config
 * as a nested Parcelable.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class RelationConfigParcelable extends AbstractParcelable {

    /**
     * Stays 0 after the no-argument constructor, as Java does for int fields.
     */
    public int topCount;
    public String relationName;
    public ResultConfigParcelable config;

    public RelationConfigParcelable() {

    }

    public static final Creator<RelationConfigParcelable> CREATOR = new Creator<RelationConfigParcelable>() {
        @Override
        public RelationConfigParcelable createFromParcel(Parcel source) {
            return new RelationConfigParcelable(source);
        }

        @Override
        public RelationConfigParcelable[] newArray(int size) {
            return new RelationConfigParcelable[size];
        }
    };

    protected RelationConfigParcelable(Parcel parcel) {
        this.topCount = parcel.readInt();
        this.relationName = parcel.readString();
        // config may be null, because writeParcelable and readParcelable carry null through.
        this.config = parcel.readParcelable(RelationConfigParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.topCount);
        dest.writeString(this.relationName);
        dest.writeParcelable(this.config, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
