package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Workspace config of a draft whose entry is locked by the groupware sync; it carries only its
 * type and is sent back with the draft when it is saved.
 */
@JsonTypeName("GROUPWARE_LOCK")
public class GroupwareLockConfigParcelable extends WorkSpaceConfigParcelable {

	public GroupwareLockConfigParcelable() {
		this._type = "GROUPWARE_LOCK";
	}

	private GroupwareLockConfigParcelable(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<GroupwareLockConfigParcelable> CREATOR = new Parcelable.Creator<GroupwareLockConfigParcelable>() {
		@Override
		public GroupwareLockConfigParcelable createFromParcel(Parcel in) {
			return new GroupwareLockConfigParcelable(in);
		}

		@Override
		public GroupwareLockConfigParcelable[] newArray(int size) {
			return new GroupwareLockConfigParcelable[size];
		}
	};
}
