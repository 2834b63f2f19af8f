/*
 * Carries what is needed to resolve a workspace between Android components: display and entity
 * names, fragment tag, own and master workspace ids, the current entry and two flags. Instances
 * are written to and read back from a Parcel in one fixed field order. Instances made with the
 * public constructor register with the shared DefaultObservable, so a recovery event can swap in a
 * new workspace id, and they stay registered until dispose is called.
 */
package de.velnerex.crm.module.resolver;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.WorkSpaceRecoveryParcelable;

import java.util.Observable;
import java.util.Observer;

public class WorkSpaceResolverParcelable<A extends AbstractCommand> implements Parcelable, Observer {

    public String mDisplayName;
    public String mEntityName;
    public String mFragmentTag;

    // replaced by the new id when the workspace is recovered
    public String mSelfWorkSpaceId;

    // the id of master workspace of variable workspace
    public String mMasterWorkSpaceId;

    public AttributeContainerParcelable mCurrentEntry;

    public boolean mRefreshWsp;

    @JsonIgnore
    public boolean mNeedPush;

    /**
     * Registers with the shared observable at once, so each instance built this way is held by it
     * until dispose runs; mNeedPush starts as true here.
     */
    public WorkSpaceResolverParcelable() {
        DefaultObservable.getInstance().addObserver(this);
        mNeedPush = true;
    }

    /**
     * Used by CREATOR; unlike the public constructor it does not register as an observer, and
     * every field, mNeedPush included, comes from the parcel.
     */
    private WorkSpaceResolverParcelable(Parcel in) {
        readParcel(in);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so reordering either side shifts every
     * later field. Booleans travel as one byte: 1 reads as true and any other value reads as
     * false.
     */
    protected void readParcel(Parcel in) {
        mDisplayName = in.readString();
        mEntityName = in.readString();
        mFragmentTag = in.readString();
        mSelfWorkSpaceId = in.readString();
        mMasterWorkSpaceId = in.readString();
        mCurrentEntry = in.readParcelable(WorkSpaceResolverParcelable.class.getClassLoader());
        mRefreshWsp = in.readByte() == 1;
        mNeedPush = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDisplayName);
        dest.writeString(mEntityName);
        dest.writeString(mFragmentTag);
        dest.writeString(mSelfWorkSpaceId);
        dest.writeString(mMasterWorkSpaceId);
        dest.writeParcelable(mCurrentEntry, flags);
        dest.writeByte((byte) (mRefreshWsp ? 1 : 0));
        dest.writeByte((byte) (mNeedPush ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Ignores other events and resolvers that have no id yet. Example: with mSelfWorkSpaceId
        // "w1" and an event whose old id is "w1" and new id "w2", the id becomes "w2"; an event
        // for "w3" leaves it unchanged.
        if (data instanceof WorkSpaceRecoveryParcelable && mSelfWorkSpaceId != null) {
            WorkSpaceRecoveryParcelable workSpaceRecoveryParcelable = (WorkSpaceRecoveryParcelable) data;

            if (mSelfWorkSpaceId.equals(workSpaceRecoveryParcelable.oldMetaData.id)) {
                mSelfWorkSpaceId = workSpaceRecoveryParcelable.newId;
            }
        }
    }

    @JsonIgnore
    public void dispose() {
        DefaultObservable.getInstance().deleteObserver(this);
    }

    /**
     * Returns null in this class; AbstractWorkSpaceLevelFragment.resolveWorkSpace puts whatever
     * comes back first in the command list it runs.
     */
    public A getWorkSpaceCommand() {
        return null;
    }

    public static final Creator<WorkSpaceResolverParcelable> CREATOR = new Creator<WorkSpaceResolverParcelable>() {
        @Override
        public WorkSpaceResolverParcelable createFromParcel(Parcel in) {
            return new WorkSpaceResolverParcelable(in);
        }

        @Override
        public WorkSpaceResolverParcelable[] newArray(int size) {
            return new WorkSpaceResolverParcelable[size];
        }
    };
}
