/*
 * A request that lists image ids as the keys of a map whose values start as empty strings. It
 * crosses a Parcel as a presence byte, followed by the map wrapped in MapString only when the map
 * exists. The Parcel constructor mirrors this and leaves images null when the byte is 0.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.parcelable.MapString;

import java.util.HashMap;
import java.util.Map;

public class LookupSymbolRequestParcelable extends AbstractParcelable {

    public static final Parcelable.Creator<LookupSymbolRequestParcelable> CREATOR = new Parcelable.Creator<LookupSymbolRequestParcelable>() {
        @Override
        public LookupSymbolRequestParcelable createFromParcel(Parcel in) {
            return new LookupSymbolRequestParcelable(in);
        }

        @Override
        public LookupSymbolRequestParcelable[] newArray(int size) {
            return new LookupSymbolRequestParcelable[size];
        }
    };

    public Map<String, String> images;

    /**
     * Each id maps to an empty string, and duplicate ids collapse into one entry. A null array
     * throws a NullPointerException at length.
     */
    public LookupSymbolRequestParcelable(String[] imageIDs) {
        images = new HashMap<>(imageIDs.length);
        for (String id : imageIDs) {
            images.put(id, "");
        }
    }

    /**
     * Leaves images null, which writeToParcel records as a presence byte of 0.
     */
    public LookupSymbolRequestParcelable() {

    }

    protected LookupSymbolRequestParcelable(Parcel in) {
        boolean hasData = in.readByte() == 1;
        images = hasData ?
                ((MapString) in.readParcelable(LookupSymbolRequestParcelable.class.getClassLoader())).getDataMap()
                : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (images != null ? 1 : 0));
        if(images != null) {
            dest.writeParcelable(new MapString(images), flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
