/*
 * Resolver for a dependent workspace that is shown under a master workspace through a relation.
 * getWorkSpaceCommand looks up the master workspace by its id, sets the master's current entry to
 * this resolver's, and builds a LoadDependentWorkSpaceCommand that also receives the refresh flag,
 * the own workspace id and any additional pks. The parcel carries the base fields plus the
 * relation. mAdditionalPks is not written, so it is null after a restore. writeToParcel copies the
 * relation's display name and entity into the base fields before writing them.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.command.LoadDependentWorkSpaceCommand;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;

import java.util.List;

public class SubViewWorkSpaceResolverParcelable extends WorkSpaceResolverParcelable<LoadDependentWorkSpaceCommand>
{
    public RelationMetaDataParcelable mRelation;
    public List<String> mAdditionalPks;

    /**
     * The fields are copied by reference. The copy and the source share the same current entry,
     * relation and additional-pk list, so a change made through one is visible through the other.
     */
    public SubViewWorkSpaceResolverParcelable(SubViewWorkSpaceResolverParcelable workSpace)
    {
        mDisplayName = workSpace.mDisplayName;
        mEntityName = workSpace.mEntityName;
        mFragmentTag = workSpace.mFragmentTag;
        mMasterWorkSpaceId = workSpace.mMasterWorkSpaceId;
        mSelfWorkSpaceId = workSpace.mSelfWorkSpaceId;
        mRefreshWsp = workSpace.mRefreshWsp;
        mCurrentEntry = workSpace.mCurrentEntry;
        mRelation = workSpace.mRelation;
        mAdditionalPks = workSpace.mAdditionalPks;
    }

    public SubViewWorkSpaceResolverParcelable()
    {
        mNeedPush = false;
    }

    private SubViewWorkSpaceResolverParcelable(Parcel in)
    {
        super.readParcel(in);
        // Only the relation is read. mAdditionalPks stays null, so a restored resolver loads
        // without extra pks.
        mRelation = in.readParcelable(SubViewWorkSpaceResolverParcelable.class.getClassLoader());
    }

    @Override public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<SubViewWorkSpaceResolverParcelable> CREATOR =
        new Parcelable.Creator<SubViewWorkSpaceResolverParcelable>()
        {
            public SubViewWorkSpaceResolverParcelable createFromParcel(Parcel in)
            {
                return new SubViewWorkSpaceResolverParcelable(in);
            }

            public SubViewWorkSpaceResolverParcelable[] newArray(int size)
            {
                return new SubViewWorkSpaceResolverParcelable[size];
            }
        };

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // Requires mRelation to be set. Its names replace the base display and entity names on
        // every write.
        mDisplayName = mRelation.displayName;
        mEntityName = mRelation.entity;
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mRelation, flags);
    }

    @Override public LoadDependentWorkSpaceCommand getWorkSpaceCommand()
    {
        // Needs the master workspace id to resolve to a workspace, otherwise the next line throws.
        // The object that comes back has its current entry overwritten in place.
        WorkSpaceParcelable parentWsp = WorkSpaceLogicController.resolveWorkSpace(mMasterWorkSpaceId);
        parentWsp.mCurrentEntry = mCurrentEntry;
        return new LoadDependentWorkSpaceCommand(parentWsp, mRelation, mFragmentTag, mRefreshWsp, mSelfWorkSpaceId, mAdditionalPks);
    }
}
