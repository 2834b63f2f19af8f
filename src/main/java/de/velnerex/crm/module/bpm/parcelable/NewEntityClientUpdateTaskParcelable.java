/*
 * Holds the NEW_ENTITY client update, which Jackson selects by the "_type" value from its abstract
 * parent, and carries it between Android components through a Parcel. The Parcel constructor reads
 * entity, relation, masterPk and container in exactly the order writeToParcel writes them. A field
 * added to one side must be added at the same place on the other, or every later value is read
 * into the wrong field.
 */
package de.velnerex.crm.module.bpm.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

/**
 * Opens a new entry of an entity, prefilled from container. With a relation and a master pk the
 * entry would be a dependent one of that master.
 */
public class NewEntityClientUpdateTaskParcelable extends AbstractClientUpdateTaskParcelable {

	public String entity;
	public String relation;
	public String masterPk;
	public AttributeContainerParcelable container;

	public NewEntityClientUpdateTaskParcelable(){

	}

	public NewEntityClientUpdateTaskParcelable(Parcel in){
		entity = in.readString();
		relation = in.readString();
		masterPk = in.readString();
		// The container is read with this class's loader, so its class must be reachable from it;
		// a null container written on the other side comes back as null.
		container = in.readParcelable(NewEntityClientUpdateTaskParcelable.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(entity);
		dest.writeString(relation);
		dest.writeString(masterPk);
		dest.writeParcelable(container, flags);
	}

	public static final Parcelable.Creator<NewEntityClientUpdateTaskParcelable> CREATOR = new Parcelable.Creator<NewEntityClientUpdateTaskParcelable>() {

		@Override
		public NewEntityClientUpdateTaskParcelable[] newArray(int size) {
			return new NewEntityClientUpdateTaskParcelable[size];
		}

		@Override
		public NewEntityClientUpdateTaskParcelable createFromParcel(Parcel source) {
			return new NewEntityClientUpdateTaskParcelable(source);
		}
	};
}
