/*
 * Wraps a list of markers so that a whole result set crosses a Parcel as one object. The private
 * constructor reads back the single list that writeToParcel writes, and CREATOR hands every parcel
 * to that constructor.
 */
package de.velnerex.crm.module.circumSearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CircumSearchResultContainerParcelable implements Parcelable {
    public ArrayList<CircumSearchMarkerParcelable> marker;

    public static final Parcelable.Creator<CircumSearchResultContainerParcelable> CREATOR = new Parcelable.Creator<CircumSearchResultContainerParcelable>() {
        @Override
        public CircumSearchResultContainerParcelable createFromParcel(Parcel in) {
            return new CircumSearchResultContainerParcelable(in);
        }

        @Override
        public CircumSearchResultContainerParcelable[] newArray(int size) {
            return new CircumSearchResultContainerParcelable[size];
        }
    };

    public CircumSearchResultContainerParcelable()
    {
    }

    private CircumSearchResultContainerParcelable(Parcel in)
    {
        // readList fills an existing list, so the list is created first. Passing this class's
        // loader lets the marker elements be recreated.
        marker = new ArrayList<>();
        in.readList(marker, CircumSearchResultContainerParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int i)
    {
        out.writeList(marker);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
