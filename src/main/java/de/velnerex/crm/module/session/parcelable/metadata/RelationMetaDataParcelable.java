package de.velnerex.crm.module.session.parcelable.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.search.parcelable.CountResultParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.module.view.DependentContextListViewItem;

/**
 * A relation shown in the subview of a record: its technical name, display name, the entity of
 * the dependent records it leads to, and the master and slave entities of the relation. The count
 * of dependent records is filled in on the client once it is loaded.
 */
public class RelationMetaDataParcelable extends AbstractParcelable implements DependentContextListViewItem {

	public String name;
	public String displayName;
	public String entity;
	public String master;
	public String slave;

	@JsonIgnore
	public CountResultParcelable depCountParcelable;

	public RelationMetaDataParcelable() {
	}

	protected RelationMetaDataParcelable(Parcel in) {
		name = in.readString();
		displayName = in.readString();
		entity = in.readString();
		master = in.readString();
		slave = in.readString();
		depCountParcelable = in.readParcelable(RelationMetaDataParcelable.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(displayName);
		dest.writeString(entity);
		dest.writeString(master);
		dest.writeString(slave);
		dest.writeParcelable(depCountParcelable, flags);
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

	/**
	 * The number of dependent records once it is known, else empty.
	 */
	@JsonIgnore
	@Override
	public String getDisplayAppendix() {
		return depCountParcelable != null ? String.valueOf(depCountParcelable.count) : "";
	}

	@JsonIgnore
	@Override
	public boolean isAvailableOffline() {
		return true;
	}

	public static final Parcelable.Creator<RelationMetaDataParcelable> CREATOR = new Parcelable.Creator<RelationMetaDataParcelable>() {
		@Override
		public RelationMetaDataParcelable createFromParcel(Parcel in) {
			return new RelationMetaDataParcelable(in);
		}

		@Override
		public RelationMetaDataParcelable[] newArray(int size) {
			return new RelationMetaDataParcelable[size];
		}
	};
}
