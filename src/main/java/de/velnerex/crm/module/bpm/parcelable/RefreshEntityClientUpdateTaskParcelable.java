/*
 * Carries a client update that names an entity and holds a list of pks strings, with the same
 * field layout as OpenEntityClientUpdateTaskParcelable, and moves it through an Android Parcel. It
 * is a subtype of AbstractClientUpdateTaskParcelable.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RefreshEntityClientUpdateTaskParcelable extends AbstractClientUpdateTaskParcelable {

	public String entity;
	public ArrayList<String> pks;

	public RefreshEntityClientUpdateTaskParcelable(){

	}

	public RefreshEntityClientUpdateTaskParcelable(Parcel in){
		readFromParcel(in);
	}

	/**
	 * Reads entity, then pks, matching writeToParcel; pks is replaced by a new list first, so a
	 * refill keeps nothing from an earlier one.
	 */
	public void readFromParcel(Parcel in){
		entity = in.readString();

		pks = new ArrayList<>();
		in.readList(pks, RefreshEntityClientUpdateTaskParcelable.class.getClassLoader());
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

	public static final Parcelable.Creator<RefreshEntityClientUpdateTaskParcelable> CREATOR = new Parcelable.Creator<RefreshEntityClientUpdateTaskParcelable>() {

		@Override
		public RefreshEntityClientUpdateTaskParcelable[] newArray(int size) {
			return new RefreshEntityClientUpdateTaskParcelable[size];
		}

		@Override
		public RefreshEntityClientUpdateTaskParcelable createFromParcel(Parcel source) {
			return new RefreshEntityClientUpdateTaskParcelable(source);
		}
	};
}
