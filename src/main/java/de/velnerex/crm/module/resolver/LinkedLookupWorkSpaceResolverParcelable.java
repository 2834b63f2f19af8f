/*
 * Resolver for a workspace that lists a linked lookup. It is defined by an attribute's metadata, a
 * lookup pk and the pk of the lookup's parent. getWorkSpaceCommand hands these to a
 * LoadLinkedLookupWorkSpaceCommand. Both the no-argument constructor and the parcel constructor
 * set mNeedPush to false, so every instance has the flag off. writeToParcel copies the attribute's
 * display and entity names into the base fields before writing them.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.entity.command.LoadLinkedLookupWorkSpaceCommand;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

public class LinkedLookupWorkSpaceResolverParcelable extends WorkSpaceResolverParcelable<LoadLinkedLookupWorkSpaceCommand>
{
    public AttributeMetaDataParcelable mAttributeMetaDataParcelable;
    public String mLookupPk;
    public String mLookupParentPk;

    public LinkedLookupWorkSpaceResolverParcelable()
    {
        mNeedPush = false;
    }

    private LinkedLookupWorkSpaceResolverParcelable(Parcel in)
    {
        super.readParcel(in);
        mAttributeMetaDataParcelable = in.readParcelable(LinkedLookupWorkSpaceResolverParcelable.class.getClassLoader());
        mLookupPk = in.readString();
        mLookupParentPk = in.readString();
        // This assignment runs after the base fields are read, so it overrides any mNeedPush value
        // that readParcel restored.
        mNeedPush = false;
    }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // Requires the attribute metadata to be set. A null value throws here, before anything is
        // written.
        mDisplayName = mAttributeMetaDataParcelable.displayName;
        mEntityName = mAttributeMetaDataParcelable.entityName;
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mAttributeMetaDataParcelable, flags);
        dest.writeString(mLookupPk);
        dest.writeString(mLookupParentPk);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<LinkedLookupWorkSpaceResolverParcelable> CREATOR =
        new Parcelable.Creator<LinkedLookupWorkSpaceResolverParcelable>()
        {
            public LinkedLookupWorkSpaceResolverParcelable createFromParcel(Parcel in)
            {
                return new LinkedLookupWorkSpaceResolverParcelable(in);
            }

            public LinkedLookupWorkSpaceResolverParcelable[] newArray(int size)
            {
                return new LinkedLookupWorkSpaceResolverParcelable[size];
            }
        };

    @Override public LoadLinkedLookupWorkSpaceCommand getWorkSpaceCommand()
    {
        // The parent pk is passed first and the lookup pk third; this order differs from the field
        // order.
        return new LoadLinkedLookupWorkSpaceCommand(mLookupParentPk, mAttributeMetaDataParcelable, mLookupPk, mFragmentTag);
    }
}
