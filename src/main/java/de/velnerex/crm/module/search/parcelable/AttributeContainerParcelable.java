/*
 * Holds one record's key, entity name, display name, status, flags and attribute values, and
 * carries them across Android parcels. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, and the values map is preceded by a presence byte. There are two ways
 * to copy: the copy constructor gives each attribute value its own clone, while clone() builds an
 * instance of the runtime class by reflection and shares the map's value objects. List views use
 * the DependentContextListViewItem methods, which derive the display text and offline availability
 * from these fields.
 */
package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.parcelable.StatusParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.module.view.DependentContextListViewItem;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.MapParcelable;

import java.util.HashMap;
import java.util.Map;

public class AttributeContainerParcelable extends AbstractParcelable implements DependentContextListViewItem {

	public String pk;
	public String rightPk;
	public String entity;
	public String displayName;
	public String updateDate;
	public StatusParcelable status;
	public boolean writable;
	public boolean favorite;
    @JsonIgnore
    public boolean isOfflineAvailable;
	public boolean observed;
	/**
	 * Any single entry may hold a null value. The whole map is null after reading a parcel whose
	 * presence byte was 0.
	 */
	public Map<String, AbstractAttributeValueParcelable> values = new HashMap<String, AbstractAttributeValueParcelable>();
    public String luceneDescription;
    public String identifyingDisplayName;

    public AttributeContainerParcelable() {}

    protected AttributeContainerParcelable(Parcel in) {
        pk = in.readString();
        rightPk = in.readString();
        entity = in.readString();
        displayName = in.readString();
        updateDate = in.readString();
        status = in.readParcelable(AttributeContainerParcelable.class.getClassLoader());
        writable = (in.readByte() == 1);
        favorite = (in.readByte() == 1);
        isOfflineAvailable = (in.readByte() == 1);
        observed = (in.readByte() == 1);
        // A presence byte of 1 means a MapParcelable follows, and its data map becomes values. A
        // byte of 0 leaves values null, which matches the null case in writeToParcel.
        values = (in.readByte() == 1) ? ((MapParcelable<String, AbstractAttributeValueParcelable>) in.readParcelable(AttributeContainerParcelable.class.getClassLoader())).getDataMap() : null;
        luceneDescription = in.readString();
        identifyingDisplayName = in.readString();
    }

    /**
     * Copies the fields assigned below but leaves displayName null. Each attribute value gets its
     * own clone(), so edits to the copy's values do not reach the source, while status stays
     * shared. clone.values must not be null.
     */
    public AttributeContainerParcelable(AttributeContainerParcelable clone) {
        pk = clone.pk;
        rightPk = clone.rightPk;
        entity = clone.entity;
        displayName = null;
        updateDate = clone.updateDate;
        writable = clone.writable;
        favorite = clone.favorite;
        observed = clone.observed;
        luceneDescription = clone.luceneDescription;

        for (Map.Entry<String, AbstractAttributeValueParcelable> entry : clone.values.entrySet()) {
            values.put(entry.getKey(), (entry.getValue() != null) ? entry.getValue().clone() : null);
        }

        status = clone.status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pk);
        dest.writeString(rightPk);
        dest.writeString(entity);
        dest.writeString(displayName);
        dest.writeString(updateDate);
        dest.writeParcelable(status, flags);
        dest.writeByte((byte) (writable ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeByte((byte) (isOfflineAvailable ? 1 : 0));
        dest.writeByte((byte) (observed ? 1 : 0));
        dest.writeByte((byte) (values != null ? 1 : 0));
        if (values != null) {
            dest.writeParcelable(new MapParcelable<String, AbstractAttributeValueParcelable>(values), flags);
        }
        dest.writeString(luceneDescription);
        dest.writeString(identifyingDisplayName);
    }

    @Override
    public String getEntityName() {
	    return entity;
    }

    @JsonIgnore
    @Override
    public String getDisplay() {
        // Returns the entity name instead whenever Utilities.isEmpty reports displayName empty, so
        // the text shown is never just a blank display name with an entity present.
        return !Utilities.isEmpty(displayName) ? displayName : entity;
    }

    @Override
    public String getDisplayAppendix() {
        return "";
    }

    @Override
    public boolean isAvailableOffline() {
        return isOfflineAvailable || favorite;
    }

    @Override
    public AttributeContainerParcelable clone() {
        AttributeContainerParcelable container = null;
        try {
            // Instantiating getClass() gives a subclass an instance of its own type through its
            // public no-arg constructor. If that fails, the error is logged and null is returned.
            // status is cloned, but the new values map shares its entry objects with this one.
            container = (AttributeContainerParcelable) getClass().newInstance();
            container.pk = pk;
            container.rightPk = rightPk;
            container.entity = entity;
            container.displayName = displayName;
            container.updateDate = updateDate;
            container.isOfflineAvailable = isOfflineAvailable;
            container.writable = writable;
            container.favorite = favorite;
            container.observed = observed;
            container.luceneDescription = luceneDescription;
            container.identifyingDisplayName = identifyingDisplayName;
            container.status = status != null ? status.clone() : null;
            container.values = new HashMap<String, AbstractAttributeValueParcelable>(values);
        }
        catch (InstantiationException | IllegalAccessException e) {
            Log.e(getClass().getName(), "Error while trying to clone attribute container [" + this +"]", e);
        }

        return container;
    }

    public static final Parcelable.Creator<AttributeContainerParcelable> CREATOR = new Parcelable.Creator<AttributeContainerParcelable>() {
        public AttributeContainerParcelable createFromParcel(Parcel in) {
            return new AttributeContainerParcelable(in);
        }

        public AttributeContainerParcelable[] newArray(int size) {
            return new AttributeContainerParcelable[size];
        }
    };

    @Override
	public int describeContents() {
		return 0;
	}

}
