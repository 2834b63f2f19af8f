package de.velnerex.crm.core.persistence.strategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the rows of a read, update or delete: either plain SQL or a chain of conditions. An
 * empty predicate selects every row.
 */
public class Predicate {

	private Condition mCondition;
	private String mPlainSql;
	private String mOrderColumn;
	private final List<Column> mColumns = new ArrayList<>();

	/**
	 * Set when the read fills an offline workspace; the containers read are then marked as
	 * available offline.
	 */
	public boolean usedInOfflineWsp;

	public Predicate() {
	}

	public Predicate(Condition condition) {
		mCondition = condition;
	}

	public Condition getCondition() {
		return mCondition;
	}

	public String getPlainSql() {
		return mPlainSql;
	}

	public void setPlainSql(String plainSql) {
		mPlainSql = plainSql;
	}

	/**
	 * The columns to return; empty returns all columns.
	 */
	public List<Column> getColumns() {
		return mColumns;
	}

	public String getOrderColumn() {
		return mOrderColumn;
	}

	public void setOrderColumn(String orderColumn) {
		mOrderColumn = orderColumn;
	}
}
