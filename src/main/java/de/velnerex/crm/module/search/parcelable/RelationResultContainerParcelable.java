/*
 * Holds a result object and a message and moves them across Android Parcels, with the result first
 * as a nested Parcelable and then the message string.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class RelationResultContainerParcelable extends AbstractParcelable {

    /**
     * Although typed as Object, it is cast to Parcelable by writeToParcel. It must therefore be
     * null or a Parcelable before writing, or a ClassCastException results.
     */
    public Object result;
    public String message;

    public RelationResultContainerParcelable() {

    }

    public static final Creator<RelationResultContainerParcelable> CREATOR = new Creator<RelationResultContainerParcelable>() {
        @Override
        public RelationResultContainerParcelable createFromParcel(Parcel source) {
            return new RelationResultContainerParcelable(source);
        }

        @Override
        public RelationResultContainerParcelable[] newArray(int size) {
            return new RelationResultContainerParcelable[size];
        }
    };

    /**
     * Private, so instances come only from the no-argument constructor or from CREATOR.
     */
    private RelationResultContainerParcelable(Parcel parcel) {
        this.result = parcel.readParcelable(RelationResultContainerParcelable.class.getClassLoader());
        this.message = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable((Parcelable) this.result, flags);
        dest.writeString(this.message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
