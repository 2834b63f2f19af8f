/*
 * Groups relation results under String keys for one dependent-data entry. The map travels through
 * parcels wrapped in a MapParcelable behind a presence byte. The Parcel constructor reads that
 * byte and leaves relations null when it is 0.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.parcelable.MapParcelable;

import java.util.HashMap;
import java.util.Map;

public class DependentDataEntryContainerParcelable extends AbstractParcelable {

    public Map<String, RelationResultContainerParcelable> relations = new HashMap<>();

    public DependentDataEntryContainerParcelable() {}

    protected DependentDataEntryContainerParcelable(Parcel in) {
        relations = (in.readByte() == 1) ? ((MapParcelable<String, RelationResultContainerParcelable>) in.readParcelable(DependentDataEntryContainerParcelable.class.getClassLoader())).getDataMap() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read side checks this byte before reading a MapParcelable, so the byte must come
        // first. A null map comes back as null, not as an empty map.
        dest.writeByte((byte) (relations != null ? 1 : 0));
        if (relations != null) {
            dest.writeParcelable(new MapParcelable<>(relations), flags);
        }
	}

    public static final Parcelable.Creator<DependentDataEntryContainerParcelable> CREATOR = new Parcelable.Creator<DependentDataEntryContainerParcelable>() {
        public DependentDataEntryContainerParcelable createFromParcel(Parcel in) {
            return new DependentDataEntryContainerParcelable(in);
        }

        public DependentDataEntryContainerParcelable[] newArray(int size) {
            return new DependentDataEntryContainerParcelable[size];
        }
    };

    @Override
	public int describeContents() {
		return 0;
	}

}
