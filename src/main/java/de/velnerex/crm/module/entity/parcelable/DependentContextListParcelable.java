package de.velnerex.crm.module.entity.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.session.parcelable.AbstractParcelable;

/**
 * Context of a list opened beside a level: the class name of the list fragment to show, the tag of
 * the fragment that opened it (its list content is kept under "callerTag_fragmentName") and the
 * list's title.
 */
public class DependentContextListParcelable extends AbstractParcelable {

	public String contextTitle;
	public String contextFragmentName;
	public String contextCallerFragmentTag;

	public DependentContextListParcelable() {
	}

	protected DependentContextListParcelable(Parcel in) {
		contextTitle = in.readString();
		contextFragmentName = in.readString();
		contextCallerFragmentTag = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(contextTitle);
		dest.writeString(contextFragmentName);
		dest.writeString(contextCallerFragmentTag);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DependentContextListParcelable> CREATOR = new Parcelable.Creator<DependentContextListParcelable>() {
		@Override
		public DependentContextListParcelable createFromParcel(Parcel in) {
			return new DependentContextListParcelable(in);
		}

		@Override
		public DependentContextListParcelable[] newArray(int size) {
			return new DependentContextListParcelable[size];
		}
	};
}
