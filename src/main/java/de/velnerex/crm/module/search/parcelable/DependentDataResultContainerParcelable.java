/*
 * Maps String keys to dependent-data entries and carries that map through parcels, wrapped in a
 * MapParcelable behind a presence byte. EntriesContainerParcelable holds one of these as
 * dependentData, and each entry's relations hold the relation results.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.parcelable.MapParcelable;

import java.util.HashMap;
import java.util.Map;

public class DependentDataResultContainerParcelable extends AbstractParcelable {

    public Map<String, DependentDataEntryContainerParcelable> entries = new HashMap<>();

    public DependentDataResultContainerParcelable() {}

    protected DependentDataResultContainerParcelable(Parcel in) {
        // A presence byte of 0 yields a null map, so callers must check entries for null after
        // reading from a parcel.
        entries = (in.readByte() == 1) ? ((MapParcelable<String, DependentDataEntryContainerParcelable>) in.readParcelable(DependentDataResultContainerParcelable.class.getClassLoader())).getDataMap() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (entries != null ? 1 : 0));
        if (entries != null) {
            dest.writeParcelable(new MapParcelable<>(entries), flags);
        }
	}

    public static final Parcelable.Creator<DependentDataResultContainerParcelable> CREATOR = new Parcelable.Creator<DependentDataResultContainerParcelable>() {
        public DependentDataResultContainerParcelable createFromParcel(Parcel in) {
            return new DependentDataResultContainerParcelable(in);
        }

        public DependentDataResultContainerParcelable[] newArray(int size) {
            return new DependentDataResultContainerParcelable[size];
        }
    };

    @Override
	public int describeContents() {
		return 0;
	}

}
