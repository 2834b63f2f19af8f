/*
 * Parameters for opening an entity board inside a workspace: container, entity name, workspace id
 * and client state, added on top of the base board parameters. The public constructor passes the
 * fixed values "WORKSPACE" and "ENTITY_BOARD", plus the session parameters, to
 * BoardParamsParcelable. Parcelling puts the base class's data first and this class's four fields
 * after it, on both the write side and the read side.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.board.BoardParamsParcelable;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;

public class EntityBoardParamsParcelable extends BoardParamsParcelable {

	public String containerId;
	public String entityName;
	public String workSpaceId;
	public ClientStateParcelable clientState;

	public EntityBoardParamsParcelable() {

	}

	public EntityBoardParamsParcelable(String containerId, ClientStateParcelable clientState, String entityName, String workSpaceId, SessionParamsParcelable sessionParamsParcelable) {
		super("WORKSPACE", "ENTITY_BOARD", sessionParamsParcelable);
		this.containerId = containerId;
		this.entityName = entityName;
		this.workSpaceId = workSpaceId;
		this.clientState = clientState;
	}

	// -----------------------------------------------------------------------------------------------------------------
	//
	// Serializable
	//
	// -----------------------------------------------------------------------------------------------------------------

	private EntityBoardParamsParcelable(Parcel in) {
		// readFromParcel is overridden below, so this call reads the base part first and then the
		// fields of this class.
		super();
		readFromParcel(in);
	}

	public static final Creator<EntityBoardParamsParcelable> CREATOR = new Creator<EntityBoardParamsParcelable>() {
		public EntityBoardParamsParcelable createFromParcel(Parcel in) {
			return new EntityBoardParamsParcelable(in);
		}

		public EntityBoardParamsParcelable[] newArray(int size) {
			return new EntityBoardParamsParcelable[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base data must come first because readFromParcel calls super.readFromParcel before it
		// reads these fields.
		super.writeToParcel(dest, flags);
		dest.writeString(this.containerId);
		dest.writeString(this.entityName);
		dest.writeString(this.workSpaceId);
		dest.writeParcelable(this.clientState, flags);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.containerId = in.readString();
		this.entityName = in.readString();
		this.workSpaceId = in.readString();
		this.clientState = in.readParcelable(EntityBoardParamsParcelable.class.getClassLoader());
	}
}
