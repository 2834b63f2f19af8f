/*
 * Carries a search query keyed by a plainkey string, with a list of attribute-value parameters and
 * an ignoreUseCost flag, across Android parcels. Superclass state is written and read first, then
 * the three own fields, so the Parcel constructor and writeToParcel must keep the same order.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;

import java.util.ArrayList;

public class SearchByPlainkeyQueryParcelable extends QueryParcelable {
	public String plainkey;
	public ArrayList<AbstractAttributeValueParcelable> parameters;
	public boolean ignoreUseCost = false;

	public SearchByPlainkeyQueryParcelable() {
		super();
	}

	public SearchByPlainkeyQueryParcelable(String plainkey) {
		// Passes the fixed query type "PLAINKEY" to the superclass; the no-argument constructor
		// passes none.
		super("PLAINKEY");
		this.plainkey = plainkey;
	}

	protected SearchByPlainkeyQueryParcelable(Parcel in) {
		super(in);
		plainkey = in.readString();
		// The flag travels as one byte: true is written as 1, and any byte other than 1 reads back
		// as false.
		ignoreUseCost = in.readByte() == 1;
		parameters = new ArrayList<AbstractAttributeValueParcelable>();
		in.readList(parameters, WorkSpaceParcelable.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(plainkey);
		dest.writeByte((byte) (ignoreUseCost ? 1 : 0));
		dest.writeList(parameters);
	}

	public static final Parcelable.Creator<SearchByPlainkeyQueryParcelable> CREATOR = new Parcelable.Creator<SearchByPlainkeyQueryParcelable>() {
		@Override
		public SearchByPlainkeyQueryParcelable createFromParcel(Parcel in) {
			return new SearchByPlainkeyQueryParcelable(in);
		}

		@Override
		public SearchByPlainkeyQueryParcelable[] newArray(int size) {
			return new SearchByPlainkeyQueryParcelable[size];
		}
	};
}
