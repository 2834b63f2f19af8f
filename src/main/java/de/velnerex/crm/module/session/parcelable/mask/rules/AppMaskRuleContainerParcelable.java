/*
 * Combines child rules of any kind into one node of the mask rule tree, as either an AND list or
 * an OR list, and validates the children recursively with the same arguments. Each list crosses a
 * Parcel as a presence byte followed by the list, and the lists are read back in the same order.
 */
package de.velnerex.crm.module.session.parcelable.mask.rules;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskRulesParcelable.AppPropertyType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppMaskRuleContainerParcelable extends AbstractAppMaskRuleParcelable implements Parcelable {

	public List<AbstractAppMaskRuleParcelable> and;

	public List<AbstractAppMaskRuleParcelable> or;

	public AppMaskRuleContainerParcelable() {
	}

	protected AppMaskRuleContainerParcelable(Parcel in) {
		// The flag byte keeps null and empty lists apart, because a null list is not written at
		// all.
		and = in.readByte() == 1 ? new ArrayList<AbstractAppMaskRuleParcelable>() : null;

		if (and != null) {
			in.readList(and, AppMaskRuleContainerParcelable.class.getClassLoader());
		}

		or = in.readByte() == 1 ? new ArrayList<AbstractAppMaskRuleParcelable>() : null;

		if (or != null) {
			in.readList(or, AppMaskRuleContainerParcelable.class.getClassLoader());
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte)(and != null ? 1 : 0));
		if (and != null) {
			dest.writeList(and);
		}

		dest.writeByte((byte)(or != null ? 1 : 0));
		if (or != null) {
			dest.writeList(or);
		}
	}

	@Override
	public boolean validate(Context context, AttributeContainerParcelable attributes, AppPropertyType appPropertyType,
			Map<String, Boolean> conditionResult, String messagePrefix, String messageSuffix) {
		// When and is set it decides alone and or is never looked at; an empty and list passes.
		// Evaluation stops at the first failing child, so later children neither run nor set error
		// messages.
		if (and != null) {
			for (AbstractAppMaskRuleParcelable rule : and) {
				if (!rule.validate(context, attributes, appPropertyType, conditionResult, messagePrefix, messageSuffix)) {
					return false;
				}
			}

			return true;
		}

		// Returns true at the first passing child; a null or empty or list, or both lists null,
		// gives false.
		if (or != null) {
			for (AbstractAppMaskRuleParcelable rule : or) {
				if (rule.validate(context, attributes, appPropertyType, conditionResult, messagePrefix, messageSuffix)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AppMaskRuleContainerParcelable> CREATOR = new Creator<AppMaskRuleContainerParcelable>() {
		@Override
		public AppMaskRuleContainerParcelable createFromParcel(Parcel in) {
			return new AppMaskRuleContainerParcelable(in);
		}

		@Override
		public AppMaskRuleContainerParcelable[] newArray(int size) {
			return new AppMaskRuleContainerParcelable[size];
		}
	};
}
