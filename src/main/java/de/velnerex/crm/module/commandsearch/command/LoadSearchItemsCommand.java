package de.velnerex.crm.module.commandsearch.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.commandsearch.parcelable.CommandResultParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.LuceneQueryParcelable;
import de.velnerex.crm.module.entity.field.DefaultObservable;

/**
 * Command to run the full text search for a query in the selected entities. The server answers
 * with one LUCENE_ENTRY command item per hit.
 */
public class LoadSearchItemsCommand extends AbstractRestCommand<CommandResultParcelable, String> {

	/**
	 * POST commandsearch/v1/lucene with the query {query, selectedEntities}.
	 */
	public LoadSearchItemsCommand(LuceneQueryParcelable luceneQuery) {
		super("commandsearch/v1/lucene", RestHttpRequestMethod.POST, CommandResultParcelable.class, "");
		mPayload = luceneQuery;
	}

	@Override
	protected boolean handleResultInUI() {
		if (mResultParcelable != null) {
			DefaultObservable.getInstance().handleCommandResult(mResultParcelable);
		}
		return super.handleResultInUI();
	}

	@Override
	public boolean executeOfflineRequest() {
		return false;
	}
}
