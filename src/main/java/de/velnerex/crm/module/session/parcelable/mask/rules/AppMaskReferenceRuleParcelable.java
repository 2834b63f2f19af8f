/*
 * Compares two fields of the same attribute container with each other, or one lookup field with
 * the employee of the current session, as one node in the mask rule tree. validate looks up both
 * keys in attributes.values and picks a typed check on RuleLogicController by the runtime types of
 * the two values. It then flips the outcome when not is set, and in VALIDATE mode records
 * errorMessage on failure. Rule state arrives either through Jackson or through a Parcel, and the
 * Parcel's write and read orders must stay in step.
 */
package de.velnerex.crm.module.session.parcelable.mask.rules;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueBigDecimalParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueBooleanParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDoubleParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueIntegerParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLongParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueTimeStampParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskRulesParcelable.AppPropertyType;

import java.util.Map;

public class AppMaskReferenceRuleParcelable extends AbstractAppMaskRuleParcelable implements Parcelable {

	public String id;

	public Operator operator;

	public String referenceField;

	public String valueToCompare;

	public boolean not;

	public String errorMessage;

	public AppMaskReferenceRuleParcelable() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; Operator.valueOf needs the name
	 * written there.
	 */
	private AppMaskReferenceRuleParcelable(Parcel in) {
		id = in.readString();
		valueToCompare = in.readString();
		operator = Operator.valueOf(in.readString());
		referenceField = in.readString();
		errorMessage = in.readString();
		not = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(valueToCompare);
		// operator is written by name, so it must be set before parceling.
		dest.writeString(operator.name());
		dest.writeString(referenceField);
		dest.writeString(errorMessage);
		dest.writeByte((byte)(not ? 1 : 0));
	}

	@Override
	public boolean validate(Context context, AttributeContainerParcelable attributes, AppPropertyType appPropertyType,
			Map<String, Boolean> conditionResult, String messagePrefix, String messageSuffix) {
		boolean check = false;
		// The controller carries the class name, referenceField and operator for the typed checks
		// and for setErrorMessage.
		RuleLogicController controller = new RuleLogicController(getClass().getName(), referenceField, operator);

		// One side refers to the logged-in employee, the other side is the lookup field to compare with
		if (valueToCompare.equals("${session.user}") || referenceField.equals("${session.user}")) {
			// The attribute is read from whichever key is not the placeholder; when it is not a
			// lookup value, check stays false and only the not flag can turn the result true.
			AbstractAttributeValueParcelable attribute = valueToCompare.equals("${session.user}") ? 
					attributes.values.get(referenceField) : attributes.values.get(valueToCompare);
			
			if(attribute instanceof AttributeValueLookupVOParcelable) {
				check = checkCurrentUser(context, (AttributeValueLookupVOParcelable)attribute);
			}
		} else {
			AbstractAttributeValueParcelable compareAttribute = attributes.values.get(valueToCompare);
			AbstractAttributeValueParcelable referenceAttribute = attributes.values.get(referenceField);

			// For any operator but EMPTY, a missing side or a null value makes the rule pass at
			// once, skipping the not flag and the error message.
			if (operator != Operator.EMPTY && (compareAttribute == null || compareAttribute.value == null || referenceAttribute == null || referenceAttribute.value == null)) {
				return true;
			}

			if (operator == Operator.EMPTY) {
				// EMPTY tests only the compare attribute and returns directly: with not false the
				// result is true when checkEmpty is false, with not true it is true when
				// checkEmpty is true; no error message is set on this path.
				return not == controller.checkEmpty(compareAttribute);
			} else if (compareAttribute instanceof AttributeValueBooleanParcelable && referenceAttribute instanceof AttributeValueBooleanParcelable) {
				// A check runs only when both values have the same attribute type; mixed or
				// unlisted types leave check false.
				check = controller.checkBooleanValue((AttributeValueBooleanParcelable) compareAttribute, ((AttributeValueBooleanParcelable) referenceAttribute).value);
			} else if (compareAttribute instanceof AttributeValueLookupVOParcelable && referenceAttribute instanceof AttributeValueLookupVOParcelable) {
				// The compare lookup is matched against pk, key and description of the reference
				// lookup value.
				String pk = ((LookupVOParcelable) ((AttributeValueLookupVOParcelable) referenceAttribute).value).pk;
				String key = ((LookupVOParcelable) ((AttributeValueLookupVOParcelable) referenceAttribute).value).key;
				String desc = ((LookupVOParcelable) ((AttributeValueLookupVOParcelable) referenceAttribute).value).description;
				check = controller.checkLookupValue((AttributeValueLookupVOParcelable) compareAttribute, pk, key, desc);
			} else if (compareAttribute instanceof AttributeValueTimeStampParcelable && referenceAttribute instanceof AttributeValueTimeStampParcelable) {
				check = controller.checkDateValue(((AttributeValueTimeStampParcelable) compareAttribute).value, ((AttributeValueTimeStampParcelable) referenceAttribute).value);
			} else if (compareAttribute instanceof AttributeValueIntegerParcelable && referenceAttribute instanceof AttributeValueIntegerParcelable) {
				check = controller.checkIntegerValue((AttributeValueIntegerParcelable) compareAttribute, ((AttributeValueIntegerParcelable) referenceAttribute).value);
			} else if (compareAttribute instanceof AttributeValueLongParcelable && referenceAttribute instanceof AttributeValueLongParcelable) {
				check = controller.checkLongValue((AttributeValueLongParcelable) compareAttribute, ((AttributeValueLongParcelable) referenceAttribute).value);
			} else if (compareAttribute instanceof AttributeValueDoubleParcelable && referenceAttribute instanceof AttributeValueDoubleParcelable) {
				check = controller.checkDoubleValue((AttributeValueDoubleParcelable) compareAttribute, ((AttributeValueDoubleParcelable) referenceAttribute).value);
			} else if (compareAttribute instanceof AttributeValueBigDecimalParcelable && referenceAttribute instanceof AttributeValueBigDecimalParcelable) {
				check = controller.checkDecimalValue((AttributeValueBigDecimalParcelable) compareAttribute, ((AttributeValueBigDecimalParcelable) referenceAttribute).value);
			} else if (compareAttribute instanceof AttributeValueStringParcelable && referenceAttribute instanceof AttributeValueStringParcelable) {
				check = controller.checkStringValue((AttributeValueStringParcelable) compareAttribute, ((AttributeValueStringParcelable) referenceAttribute).value);
			}
		}

		// Equivalent to check XOR not: check true with not true gives false, check false with not
		// true gives true.
		check = not == check ? false : true;

		// Unlike AppMaskRuleParcelable, the result is not inverted for VALIDATE; a false result
		// there only adds the error message.
		if (appPropertyType == AppPropertyType.VALIDATE && !check) {
			controller.setErrorMessage(messagePrefix, errorMessage, messageSuffix);
		}

		return check;
	}

	/**
	 * Check for the current employee.
	 * 
	 * @param context
	 *            The context
	 * @param employeeValue
	 *            The employee lookup value from the loaded entity
	 * @return true, if the operator is EQUAL and the employee pk matches the pk of the current session employee, false in any other case.
	 */
	private boolean checkCurrentUser(Context context, AttributeValueLookupVOParcelable employeeValue) {
		// The employee pk of the loaded entity; the lookup value is cast to LookupVOParcelable
		// without a type test.
		final String employee = ((LookupVOParcelable)employeeValue.value).pk;

		SessionParamsParcelable sessionParams = RestUtilities.getSessionParams(context);

		// Without session params, the current employee falls back to an empty string.
		final String currentEmployee = sessionParams != null ? sessionParams.employeePk : "";

		// Only EQUAL is supported; every other operator logs an error and returns false, which the
		// not flag in validate can still flip to true.
		switch (operator) {
		case EQUAL:
			return employee.equals(currentEmployee);
		default:
			Log.e(getClass().getName(), "Error in rule for field session.user: Operator [" + operator + "] is not supported for current employee check!");
			return false;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AppMaskReferenceRuleParcelable> CREATOR = new Creator<AppMaskReferenceRuleParcelable>() {
		@Override
		public AppMaskReferenceRuleParcelable createFromParcel(Parcel in) {
			return new AppMaskReferenceRuleParcelable(in);
		}

		@Override
		public AppMaskReferenceRuleParcelable[] newArray(int size) {
			return new AppMaskReferenceRuleParcelable[size];
		}
	};
}
