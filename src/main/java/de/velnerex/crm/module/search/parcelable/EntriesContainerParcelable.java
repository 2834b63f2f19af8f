/*
 * Holds the keys of new and updated records, a result configuration, JSON data and dependent data,
 * written to parcels in that order. The three nested objects use writeParcelable, so each may be
 * null and is read back as null.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

import java.util.ArrayList;
import java.util.List;

public class EntriesContainerParcelable extends AbstractParcelable {

    public List<String> newPks;
    public List<String> updatePks;
    public ResultConfigParcelable config;
    public JsonDataContainerParcelable data;
    public DependentDataResultContainerParcelable dependentData;

    public EntriesContainerParcelable() {}

    protected EntriesContainerParcelable(Parcel in) {
        newPks = new ArrayList<String>();
        // Both lists are read into fresh ArrayLists, so a null newPks or updatePks comes back
        // empty rather than null.
        in.readList(newPks, EntriesContainerParcelable.class.getClassLoader());
        updatePks = new ArrayList<String>();
        in.readList(updatePks, EntriesContainerParcelable.class.getClassLoader());
        config = in.readParcelable(EntriesContainerParcelable.class.getClassLoader());
        data = in.readParcelable(EntriesContainerParcelable.class.getClassLoader());
        // dependentData leads to DependentDataResultContainerParcelable, whose entries in turn
        // hold relation results per key.
        dependentData = in.readParcelable(EntriesContainerParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(newPks);
        dest.writeList(updatePks);
        dest.writeParcelable(config, flags);
        dest.writeParcelable(data, flags);
        dest.writeParcelable(dependentData, flags);
    }

    public static final Parcelable.Creator<EntriesContainerParcelable> CREATOR = new Parcelable.Creator<EntriesContainerParcelable>() {
        public EntriesContainerParcelable createFromParcel(Parcel in) {
            return new EntriesContainerParcelable(in);
        }

        public EntriesContainerParcelable[] newArray(int size) {
            return new EntriesContainerParcelable[size];
        }
    };

    @Override
	public int describeContents() {
		return 0;
	}

}
