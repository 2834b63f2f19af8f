/*
 * Carries a client update that names an entity and holds a list of pks strings, and moves it
 * through an Android Parcel. As a subtype of AbstractClientUpdateTaskParcelable it can be among
 * the client updates QueryTaskListCommand hands on.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OpenEntityClientUpdateTaskParcelable extends AbstractClientUpdateTaskParcelable {

	public String entity;
	public ArrayList<String> pks;

	public OpenEntityClientUpdateTaskParcelable(){

	}

	public OpenEntityClientUpdateTaskParcelable(Parcel in){
		readFromParcel(in);
	}

	/**
	 * Reads entity, then pks, matching writeToParcel; pks is replaced by a new list first, so a
	 * refill keeps nothing from an earlier one.
	 */
	public void readFromParcel(Parcel in){
		entity = in.readString();

		pks = new ArrayList<>();
		in.readList(pks, OpenEntityClientUpdateTaskParcelable.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(entity);

		dest.writeList(pks);
	}

	public static final Parcelable.Creator<OpenEntityClientUpdateTaskParcelable> CREATOR = new Parcelable.Creator<OpenEntityClientUpdateTaskParcelable>() {

		@Override
		public OpenEntityClientUpdateTaskParcelable[] newArray(int size) {
			return new OpenEntityClientUpdateTaskParcelable[size];
		}

		@Override
		public OpenEntityClientUpdateTaskParcelable createFromParcel(Parcel source) {
			return new OpenEntityClientUpdateTaskParcelable(source);
		}
	};
}
