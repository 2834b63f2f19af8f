/*
 * Extends the attribute container with a lock flag, base identifiers, dates and a workspace
 * configuration. The no-arg and copy constructors register the draft with the shared
 * DefaultObservable, and dispose removes that registration. While registered, update re-points
 * baseWspId when a workspace recovery replaces its old id. Parcels carry the inherited fields
 * first, then the draft fields in the order writeToParcel writes them.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.session.parcelable.WorkSpaceRecoveryParcelable;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DraftParcelable extends AttributeContainerParcelable implements Observer {

    @JsonIgnore
    public boolean isLocked = true;
    @JsonIgnore
    public String baseAC;
    @JsonIgnore
    public String baseWspId;
    @JsonIgnore
    public String draftDate;
    public String failureDate;
    public WorkSpaceConfigParcelable workSpaceConfig;

    public DraftParcelable() {
        DefaultObservable.getInstance().addObserver(this);
    }

    /**
     * Unlike the other constructors, this one does not register with DefaultObservable, so a draft
     * rebuilt from a parcel receives no recovery updates.
     */
    protected DraftParcelable(Parcel in) {
        super(in);
        isLocked = in.readByte() == 1;
        baseAC = in.readString();
        baseWspId = in.readString();
        draftDate = in.readString();
        failureDate = in.readString();
        workSpaceConfig = in.readParcelable(DraftParcelable.class.getClassLoader());
    }

    /**
     * Registers first, so the copy also needs dispose once it is no longer used. Each attribute
     * value is cloned, while status and workSpaceConfig remain shared with the source.
     */
    public DraftParcelable(DraftParcelable clone) {
        DefaultObservable.getInstance().addObserver(this);

        pk = clone.pk;
        rightPk = clone.rightPk;
        entity = clone.entity;
        displayName = clone.displayName;
        updateDate = clone.updateDate;
        writable = clone.writable;
        favorite = clone.favorite;

        for (Map.Entry<String, AbstractAttributeValueParcelable> entry : clone.values.entrySet()) {
            values.put(entry.getKey(), (entry.getValue() != null) ? entry.getValue().clone() : null);
        }

        status = clone.status;
        isLocked = clone.isLocked;
        baseAC = clone.baseAC;
        baseWspId = clone.baseWspId;
        draftDate = clone.draftDate;
        failureDate = clone.failureDate;
        workSpaceConfig = clone.workSpaceConfig;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (isLocked ? 1 : 0));
        dest.writeString(baseAC);
        dest.writeString(baseWspId);
        dest.writeString(draftDate);
        dest.writeString(failureDate);
        dest.writeParcelable(workSpaceConfig, flags);
    }

    @Override
    public boolean isAvailableOffline() {
        return true;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof WorkSpaceRecoveryParcelable) {
            if (baseWspId != null && baseWspId.equals(((WorkSpaceRecoveryParcelable)arg).oldMetaData.id)) {
                baseWspId = ((WorkSpaceRecoveryParcelable)arg).newId;
            }
        }
    }

    public void dispose() {
        DefaultObservable.getInstance().deleteObserver(this);
    }

    public static final Parcelable.Creator<DraftParcelable> CREATOR = new Parcelable.Creator<DraftParcelable>() {
        public DraftParcelable createFromParcel(Parcel in) {
            return new DraftParcelable(in);
        }

        public DraftParcelable[] newArray(int size) {
            return new DraftParcelable[size];
        }
    };

    @Override
	public int describeContents() {
		return 0;
	}

}
