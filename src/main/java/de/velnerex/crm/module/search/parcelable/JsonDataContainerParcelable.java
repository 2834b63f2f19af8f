/*
 * Carries a typed result set, made of a type tag, row containers and column metadata, and moves it
 * across Android Parcels. writeToParcel and the Parcel constructor mirror each other field by
 * field: _type, then rows, then columnInfo.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

import java.util.ArrayList;

public class JsonDataContainerParcelable extends AbstractParcelable {
    public String _type;
    public ArrayList<AttributeContainerParcelable> rows;
    public ArrayList<AttributeMetaDataParcelable> columnInfo;

    /**
     * Leaves every field null until it is assigned.
     */
    public JsonDataContainerParcelable() {

    }

    public static final Creator<JsonDataContainerParcelable> CREATOR = new Creator<JsonDataContainerParcelable>() {
        @Override
        public JsonDataContainerParcelable createFromParcel(Parcel source) {
            return new JsonDataContainerParcelable(source);
        }

        @Override
        public JsonDataContainerParcelable[] newArray(int size) {
            return new JsonDataContainerParcelable[size];
        }
    };

    protected JsonDataContainerParcelable(Parcel parcel) {
        this._type = parcel.readString();
        // readList appends into an existing list, so each list is created fresh before it is
        // filled.
        this.rows = new ArrayList<>();
        parcel.readList(this.rows, WorkSpaceParcelable.class.getClassLoader());
        this.columnInfo = new ArrayList<>();
        parcel.readList(this.columnInfo, WorkSpaceParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._type);
        dest.writeList(this.rows);
        dest.writeList(this.columnInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
