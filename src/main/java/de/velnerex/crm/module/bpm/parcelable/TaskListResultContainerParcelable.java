/*
 * Carries a task-list result between Android components as a Parcelable: a change flag, a list of
 * client updates, task items grouped under string keys, and a Boolean change flag per key. A
 * Parcel is read back in sequence, so writeToParcel and the Parcel constructor must handle the
 * fields in the same order: flag byte, list, tasks map, changes map. The two maps travel wrapped
 * in MapParcelableArray and MapBoolean.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.FragmentFinderParcelable;
import de.velnerex.crm.util.parcelable.MapBoolean;
import de.velnerex.crm.util.parcelable.MapParcelableArray;

import java.util.ArrayList;
import java.util.Map;

public class TaskListResultContainerParcelable extends FragmentFinderParcelable {

    public boolean                                        isAnyChange;
    public ArrayList<AbstractClientUpdateTaskParcelable>  clientUpdates;
    public Map<String, Boolean>                           changesMap;
    public Map<String, ArrayList<TaskListItemParcelable>> tasks;


    public TaskListResultContainerParcelable() {
    }


    protected TaskListResultContainerParcelable(Parcel in) {
        // Only a byte of exactly 1 reads as true, and writeToParcel writes 1 for true and 0 for
        // false, so a true flag round-trips as 1 and back to true.
        this.isAnyChange = in.readByte() == 1;
        this.clientUpdates = new ArrayList();
        // readList fills the freshly created list in place, so clientUpdates is never null after
        // unparcelling, even when the written list was empty.
        in.readList(this.clientUpdates, TaskListResultContainerParcelable.class.getClassLoader());
        this.tasks = ((MapParcelableArray) in.readParcelable(TaskListResultContainerParcelable.class.getClassLoader())).getDataMap();
        this.changesMap = ((MapBoolean) in.readParcelable(TaskListResultContainerParcelable.class.getClassLoader())).getDataMap();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.isAnyChange ? 1 : 0));
        dest.writeList(this.clientUpdates);
        // same order as read in the parcel constructor
        dest.writeParcelable(new MapParcelableArray(tasks), flags);
        dest.writeParcelable(new MapBoolean(changesMap), flags);
    }


    public static final Parcelable.Creator<TaskListResultContainerParcelable> CREATOR = new Parcelable.Creator<TaskListResultContainerParcelable>() {
        @Override
        public TaskListResultContainerParcelable createFromParcel(Parcel source) {
            return new TaskListResultContainerParcelable(source);
        }


        @Override
        public TaskListResultContainerParcelable[] newArray(int size) {
            return new TaskListResultContainerParcelable[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

}
