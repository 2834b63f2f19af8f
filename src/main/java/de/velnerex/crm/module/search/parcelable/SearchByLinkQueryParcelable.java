package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Query of type "LINK" that runs the search a CRM search link names. It is a plainkey query
 * without a plainkey, so a costly search can be resent with ignoreUseCost like the others.
 */
public class SearchByLinkQueryParcelable extends SearchByPlainkeyQueryParcelable {
	public String link;

	public SearchByLinkQueryParcelable() {
		super();
	}

	public SearchByLinkQueryParcelable(String link) {
		super();
		this._type = "LINK";
		this.link = link;
	}

	protected SearchByLinkQueryParcelable(Parcel in) {
		super(in);
		link = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(link);
	}

	public static final Parcelable.Creator<SearchByLinkQueryParcelable> CREATOR = new Parcelable.Creator<SearchByLinkQueryParcelable>() {
		@Override
		public SearchByLinkQueryParcelable createFromParcel(Parcel in) {
			return new SearchByLinkQueryParcelable(in);
		}

		@Override
		public SearchByLinkQueryParcelable[] newArray(int size) {
			return new SearchByLinkQueryParcelable[size];
		}
	};
}
