package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.bpm.TaskType;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * A BPMN user task as the task dialog shows it: the task's metadata, the phases of its process
 * and the data of the task itself. Read and written in the order metaData, phases, taskData.
 */
public class BpmnTaskContainerParcelable<T extends AbstractTaskDataParcelable> extends AbstractParcelable {

	public TaskMetaDataParcelable metaData;
	public BpmnPhaseContainerParcelable phases;
	public T taskData;

	public BpmnTaskContainerParcelable(){

	}

	protected BpmnTaskContainerParcelable(Parcel in){
		metaData = in.readParcelable(BpmnTaskContainerParcelable.class.getClassLoader());
		phases = in.readParcelable(BpmnTaskContainerParcelable.class.getClassLoader());
		taskData = in.readParcelable(BpmnTaskContainerParcelable.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(metaData, flags);
		dest.writeParcelable(phases, flags);
		dest.writeParcelable(taskData, flags);
	}

	public static final Parcelable.Creator<BpmnTaskContainerParcelable> CREATOR = new Parcelable.Creator<BpmnTaskContainerParcelable>() {

		@Override
		public BpmnTaskContainerParcelable[] newArray(int size) {
			return new BpmnTaskContainerParcelable[size];
		}

		@Override
		public BpmnTaskContainerParcelable createFromParcel(Parcel source) {
			return new BpmnTaskContainerParcelable(source);
		}
	};

	/**
	 * The task's id (to claim or complete it), its process instance id (to cancel it), its title
	 * and description, its type and whether it may be cancelled.
	 */
	public static class TaskMetaDataParcelable extends AbstractParcelable {

		public String id;
		public String instanceId;
		public String title;
		public String description;
		public TaskType taskType;
		public boolean isCancelAvailable;

		public TaskMetaDataParcelable(){

		}

		protected TaskMetaDataParcelable(Parcel in){
			id = in.readString();
			instanceId = in.readString();
			title = in.readString();
			description = in.readString();
			String type = in.readString();
			taskType = type != null ? TaskType.valueOf(type) : null;
			isCancelAvailable = in.readByte() == 1;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(instanceId);
			dest.writeString(title);
			dest.writeString(description);
			dest.writeString(taskType != null ? taskType.name() : null);
			dest.writeByte((byte) (isCancelAvailable ? 1 : 0));
		}

		public static final Parcelable.Creator<TaskMetaDataParcelable> CREATOR = new Parcelable.Creator<TaskMetaDataParcelable>() {

			@Override
			public TaskMetaDataParcelable[] newArray(int size) {
				return new TaskMetaDataParcelable[size];
			}

			@Override
			public TaskMetaDataParcelable createFromParcel(Parcel source) {
				return new TaskMetaDataParcelable(source);
			}
		};
	}
}
