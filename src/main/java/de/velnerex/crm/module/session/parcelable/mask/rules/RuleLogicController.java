/*
 * Evaluates a single rule condition for one field with one operator. Each check method matches the
 * value's type, switches on the operator and returns whether the value satisfies it against the
 * expected value. Unsupported operators log an error under mClassName and return false. checkEmpty
 * decides emptiness per value type. setErrorMessage fills the message template with display names,
 * stores it on the attribute metadata and in the ATTRIBUTEMETADATA table, and notifies observers.
 */
package de.velnerex.crm.module.session.parcelable.mask.rules;

import android.util.Log;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.contract.AttributeMetaDataContract;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.UpdateAttributePropertiesEvent;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueBigDecimalParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueBooleanParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDataDimensionParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueDoubleParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueIntegerParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLongParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 
 * This class contains all methods for the different single value datatypes like
 * {@link AttributeValueLookupVOParcelable}, {@link AttributeValueDateParcelable} or more
 *
 */
public class RuleLogicController {
	
	/**
	 * Used in error logs and to resolve the metadata whose display name replaces
	 * ${referenceField}.
	 */
	private final String 		mFieldName;
	/**
	 * Used only as the log tag.
	 */
	private final String 		mClassName;
	private final Operator 	mOperator;
	
	public RuleLogicController(String className, String fieldName, Operator operator) {
		mClassName = className;
		mFieldName = fieldName;
		mOperator = operator;
	}
	
	/**
	 * 
	 * Sets the custom error message from the rule
	 * 
	 * @param attrMetadataValueToCompare - name of the attribute whose metadata gets the message
	 * @param errorMessage - the message template
	 * @param attribute - passed on with the update event
	 */
	public void setErrorMessage(String attrMetadataValueToCompare, String errorMessage, String attribute) {
		// Metadata of the passed attribute name. This is the record that receives the message and
		// supplies ${valueToCompare}.
		final AttributeMetaDataParcelable	attrMetaData = AttributeMetaDataLogicController.resolveAttributeMetaData(attrMetadataValueToCompare);
		final AttributeMetaDataParcelable	attrMetaDataValueToCompare = AttributeMetaDataLogicController.resolveAttributeMetaData(mFieldName);
		
		// A null template becomes empty so the replace calls and comparison below work. An empty
		// message can then be stored.
		if (errorMessage == null) {
			errorMessage = "";
		}
		
		if (attrMetaDataValueToCompare != null) {
			// Example: "${referenceField} must be before ${valueToCompare}" with display names
			// "Start" and "End" becomes "Start must be before End".
			errorMessage = errorMessage.replace("${referenceField}", attrMetaDataValueToCompare.displayName);
		}
		
		if (attrMetaData != null) {
			errorMessage = errorMessage.replace("${valueToCompare}", attrMetaData.displayName);
			// Set error message only if the old error message is not the same as the new one
			if (attrMetaData.errorMessage == null || !attrMetaData.errorMessage.equals(errorMessage)) {
				// Update only when the error message is different, this will lower the amount of unnecessary updates
				String where = AttributeMetaDataContract.columnInfo.getColumnName("COLUMN_NAME_ID") + " = '" + 
											 attrMetaData.id + "'";
				// The in-memory copy is updated first, so a later call with the same text finds it
				// equal and skips the database write.
				attrMetaData.errorMessage = errorMessage;
				
				// Single quotes are doubled so the message stays one SQL string literal; "can't"
				// is written as 'can''t'.
				String sql   = "UPDATE ATTRIBUTEMETADATA" + 
						" SET " + 
						AttributeMetaDataContract.columnInfo.getColumnName("COLUMN_NAME_ERRORMESSAGE") + " = '" + errorMessage.replace("'", "''") + "'" + "" +
						" WHERE " + 
						where;
				
				Predicate	pred = new Predicate();
				pred.setPlainSql(sql);
				
				DatabaseManager.getInstance().update(AttributeMetaDataParcelable.class, pred, false);
				
				// ErrorMessage has been updated, we notify the observers
				DefaultObservable.getInstance().handleAttributePropertiesUpdateEvent(new UpdateAttributePropertiesEvent(attrMetaData.id, attrMetaData, attribute));
			}
		}
	}
	
	/**
	 * Returns true when the value counts as empty for its type.
	 */
	public boolean checkEmpty(final AbstractAttributeValueParcelable attr) {
		boolean	result = false;
		
		if (attr instanceof AttributeValueLookupVOParcelable) {
			AttributeValueLookupVOParcelable	lookup = (AttributeValueLookupVOParcelable)attr;
			
			// A lookup is empty if it has no value object, its primary key is an empty key, or the
			// attribute reports itself empty.
			result = lookup.value == null || AttributeValueLookupVOParcelable.isEmptyKey(((LookupVOParcelable)lookup.value).pk) || lookup.isEmpty();
		}
		else
			
		if (attr instanceof AttributeValueDataDimensionParcelable) {
			// Data dimension values are judged only by their checksum.
			result = Utilities.isEmpty(((AttributeValueDataDimensionParcelable)attr).checksum);
		}
		else 
		{
			// A null attr reaches this branch because instanceof is false for null, and is
			// reported as empty.
			result = attr == null  || Utilities.isEmpty(attr.value);
		}
		
		return result;
	}
	
	@SuppressWarnings("incomplete-switch")
	public boolean checkBooleanValue(final AttributeValueBooleanParcelable attr, final boolean expected) {
		// Only EQUAL is supported; every other operator logs and returns false.
		final boolean value = attr.value.booleanValue();
		boolean result = false;
		
		//TODO: Evaluate if other operators would make sense here
		switch (mOperator) {
			case EQUAL:
				if (value == expected) result = true;	// same as 'value'
			break;
			
			default:
				Log.e(mClassName, "Error in rule for field [" + mFieldName + "]: " + "Operator [" + mOperator + "] is not supported for BooleanValues!");
				return false;
		}
		
		return result;
	}
	
	@SuppressWarnings("incomplete-switch")
	public boolean checkLookupValue(final AttributeValueLookupVOParcelable attr, final String expectedPK, final String expectedKey, final String expectedDescription) {
		// The rule matches on any of the three lookup parts.
		final String					pk  			= ((LookupVOParcelable)attr.value).pk;
		final String					key 			= ((LookupVOParcelable)attr.value).key;
		final String					description = ((LookupVOParcelable)attr.value).description;
		boolean								result 		= false;
		
		switch (mOperator) {
			case EQUAL:
				// Any one part matching is enough. With pk "17", key "DE", description "Germany"
				// and expected key "DE", EQUAL is true even though pk differs. All three expected
				// values must be non-null here and in the branches below.
				if (expectedPK.equals(pk) || expectedKey.equals(key) || expectedDescription.equals(description)) result  = true;
			break;
			
			case CONTAINS:
				if ((pk != null && pk.contains(expectedPK)) || (key != null && key.contains(expectedKey)) || (description != null && description.contains(expectedDescription))) result = true;
			break;
			
			case START_WITH:
				if ((pk != null && pk.startsWith(expectedPK)) || (key != null && key.startsWith(expectedKey)) || (description != null && description.startsWith(expectedDescription))) result = true;
			break;
			
			case END_WITH:
				if ((pk != null && pk.endsWith(expectedPK)) || (key != null && key.endsWith(expectedKey)) || (description != null && description.endsWith(expectedDescription))) result  = true;
			break;
			
			default:
				Log.e(mClassName, "Error in rule for field [" + mFieldName + "]: " + "Operator [" + mOperator + "] is not supported for LookupValues!");
				return false;
		}
		
		return result;
	}
	
	@SuppressWarnings("incomplete-switch") 
	public boolean checkDateValue(final Date value, final Date expected) {
		boolean result = false;
		
		// If either date is null, the result is false for every operator and nothing is logged.
		if (value != null && expected != null) {
			switch (mOperator) {
				case GREATER:
					if (value.before(expected)) result = true;	// previous date -> smaller than
				break;
				
				case EQUAL:
					// Date.compareTo is 0 only for the same millisecond, not for the same calendar
					// day.
					if (value.compareTo(expected) == 0)	result = true;
				break;
				
				case GREATER_EQUAL:
					if (value.before(expected) || value.compareTo(expected) == 0) result = true;	// previous date or same day
				break;
				
				case LESS:
					if (value.after(expected)) result = true;	// older date
				break;
				
				case LESS_EQUAL:
					if (value.after(expected) || value.compareTo(expected) == 0) result = true;	// older date or same day
				break;
				
				default:
					Log.e(mClassName, "Error in rule for field [" + mFieldName + "]: " + "Operator [" + mOperator + "] is not supported for DateValues!");
					return false;
			}
		}
		return result;
	}
	
	@SuppressWarnings("incomplete-switch") 
	public boolean checkIntegerValue(final AttributeValueIntegerParcelable attr, final int expected) {
		// The boxed value is unboxed; the comparison itself cannot overflow.
		final int		value  = attr.value.intValue();
		boolean 		result = false;
		
		switch (mOperator) {
			case EQUAL:
				if (value == expected) result = true;	// same as 'value'
			break;
			
			case GREATER:
				if (value > expected) result = true;
			break;
			
			case GREATER_EQUAL:
				if (value >= expected) result = true;
			break;
			
			case LESS:
				if (value < expected) result = true;
			break;
			
			case LESS_EQUAL:	// expected is smaller or the same
				if (value <= expected) result = true;
			break;
			
			default:
				Log.e(mClassName, "Error in rule for field [" + mFieldName + "]: " + "Operator [" + mOperator + "] is not supported for IntegerValues!");
				return false;
		}
		return result;
	}
	
	@SuppressWarnings("incomplete-switch")
	public boolean checkLongValue(final AttributeValueLongParcelable attr, final long expected) {
		final long  value   = attr.value.longValue();
		boolean result = false;
		
		switch (mOperator) {
			case EQUAL:
				if (value == expected) result = true;	// same as 'value'
			break;
			
			case GREATER:
				if (value > expected) result = true;
			break;
			
			case GREATER_EQUAL:
				if (value >= expected) result = true;
			break;
			
			case LESS:
				if (value < expected) result = true;
			break;
			
			case LESS_EQUAL:	// expected is smaller or the same
				if (value <= expected) result = true;
			break;
			
			default:
				Log.e(mClassName, "Error in rule for field [" + mFieldName + "]: " + "Operator [" + mOperator + "] is not supported for LongValues!");
				return false;			
		}
		
		return result;
	}
	
	@SuppressWarnings("incomplete-switch") 
	public boolean checkDoubleValue(final AttributeValueDoubleParcelable attr, final double expected) {
		// Comparisons are exact. If either side is NaN, every operator returns false.
		final double  value   = attr.value.doubleValue();
		boolean result = false;
		
		switch (mOperator) {
			case EQUAL:
				if (value == expected) result = true;	// same as 'value'
			break;
			
			case GREATER:
				if (value > expected) result = true;
			break;
			
			case GREATER_EQUAL:
				if (value >= expected) result = true;
			break;
			
			case LESS:
				if (value < expected) result = true;
			break;
			
			case LESS_EQUAL:
				if (value <= expected) result = true;
			break;
			
			default:
				Log.e(mClassName, "Error in rule for field [" + mFieldName + "]: " + "Operator [" + mOperator + "] is not supported for DoubleValues!");
				return false;
		}
		
		return result;
	}
	
	@SuppressWarnings("incomplete-switch")
	public boolean checkDecimalValue(final AttributeValueBigDecimalParcelable attr, final BigDecimal expected) {
		// compareTo ignores scale, so 2.50 and 2.5 compare as 0 and EQUAL is true, unlike
		// BigDecimal.equals.
		final int   comp 	= attr.value.compareTo(expected);
		boolean result 	= false;
		
		switch (mOperator) {
			case EQUAL:
				if (comp == 0) result = true;
			break;
			
			case GREATER:
				if (comp > 0)	result = true;
			break;
			
			case GREATER_EQUAL:
				if (comp >= 0) result = true;
			break;
			
			case LESS:
				if (comp < 0) result = true;
			break;
			
			case LESS_EQUAL:
				if (comp <= 0) result = true;
			break;
			
			default:
				Log.e(mClassName, "Error in rule for field [" + mFieldName + "]: " + "Operator [" + mOperator + "] is not supported for BigDecimalValues!");
				return false;
		}
		
		return result;
	}
	
	@SuppressWarnings("incomplete-switch")
	public boolean checkStringValue(final AttributeValueStringParcelable attr, final String expected) {
		final String  value  = attr.value;
		boolean result = false;
		
		
		switch (mOperator) {
			case EQUAL:
				// Calling equals on expected lets a null attribute value simply yield false.
				result = expected.equals(value);
			break;
			
			case CONTAINS:
				// The substring operators need a value, so a null value fails the rule before the
				// call.
				if (value == null) return false;
				result = value.contains(expected);
			break;
			
			case START_WITH:
				if (value == null) return false;
				result = value.startsWith(expected);
			break;
			
			case END_WITH:
				if (value == null) return false;
				result = value.endsWith(expected);
			break;
			
			default:
				Log.e(mClassName, "Error in rule for field [" + mFieldName + "]: " + "Operator [" + mOperator + "] is not supported for StringValues!");
				return false;
		}
		
		return result;
	}
}
