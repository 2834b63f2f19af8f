/*
 * Carries the four parts of a workspace write as one Parcelable. The Parcel constructor and
 * writeToParcel move the fields in the same fixed order, so each value comes back in its own slot.
 * The three-argument constructor leaves workSpaceConfig null, and that null is written and read
 * back as null.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * Payload of the workspace writes and lookups: the result config, the workspace metadata (id null
 * for a new entry or a draft), the entry to write and, for drafts, their workspace config.
 */
public class WorkSpaceWriteParameterParcelable extends AbstractParcelable {

	public ResultConfigParcelable config;
	public WorkSpaceMetaDataParcelable metaData;
	public AttributeContainerParcelable entry;
	/**
	 * Set only by direct assignment, because neither constructor fills it.
	 */
	public WorkSpaceConfigParcelable workSpaceConfig;

	public WorkSpaceWriteParameterParcelable() {
	}

	public WorkSpaceWriteParameterParcelable(ResultConfigParcelable config, WorkSpaceMetaDataParcelable metaData, AttributeContainerParcelable entry) {
		this.config = config;
		this.metaData = metaData;
		this.entry = entry;
	}

	/**
	 * Field order must match writeToParcel exactly.
	 */
	protected WorkSpaceWriteParameterParcelable(Parcel in) {
		// All four reads use this class's loader, and a field written as null is read back as
		// null.
		config = in.readParcelable(WorkSpaceWriteParameterParcelable.class.getClassLoader());
		metaData = in.readParcelable(WorkSpaceWriteParameterParcelable.class.getClassLoader());
		entry = in.readParcelable(WorkSpaceWriteParameterParcelable.class.getClassLoader());
		workSpaceConfig = in.readParcelable(WorkSpaceWriteParameterParcelable.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(config, flags);
		dest.writeParcelable(metaData, flags);
		dest.writeParcelable(entry, flags);
		dest.writeParcelable(workSpaceConfig, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The platform uses this to rebuild instances. The constructor it calls reads the fields in
	 * the same order that writeToParcel writes them.
	 */
	public static final Parcelable.Creator<WorkSpaceWriteParameterParcelable> CREATOR = new Parcelable.Creator<WorkSpaceWriteParameterParcelable>() {
		@Override
		public WorkSpaceWriteParameterParcelable createFromParcel(Parcel in) {
			return new WorkSpaceWriteParameterParcelable(in);
		}

		@Override
		public WorkSpaceWriteParameterParcelable[] newArray(int size) {
			return new WorkSpaceWriteParameterParcelable[size];
		}
	};
}
