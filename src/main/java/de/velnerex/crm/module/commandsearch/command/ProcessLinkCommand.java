package de.velnerex.crm.module.commandsearch.command;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.util.LinkHandler;

/**
 * Opens a CRM link (record, search or app settings) that the app was started with.
 */
public class ProcessLinkCommand extends AbstractCommand {

	private final CursorMainFragment mCursorMainFragment;
	private final String mLink;

	public ProcessLinkCommand(CursorMainFragment cursorMainFragment, String link) {
		mCursorMainFragment = cursorMainFragment;
		mLink = link;
	}

	@Override
	protected boolean handleResultInUI() {
		LinkHandler.openLink(mCursorMainFragment, mLink);
		return super.handleResultInUI();
	}
}
