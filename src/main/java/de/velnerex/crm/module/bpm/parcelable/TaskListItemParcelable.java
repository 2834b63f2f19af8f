/*
 * Models one task list entry and carries it both through Android Parcels and through JSON, in
 * which form QueryTaskListCommand stores the whole list under its tasklist key; the getters marked
 * JsonIgnore stay out of that JSON. Identity is id plus task type, which lets QueryTaskListCommand
 * swap out one type's entries and spot newly arrived ones with removeAll.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.bpm.TaskType;
import de.velnerex.crm.module.view.DependentContextListViewItem;
import de.velnerex.crm.util.parcelable.MapStringObjectParcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Parcelable object for a task list item.
 */
public class TaskListItemParcelable implements DependentContextListViewItem {

	public TaskType taskType;
	public String id;
	public String title;
	public String description;
	public String subDescription;
	public String assignee;
	public String date;
	public String priority;
	public boolean isRead;
	public boolean autoOpen;
	public boolean displayNotification;
	public boolean displayPushNotification;
	public boolean stickyNotification;
	public String luceneContent;
	/**
	 * Free-form extras; QueryTaskListCommand reads its isAvailable and isValidStartUnit keys as
	 * Booleans. It may be null, which the parcel format records with a flag byte.
	 */
	public Map<String, Object> metaInfo;

	public TaskListItemParcelable() {
	}

	public TaskListItemParcelable(Parcel in) {
		taskType = TaskType.valueOf(in.readString());
		id = in.readString();
		title = in.readString();
		description = in.readString();
		subDescription = in.readString();
		assignee = in.readString();
		date = in.readString();
		priority = in.readString();
		isRead = in.readByte() == 1;
		autoOpen = in.readByte() == 1;
		displayNotification = in.readByte() == 1;
		displayPushNotification = in.readByte() == 1;
		stickyNotification = in.readByte() == 1;
		luceneContent = in.readString();
		// The flag written ahead of the map tells whether a MapStringObjectParcelable follows, so
		// a null map stays null after the round trip.
		boolean hasMetaInfo = in.readByte() == 1;
		metaInfo = hasMetaInfo ? ((MapStringObjectParcelable) in.readParcelable(TaskListItemParcelable.class.getClassLoader())).getDataMap()
				: null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(taskType.name());
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(subDescription);
		dest.writeString(assignee);
		dest.writeString(date);
		dest.writeString(priority);
		dest.writeByte((byte) (isRead ? 1 : 0));
		dest.writeByte((byte) (autoOpen ? 1 : 0));
		dest.writeByte((byte) (displayNotification ? 1 : 0));
		dest.writeByte((byte) (displayPushNotification ? 1 : 0));
		dest.writeByte((byte) (stickyNotification ? 1 : 0));
		dest.writeString(luceneContent);
		dest.writeByte((byte) (metaInfo != null ? 1 : 0));
		if (metaInfo != null){
			dest.writeParcelable(new MapStringObjectParcelable(metaInfo), flags);
		}
	}

	public static final Parcelable.Creator<TaskListItemParcelable> CREATOR = new Parcelable.Creator<TaskListItemParcelable>() {

		@Override
		public TaskListItemParcelable[] newArray(int size) {
			return new TaskListItemParcelable[size];
		}

		@Override
		public TaskListItemParcelable createFromParcel(Parcel source) {
			return new TaskListItemParcelable(source);
		}
	};

	/**
	 * Only id and taskType are compared; title, read state and the rest are ignored. Example: in
	 * QueryTaskListCommand, a new list [A, B] minus old entries [A2], where A2 has A's id and type
	 * but another title, leaves [B], so only B is checked for auto open.
	 */
	@Override
	public boolean equals(Object o){
		if(o instanceof TaskListItemParcelable){
			TaskListItemParcelable tlp = (TaskListItemParcelable) o;
			return tlp.id.equals(id) && (tlp.taskType == taskType);
		}
		return false;
	}

	/**
	 * Sums the same two fields that equals compares, so equal items share a hash code.
	 */
	@Override
	public int hashCode(){
		return id.hashCode() + taskType.hashCode();
	}

	@JsonIgnore
	@Override
	public String getEntityName() {
		return taskType.getDrawableRes();
	}

	@JsonIgnore
	@Override
	public String getDisplay() {
		// A null field turns into the text null, so a missing subDescription gives
		// title_description_null.
		return title + "_" + description + "_" + subDescription;
	}

	@JsonIgnore
	@Override
	public String getDisplayAppendix() {
		return date;
	}

	/**
	 * Expects a numeric zone offset, such as +0100, after the seconds. Returns null if the date
	 * is missing or cannot be parsed.
	 */
	@JsonIgnore
	public Date dateToSort(){
		if (date == null) {
			return null;
		}
		// A new formatter per call means no formatter state is shared between callers.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dateParsed;
		try{
			dateParsed = df.parse(date);
		} catch (ParseException e) {
			dateParsed = null;
		}
		return dateParsed;
	}

	@JsonIgnore
	@Override
	public boolean isAvailableOffline() {
		return false;
	}
}
