package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.session.parcelable.FragmentFinderParcelable;
import de.velnerex.crm.module.view.DependentContextListViewItem;

/**
 * A search stored on the server: its id (the plain key it is run by), the entity it finds and its
 * display name. Saved searches need the server, so they are not available offline.
 */
public class SearchParcelable extends FragmentFinderParcelable implements DependentContextListViewItem {

	public String id;
	public String entity;
	public String displayName;

	public SearchParcelable() {
	}

	/**
	 * super(in) reads the fragment tag first, as super.writeToParcel writes it first.
	 */
	protected SearchParcelable(Parcel in) {
		super(in);
		id = in.readString();
		entity = in.readString();
		displayName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(id);
		dest.writeString(entity);
		dest.writeString(displayName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@JsonIgnore
	@Override
	public String getEntityName() {
		return entity;
	}

	@JsonIgnore
	@Override
	public String getDisplay() {
		return displayName;
	}

	@JsonIgnore
	@Override
	public String getDisplayAppendix() {
		return "";
	}

	@JsonIgnore
	@Override
	public boolean isAvailableOffline() {
		return false;
	}

	public static final Parcelable.Creator<SearchParcelable> CREATOR = new Parcelable.Creator<SearchParcelable>() {
		@Override
		public SearchParcelable createFromParcel(Parcel in) {
			return new SearchParcelable(in);
		}

		@Override
		public SearchParcelable[] newArray(int size) {
			return new SearchParcelable[size];
		}
	};
}
