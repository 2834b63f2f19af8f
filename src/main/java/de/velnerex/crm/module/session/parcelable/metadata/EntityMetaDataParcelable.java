/*
 * Carries an entity's metadata across Android Parcels: five strings, four flag bytes, three
 * strings sent as byte arrays, then a list of strings, read back in the same order. The lucene
 * field names exist in two forms, a comma-joined string and a list. writeToParcel splits the
 * string into the list, and the parcel constructor joins the list back into the string.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EntityMetaDataParcelable implements Parcelable {

    public String quickMask;
    /**
     * _type is left out of Jackson JSON mapping but is still written as the first parcel string.
     */
    @JsonIgnore
    public String _type;
    /**
     * Comma-joined form of luceneDescriptionFields, also kept out of JSON; when non-null it
     * replaces the list at write time.
     */
    @JsonIgnore
    public String luceneFields;

    public List<String> luceneDescriptionFields;
    public String id;
    public String displayName;
    public boolean editable;
    public boolean creatable;
    public boolean favoritable;
    public boolean observable;
    public String mask;
    public String shortCut;
    public String searchShortCut;
    public String maskIcon;

    public EntityMetaDataParcelable() {

    }

    /**
     * A Parcel is read by position, so the read order here must match writeToParcel exactly;
     * adding or moving a field in only one of them shifts every later value.
     */
    protected EntityMetaDataParcelable(Parcel in) {

        _type = in.readString();
        id = in.readString();
        displayName = in.readString();
        shortCut = in.readString();
        searchShortCut = in.readString();
        // Each flag travels as one byte, and only a byte equal to 1 reads as true.
        editable = in.readByte() == 1;
        creatable = in.readByte() == 1;
        favoritable = in.readByte() == 1;
        observable = in.readByte() == 1;
        // These three strings are always written as byte arrays, with null becoming empty, so
        // after a round trip they are "" rather than null; both directions use the platform
        // default charset.
        mask = new String(in.createByteArray());
        maskIcon = new String(in.createByteArray());
        quickMask = new String(in.createByteArray());
        luceneDescriptionFields = new ArrayList();
        in.readList(luceneDescriptionFields, EntityMetaDataParcelable.class.getClassLoader());
        // Example: the list [name, city] gives luceneFields "name,city", and an empty list gives
        // "".
        luceneFields = TextUtils.join(",", luceneDescriptionFields);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(_type);
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(shortCut);
        dest.writeString(searchShortCut);
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeByte((byte) (creatable ? 1 : 0));
        dest.writeByte((byte) (favoritable ? 1 : 0));
        dest.writeByte((byte) (observable ? 1 : 0));
        dest.writeByteArray(mask == null ? "".getBytes() : mask.getBytes());
        dest.writeByteArray(maskIcon == null ? "".getBytes() : maskIcon.getBytes());
        dest.writeByteArray(Utilities.isEmpty(quickMask) ? "".getBytes() : quickMask.getBytes());
        // Overwrites the list field itself before writing it, so a non-null luceneFields replaces
        // whatever list had been set.
        luceneDescriptionFields = fieldsToList();
        dest.writeList(luceneDescriptionFields);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public static final Creator<EntityMetaDataParcelable> CREATOR = new Creator<EntityMetaDataParcelable>() {

        @Override
        public EntityMetaDataParcelable createFromParcel(Parcel in) {

            return new EntityMetaDataParcelable(in);
        }

        @Override
        public EntityMetaDataParcelable[] newArray(int size) {

            return new EntityMetaDataParcelable[size];
        }
    };

    /**
     * Example: "name,city" yields [name, city] and "" yields one empty entry [""]. Null keeps the
     * existing list, which may itself be null. Arrays.asList returns a fixed-size list.
     */
    private List<String> fieldsToList() {

        if (luceneFields == null) {
            return luceneDescriptionFields;
        }
        return Arrays.asList(luceneFields.split(","));
    }
}
