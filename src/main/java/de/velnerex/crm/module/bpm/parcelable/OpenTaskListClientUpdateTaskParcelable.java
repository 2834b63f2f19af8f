/*
 * Holds the OPEN_TASK_LIST client update, whose only content is the task type name the task list
 * is filtered by, and parcels it as one string.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Opens the task list filtered by a task type, given by its TaskType name.
 */
public class OpenTaskListClientUpdateTaskParcelable extends AbstractClientUpdateTaskParcelable {

	public String taskListType;

	public OpenTaskListClientUpdateTaskParcelable(){

	}

	public OpenTaskListClientUpdateTaskParcelable(Parcel in){
		// Reads back the single string that writeToParcel wrote; a null name is written and read
		// as null, so no TaskType check happens here.
		taskListType = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(taskListType);
	}

	public static final Parcelable.Creator<OpenTaskListClientUpdateTaskParcelable> CREATOR = new Parcelable.Creator<OpenTaskListClientUpdateTaskParcelable>() {

		@Override
		public OpenTaskListClientUpdateTaskParcelable[] newArray(int size) {
			return new OpenTaskListClientUpdateTaskParcelable[size];
		}

		@Override
		public OpenTaskListClientUpdateTaskParcelable createFromParcel(Parcel source) {
			return new OpenTaskListClientUpdateTaskParcelable(source);
		}
	};
}
