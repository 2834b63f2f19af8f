/*
 * Base resolver for workspaces that list the entries of one entity. It holds the entity name and
 * an optional selection, given as a list index and an entry pk. Subclasses decide which pks to
 * load in getWorkSpaceCommand. The parcel carries the base fields followed by the entity name. The
 * selection is not written, so an instance rebuilt from a parcel has index 0 and a null pk.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.search.command.LoadEntityEntriesWorkSpaceCommand;

public class EntityEntriesWorkSpaceResolver extends WorkSpaceResolverParcelable<LoadEntityEntriesWorkSpaceCommand>
{
    public String mEntity;

    /**
     * These two fields are package-private so that subclasses in this package can pass them on to
     * their load commands.
     */
    int mSelectedIndex;
    String mSelectedPk;

    public EntityEntriesWorkSpaceResolver()
    {
    }

    public EntityEntriesWorkSpaceResolver(String entity)
    {
        // Without an explicit selection, the index defaults to 0 and the pk to null.
        this(entity, 0, null);
    }

    public EntityEntriesWorkSpaceResolver(String entity, int selectedIndex, String selectedPk)
    {
        mEntity = entity;
        mSelectedIndex = selectedIndex;
        mSelectedPk = selectedPk;
    }

    /**
     * This constructor is protected so that each subclass's creator can rebuild the shared fields
     * through it.
     */
    protected EntityEntriesWorkSpaceResolver(Parcel in)
    {
        super.readParcel(in);
        mEntity = in.readString();
    }

    @Override public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<EntityEntriesWorkSpaceResolver> CREATOR = new Parcelable.Creator<EntityEntriesWorkSpaceResolver>()
    {
        public EntityEntriesWorkSpaceResolver createFromParcel(Parcel in)
        {
            return new EntityEntriesWorkSpaceResolver(in);
        }

        public EntityEntriesWorkSpaceResolver[] newArray(int size)
        {
            return new EntityEntriesWorkSpaceResolver[size];
        }
    };

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // same order as the parcel constructor reads
        super.writeToParcel(dest, flags);
        dest.writeString(mEntity);
    }
}
