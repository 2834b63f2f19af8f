/*
 * Wraps a map from keys to lists of attribute metadata so that it can travel in an Android Parcel,
 * using MapParcelableArray to carry the map itself. A leading presence byte lets a null map
 * survive the trip.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.parcelable.MapParcelableArray;

import java.util.List;
import java.util.Map;

public class AttributeMetaDataMapParcelable implements Parcelable {

    public Map<String, List<AttributeMetaDataParcelable>> metaData;

// -----------------------------------------------------------------------------------------------------------------
//
// Serializable
//
// -----------------------------------------------------------------------------------------------------------------

    public AttributeMetaDataMapParcelable() {

    }

    private AttributeMetaDataMapParcelable(Parcel in) {
        // Byte 1 means a map follows; otherwise nothing more was written and metaData stays null.
        // For example, a null map is written as just the byte 0.
        metaData = in.readByte() == 1 ? ((MapParcelableArray) in.readParcelable(AttributeMetaDataMapParcelable.class.getClassLoader())).getDataMap() : null;
    }

    public static final Creator<AttributeMetaDataMapParcelable> CREATOR = new Creator<AttributeMetaDataMapParcelable>() {
        @Override
        public AttributeMetaDataMapParcelable createFromParcel(Parcel in) {
            return new AttributeMetaDataMapParcelable(in);
        }

        @Override
        public AttributeMetaDataMapParcelable[] newArray(int size) {
            return new AttributeMetaDataMapParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (metaData != null ? 1 : 0));
        // The wrapper is written only when there is a map, so the reader must check the presence
        // byte before it reads anything further.
        if(metaData != null) {
            dest.writeParcelable(new MapParcelableArray<>(metaData), flags);
        }
    }

}
