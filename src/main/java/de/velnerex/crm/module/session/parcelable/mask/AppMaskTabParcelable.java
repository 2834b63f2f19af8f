/*
 * One tab of a mask with a title, a component id and its ordered groups. The Parcel order is
 * title, groups, componentId, and it is kept the same in writeToParcel and the private
 * constructor.
 */
package de.velnerex.crm.module.session.parcelable.mask;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppMaskTabParcelable implements Parcelable {

	public String title;
	public String componentId;

	public ArrayList<AppMaskGroupParcelable> groups;

	public AppMaskTabParcelable(){}

	private AppMaskTabParcelable(Parcel in) {
		title = in.readString();
		groups = new ArrayList<>();
		// Groups are rebuilt through AppMaskGroupParcelable's CREATOR, which in turn restores
		// their columns and fields; the list is created first because readList appends.
		in.readList(groups, AppMaskTabParcelable.class.getClassLoader());
		componentId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeList(groups);
		dest.writeString(componentId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AppMaskTabParcelable> CREATOR = new Creator<AppMaskTabParcelable>() {
		@Override
		public AppMaskTabParcelable createFromParcel(Parcel in) {
			return new AppMaskTabParcelable(in);
		}

		@Override
		public AppMaskTabParcelable[] newArray(int size) {
			return new AppMaskTabParcelable[size];
		}
	};

}
