/*
 * Loads the user's app settings as one step of the login chain, sending the available entities and
 * the initial-login flag as query parameters. After the request, the server's version is compared
 * with the app's. If the server's major version is larger, a dialog configuration is kept in
 * mVersionStatus and the rest of the chain is cut off. In the UI step the credential, offline and
 * sync options are saved to preferences, the biometric and auto login flags are adjusted, and
 * mVersionStatus is handed to the observable.
 */
package de.velnerex.crm.module.session.command;

import android.preference.PreferenceManager;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.VersionStatus;
import de.velnerex.crm.module.session.biometricAuthentication.CredentialOptionsType;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.OfflineOptionsType;
import de.velnerex.crm.module.session.parcelable.metadata.SyncOfflineDataOptionType;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Version;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.io.IOException;

/**
 * Loads the user's app settings and checks the server version against the app version.
 */
public class LoadAppSettingsCommand extends AbstractLoginCommand<AppSettingsParcelable> {

    /**
     * Preference key for the raw settings JSON; writeToOfflineStorage writes it and
     * executeOfflineRequest reads it back.
     */
    public static final String APP_SETTINGS = "AppSettings";

    /**
     * When true and the server sends AVOID as the credential option, auto login and biometric
     * login are switched off.
     */
    private boolean mIsAutoLogin;
    /**
     * Sent as the initialLogin query parameter; it also decides whether systemInformation is
     * stored.
     */
    private boolean mIsInitialLogin;
    /**
     * Stays null unless a major-version conflict is found, and the null is still passed on to
     * handleVersionConflict.
     */
    private VersionStatus mVersionStatus;

    public LoadAppSettingsCommand(boolean pIsAutoLogin, boolean pIsInitialLogin) {
        super("settings/v1/user/app", RestHttpRequestMethod.GET, AppSettingsParcelable.class, "");
        mIsAutoLogin = pIsAutoLogin;
        mIsInitialLogin = pIsInitialLogin;
    }

    @Override
    protected void executeRestRequest() throws IOException {
        // The parameters are filled just before the superclass sends the request.
        mQueryParams.put("entity", EntityMetaDataLogicController.availableEntities(mRetainedFragment));
        mQueryParams.put("initialLogin", String.valueOf(mIsInitialLogin));
        super.executeRestRequest();
    }

    @Override
    protected boolean runCommandCall() {
        // Without a parsed result there is no version to compare, so the command reports failure.
        if (!super.runCommandCall() || mResultParcelable == null) {
            return false;
        }
        Version serverVersion = new Version(((AppSettingsParcelable) mResultParcelable).versionInfo);
        Version appVersion = new Version();

        // Only a larger major number counts as a conflict. For example, server 5.x against app 4.y
        // conflicts, while server 4.9 against app 4.2, or any older server, does not.
        if (serverVersion.getMajorVersion().isLargerThan(appVersion.getMajorVersion())) {
            // Demo mode gets a store-link dialog with caller id OPEN_PLAY_STORE and status 0.
            // Otherwise an OK-only dialog naming both version strings is stored with status 1.
            if (ConnectionSettings.isDemoMode(mContext)) {

                // dividing to have more specific text for demo version
                DialogConfigurationVO config = new DialogConfigurationVO();
                config.mTitle = mContext.getString(R.string.loginView_newerDemoVersion_title);
                config.mMessage = mContext.getString(R.string.loginView_newerDemoVersion_message, ConnectionSettings.getProductType());
                config.mPositiveButtonText = mContext.getString(R.string.loginView_newerDemoVersion_appLink, "PlayStore");
                config.mNegativeButtonText = mContext.getString(R.string.cancel);
                config.mDialogTagForListener = mRetainedFragment.getTargetFragment().getTag();
                config.mDialogCallerId = "OPEN_PLAY_STORE";

                mVersionStatus = new VersionStatus(0, config);
            } else {
                DialogConfigurationVO config = new DialogConfigurationVO();
                config.mTitle = mContext.getString(R.string.loginView_differentVersions_title);
                config.mMessage = mContext.getString(R.string.loginView_differentVersions_message, serverVersion.getVersionString(), appVersion.getVersionString());
                config.mPositiveButtonText = mContext.getString(R.string.ok);
                config.mDialogTagForListener = mRetainedFragment.getTargetFragment().getTag();
                config.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;

                mVersionStatus = new VersionStatus(1, config);
            }
            // The login chain ends with this command on a conflict. The method still returns true,
            // so the result is handled in the UI (disposing the chain here would drop it).
            nextCommand = null;
        }
        return true;
    }

    @Override
    protected boolean handleResultInUI() {
        // Each option string from the result is mapped to its enum and stored under the enum's
        // name, not the raw server text.
        CredentialOptionsType credentialOptionType = CredentialOptionsType.fromString(((AppSettingsParcelable)mResultParcelable).credentialOption);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("credential_option_type", credentialOptionType.name()).apply();
        // AVOID switches the login shortcuts off only during an auto login. FORCE turns biometric
        // login on in every case. Any other value leaves both flags unchanged.
        if (credentialOptionType.equals(CredentialOptionsType.AVOID) && mIsAutoLogin) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("AutoLogin", false).apply();
            PersistenceLogicController.persistBoolean(mContext, "biometric_login_enabled", false);

        } else if (credentialOptionType.equals(CredentialOptionsType.FORCE)) {
            PersistenceLogicController.persistBoolean(mContext, "biometric_login_enabled", true);
        }

        OfflineOptionsType offlineOptionType = OfflineOptionsType.fromString(((AppSettingsParcelable) mResultParcelable).offlineOption);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("offline_option_type", offlineOptionType.name()).apply();

        SyncOfflineDataOptionType syncOfflineDataOptionType = SyncOfflineDataOptionType.fromString(((AppSettingsParcelable) mResultParcelable).syncOfflineDataOption);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("sync_offline_data_option_type", syncOfflineDataOptionType.name()).apply();

        // Called after the preferences are written; it receives null when no conflict was found.
        DefaultObservable.getInstance().handleVersionConflict(mVersionStatus);
        return super.handleResultInUI();
    }

    @Override
    protected void writeToOfflineStorage(String pJson) {
        // The whole response JSON is kept, so executeOfflineRequest can rebuild the result without
        // the server.
        PersistenceLogicController.persistString(mContext, APP_SETTINGS, pJson);

        // init systemInformation for initial login
        if (mIsInitialLogin && mResultParcelable != null && ((AppSettingsParcelable) mResultParcelable).systemInformation != null) {
            String json = ObjectMapperHelper.INSTANCE.getMappedJson(((AppSettingsParcelable) mResultParcelable).systemInformation);
            PersistenceLogicController.persistString(mContext, "systemInformation", json);
        }
    }

    @Override
    public boolean executeOfflineRequest() {
        // The stored JSON is parsed into the result before the superclass offline handling runs.
        resolveParcelable(PersistenceLogicController.getString(mContext, APP_SETTINGS, ""));
        return super.executeOfflineRequest();
    }

}
