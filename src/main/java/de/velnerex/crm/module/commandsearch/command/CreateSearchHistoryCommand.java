package de.velnerex.crm.module.commandsearch.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryParcelable;

/**
 * Stores a search in the local history (table HISTORY). The same query on the same entities
 * replaces its older entry, which makes it the newest.
 */
public class CreateSearchHistoryCommand extends AbstractCommand {

	private final SearchHistoryParcelable mSearchHistory;

	public CreateSearchHistoryCommand(SearchHistoryParcelable searchHistory) {
		mSearchHistory = searchHistory;
	}

	@Override
	protected boolean runCommandCall() {
		super.runCommandCall();
		if (mSearchHistory.data != null && mSearchHistory.data.query != null) {
			DatabaseManager.getInstance().create(mSearchHistory, true);
		}
		return true;
	}
}
