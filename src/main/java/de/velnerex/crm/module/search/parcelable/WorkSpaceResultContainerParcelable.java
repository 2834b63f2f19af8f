/*
 * Bundles a workspace result: metadata, result config, a data container holding the rows, and an
 * optional script result. Its fields map onto those of WorkSpaceParcelable, whose container
 * constructor takes metaData, config and data.rows from it, while the constructor here builds the
 * reverse. All four fields are parcelled as nested parcelables in one fixed order, and the Parcel
 * constructor reads them back in that order.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.bpm.script.ScriptResultContainerParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

public class WorkSpaceResultContainerParcelable extends AbstractParcelable {
	public WorkSpaceMetaDataParcelable metaData;
	public ResultConfigParcelable config;
	public JsonDataContainerParcelable data;
	public ScriptResultContainerParcelable scriptResultContainer;

	public WorkSpaceResultContainerParcelable() {
		// intentionally left blank
	}

	/**
	 * Copies references, not objects: data.rows is the workspace's own elements list. Status is
	 * not carried, and scriptResultContainer stays null.
	 */
	public WorkSpaceResultContainerParcelable(WorkSpaceParcelable workspace) {
		metaData = workspace.metaData;
		config = workspace.config;
		data = new JsonDataContainerParcelable();
		data.rows = workspace.elements;
	}

	protected WorkSpaceResultContainerParcelable(Parcel in) {
		metaData = in.readParcelable(WorkSpaceResultContainerParcelable.class.getClassLoader());
		config = in.readParcelable(WorkSpaceResultContainerParcelable.class.getClassLoader());
		data = in.readParcelable(WorkSpaceResultContainerParcelable.class.getClassLoader());
		scriptResultContainer =
				in.readParcelable(WorkSpaceResultContainerParcelable.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(metaData, flags);
		dest.writeParcelable(config, flags);
		dest.writeParcelable(data, flags);
		dest.writeParcelable(scriptResultContainer, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<WorkSpaceResultContainerParcelable> CREATOR = new Parcelable.Creator<WorkSpaceResultContainerParcelable>() {
		@Override
		public WorkSpaceResultContainerParcelable createFromParcel(Parcel in) {
			return new WorkSpaceResultContainerParcelable(in);
		}

		@Override
		public WorkSpaceResultContainerParcelable[] newArray(int size) {
			return new WorkSpaceResultContainerParcelable[size];
		}
	};
}
