/*
 * Holds one search-result marker (an entity name, a pk, display text, an address, a
 * latitude/longitude pair and a list of meta-info entries) so it can travel through an Android
 * Parcel. The private Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, and CREATOR sends every unparcelling call to that constructor. Equality and hashing
 * go by pk.
 */
package de.velnerex.crm.module.circumSearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

public class CircumSearchMarkerParcelable implements Parcelable {


    public String     entity;
    public String      pk;
    public String      displayName;
    public String      composedAddress;
    public double      lat;
    public double      lng;

    public ArrayList<CircumSearchMetaInfoParcelable> metaInfo;


    public static final Parcelable.Creator<CircumSearchMarkerParcelable> CREATOR = new Parcelable.Creator<CircumSearchMarkerParcelable>() {
        @Override
        public CircumSearchMarkerParcelable createFromParcel(Parcel in) {
            return new CircumSearchMarkerParcelable(in);
        }

        @Override
        public CircumSearchMarkerParcelable[] newArray(int size) {
            return new CircumSearchMarkerParcelable[size];
        }
    };

    public CircumSearchMarkerParcelable()
    {
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them. Reordering either side
     * shifts every value that follows, for example lat would receive lng.
     */
    private CircumSearchMarkerParcelable(Parcel in)
    {
        entity = in.readString();
        pk = in.readString();
        displayName = in.readString();
        composedAddress = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        // readList appends into an existing list, so the list must be created first. The marker's
        // class loader is passed so that the meta-info elements can be rebuilt.
        metaInfo = new ArrayList<>();
        in.readList(metaInfo, CircumSearchMarkerParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int i)
    {
        out.writeString(entity);
        out.writeString(pk);
        out.writeString(displayName);
        out.writeString(composedAddress);
        out.writeDouble(lat);
        out.writeDouble(lng);
        out.writeList(metaInfo);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        // When the other marker's pk is non-empty by Utilities.isEmpty, two markers are equal
        // exactly when their pks match. For example, two markers with pk "17" but different
        // coordinates are equal. Otherwise the check falls back to Object identity.
        if (other instanceof CircumSearchMarkerParcelable && !Utilities.isEmpty(((CircumSearchMarkerParcelable) other).pk))
            return  ((CircumSearchMarkerParcelable) other).pk.equals(this.pk);
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Hash of pk alone, matching equals; a null pk gives 0.
        return (pk != null ? pk.hashCode() : 0);
    }

}
