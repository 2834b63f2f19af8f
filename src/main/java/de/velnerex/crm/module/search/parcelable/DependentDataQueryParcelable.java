/*
 * Describes which relations to request as dependent data, together with a representation string.
 * The string defaults to "WORKSPACE" only when the object is built by the no-arg constructor,
 * because reading a parcel overwrites it. Both fields travel through parcels in a fixed order.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

import java.util.ArrayList;

public class DependentDataQueryParcelable extends AbstractParcelable {

    public String representation = "WORKSPACE";
    public ArrayList<RelationConfigParcelable> relations;

    public DependentDataQueryParcelable() {}

    protected DependentDataQueryParcelable(Parcel in) {
        representation = in.readString();
        relations = new ArrayList<RelationConfigParcelable>();
        // Reads into a fresh list, so a null relations list written by writeList comes back as an
        // empty list.
        in.readList(relations, DependentDataQueryParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(representation);
        dest.writeList(relations);
    }

    public static final Parcelable.Creator<DependentDataQueryParcelable> CREATOR = new Parcelable.Creator<DependentDataQueryParcelable>() {
        public DependentDataQueryParcelable createFromParcel(Parcel in) {
            return new DependentDataQueryParcelable(in);
        }

        public DependentDataQueryParcelable[] newArray(int size) {
            return new DependentDataQueryParcelable[size];
        }
    };

    @Override
	public int describeContents() {
		return 0;
	}

}
