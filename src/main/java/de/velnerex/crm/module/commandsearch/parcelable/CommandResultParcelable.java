/*
 * Carries a list of command result items between Android components by writing it as a Parcel list
 * and reading it back in the same order.
 */
package de.velnerex.crm.module.commandsearch.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CommandResultParcelable implements Parcelable
{

    public ArrayList<CommandItemParcelable> commandItems;

    public CommandResultParcelable()
    {
    }

    protected CommandResultParcelable(Parcel in)
    {
        // Reading always yields a list object, filled by rebuilding each element with this class's
        // class loader.
        commandItems = new ArrayList<CommandItemParcelable>();

        in.readList(commandItems, CommandResultParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(commandItems);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<CommandResultParcelable> CREATOR = new Creator<CommandResultParcelable>()
    {
        @Override
        public CommandResultParcelable createFromParcel(Parcel in)
        {
            return new CommandResultParcelable(in);
        }

        @Override
        public CommandResultParcelable[] newArray(int size)
        {
            return new CommandResultParcelable[size];
        }
    };
}
