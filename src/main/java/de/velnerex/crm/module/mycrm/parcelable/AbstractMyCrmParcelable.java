package de.velnerex.crm.module.mycrm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * An item of the MyCRM tree. The JSON type id comes from the existing _type property: FOLDER
 * holds children, BOOKMARK (a record), SEARCH (a stored search) and MASK (a new entry of an
 * entity) are run through the command search.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "_type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = MyCrmFolderParcelable.class, name = "FOLDER"),
        @JsonSubTypes.Type(value = AbstractMyCrmParcelable.MyCrmEntryParcelable.class, names = {"BOOKMARK", "SEARCH", "MASK"})
})
public abstract class AbstractMyCrmParcelable extends AbstractParcelable
{
    public String _type;
    public String displayName;

    /**
     * Must read exactly what writeToParcel writes: _type, then displayName.
     */
    public void readFromParcel(Parcel in)
    {
        _type = in.readString();
        displayName = in.readString();
    }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_type);
        dest.writeString(displayName);
    }

    /**
     * The command that runs this item, or null for items that run nothing (folders).
     */
    @JsonIgnore
    public CommandItemParcelable convertTo()
    {
        return null;
    }

    /**
     * A BOOKMARK, SEARCH or MASK item. id is the record's pk for a bookmark and the search's
     * plain key for a search; entity is the entity it belongs to.
     */
    public static class MyCrmEntryParcelable extends AbstractMyCrmParcelable
    {
        public String entity;
        public String id;

        public MyCrmEntryParcelable()
        {
        }

        private MyCrmEntryParcelable(Parcel in)
        {
            readFromParcel(in);
        }

        @Override public void readFromParcel(Parcel in)
        {
            super.readFromParcel(in);
            entity = in.readString();
            id = in.readString();
        }

        @Override public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeString(entity);
            dest.writeString(id);
        }

        /**
         * BOOKMARK runs CRM_BOOKMARK, SEARCH runs CRM_SEARCH and MASK runs CRM_MASK; any other
         * type runs nothing.
         */
        @JsonIgnore
        @Override public CommandItemParcelable convertTo()
        {
            if (!"BOOKMARK".equals(_type) && !"SEARCH".equals(_type) && !"MASK".equals(_type)) {
                return null;
            }
            CommandItemParcelable command = new CommandItemParcelable();
            command.actionType = "CRM_" + _type;
            command.entity = entity;
            command.id = id;
            command.displayName = displayName;
            command.selectable = true;
            return command;
        }

        @Override public int describeContents()
        {
            return 0;
        }

        public static final Parcelable.Creator<MyCrmEntryParcelable> CREATOR = new Parcelable.Creator<MyCrmEntryParcelable>()
        {
            public MyCrmEntryParcelable createFromParcel(Parcel in)
            {
                return new MyCrmEntryParcelable(in);
            }

            public MyCrmEntryParcelable[] newArray(int size)
            {
                return new MyCrmEntryParcelable[size];
            }
        };
    }
}
