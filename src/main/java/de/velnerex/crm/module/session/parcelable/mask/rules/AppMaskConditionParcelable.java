/*
 * Makes a named condition usable as a node in the mask rule tree. Its result is not computed here;
 * validate looks it up by name in the conditionResult map that is handed down with every validate
 * call. Only the name crosses the Parcel, so conditionResult must be filled before any rule
 * containing this node is validated.
 */
package de.velnerex.crm.module.session.parcelable.mask.rules;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskRulesParcelable.AppPropertyType;

import java.util.Map;

public class AppMaskConditionParcelable extends AbstractAppMaskRuleParcelable implements Parcelable {

	public String name;

	public AppMaskConditionParcelable() {
	}

	protected AppMaskConditionParcelable(Parcel in) {
		name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
	}

	@Override
	public boolean validate(Context context, AttributeContainerParcelable attributes, AppPropertyType appPropertyType,
			Map<String, Boolean> conditionResult, String messagePrefix, String messageSuffix) {
		// A name absent from the map, or mapped to null, yields false, so an unknown condition
		// never passes.
		Boolean result = conditionResult.get(name);

		return result != null ? result : false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AppMaskConditionParcelable> CREATOR = new Creator<AppMaskConditionParcelable>() {
		@Override
		public AppMaskConditionParcelable createFromParcel(Parcel in) {
			return new AppMaskConditionParcelable(in);
		}

		@Override
		public AppMaskConditionParcelable[] newArray(int size) {
			return new AppMaskConditionParcelable[size];
		}
	};
}
