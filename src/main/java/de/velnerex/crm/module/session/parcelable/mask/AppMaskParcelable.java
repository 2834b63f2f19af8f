/*
 * Root of a mask description: tabs holding groups, columns and fields, plus a rules object.
 * Besides parcelling the tabs and then the rules, it walks this tree to list the attribute names
 * the mask shows and the field names its rules refer to, both excluded from Jackson mapping.
 * getRuleFields gathers names through the private getFieldNames helper into one insertion-ordered
 * set, so each name appears once in its result.
 */
package de.velnerex.crm.module.session.parcelable.mask;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.velnerex.crm.module.session.parcelable.mask.rules.AbstractAppMaskRuleParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskReferenceRuleParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskRuleContainerParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskRuleParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskRulesParcelable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppMaskParcelable implements Parcelable {

	public ArrayList<AppMaskTabParcelable> tabs;
	public AppMaskRulesParcelable rules;

	public AppMaskParcelable(){}

	private AppMaskParcelable(Parcel in) {
		tabs = new ArrayList<>();
		in.readList(tabs, AppMaskParcelable.class.getClassLoader());
		// Read after the tab list to match writeToParcel; a null rules object comes back as null.
		rules = in.readParcelable(AppMaskParcelable.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(tabs);
		dest.writeParcelable(rules, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@JsonIgnore
	public List<String> getAttributeNames(boolean pIncludeInfoboards) {
		List<String> attrNames = new LinkedList<>();

		for (AppMaskTabParcelable tabData : tabs) {
			for (AppMaskGroupParcelable groupData : tabData.groups) {
				for (AppMaskColumnParcelable columnData : groupData.columns) {
					for (AppMaskFieldParcelable fieldData : columnData.fields) {
						if (fieldData._type.equals("Field")) {
							attrNames.add(fieldData.attributeName);
						} else if (fieldData._type.equals("Location")) {
							attrNames.add(fieldData.latField);
							attrNames.add(fieldData.lngField);
							if (fieldData.hgtField != null) {
								attrNames.add(fieldData.hgtField);
							}
						} else if (fieldData._type.equals("Infoboard") && pIncludeInfoboards) {
							attrNames.add(fieldData.attributeName);
						}
					}
				}
			}
		}
		return attrNames;
	}

	@JsonIgnore
	public List<String> getRuleFields() {
		Set<String> ruleFields = new LinkedHashSet<>();

		if (rules != null) {

			if (rules.globalConditions != null) {
				for (AppMaskRuleContainerParcelable globalRuleContainer : rules.globalConditions.values()) {
					// The or list is scanned before the and list, which fixes their order in the
					// result.
					getFieldNames(globalRuleContainer.or, ruleFields);
					getFieldNames(globalRuleContainer.and, ruleFields);
				}
			}

			if (rules.fieldRules != null) {
				for (Map<String, AppMaskRuleContainerParcelable> fieldRule : rules.fieldRules.values()) {
					for (Map.Entry<String, AppMaskRuleContainerParcelable> fieldRuleContainer : fieldRule.entrySet()) {
						// For field rules the inner map key counts as a field name too and is
						// added before the names that its or and and lists refer to.
						ruleFields.add(fieldRuleContainer.getKey());
						getFieldNames(fieldRuleContainer.getValue().or, ruleFields);
						getFieldNames(fieldRuleContainer.getValue().and, ruleFields);
					}
				}
			}

			if (rules.columnRules != null) {
				for (AppMaskRuleContainerParcelable columnRule : rules.columnRules.values()){
					getFieldNames(columnRule.or, ruleFields);
					getFieldNames(columnRule.and, ruleFields);
				}
			}
		}
		// Copied into a list so callers get a List in the set's first-seen order.
		return new ArrayList<>(ruleFields);
	}

	@JsonIgnore
	private void getFieldNames(List<AbstractAppMaskRuleParcelable> pRuleContainerField, Set<String> pRuleFields) {
		if (pRuleContainerField != null) {
			for (AbstractAppMaskRuleParcelable maskRuleListContainer : pRuleContainerField) {
				if (maskRuleListContainer instanceof AppMaskRuleParcelable) {
					AppMaskRuleParcelable maskRuleField = (AppMaskRuleParcelable) maskRuleListContainer;
					pRuleFields.add(maskRuleField.fieldName);
				}
				if (maskRuleListContainer instanceof AppMaskReferenceRuleParcelable) {
					AppMaskReferenceRuleParcelable referenceRuleField = (AppMaskReferenceRuleParcelable) maskRuleListContainer;
					String valueToCompare = referenceRuleField.valueToCompare;
					String referenceField = referenceRuleField.referenceField;
					// values containing a placeholder are not field names
					if (!valueToCompare.contains("${")){
						pRuleFields.add(valueToCompare);
					}
					// Checked separately from valueToCompare, so one side of a reference rule can
					// be added while the other is skipped.
					if (!referenceField.contains("${")){
						pRuleFields.add(referenceField);
					}
				}
			}
		}
	}

	public static final Creator<AppMaskParcelable> CREATOR = new Creator<AppMaskParcelable>() {
		@Override
		public AppMaskParcelable createFromParcel(Parcel in) {
			return new AppMaskParcelable(in);
		}

		@Override
		public AppMaskParcelable[] newArray(int size) {
			return new AppMaskParcelable[size];
		}
	};
}
