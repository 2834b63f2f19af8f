package de.velnerex.crm.core.persistence.strategy;

/**
 * One equality of a column and a value. Further conditions are chained through the operator.
 */
public class Condition {

	private final String mKey;
	private final String mValue;
	private Operator mOperator;

	public Condition(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}

	public Operator getOperator() {
		return mOperator;
	}

	public void addOperator(Operator operator) {
		mOperator = operator;
	}
}
