/*
 * Holds a map from a string key to a list of primary-key strings and moves it across Android
 * Parcels. Writing puts a presence byte first and, when the map exists, wraps it in
 * MapStringArrayParcelable. Reading checks that byte and unwraps the map again, so a null map
 * comes back as null.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.parcelable.MapStringArrayParcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoritePksParcelable implements Parcelable {
    /**
     * Starts as an empty HashMap, so a freshly built instance writes presence byte 1.
     */
    public Map<String, ArrayList<String>> pks = new HashMap<>();

    public FavoritePksParcelable() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // leading flag byte marks whether the map follows
        dest.writeByte((byte) (this.pks != null ? 1 : 0));
        if (this.pks != null) {
            dest.writeParcelable(new MapStringArrayParcelable(this.pks), flags);
        }
    }

    protected FavoritePksParcelable(Parcel in) {
        // Only the value 1 means a map follows; any other byte leaves pks null.
        if(in.readByte() == 1) {
            this.pks = ((MapStringArrayParcelable)in.readParcelable(AttributeContainerParcelable.class.getClassLoader())).getDataMap();
        } else {
            this.pks = null;
        }
    }

    public static final Parcelable.Creator<FavoritePksParcelable> CREATOR = new Parcelable.Creator<FavoritePksParcelable>() {
        @Override
        public FavoritePksParcelable createFromParcel(Parcel source) {
            return new FavoritePksParcelable(source);
        }

        @Override
        public FavoritePksParcelable[] newArray(int size) {
            return new FavoritePksParcelable[size];
        }
    };
}
