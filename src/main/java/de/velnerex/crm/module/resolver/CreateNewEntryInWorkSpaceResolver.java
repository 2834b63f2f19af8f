package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.entity.command.CreateNewEntryCommand;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;

/**
 * Resolves a workspace by creating a new entry in it: the write parameter names the workspace and
 * may carry a prefilled entry, and the new entry is inserted at mIndexOfNewEntry.
 */
public class CreateNewEntryInWorkSpaceResolver extends WorkSpaceResolverParcelable<CreateNewEntryCommand>
{
    public WorkSpaceWriteParameterParcelable mWorkSpaceWriteParam;
    public int mIndexOfNewEntry;

    public CreateNewEntryInWorkSpaceResolver()
    {
    }

    /**
     * Reads in the same order writeToParcel writes: base fields, write parameter, index.
     */
    private CreateNewEntryInWorkSpaceResolver(Parcel in)
    {
        super.readParcel(in);
        mWorkSpaceWriteParam = in.readParcelable(CreateNewEntryInWorkSpaceResolver.class.getClassLoader());
        mIndexOfNewEntry = in.readInt();
    }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mWorkSpaceWriteParam, flags);
        dest.writeInt(mIndexOfNewEntry);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<CreateNewEntryInWorkSpaceResolver> CREATOR =
        new Parcelable.Creator<CreateNewEntryInWorkSpaceResolver>()
        {
            public CreateNewEntryInWorkSpaceResolver createFromParcel(Parcel in)
            {
                return new CreateNewEntryInWorkSpaceResolver(in);
            }

            public CreateNewEntryInWorkSpaceResolver[] newArray(int size)
            {
                return new CreateNewEntryInWorkSpaceResolver[size];
            }
        };

    @Override public CreateNewEntryCommand getWorkSpaceCommand()
    {
        return new CreateNewEntryCommand(mWorkSpaceWriteParam, mIndexOfNewEntry, mFragmentTag);
    }
}
