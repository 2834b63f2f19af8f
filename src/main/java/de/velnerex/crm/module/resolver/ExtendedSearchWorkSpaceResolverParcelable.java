/*
 * Describes a workspace that is filled by running a stored search. It records the search, whether
 * cost is used, which field configuration provides display names, and optional parameter values.
 * getWorkSpaceCommand turns these into an ExecuteSearchCommand, adding the base refresh flag and
 * the workspace's own id. writeToParcel first copies the search's display name and entity into the
 * base fields. It then writes the base fields, the search, the cost flag, the config name and the
 * parameters, and the parcel constructor reads them in the same order.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.search.command.ExecuteSearchCommand;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;

import java.util.ArrayList;

public class ExtendedSearchWorkSpaceResolverParcelable extends WorkSpaceResolverParcelable<ExecuteSearchCommand>
{
    public SearchParcelable mSearch;
    public boolean mIsUseCost;
    public ResultConfigParcelable.FieldConfigType mDisplayNameType;
    public ArrayList<AbstractAttributeValueParcelable> mParameters;

    public ExtendedSearchWorkSpaceResolverParcelable(SearchParcelable search, boolean isUseCost)
    {
        // Without an explicit type, display names come from the LIST_FIELDS configuration.
        this(ResultConfigParcelable.FieldConfigType.LIST_FIELDS, search, isUseCost);
    }

    public ExtendedSearchWorkSpaceResolverParcelable(ResultConfigParcelable.FieldConfigType type, SearchParcelable search, boolean isUseCost)
    {
        // With no parameters given, mParameters stays null until the instance goes through a
        // parcel.
        this(type, search, isUseCost, null);
    }

    public ExtendedSearchWorkSpaceResolverParcelable(ResultConfigParcelable.FieldConfigType type, SearchParcelable search, boolean isUseCost,
        ArrayList<AbstractAttributeValueParcelable> parameters)
    {
        mSearch = search;
        mIsUseCost = isUseCost;
        mDisplayNameType = type;
        mParameters = parameters;
    }

    /**
     * Leaves mSearch and mDisplayNameType null. writeToParcel and getWorkSpaceCommand dereference
     * mSearch, and writeToParcel also dereferences mDisplayNameType, so both must be set before
     * either method is called.
     */
    public ExtendedSearchWorkSpaceResolverParcelable()
    {
    }

    private ExtendedSearchWorkSpaceResolverParcelable(Parcel in)
    {
        super.readParcel(in);
        mSearch = in.readParcelable(ExtendedSearchWorkSpaceResolverParcelable.class.getClassLoader());
        // Only the byte 1 reads as true, matching the 1/0 that writeToParcel writes.
        mIsUseCost = in.readByte() == 1;
        // The enum travels by its constant name. A name that is not a FieldConfigType constant
        // makes valueOf throw IllegalArgumentException, so renaming a constant breaks the restore
        // of parcels written before the rename.
        mDisplayNameType = ResultConfigParcelable.FieldConfigType.valueOf(in.readString());
        // After a restore mParameters is a list, never null, whereas a constructed instance may
        // hold null.
        mParameters = new ArrayList<>();
        in.readList(mParameters, WorkSpaceParcelable.class.getClassLoader());
    }

    @Override public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<ExtendedSearchWorkSpaceResolverParcelable> CREATOR =
        new Parcelable.Creator<ExtendedSearchWorkSpaceResolverParcelable>()
        {
            public ExtendedSearchWorkSpaceResolverParcelable createFromParcel(Parcel in)
            {
                return new ExtendedSearchWorkSpaceResolverParcelable(in);
            }

            public ExtendedSearchWorkSpaceResolverParcelable[] newArray(int size)
            {
                return new ExtendedSearchWorkSpaceResolverParcelable[size];
            }
        };

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // The base display and entity names are refreshed from the search before the base fields
        // are written, so a restored resolver carries the search's current names.
        mDisplayName = mSearch.displayName;
        mEntityName = mSearch.entity;
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mSearch, flags);
        dest.writeByte((byte) (mIsUseCost ? 1 : 0));
        dest.writeString(mDisplayNameType.name());
        dest.writeList(mParameters);
    }

    @Override public ExecuteSearchCommand getWorkSpaceCommand()
    {
        // The base fields mRefreshWsp and mSelfWorkSpaceId are forwarded, so the search result can
        // refresh or target an existing workspace.
        return new ExecuteSearchCommand(mSearch.id, mFragmentTag, mIsUseCost, mRefreshWsp, mSelfWorkSpaceId, mDisplayNameType, mParameters);
    }
}
