/*
 * Checks one field of the attribute container against a list of literal values, as a leaf in the
 * mask rule tree. validate finds the field in attributes.values, converts each entry of values to
 * the field's type and hands it to a typed check on RuleLogicController. A single match makes the
 * rule hold and the not flag flips that. VALIDATE mode then inverts the result once more, so a
 * rule that holds means a failed validation. Parcel write and read orders must stay in step.
 */
package de.velnerex.crm.module.session.parcelable.mask.rules;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueBigDecimalParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueBooleanParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDoubleParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueIntegerParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLongParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueTimeStampParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.session.parcelable.mask.rules.AppMaskRulesParcelable.AppPropertyType;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppMaskRuleParcelable extends AbstractAppMaskRuleParcelable implements Parcelable {

	public Operator operator;

	public String fieldName;

	public List<Object> values;

	public boolean not;

	public String errorMessage;

	public AppMaskRuleParcelable() {
	}

	/**
	 * Fields are read in the order writeToParcel writes them: fieldName, operator name, values,
	 * errorMessage, not flag.
	 */
	private AppMaskRuleParcelable(Parcel in) {
		fieldName = in.readString();

		String operatorName = in.readString();
		operator = Operator.valueOf(operatorName);

		values = new ArrayList<Object>();
		in.readList(values, AppMaskRuleParcelable.class.getClassLoader());

		errorMessage = in.readString();

		not = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fieldName);
		dest.writeString(operator.name());

		dest.writeList(values);

		dest.writeString(errorMessage);

		dest.writeByte((byte)(not ? 1 : 0));
	}

	@Override
	public boolean validate(Context context, AttributeContainerParcelable attributes, AppPropertyType appPropertyType,
			Map<String, Boolean> conditionResult, String messagePrefix, String messageSuffix) {
		boolean result = false;
		AbstractAttributeValueParcelable fieldValue = attributes.values.get(fieldName);

		// A missing field or null value ends the check early: true in VALIDATE mode, false
		// otherwise, with no error message.
		if(operator != Operator.EMPTY && (fieldValue == null || fieldValue.value == null)) {
			return appPropertyType == AppPropertyType.VALIDATE;
		}

		RuleLogicController controller = new RuleLogicController(getClass().getName(), fieldName, operator);

		if (operator == Operator.EMPTY) {
			// If checkEmpty returns true and not is false, result is false; VALIDATE then inverts
			// it to true, so the field passes.
			result = not == controller.checkEmpty(fieldValue);

			if (appPropertyType == AppPropertyType.VALIDATE) {
				result = !result;

				if (!result) {
					controller.setErrorMessage(messagePrefix, errorMessage, messageSuffix);
				}
			}

			return result;
		}

		boolean singleResult = false;

		// result becomes true once any value matches and stays true, because a non-matching value
		// after a match still falls through to result = true; the loop amounts to an any-match
		// over values.
		for (Object value : values) {
			if (fieldValue instanceof AttributeValueBooleanParcelable) {
				singleResult = controller.checkBooleanValue((AttributeValueBooleanParcelable) fieldValue, Boolean.parseBoolean(String.valueOf(value)));
				if (!singleResult && !result) {
					continue;
				}
			} else if (fieldValue instanceof AttributeValueLookupVOParcelable) {
				final String stringValue = String.valueOf(value);
				// The same string is passed as pk, key and description of the lookup to check
				// against.
				singleResult = controller.checkLookupValue((AttributeValueLookupVOParcelable) fieldValue, stringValue, stringValue, stringValue);
				if (!singleResult && !result) {
					continue;
				}
			} else if (fieldValue instanceof AttributeValueTimeStampParcelable) {
				Date date = ((AttributeValueTimeStampParcelable) fieldValue).value;
				// Both sides are brought to minute precision: the field date is formatted and
				// reparsed with this pattern in the default locale, so its seconds are dropped
				// before comparing.
				String pattern = "yyyy-MM-dd'T'HH:mm";
				SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());

				try {
                    singleResult = controller.checkDateValue(sdf.parse(sdf.format(date)), sdf.parse(String.valueOf(value)));
                } catch (ParseException ex) {
                    // A value that does not parse with the pattern is skipped, not counted as a
                    // mismatch.
                    Log.e(getClass().getName(), ex.toString());
                	continue;
                }

				if (!singleResult && !result) {
					continue;
				}
			} else if (fieldValue instanceof AttributeValueIntegerParcelable) {
				singleResult = controller.checkIntegerValue((AttributeValueIntegerParcelable) fieldValue, Integer.parseInt(String.valueOf(value)));

				if (!singleResult && !result) {
					continue;
				}
			} else if (fieldValue instanceof AttributeValueLongParcelable) {
				singleResult = controller.checkLongValue((AttributeValueLongParcelable) fieldValue, Long.parseLong(String.valueOf(value)));
				if (!singleResult && !result) {
					continue;
				}
			} else if (fieldValue instanceof AttributeValueDoubleParcelable) {
				singleResult = controller.checkDoubleValue((AttributeValueDoubleParcelable) fieldValue, Double.parseDouble(String.valueOf(value)));
				if (!singleResult && !result) {
					continue;
				}
			} else if (fieldValue instanceof AttributeValueBigDecimalParcelable) {
				BigDecimal bigValue;
				// Parsing follows the default locale's number format; an unparsable value is
				// skipped.
				NumberFormat parser = new DecimalFormat();
				((DecimalFormat) parser).setParseBigDecimal(true);
				try {
					bigValue = (BigDecimal) parser.parse(String.valueOf(value));
				} catch (ParseException e) {
					e.printStackTrace();
					continue;
				}

				singleResult = controller.checkDecimalValue((AttributeValueBigDecimalParcelable) fieldValue, bigValue);
				if (!singleResult && !result) {
					continue;
				}
			} else if (fieldValue instanceof AttributeValueStringParcelable) {
				singleResult = controller.checkStringValue((AttributeValueStringParcelable) fieldValue, String.valueOf(value));
				if (!singleResult && !result) {
					continue;
				}
			} else {
				// Field types without a typed check are skipped, so such a rule never matches.
				continue;
			}

			result = true;
		}

		// XOR with not: no match and not true gives true.
		result = not == result ? false : true;

		// Example: VALIDATE, not false, values ["A"] and a string field for which checkStringValue
		// matches "A" give result true, which is inverted to false, and the error message is set.
		if (appPropertyType == AppPropertyType.VALIDATE) {
			result = !result;

			if (!result) {
				controller.setErrorMessage(messagePrefix, errorMessage, messageSuffix);
			}
		}

		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AppMaskRuleParcelable> CREATOR = new Creator<AppMaskRuleParcelable>() {
		@Override
		public AppMaskRuleParcelable createFromParcel(Parcel in) {
			return new AppMaskRuleParcelable(in);
		}

		@Override
		public AppMaskRuleParcelable[] newArray(int size) {
			return new AppMaskRuleParcelable[size];
		}
	};
}
