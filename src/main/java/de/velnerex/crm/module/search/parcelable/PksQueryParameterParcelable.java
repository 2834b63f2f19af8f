/*
 * Request of type PK that names one entity and a list of its primary keys, movable across Android
 * Parcels. The base class handles the _type string first. After it, entity and pks follow in the
 * same order in writeToParcel and in the Parcel constructor.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import java.util.ArrayList;

public class PksQueryParameterParcelable extends QueryParcelable {
    public String entity;
    public ArrayList<String> pks;

    /**
     * Leaves _type null, unlike the two-argument constructor, which sets PK.
     */
    public PksQueryParameterParcelable() {

    }

    public PksQueryParameterParcelable(String entity, ArrayList<String> pks) {
        super("PK");
        this.entity = entity;
        this.pks = pks;
    }

    public static final Creator<PksQueryParameterParcelable> CREATOR = new Creator<PksQueryParameterParcelable>() {
        @Override
        public PksQueryParameterParcelable createFromParcel(Parcel source) {
            return new PksQueryParameterParcelable(source);
        }

        @Override
        public PksQueryParameterParcelable[] newArray(int size) {
            return new PksQueryParameterParcelable[size];
        }
    };

    protected PksQueryParameterParcelable(Parcel parcel) {
        super(parcel);
        this.entity = parcel.readString();
        // readList appends into the given list, so a new list is made first.
        this.pks = new ArrayList<>();
        parcel.readList(this.pks, PksQueryParameterParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.entity);
        dest.writeList(this.pks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
