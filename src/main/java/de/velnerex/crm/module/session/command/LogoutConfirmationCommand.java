package de.velnerex.crm.module.session.command;

import androidx.fragment.app.FragmentActivity;

import de.velnerex.crm.R;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

/**
 * Asks whether to log out and holds the logout chain until the answer: yes resumes it, no drops
 * it (the fragment named by the tag handles the answer).
 */
public class LogoutConfirmationCommand extends HandlePopupCommand {

    public LogoutConfirmationCommand(FragmentActivity activity, String dialogTagForListener) {
        super(createConfiguration(activity, dialogTagForListener));
    }

    private static DialogConfigurationVO createConfiguration(FragmentActivity activity, String dialogTagForListener) {
        DialogConfigurationVO config = new DialogConfigurationVO();
        config.mTitle = activity.getString(R.string.logout);
        config.mMessage = activity.getString(R.string.logout_confirm_message);
        config.mPositiveButtonText = activity.getString(R.string.yes);
        config.mNegativeButtonText = activity.getString(R.string.no);
        config.mDialogTagForListener = dialogTagForListener;
        config.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;
        return config;
    }
}
