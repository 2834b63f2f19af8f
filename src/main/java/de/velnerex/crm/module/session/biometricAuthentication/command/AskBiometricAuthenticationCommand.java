package de.velnerex.crm.module.session.biometricAuthentication.command;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

/**
 * Asks once after the login whether to sign in with biometrics from now on. The main fragment
 * keeps the answer; the chain goes on without waiting for it.
 */
public class AskBiometricAuthenticationCommand extends AbstractCommand {

    @Override
    protected boolean handleResultInUI() {
        if (!PersistenceLogicController.getBoolean(mContext, "avoid_biometric_request", false)) {
            DialogConfigurationVO config = new DialogConfigurationVO();
            config.mTitle = mContext.getString(R.string.userSettings_biometricLogin);
            config.mMessage = mContext.getString(R.string.loginView_askBiometric_message);
            config.mPositiveButtonText = mContext.getString(R.string.yes);
            config.mNegativeButtonText = mContext.getString(R.string.no);
            config.mDialogTagForListener = mRetainedFragment.getTargetFragment().getTag();
            ConfirmMessageDialogFragment.newInstance(config).show(mRetainedFragment.getTargetFragment().getParentFragmentManager(),
                    DialogConfigurationVO.DIALOG_TAG_ASK_BIOMETRIC_AUTHENTICATION_ACTION);
        }
        return super.handleResultInUI();
    }
}
