/*
 * Request of type LOAD that names a workspace id and a list of primary keys, movable across
 * Android Parcels. The base class writes and reads the _type string first. After it, the workspace
 * id and pks follow in the same order on both sides.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import java.util.ArrayList;

public class LoadEntriesQueryParcelable extends QueryParcelable{
    public String workSpaceId;
    public ArrayList<String> pks;

    /**
     * Leaves _type, workSpaceId and pks null.
     */
    public LoadEntriesQueryParcelable() {

    }

    public LoadEntriesQueryParcelable(String workSpaceId, ArrayList<String> pks) {
        super("LOAD");
        this.workSpaceId = workSpaceId;
        this.pks = pks;
    }

    public static final Creator<LoadEntriesQueryParcelable> CREATOR = new Creator<LoadEntriesQueryParcelable>() {
        @Override
        public LoadEntriesQueryParcelable createFromParcel(Parcel source) {
            return new LoadEntriesQueryParcelable(source);
        }

        @Override
        public LoadEntriesQueryParcelable[] newArray(int size) {
            return new LoadEntriesQueryParcelable[size];
        }
    };

    protected LoadEntriesQueryParcelable(Parcel parcel) {
        super(parcel);

        this.workSpaceId = parcel.readString();
        // readList appends, so pks is replaced by a new list before it is filled.
        this.pks = new ArrayList<>();
        parcel.readList(this.pks, LoadEntriesQueryParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.workSpaceId);
        dest.writeList(this.pks);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
