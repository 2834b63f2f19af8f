/*
 * Holds a workspace's descriptive data: entity name, id, four boolean flags and an optional parent
 * dependency. The fields go into a parcel in one fixed order, with each boolean as a single byte,
 * and the Parcel constructor reads them back in that order. dispose releases the parent chain made
 * of WorkspaceDependencyParcelable links.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class WorkSpaceMetaDataParcelable extends AbstractParcelable {
	public String entity;
	public String id;
	public boolean insertAllowed;
	public boolean removeAllowed;
	public boolean linkable;
	public boolean roleWorkSpace;
	public WorkspaceDependencyParcelable parent;

	public WorkSpaceMetaDataParcelable(String entity) {
		this.entity = entity;
	}

	public WorkSpaceMetaDataParcelable() {
		// intentionally left blank
	}

	protected WorkSpaceMetaDataParcelable(Parcel in) {
		entity = in.readString();
		id = in.readString();
		// Each flag is one byte, 1 for true; reading these in a different order than writeToParcel
		// writes them would assign the flags to the wrong fields.
		insertAllowed = in.readByte() == 1;
		removeAllowed = in.readByte() == 1;
		linkable = in.readByte() == 1;
		roleWorkSpace = in.readByte() == 1;
		parent = in.readParcelable(WorkSpaceMetaDataParcelable.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(entity);
		dest.writeString(id);
		dest.writeByte((byte) (insertAllowed ? 1 : 0));
		dest.writeByte((byte) (removeAllowed ? 1 : 0));
		dest.writeByte((byte) (linkable ? 1 : 0));
		dest.writeByte((byte) (roleWorkSpace ? 1 : 0));
		dest.writeParcelable(parent, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@JsonIgnore
	public void dispose() {
		// The parent disposes its own parent before it is dropped here, so a chain of three
		// dependencies is unlinked from the far end back to this object.
		if (this.parent != null) {
			this.parent.dispose();
			this.parent = null;
		}
	}

	public static final Parcelable.Creator<WorkSpaceMetaDataParcelable> CREATOR = new Parcelable.Creator<WorkSpaceMetaDataParcelable>() {
		@Override
		public WorkSpaceMetaDataParcelable createFromParcel(Parcel in) {
			return new WorkSpaceMetaDataParcelable(in);
		}

		@Override
		public WorkSpaceMetaDataParcelable[] newArray(int size) {
			return new WorkSpaceMetaDataParcelable[size];
		}
	};
}
