/*
 * Parcels a list of SearchParcelable entries as one list value and reads it back into a fresh
 * ArrayList.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SearchListParcelable implements Parcelable {

    /**
     * Starts as an empty list rather than null.
     */
    public List<SearchParcelable> searchParcelables = new ArrayList<>();

    public SearchListParcelable() {

    }

    private SearchListParcelable(Parcel in) {

        searchParcelables = new ArrayList<>();
        // readList appends into the list it is given, so a fresh list is created first. The class
        // loader is what readList uses to instantiate the stored element classes.
        in.readList(searchParcelables, SearchListParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeList(searchParcelables);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public static final Creator<SearchListParcelable> CREATOR = new Creator<SearchListParcelable>() {

        @Override
        public SearchListParcelable createFromParcel(Parcel in) {

            return new SearchListParcelable(in);
        }

        @Override
        public SearchListParcelable[] newArray(int size) {

            return new SearchListParcelable[size];
        }
    };
}
