package de.velnerex.crm.core.persistence.strategy;

/**
 * A column of a table that a read returns; its text is the column name.
 */
public class Column {

	private final String mName;

	public Column(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
