package de.velnerex.crm.module.commandsearch.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.module.commandsearch.parcelable.CommandResultParcelable;
import de.velnerex.crm.module.entity.field.DefaultObservable;

import java.util.ArrayList;

/**
 * Command to ask the server which commands match the typed text in the selected entities: entity
 * areas, full text searches per entity and the first full text hits.
 */
public class LoadCommandItemsCommand extends AbstractRestCommand<CommandResultParcelable, String> {

	/**
	 * GET commandsearch/v1/commands?query=..&entity=A&entity=B
	 */
	public LoadCommandItemsCommand(String query, ArrayList<String> entities) {
		super("commandsearch/v1/commands", RestHttpRequestMethod.GET, CommandResultParcelable.class, "");
		mQueryParams.put("query", query);
		if (entities != null) {
			mQueryParams.put("entity", new ArrayList<>(entities));
		}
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
		// The command search runs on the server only.
		return false;
	}
}
