package de.velnerex.crm.module.session.parcelable.mask;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppMaskGroupParcelable implements Parcelable {

	public String componentId;

	public ArrayList<AppMaskColumnParcelable> columns;

	public AppMaskGroupParcelable(){}

	/**
	 * columns come before componentId, the reverse of declaration order, matching writeToParcel.
	 */
	private AppMaskGroupParcelable(Parcel in) {
		columns = new ArrayList<>();
		in.readList(columns, AppMaskGroupParcelable.class.getClassLoader());
		componentId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(columns);
		dest.writeString(componentId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AppMaskGroupParcelable> CREATOR = new Creator<AppMaskGroupParcelable>() {
		@Override
		public AppMaskGroupParcelable createFromParcel(Parcel in) {
			return new AppMaskGroupParcelable(in);
		}

		@Override
		public AppMaskGroupParcelable[] newArray(int size) {
			return new AppMaskGroupParcelable[size];
		}
	};
}
