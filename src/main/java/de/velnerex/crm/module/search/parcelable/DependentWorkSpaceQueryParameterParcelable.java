/*
 * Query parameters for a dependent workspace: the master's entity, primary key and workspace
 * metadata, the relation to follow, and additional keys. Parcels hold the superclass's fields
 * first, then these five in the fixed order that writeToParcel and the Parcel constructor share.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DependentWorkSpaceQueryParameterParcelable extends QueryParcelable {

	public String masterEntity;
	public String masterPk;
	public String relation;
	public WorkSpaceMetaDataParcelable masterWorkSpaceMetaData;
	public List<String> additionalPks;

    public DependentWorkSpaceQueryParameterParcelable() {}

	/**
	 * Passes "DEPENDENT_WS" to the superclass. It reads the master's entity and key from metaData
	 * and mCurrentEntry, so both must be non-null. pks is stored as the same list reference,
	 * without a copy.
	 */
	public DependentWorkSpaceQueryParameterParcelable(WorkSpaceParcelable masterWorkSpaceParcelable, String relation, List<String> pks) {
		super("DEPENDENT_WS");
		this.masterEntity = masterWorkSpaceParcelable.metaData.entity;
		this.masterPk = masterWorkSpaceParcelable.mCurrentEntry.pk;
		this.relation = relation;
		this.masterWorkSpaceMetaData = masterWorkSpaceParcelable.metaData;
		this.additionalPks = pks;
    }

    protected DependentWorkSpaceQueryParameterParcelable(Parcel in) {
        // The superclass must read its part first, matching super.writeToParcel being called
        // before the fields below are written.
        super(in);
        masterEntity = in.readString();
        masterPk = in.readString();
        relation = in.readString();
        masterWorkSpaceMetaData = in.readParcelable(DependentWorkSpaceQueryParameterParcelable.class.getClassLoader());
        // A null additionalPks written by writeList comes back as an empty list.
        additionalPks = new ArrayList<String>();
        in.readList(additionalPks, DependentWorkSpaceQueryParameterParcelable.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(masterEntity);
        dest.writeString(masterPk);
        dest.writeString(relation);
        dest.writeParcelable(masterWorkSpaceMetaData, flags);
        dest.writeList(additionalPks);
    }

    public static final Parcelable.Creator<DependentWorkSpaceQueryParameterParcelable> CREATOR = new Parcelable.Creator<DependentWorkSpaceQueryParameterParcelable>() {
        public DependentWorkSpaceQueryParameterParcelable createFromParcel(Parcel in) {
            return new DependentWorkSpaceQueryParameterParcelable(in);
        }

        public DependentWorkSpaceQueryParameterParcelable[] newArray(int size) {
            return new DependentWorkSpaceQueryParameterParcelable[size];
        }
    };

    @Override
	public int describeContents() {
		return 0;
	}

}
