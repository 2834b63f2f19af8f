/*
 * A single entry in a mask column whose _type string decides which members matter, as
 * AppMaskParcelable.getAttributeNames shows: attributeName for Field and Infoboard entries,
 * latField, lngField and an optional hgtField for Location entries. All twelve members are
 * parcelled in declaration order, and the private Parcel constructor reads them back in that same
 * order.
 */
package de.velnerex.crm.module.session.parcelable.mask;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppMaskFieldParcelable implements Parcelable {

	public String _type;
	public String title;
	public String attributeName;
	public String type;
	public int heightFactor;
	public ArrayList<String> boardIds;
	public String latField;
	public String lngField;
	public String hgtField;
	public boolean openDirect;
	public String componentId;
	public String codeType;


	/**
	 * Only the no-arg constructor sets this default; a parcelled instance takes whatever type was
	 * written, null included.
	 */
	public AppMaskFieldParcelable(){
		type = "DEFAULT";
	}

	private AppMaskFieldParcelable(Parcel in) {
		_type = in.readString();
		title = in.readString();
		attributeName = in.readString();
		type = in.readString();
		heightFactor = in.readInt();
		boardIds = new ArrayList<>();
		// Rebuilt as an empty list and then filled; a null list written by writeList reads back as
		// an empty list rather than null.
		in.readList(boardIds, AppMaskFieldParcelable.class.getClassLoader());
		latField = in.readString();
		lngField = in.readString();
		hgtField = in.readString();
		// The flag travels as one byte, 1 for true and 0 for false; any other byte value would
		// read as false.
		openDirect = in.readByte() == 1;
		componentId = in.readString();
		codeType = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_type);
		dest.writeString(title);
		dest.writeString(attributeName);
		dest.writeString(type);
		dest.writeInt(heightFactor);
		dest.writeList(boardIds);
		dest.writeString(latField);
		dest.writeString(lngField);
		dest.writeString(hgtField);
		dest.writeByte((byte)(openDirect ? 1 : 0));
		dest.writeString(componentId);
		dest.writeString(codeType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AppMaskFieldParcelable> CREATOR = new Creator<AppMaskFieldParcelable>() {
		@Override
		public AppMaskFieldParcelable createFromParcel(Parcel in) {
			return new AppMaskFieldParcelable(in);
		}

		@Override
		public AppMaskFieldParcelable[] newArray(int size) {
			return new AppMaskFieldParcelable[size];
		}
	};
}
