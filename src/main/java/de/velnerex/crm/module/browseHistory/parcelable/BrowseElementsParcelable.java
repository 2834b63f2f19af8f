/*
 * Wraps a list of browse-history entries so the whole list can travel as one Parcelable.
 * writeToParcel writes the list with Parcel.writeList. The Parcel constructor reads it back into a
 * new LinkedList, using this class's class loader to resolve the element class.
 */
package de.velnerex.crm.module.browseHistory.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

import java.util.LinkedList;
import java.util.List;

public class BrowseElementsParcelable extends AbstractParcelable {

    /**
     * Leaves elements null. Callers fill the list before it is written.
     */
    public BrowseElementsParcelable() {

    }

    protected BrowseElementsParcelable(Parcel in) {
        // readList appends into an existing list, so the list has to be created before it is read
        // into.
        elements = new LinkedList<>();
        in.readList(elements, BrowseElementsParcelable.class.getClassLoader());
    }

    /**
     * Element order is kept across parcelling, since writeList and readList go through the list in
     * sequence.
     */
    public List<BrowseElementParcelable> elements;

    public static final Parcelable.Creator<BrowseElementsParcelable> CREATOR = new Parcelable.Creator<BrowseElementsParcelable>() {
        @Override
        public BrowseElementsParcelable createFromParcel(final Parcel c) {
            return new BrowseElementsParcelable(c);
        }

        @Override
        public BrowseElementsParcelable[] newArray(final int size) {
            return new BrowseElementsParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeList(this.elements);
    }

}
