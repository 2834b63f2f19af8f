package de.velnerex.crm.module.session.command;

import android.preference.PreferenceManager;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.command.rest.RestStatus;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.session.parcelable.ModuleParcelable;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.vo.DialogConfigurationVO;
import de.velnerex.crm.util.vo.OfflineErrorVO;

/**
 * Asks the server whether the user's licence holds the module and keeps the answer under the
 * module's name for the offline login. Without the module the sign-in stops with a message.
 */
public class CheckSmartphoneModuleCommand extends AbstractLoginCommand<ModuleParcelable> {

    protected final String mModule;
    private boolean mLicensed;

    public CheckSmartphoneModuleCommand(String module, String dialogTagForListener) {
        super("license/v1/modules", RestHttpRequestMethod.GET, ModuleParcelable.class, dialogTagForListener);
        mModule = module;
        mPathParams.add(module);
    }

    /**
     * True when the sign-in ends without the module.
     */
    protected boolean isRequiredForLogin() {
        return true;
    }

    @Override
    protected boolean runCommandCall() {
        boolean success = super.runCommandCall();

        if (success && !mLicensed && isRequiredForLogin()) {
            // The session of the login command before is not handed to the main screen.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("appIsInLoginMode", false).apply();

            mOfflineErrorVO = new OfflineErrorVO();
            mOfflineErrorVO.mOffineErrorTitle = mContext.getString(R.string.error_title);
            mOfflineErrorVO.mOfflinErrorMessage = mContext.getString(R.string.loginView_moduleNotLicensed_message, mModule);
            nextCommand = null;
            return false;
        }

        return success;
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        mLicensed = mResultParcelable != null && mResultParcelable.licensed;
        PersistenceLogicController.persistBoolean(mContext, mModule, mLicensed);
    }

    /**
     * Offline the answer of the last online check counts; a module never confirmed is missing.
     */
    @Override
    public boolean executeOfflineRequest() {
        mLicensed = PersistenceLogicController.getBoolean(mContext, mModule, false);
        return super.executeOfflineRequest();
    }

    @Override
    public void handleErrorInUI() {
        // The server answered, so the base class shows no dialog of its own for the missing module.
        if (mOfflineErrorVO != null && mResponseCode == RestStatus.RESPONSE_OK.getStatusCode()
                && mRetainedFragment.getTargetFragment().getActivity() != null) {
            DialogConfigurationVO config = new DialogConfigurationVO();
            config.mTitle = mOfflineErrorVO.mOffineErrorTitle;
            config.mMessage = mOfflineErrorVO.mOfflinErrorMessage;
            config.mPositiveButtonText = mContext.getString(R.string.ok);
            config.mDialogTagForListener = mFragmentTag;
            config.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;
            ConfirmMessageDialogFragment.newInstance(config).show(mRetainedFragment.getTargetFragment().getFragmentManager(),
                    DialogConfigurationVO.DIALOG_TAG_MODULE_FAILURE);
        }
        super.handleErrorInUI();
    }
}
