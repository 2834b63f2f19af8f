/*
 * Carries two name-keyed maps of AppMaskParcelable, masks and quickMasks, through an Android
 * Parcel. Each map is written as a presence byte and then, when present, as the map wrapped in a
 * MapParcelable. The private constructor reads them back in that same order, so a null map stays
 * null on the other side.
 */
package de.velnerex.crm.module.session.parcelable.mask;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.util.parcelable.MapParcelable;

import java.util.Map;

public class MasksParcelable implements Parcelable {

	public Map<String, AppMaskParcelable> masks;

	public Map<String, AppMaskParcelable> quickMasks;

	public MasksParcelable() {
	}

	private MasksParcelable(Parcel in) {
		// The read order must match writeToParcel: masks first, then quickMasks, each guarded by
		// its own flag byte.
		masks = in.readByte() == 1 ? ((MapParcelable)in.readParcelable(MasksParcelable.class.getClassLoader())).getDataMap() : null;
		quickMasks = in.readByte() == 1 ? ((MapParcelable)in.readParcelable(MasksParcelable.class.getClassLoader())).getDataMap() : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte)(masks != null ? 1 : 0));
		if (masks != null) {
			dest.writeParcelable(new MapParcelable<String, AppMaskParcelable>(masks), flags);
		}
		dest.writeByte((byte) (quickMasks == null ? 0 : 1));
		if (quickMasks != null) {
			dest.writeParcelable(new MapParcelable<String, AppMaskParcelable>(quickMasks), flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MasksParcelable> CREATOR = new Parcelable.Creator<MasksParcelable>() {
		public MasksParcelable createFromParcel(Parcel in) {
			return new MasksParcelable(in);
		}

		public MasksParcelable[] newArray(int size) {
			return new MasksParcelable[size];
		}
	};

}
