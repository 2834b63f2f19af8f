/*
 * Base for the login-step REST commands, which report success and failure to the shared
 * DefaultObservable. When a result is handled, the parsed parcelable goes to handleLoginResult
 * before the superclass UI handling runs. When the error code equals INVALID_CONNECTION_SETTINGS,
 * a dialog offers to open the global settings in place of the default error handling. After either
 * error path the login status is set to LOGIN_FAILED.
 */
package de.velnerex.crm.module.session.command;

import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.command.rest.RestStatus;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.LoginStatus;
import de.velnerex.crm.module.settings.GlobalSettingsActivity;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.module.view.command.OpenActivityCommand;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

/**
 * Sets LoginStatus.LOGIN_FAILED when login fails at any stage.
 */
public class AbstractLoginCommand<T extends Parcelable> extends AbstractRestCommand<T, String> {

    public AbstractLoginCommand(String resourcePath, RestHttpRequestMethod restHttpRequestMethod, Class<T> pParcelableClass, String pDialogTagForListener) {
        super(resourcePath, restHttpRequestMethod, pParcelableClass, pDialogTagForListener);
    }

    @Override
    protected boolean handleResultInUI() {
        // Observers get the result before the superclass handling runs, and the superclass return
        // value is passed through unchanged.
        DefaultObservable.getInstance().handleLoginResult(mResultParcelable);
        return super.handleResultInUI();
    }

    @Override
    public void handleErrorInUI() {
        // Invalid connection settings offer to open the settings instead of the default error handling
        if (mResponseCode == RestStatus.INVALID_CONNECTION_SETTINGS.getStatusCode()) {
            handleLoginError(mRetainedFragment.getActivity(),
                    mRetainedFragment,
                    mFragmentTag);
        } else {
            super.handleErrorInUI();
        }

        // This runs after both branches, so the settings dialog path and the default error path
        // both end with LOGIN_FAILED.
        DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_FAILED);
    }

    /**
     * Static, so it can be called without a command instance. It builds a two-button dialog
     * configuration tagged with the given listener tag, then chains a popup command followed by a
     * command that opens GlobalSettingsActivity.
     */
    public static void handleLoginError(final FragmentActivity pContext, final RetainedFragment pRetainedFragment, final String mDialogTagForListener) {
        DialogConfigurationVO config = new DialogConfigurationVO();
        config.mTitle = pContext.getString(R.string.loginView_noServerConfig_title);
        config.mMessage = pContext.getString(R.string.loginView_noServerConfig_message);
        config.mPositiveButtonText = pContext.getString(R.string.loginView_noServerConfig_openSettings);
        config.mNegativeButtonText = pContext.getString(R.string.cancel);
        config.mDialogTagForListener = mDialogTagForListener;

        HandlePopupCommand showErrorDialog = new HandlePopupCommand(config);
        OpenActivityCommand openSettingsActivity = new OpenActivityCommand(pContext, GlobalSettingsActivity.class);
        // The chain is created on the retained fragment's own controller, with the error popup
        // placed before the settings command.
        pRetainedFragment.getCommandLogicController().createCommandChain(
                pRetainedFragment,
                showErrorDialog,
                openSettingsActivity);
    }

}
