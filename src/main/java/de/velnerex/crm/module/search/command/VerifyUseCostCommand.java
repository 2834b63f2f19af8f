package de.velnerex.crm.module.search.command;

import androidx.fragment.app.FragmentActivity;

import de.velnerex.crm.R;
import de.velnerex.crm.module.view.ProgressIndicatorObserver;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

/**
 * Asks whether a search that the server found cost intensive shall run anyway. The chain waits
 * for the answer: the list level of the tag resumes it on yes, so the search that follows is sent
 * again with ignoreUseCost.
 */
public class VerifyUseCostCommand extends HandlePopupCommand {

    public VerifyUseCostCommand(FragmentActivity activity, String fragmentTag) {
        super(createConfiguration(activity, fragmentTag));
        mFragmentTag = fragmentTag;
    }

    /**
     * The search stopped to ask, so the list's indicator stops too; a yes sends it again.
     */
    @Override
    protected boolean handleResultInUI() {
        ProgressIndicatorObserver.getInstance().showProgressIndicator(false, mFragmentTag);
        return super.handleResultInUI();
    }

    /**
     * The dialog is tagged with the list level's tag, which is what the level resumes on.
     */
    private static DialogConfigurationVO createConfiguration(FragmentActivity activity, String fragmentTag) {
        DialogConfigurationVO configuration = new DialogConfigurationVO();
        configuration.mTitle = activity.getString(R.string.verifyUseCost_title);
        configuration.mMessage = activity.getString(R.string.verifyUseCost_message);
        configuration.mPositiveButtonText = activity.getString(R.string.yes);
        configuration.mNegativeButtonText = activity.getString(R.string.no);
        configuration.mDialogCallerId = fragmentTag;
        configuration.mDialogTagForListener = fragmentTag;
        return configuration;
    }
}
