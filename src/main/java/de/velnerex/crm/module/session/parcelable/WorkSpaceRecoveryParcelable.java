/*
 * Describes one workspace to recover: its former metadata, the primary keys resolved from it, and
 * a new id that starts out null. The source-workspace constructor takes the metadata reference and
 * asks WorkSpaceLogicController.resolvePks for the keys. Parcel data is written as newId,
 * metadata, key list, and the Parcel constructor reads it back in exactly that sequence.
 */
package de.velnerex.crm.module.session.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.ArrayList;

public class WorkSpaceRecoveryParcelable extends AbstractParcelable {

	public String newId;

	public WorkSpaceMetaDataParcelable oldMetaData;
	public ArrayList<String> pks;

	public WorkSpaceRecoveryParcelable(){}

	public WorkSpaceRecoveryParcelable(WorkSpaceParcelable pSourceWorkSpace){
		oldMetaData = pSourceWorkSpace.metaData;
		// Left null by this constructor; writeString and readString carry null through, so an
		// unset id survives parcelling.
		newId = null;
		pks = WorkSpaceLogicController.resolvePks(pSourceWorkSpace);
	}

	protected WorkSpaceRecoveryParcelable(Parcel in) {
		newId = in.readString();
		oldMetaData = in.readParcelable(WorkSpaceRecoveryParcelable.class.getClassLoader());
		// Rebuilt as an empty list and filled, because readList appends; the keys return as the
		// strings writeList stored.
		pks = new ArrayList<>();
		in.readList(pks, WorkSpaceRecoveryParcelable.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(newId);
		dest.writeParcelable(oldMetaData, flags);
		dest.writeList(pks);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WorkSpaceRecoveryParcelable> CREATOR = new Creator<WorkSpaceRecoveryParcelable>() {
		@Override
		public WorkSpaceRecoveryParcelable createFromParcel(Parcel in) {
			return new WorkSpaceRecoveryParcelable(in);
		}

		@Override
		public WorkSpaceRecoveryParcelable[] newArray(int size) {
			return new WorkSpaceRecoveryParcelable[size];
		}
	};
}
