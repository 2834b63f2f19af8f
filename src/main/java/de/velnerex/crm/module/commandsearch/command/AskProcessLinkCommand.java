/*
 * Puts up a yes/no confirmation dialog when the command's result is handled in the UI, but only
 * while the fragment is still attached. The dialog is configured with the fragment's tag as its
 * listener and is shown under a dedicated tag. The command then completes through the base class
 * either way.
 */
package de.velnerex.crm.module.commandsearch.command;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

/**
 * Asks whether the CRM link found in the clipboard should be opened. CursorMainFragment answers
 * the dialog (tag EXECUTE_LINK_ACTION): yes opens the link, no opens the command search.
 */
public class AskProcessLinkCommand extends AbstractCommand {

	private final CursorMainFragment mCursorMainFragment;

	public AskProcessLinkCommand(CursorMainFragment cursorMainFragment) {
		mCursorMainFragment = cursorMainFragment;
	}

	@Override
	protected boolean handleResultInUI() {
		// A detached fragment cannot load strings or reach a fragment manager. In that case no
		// dialog appears and the command just completes.
		if (mCursorMainFragment.isAdded()) {
			DialogConfigurationVO configurationVO = new DialogConfigurationVO();
			// The dialog's answer is routed back to the fragment that has this tag.
			configurationVO.mDialogTagForListener = mCursorMainFragment.getTag();
			configurationVO.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;
			configurationVO.mTitle = mCursorMainFragment.getString(R.string.note);
			configurationVO.mMessage = mCursorMainFragment.getString(R.string.linkHandling_openClipboardLink_message);
			configurationVO.mPositiveButtonText = mCursorMainFragment.getString(R.string.yes);
			configurationVO.mNegativeButtonText = mCursorMainFragment.getString(R.string.no);

			// Shown under EXECUTE_LINK_ACTION so this answer can be told apart from other confirm
			// dialogs in the same parent fragment manager.
			ConfirmMessageDialogFragment.newInstance(configurationVO)
					.show(mCursorMainFragment.getParentFragmentManager(), DialogConfigurationVO.DIALOG_TAG_EXECUTE_LINK_ACTION);
		}
		return super.handleResultInUI();
	}
}
