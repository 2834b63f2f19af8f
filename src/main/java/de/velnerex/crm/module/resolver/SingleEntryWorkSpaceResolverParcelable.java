/*
 * Resolver for a workspace that shows specific entries of one entity, identified by their pks.
 * Callers create it with the no-argument constructor and then set the two public fields.
 * getWorkSpaceCommand passes those fields to a LoadEntriesByPksCommand. The parcel holds the base
 * fields, then the entity, then the pk list, and the parcel constructor reads them in that same
 * order.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.search.command.LoadEntriesByPksCommand;

import java.util.ArrayList;

public class SingleEntryWorkSpaceResolverParcelable extends WorkSpaceResolverParcelable<LoadEntriesByPksCommand>
{
    private SingleEntryWorkSpaceResolverParcelable(Parcel in)
    {
        super.readParcel(in);
        mEntity = in.readString();
        mPks = new ArrayList<>();
        // The pks are strings, which writeList stores directly. After a restore the list is never
        // null, even when null was written.
        in.readList(mPks, SingleEntryWorkSpaceResolverParcelable.class.getClassLoader());
    }

    public SingleEntryWorkSpaceResolverParcelable()
    {
    }

    /**
     * Entity name
     */
    public String mEntity;

    /**
     * Pks of the entries to load
     */
    public ArrayList<String> mPks;

    @Override public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<SingleEntryWorkSpaceResolverParcelable> CREATOR =
        new Parcelable.Creator<SingleEntryWorkSpaceResolverParcelable>()
        {
            public SingleEntryWorkSpaceResolverParcelable createFromParcel(Parcel in)
            {
                return new SingleEntryWorkSpaceResolverParcelable(in);
            }

            public SingleEntryWorkSpaceResolverParcelable[] newArray(int size)
            {
                return new SingleEntryWorkSpaceResolverParcelable[size];
            }
        };

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // same order as the parcel constructor reads
        super.writeToParcel(dest, flags);
        dest.writeString(mEntity);
        dest.writeList(mPks);
    }

    @Override public LoadEntriesByPksCommand getWorkSpaceCommand()
    {
        // The entity and pks are handed over as they are, so the command loads exactly these
        // entries and no others.
        return new LoadEntriesByPksCommand(mEntity, mPks, mFragmentTag, false);
    }
}
