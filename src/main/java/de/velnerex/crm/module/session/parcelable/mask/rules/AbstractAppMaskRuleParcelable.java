package de.velnerex.crm.module.session.parcelable.mask.rules;

import android.content.Context;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskRulesParcelable.AppPropertyType;

import java.util.Map;

/**
 * Jackson binds fields directly and ignores getters and setters. The "_type" property picks the
 * subclass, e.g. {"_type":"container", ...} becomes AppMaskRuleContainerParcelable. A new rule
 * subclass must be listed in JsonSubTypes, or JSON carrying its type name cannot be read. Each
 * subclass also writes its own Parcel layout.
 */
@JsonAutoDetect(creatorVisibility = Visibility.ANY, fieldVisibility=Visibility.ANY, 
	getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE)
@JsonTypeInfo(use=Id.NAME, include=As.PROPERTY, property="_type")
@JsonSubTypes({
		@Type(value = AppMaskRuleParcelable.class, name = "rule"), @Type(value = AppMaskConditionParcelable.class, name = "condition"),
		@Type(value = AppMaskRuleContainerParcelable.class, name = "container"),
		@Type(value = AppMaskReferenceRuleParcelable.class, name = "referenceRule")
})
public abstract class AbstractAppMaskRuleParcelable implements Parcelable {

	/**
	 * validate each rule, condition or rule container and returns true or false
	 * 
	 * @param context
	 *            The context
	 * @param attributes
	 *            The attribute container
	 * @param appPropertyType
	 *            The appPropertyType
	 * @param conditionResult
	 *            The condition result map
	 * @param messagePrefix
	 *            The prefix for the error message
	 * @param messageSuffix
	 *            The suffix for the error message
	 * @return The validation result
	 */
	public abstract boolean validate(Context context, AttributeContainerParcelable attributes, AppPropertyType appPropertyType,
			Map<String, Boolean> conditionResult, String messagePrefix, String messageSuffix);

}
