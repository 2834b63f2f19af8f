/*
 * Abstract base for workspace configurations: Jackson picks the concrete subclass from the
 * existing _type property, and the parcel code writes and reads only that _type string.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

@JsonSubTypes({ @JsonSubTypes.Type(value = GroupwareLockConfigParcelable.class, name = "GROUPWARE_LOCK") })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true)
public abstract class WorkSpaceConfigParcelable extends AbstractParcelable {

	// Jackson also fills this field because the type id is visible, so "GROUPWARE_LOCK" yields a
	// GroupwareLockConfigParcelable with _type set.
	public String _type;

	public void readFromParcel(Parcel parcel) {
		this._type = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_type);
	}
}
