/*
 * Bundles the entries fetched per key, the dependent-data requests per key and the time of the
 * last sync, and moves them through parcels. elements is set through setBrowseElementsParcelable
 * and is neither parcelled nor serialized by Jackson.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.browseHistory.parcelable.BrowseElementsParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.parcelable.MapParcelable;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class EntityEntriesContainerParcelable extends AbstractParcelable {

    @JsonIgnore
    public BrowseElementsParcelable elements;
    public java.sql.Timestamp lastSyncDate;
    public Map<String, EntriesContainerParcelable> entries = new HashMap<String, EntriesContainerParcelable>();
    public Map<String, DependentDataQueryParcelable> requestedDependentData = new HashMap<String, DependentDataQueryParcelable>();

    public EntityEntriesContainerParcelable() {}

    protected EntityEntriesContainerParcelable(Parcel in) {
        // Rebuilds the timestamp from the milliseconds written in writeToParcel, which always fall
        // on a whole second.
        lastSyncDate = new Timestamp(in.readLong());
        entries = (in.readByte() == 1) ? ((MapParcelable<String, EntriesContainerParcelable>) in.readParcelable(EntityEntriesContainerParcelable.class.getClassLoader())).getDataMap() : null;
        requestedDependentData = (in.readByte() == 1) ? ((MapParcelable<String, DependentDataQueryParcelable>) in.readParcelable(EntityEntriesContainerParcelable.class.getClassLoader())).getDataMap() : null;
    }

    public void setBrowseElementsParcelable(BrowseElementsParcelable parcelable) {
        elements = parcelable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // sync date is written without milliseconds
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastSyncDate.getTime());
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: a lastSyncDate of 1000005789 ms is written as 1000005000, so after a round trip
        // the date can lag the original by up to 999 ms. The Calendar's time zone does not change
        // this, because only the millisecond field is cleared. lastSyncDate must be non-null here.
        dest.writeLong(calendar.getTime().getTime());
        // Each map gets its own presence byte, and they are read back in the same order. A byte of
        // 0 turns that map into null on the read side.
        dest.writeByte((byte) (entries != null ? 1 : 0));
        if (entries != null) {
            dest.writeParcelable(new MapParcelable<>(entries), flags);
        }
        dest.writeByte((byte) (requestedDependentData != null ? 1 : 0));
        if (requestedDependentData != null) {
            dest.writeParcelable(new MapParcelable<>(requestedDependentData), flags);
        }
    }

    public static final Parcelable.Creator<EntityEntriesContainerParcelable> CREATOR = new Parcelable.Creator<EntityEntriesContainerParcelable>() {
        public EntityEntriesContainerParcelable createFromParcel(Parcel in) {
            return new EntityEntriesContainerParcelable(in);
        }

        public EntityEntriesContainerParcelable[] newArray(int size) {
            return new EntityEntriesContainerParcelable[size];
        }
    };

    @Override
	public int describeContents() {
		return 0;
	}

}
