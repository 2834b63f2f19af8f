/*
 * Carries what is needed to run the search behind a CRM search link: the link itself, plus the
 * entity and display names the base class holds. It crosses a Parcel by writing the base fields
 * first and the link last. The private constructor, which CREATOR calls, reads them back in that
 * same order. getWorkSpaceCommand turns the restored state into an ExecuteSearchByLinkCommand.
 */
package de.velnerex.crm.module.commandsearch;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.command.ExecuteSearchByLinkCommand;

/**
 * Runs the search a CRM search link names (CommandSearchStrategy.CRM_SEARCH).
 */
public class SearchLinkWorkSpaceResolverParcelable extends WorkSpaceResolverParcelable<ExecuteSearchByLinkCommand>
{
    /**
     * Written and read with writeString/readString, so a null link survives the parcel round trip.
     */
    public String mLink;

    public SearchLinkWorkSpaceResolverParcelable(String link, String entityName, String displayName)
    {
        mLink = link;
        mEntityName = entityName;
        mDisplayName = displayName;
    }

    /**
     * Reads in the order writeToParcel writes: base fields, then the link.
     */
    private SearchLinkWorkSpaceResolverParcelable(Parcel in)
    {
        // Must come before reading the link; reading in any other order would shift every later
        // value.
        super.readParcel(in);
        mLink = in.readString();
    }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(mLink);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<SearchLinkWorkSpaceResolverParcelable> CREATOR =
        new Parcelable.Creator<SearchLinkWorkSpaceResolverParcelable>()
        {
            public SearchLinkWorkSpaceResolverParcelable createFromParcel(Parcel in)
            {
                return new SearchLinkWorkSpaceResolverParcelable(in);
            }

            public SearchLinkWorkSpaceResolverParcelable[] newArray(int size)
            {
                return new SearchLinkWorkSpaceResolverParcelable[size];
            }
        };

    /**
     * mFragmentTag, mRefreshWsp and mSelfWorkSpaceId are never set here. They hold whatever the
     * base class and its parcel data provide.
     */
    @Override public ExecuteSearchByLinkCommand getWorkSpaceCommand()
    {
        // Same argument order as ExtendedSearchWorkSpaceResolverParcelable passes to
        // ExecuteSearchCommand.
        return new ExecuteSearchByLinkCommand(mLink, mFragmentTag, mRefreshWsp, mSelfWorkSpaceId);
    }
}
