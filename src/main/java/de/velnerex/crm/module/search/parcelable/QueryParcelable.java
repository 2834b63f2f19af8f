/*
 * Base query holding the _type tag that subclasses pass in, such as SEARCH, LOAD or PK. It is the
 * only field this class puts into a Parcel. Subclasses call the Parcel constructor and
 * writeToParcel through super first, so _type comes first in their parcels.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class QueryParcelable extends AbstractParcelable {
    public String _type;

    /**
     * Leaves _type null.
     */
    public QueryParcelable() {

    }

    protected QueryParcelable(String type) {
        this._type = type;
    }

    public static final Creator<QueryParcelable> CREATOR = new Creator<QueryParcelable>() {
        @Override
        public QueryParcelable createFromParcel(Parcel source) {
            return new QueryParcelable(source);
        }

        @Override
        public QueryParcelable[] newArray(int size) {
            return new QueryParcelable[size];
        }
    };

    protected QueryParcelable(Parcel parcel) {
        this._type = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
