/*
 * One column of a mask layout: a title, component id, vertical position, width and an ordered list
 * of fields. The Parcel order is title, verticalPos, width, fields, componentId, with componentId
 * written last although declared second, so both methods must keep that sequence.
 */
package de.velnerex.crm.module.session.parcelable.mask;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppMaskColumnParcelable implements Parcelable {

	public String title;
	public String componentId;
	public int verticalPos;
	public double width;

	public ArrayList<AppMaskFieldParcelable> fields;

	public AppMaskColumnParcelable(){}

	private AppMaskColumnParcelable(Parcel in) {
		title = in.readString();
		verticalPos = in.readInt();
		width = in.readDouble();
		fields = new ArrayList<>();
		// Each field is rebuilt through AppMaskFieldParcelable's CREATOR, found via this class's
		// class loader; readList appends, so the list is created just above.
		in.readList(fields, AppMaskColumnParcelable.class.getClassLoader());
		componentId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeInt(verticalPos);
		dest.writeDouble(width);
		dest.writeList(fields);
		dest.writeString(componentId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AppMaskColumnParcelable> CREATOR = new Creator<AppMaskColumnParcelable>() {
		@Override
		public AppMaskColumnParcelable createFromParcel(Parcel in) {
			return new AppMaskColumnParcelable(in);
		}

		@Override
		public AppMaskColumnParcelable[] newArray(int size) {
			return new AppMaskColumnParcelable[size];
		}
	};
}
