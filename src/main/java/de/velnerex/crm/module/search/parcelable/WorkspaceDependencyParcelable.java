/*
 * Describes one link in a chain of workspace dependencies: id, entity, relation and pk, with
 * parent pointing to the next link. Parcelling nests the parent inside its child, so a whole chain
 * is written and read recursively, and dispose unlinks it.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class WorkspaceDependencyParcelable extends AbstractParcelable {
	public String id;
	public String entity;
	public String relation;
	public String pk;
	public WorkspaceDependencyParcelable parent;

	protected WorkspaceDependencyParcelable(Parcel in) {
		id = in.readString();
		entity = in.readString();
		relation = in.readString();
		pk = in.readString();
		// A null parent ends the chain; the read order mirrors writeToParcel, four strings and
		// then the parent.
		parent = in.readParcelable(WorkspaceDependencyParcelable.class.getClassLoader());
	}

	public WorkspaceDependencyParcelable() {
		super();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(entity);
		dest.writeString(relation);
		dest.writeString(pk);
		dest.writeParcelable(parent, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<WorkspaceDependencyParcelable> CREATOR =
			new Parcelable.Creator<WorkspaceDependencyParcelable>() {
		@Override
		public WorkspaceDependencyParcelable createFromParcel(Parcel in) {
			return new WorkspaceDependencyParcelable(in);
		}

		@Override
		public WorkspaceDependencyParcelable[] newArray(int size) {
			return new WorkspaceDependencyParcelable[size];
		}
	};

	@JsonIgnore
	public void dispose() {
		// Recurses up the chain first and clears each parent reference on the way back, so every
		// link from here on loses its parent.
		if (this.parent != null) {
			this.parent.dispose();
			this.parent = null;
		}
	}
}
