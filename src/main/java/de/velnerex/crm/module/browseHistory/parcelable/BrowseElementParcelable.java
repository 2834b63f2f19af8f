/*
 * Carries one browse-history entry, made of a primary key, an entity name and a display name,
 * across Android Parcels. It can be built from an AttributeContainerParcelable, which supplies
 * identifyingDisplayName as the display name. The Parcel constructor reads the three strings in
 * the same order that writeToParcel writes them, and CREATOR sends all unparcelling through that
 * constructor.
 */
package de.velnerex.crm.module.browseHistory.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class BrowseElementParcelable extends AbstractParcelable {

    public String pk;
    public String entity;
    public String displayName;

    public BrowseElementParcelable() {
    }

    /**
     * Copies the three values from the search result, so later changes to its fields don't change
     * this entry.
     */
    public BrowseElementParcelable(AttributeContainerParcelable attributeContainerParcelable) {
        this.pk = attributeContainerParcelable.pk;
        this.entity = attributeContainerParcelable.entity;
        this.displayName = attributeContainerParcelable.identifyingDisplayName;
    }

    /**
     * The reads must stay in step with writeToParcel (pk, entity, displayName). Reordering or
     * adding a field on one side only would shift every value.
     */
    protected BrowseElementParcelable(Parcel in) {
        this.pk = in.readString();
        this.entity = in.readString();
        this.displayName = in.readString();
    }

    public static final Parcelable.Creator<BrowseElementParcelable> CREATOR = new Parcelable.Creator<BrowseElementParcelable>() {
        @Override
        public BrowseElementParcelable createFromParcel(final Parcel c) {
            return new BrowseElementParcelable(c);
        }

        @Override
        public BrowseElementParcelable[] newArray(final int size) {
            return new BrowseElementParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(this.pk);
        out.writeString(this.entity);
        out.writeString(this.displayName);
    }

}
