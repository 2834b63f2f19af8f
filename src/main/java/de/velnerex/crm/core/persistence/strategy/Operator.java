package de.velnerex.crm.core.persistence.strategy;

/**
 * Joins a condition to the next one. WHERE is used by updates: the condition before it is the
 * value to set, the one after it selects the rows.
 */
public class Operator {

	public enum Op {
		AND, OR, WHERE
	}

	private final Op mOperator;
	private final Condition mCondition;

	public Operator(Op operator, Condition condition) {
		mOperator = operator;
		mCondition = condition;
	}

	public Op getOperator() {
		return mOperator;
	}

	public Condition getCondition() {
		return mCondition;
	}
}
