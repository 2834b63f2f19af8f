/*
 * Carries the whole MyCRM tree through a Parcel as one nested parcelable. writeToParcel writes
 * only root, and the private constructor, reached through CREATOR, reads it back.
 */
package de.velnerex.crm.module.mycrm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * The user's MyCRM tree; root is the top folder.
 */
public class MyCrmContainerParcelable extends AbstractParcelable
{
    public MyCrmFolderParcelable root;

    public MyCrmContainerParcelable()
    {
    }

    private MyCrmContainerParcelable(Parcel in)
    {
        // The root's own creator is found through this class's loader.
        root = in.readParcelable(MyCrmContainerParcelable.class.getClassLoader());
    }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // writeParcelable stores the root's class name before its fields, so readParcelable can
        // pick the matching creator; a null root is written as null and comes back as null.
        dest.writeParcelable(root, flags);
    }

    @Override public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<MyCrmContainerParcelable> CREATOR = new Parcelable.Creator<MyCrmContainerParcelable>()
    {
        public MyCrmContainerParcelable createFromParcel(Parcel in)
        {
            return new MyCrmContainerParcelable(in);
        }

        public MyCrmContainerParcelable[] newArray(int size)
        {
            return new MyCrmContainerParcelable[size];
        }
    };
}
