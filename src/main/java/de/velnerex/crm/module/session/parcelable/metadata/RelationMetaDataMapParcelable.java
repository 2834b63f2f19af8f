/*
 * Parcels a map from string keys to lists of dependent mask configs. A presence byte comes first,
 * and a MapParcelableArray wrapping the map follows only when that byte is 1. The reader unwraps
 * it with getDataMap, so a null map round-trips as null.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.parcelable.MapParcelableArray;

import java.util.List;
import java.util.Map;

public class RelationMetaDataMapParcelable implements Parcelable {

    public Map<String, List<DependentMaskConfigParcelable>> dependentMaskConfigs;

    public RelationMetaDataMapParcelable() {

    }

    private RelationMetaDataMapParcelable(Parcel in) {

        // The presence byte must be read before readParcelable, matching the write order. The
        // class loader is passed so that readParcelable can resolve the MapParcelableArray class.
        dependentMaskConfigs = in.readByte() == 1 ? ((MapParcelableArray) in.readParcelable(RelationMetaDataMapParcelable.class.getClassLoader())).getDataMap() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeByte((byte) (dependentMaskConfigs != null ? 1 : 0));
        // Nothing follows the byte for a null map, and the reader relies on this.
        if (dependentMaskConfigs != null) {
            dest.writeParcelable(new MapParcelableArray<>(dependentMaskConfigs), flags);
        }
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public static final Creator<RelationMetaDataMapParcelable> CREATOR = new Creator<RelationMetaDataMapParcelable>() {

        @Override
        public RelationMetaDataMapParcelable createFromParcel(Parcel in) {

            return new RelationMetaDataMapParcelable(in);
        }

        @Override
        public RelationMetaDataMapParcelable[] newArray(int size) {

            return new RelationMetaDataMapParcelable[size];
        }

    };
}
