/*
 * Carries a client update that names a search by plainkey, holds its parameter values and an
 * execute flag, and moves it through an Android Parcel. As a subtype of
 * AbstractClientUpdateTaskParcelable it can be among the client updates QueryTaskListCommand hands
 * on.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;

import java.util.ArrayList;

public class ExecuteSearchClientUpdateTaskParcelable extends AbstractClientUpdateTaskParcelable {

	public String plainkey;
	public ArrayList<AbstractAttributeValueParcelable> parameters;
	public boolean execute;

	public ExecuteSearchClientUpdateTaskParcelable(){

	}

	public ExecuteSearchClientUpdateTaskParcelable(Parcel in){
		readFromParcel(in);
	}

	/**
	 * Public so an existing instance can be refilled; the Parcel constructor only delegates here.
	 * Reads in the order writeToParcel writes, plainkey, parameters, then the execute byte, and
	 * swaps in a new parameters list each time.
	 */
	public void readFromParcel(Parcel in){
		plainkey = in.readString();

		parameters = new ArrayList<>();
		in.readList(parameters, ExecuteSearchClientUpdateTaskParcelable.class.getClassLoader());

		execute = in.readByte() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(plainkey);

		dest.writeList(parameters);

		dest.writeByte((byte) (execute ? 1 : 0));
	}

	public static final Parcelable.Creator<ExecuteSearchClientUpdateTaskParcelable> CREATOR = new Parcelable.Creator<ExecuteSearchClientUpdateTaskParcelable>() {

		@Override
		public ExecuteSearchClientUpdateTaskParcelable[] newArray(int size) {
			return new ExecuteSearchClientUpdateTaskParcelable[size];
		}

		@Override
		public ExecuteSearchClientUpdateTaskParcelable createFromParcel(Parcel source) {
			return new ExecuteSearchClientUpdateTaskParcelable(source);
		}
	};
}
