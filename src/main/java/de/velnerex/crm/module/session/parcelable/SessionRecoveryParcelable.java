/*
 * Bundles the workspaces to restore with an optional set of new session parameters for passing
 * through a Parcel. writeToParcel writes the workspace list and then the session, and the Parcel
 * constructor reads them in the same order. The list constructor leaves newSession null, and
 * writeParcelable and readParcelable carry a null value through unchanged.
 */
package de.velnerex.crm.module.session.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;

import java.util.ArrayList;

public class SessionRecoveryParcelable extends AbstractParcelable {

	public SessionParamsParcelable newSession;
	public ArrayList<WorkSpaceRecoveryParcelable> workSpacesToRecover;

	public SessionRecoveryParcelable(){}

	public SessionRecoveryParcelable(ArrayList<WorkSpaceRecoveryParcelable> pWorkspacesToRestore){
		workSpacesToRecover = pWorkspacesToRestore;
		newSession = null;
	}

	protected SessionRecoveryParcelable(Parcel in) {
		// Starts from an empty list because readList appends; each WorkSpaceRecoveryParcelable is
		// found through this class's class loader.
		workSpacesToRecover = new ArrayList<>();
		in.readList(workSpacesToRecover, SessionRecoveryParcelable.class.getClassLoader());
		// Read after the list, matching the write order; a null written earlier comes back as
		// null.
		newSession = in.readParcelable(SessionRecoveryParcelable.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(workSpacesToRecover);
		dest.writeParcelable(newSession, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SessionRecoveryParcelable> CREATOR = new Creator<SessionRecoveryParcelable>() {
		@Override
		public SessionRecoveryParcelable createFromParcel(Parcel in) {
			return new SessionRecoveryParcelable(in);
		}

		@Override
		public SessionRecoveryParcelable[] newArray(int size) {
			return new SessionRecoveryParcelable[size];
		}
	};
}
