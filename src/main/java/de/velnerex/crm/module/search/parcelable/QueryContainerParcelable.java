/*
 * Pairs a query with its result configuration and moves both across Android Parcels as nested
 * Parcelables, query first and then config. writeParcelable records the concrete class of the
 * query. As a result, a search, load or pk query reads back as its own subclass.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class QueryContainerParcelable extends AbstractParcelable {
    public QueryParcelable query;
    public ResultConfigParcelable config;

    public QueryContainerParcelable() {

    }

    /**
     * The argument order is config then query, the reverse of the Parcel order.
     */
    public QueryContainerParcelable(ResultConfigParcelable config, QueryParcelable query) {
        this.config = config;
        this.query = query;
    }

    public static final Creator<QueryContainerParcelable> CREATOR = new Creator<QueryContainerParcelable>() {
        @Override
        public QueryContainerParcelable createFromParcel(Parcel source) {
            return new QueryContainerParcelable(source);
        }

        @Override
        public QueryContainerParcelable[] newArray(int size) {
            return new QueryContainerParcelable[size];
        }
    };

    protected QueryContainerParcelable(Parcel parcel) {
        this.query = parcel.readParcelable(QueryContainerParcelable.class.getClassLoader());
        this.config = parcel.readParcelable(QueryContainerParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.query, flags);
        dest.writeParcelable(this.config, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
