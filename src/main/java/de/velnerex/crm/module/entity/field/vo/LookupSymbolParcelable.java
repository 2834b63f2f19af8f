/*
 * Describes a lookup's symbol as a type (none, image id or colour code) plus a map of data. It
 * travels through a Parcel as the type's name followed by the map wrapped in a
 * MapStringObjectParcelable. The Parcel constructor reads both back in that order and unwraps the
 * map.
 */
package de.velnerex.crm.module.entity.field.vo;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.parcelable.MapStringObjectParcelable;

import java.util.Map;

public class LookupSymbolParcelable extends AbstractParcelable {

    public static final Parcelable.Creator<LookupSymbolParcelable> CREATOR = new Parcelable.Creator<LookupSymbolParcelable>() {
        @Override
        public LookupSymbolParcelable createFromParcel(Parcel in) {
            return new LookupSymbolParcelable(in);
        }

        @Override
        public LookupSymbolParcelable[] newArray(int size) {
            return new LookupSymbolParcelable[size];
        }
    };

    /**
     * Starts as NONE, so writeToParcel can call name() on a new instance.
     */
    public LookupSymbolType type = LookupSymbolType.NONE;
    public Map<String, Object> data;

    public LookupSymbolParcelable() {

    }

    protected LookupSymbolParcelable(Parcel in) {
        this.type = LookupSymbolType.valueOf(in.readString());
        // Relies on writeToParcel writing a wrapper object, which it does even when data is null,
        // so the cast result is dereferenced without a check.
        this.data = ((MapStringObjectParcelable) in.readParcelable(LookupSymbolParcelable.class.getClassLoader())).getDataMap();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type.name());
        dest.writeParcelable(new MapStringObjectParcelable(this.data), flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum LookupSymbolType {
        NONE,
        IMAGE_ID,
        COLOR_CODE
    }
}
