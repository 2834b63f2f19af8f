package de.velnerex.crm.module.commandsearch.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryParcelable;
import de.velnerex.crm.module.entity.field.DefaultObservable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads the local search history and hands it, newest first, to the command search panel.
 */
public class ResolveSearchHistoryCommand extends AbstractCommand {

	private ArrayList<SearchHistoryParcelable> mHistory;

	@Override
	protected boolean runCommandCall() {
		super.runCommandCall();
		// Rows come in insertion order, and a replaced entry is inserted anew.
		mHistory = DatabaseManager.getInstance().readEntries(SearchHistoryParcelable.class, new Predicate());
		if (mHistory == null) {
			mHistory = new ArrayList<>();
		}
		Collections.reverse(mHistory);
		return true;
	}

	@Override
	protected boolean handleResultInUI() {
		DefaultObservable.getInstance().handleSearchHistory(mHistory);
		return super.handleResultInUI();
	}
}
