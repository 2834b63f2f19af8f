package de.velnerex.crm.module.commandsearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.parcelable.MapStringObjectParcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the command search, or a command started elsewhere (MyCRM, links, the map search):
 * actionType names the CommandSearchStrategy that runs it, entity and id the record or search it
 * acts on. A divider is a group title, a moreMatches row leads to further hits; only selectable
 * rows run their action.
 */
public class CommandItemParcelable implements Parcelable
{
    public String actionType;
    public String entity;
    public String id;
    public String displayName;
    public boolean selectable;
    public boolean divider;
    public boolean moreMatches;
    public Map<String, Object> metaInfo;

    public CommandItemParcelable()
    {
    }

    /**
     * Reads in the order writeToParcel writes; a presence byte comes before the optional metaInfo.
     */
    protected CommandItemParcelable(Parcel in)
    {
        actionType = in.readString();
        entity = in.readString();
        id = in.readString();
        displayName = in.readString();
        selectable = in.readByte() == 1;
        divider = in.readByte() == 1;
        moreMatches = in.readByte() == 1;
        metaInfo = in.readByte() == 1 ? new HashMap<>(((MapStringObjectParcelable) in.readParcelable(CommandItemParcelable.class.getClassLoader())).getDataMap()) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(actionType);
        dest.writeString(entity);
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeByte((byte) (selectable ? 1 : 0));
        dest.writeByte((byte) (divider ? 1 : 0));
        dest.writeByte((byte) (moreMatches ? 1 : 0));
        dest.writeByte((byte) (metaInfo != null ? 1 : 0));
        if (metaInfo != null) {
            dest.writeParcelable(new MapStringObjectParcelable(metaInfo), flags);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<CommandItemParcelable> CREATOR = new Creator<CommandItemParcelable>()
    {
        @Override
        public CommandItemParcelable createFromParcel(Parcel in)
        {
            return new CommandItemParcelable(in);
        }

        @Override
        public CommandItemParcelable[] newArray(int size)
        {
            return new CommandItemParcelable[size];
        }
    };
}
