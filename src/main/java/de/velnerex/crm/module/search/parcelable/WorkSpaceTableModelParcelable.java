package de.velnerex.crm.module.search.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.core.cache.PropertyCacheContainerParcelable;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.session.parcelable.AbstractParcelable;
import de.velnerex.crm.util.parcelable.MapParcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * What a list or detail level shows: the entity, title and icon, the selected index, the
 * resolver of its workspace, an optional dependent context and the per-entry property caches
 * (read-only, required, visible, validate) of the mask.
 */
public class WorkSpaceTableModelParcelable extends AbstractParcelable {

	public String entity;
	public String drawableId;
	public String displayName;
	public String fragmentTag;
	public int selectedIndex;
	public boolean isAutoOpen;
	public DependentContextListParcelable context;
	public WorkSpaceResolverParcelable mContextWorkSpaceResolver;

	// property caches per entry pk
	@JsonIgnore
	public Map<String, PropertyCacheContainerParcelable> mPropertyCaches = new HashMap<>();

	public WorkSpaceTableModelParcelable() {
	}

	/**
	 * Field order must match writeToParcel exactly.
	 */
	@SuppressWarnings("unchecked")
	protected WorkSpaceTableModelParcelable(Parcel in) {
		entity = in.readString();
		drawableId = in.readString();
		displayName = in.readString();
		fragmentTag = in.readString();
		selectedIndex = in.readInt();
		isAutoOpen = in.readByte() == 1;
		context = in.readParcelable(WorkSpaceTableModelParcelable.class.getClassLoader());
		mContextWorkSpaceResolver = in.readParcelable(WorkSpaceTableModelParcelable.class.getClassLoader());
		mPropertyCaches = ((MapParcelable<String, PropertyCacheContainerParcelable>) in.readParcelable(WorkSpaceTableModelParcelable.class.getClassLoader())).getDataMap();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(entity);
		dest.writeString(drawableId);
		dest.writeString(displayName);
		dest.writeString(fragmentTag);
		dest.writeInt(selectedIndex);
		dest.writeByte((byte) (isAutoOpen ? 1 : 0));
		dest.writeParcelable(context, flags);
		dest.writeParcelable(mContextWorkSpaceResolver, flags);
		dest.writeParcelable(new MapParcelable<>(mPropertyCaches), flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The property caches of the resolver's current entry, created on first use. Without a
	 * current entry (or pk) the caches under the key "" are used.
	 */
	@JsonIgnore
	public PropertyCacheContainerParcelable getPropertyCacheContainer() {
		String key = mContextWorkSpaceResolver != null && mContextWorkSpaceResolver.mCurrentEntry != null
				&& mContextWorkSpaceResolver.mCurrentEntry.pk != null ? mContextWorkSpaceResolver.mCurrentEntry.pk : "";
		PropertyCacheContainerParcelable container = mPropertyCaches.get(key);
		if (container == null) {
			container = new PropertyCacheContainerParcelable();
			mPropertyCaches.put(key, container);
		}
		return container;
	}

	public static final Parcelable.Creator<WorkSpaceTableModelParcelable> CREATOR = new Parcelable.Creator<WorkSpaceTableModelParcelable>() {
		@Override
		public WorkSpaceTableModelParcelable createFromParcel(Parcel in) {
			return new WorkSpaceTableModelParcelable(in);
		}

		@Override
		public WorkSpaceTableModelParcelable[] newArray(int size) {
			return new WorkSpaceTableModelParcelable[size];
		}
	};
}
