/*
 * Logs in by sending a GET to the session resource with credentials and the MOBILE login type,
 * then keeps the outcome in the default shared preferences. beforeCommandCall captures the
 * auto-login switch, the credential option and both credentials, falling back to stored values.
 * runCommandCall and executeOfflineRequest depend on those captured fields. On a reachable success
 * the user, password and auto-login flag are stored and a per-user preferences file name is
 * derived. Offline, the entered credentials are checked against stored ones and a session is built
 * locally. The UI handlers clear LoginActivity.CONFIG_ACTIVITY, log the server URL to Crashlytics
 * and may ask for notification permission.
 */
package de.velnerex.crm.module.session.command;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.session.LoginActivity;
import de.velnerex.crm.module.session.LoginFragment;
import de.velnerex.crm.module.session.biometricAuthentication.CredentialOptionsType;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.vo.OfflineErrorVO;

import java.util.Locale;

public class LoginCommand extends AbstractLoginCommand<SessionParamsParcelable>
{
    /**
     * Name sent with the request: the typed name, or the stored EnteredUsername when the fallback
     * in getUsername applies.
     */
    private String mUserName;
    private String mPassword;
    /**
     * Raw text of the password field with no fallback, so the offline check sees exactly what was
     * typed, even when empty.
     */
    private String mEnteredPassword;
    private String mEnteredUserName;
    /**
     * Parsed from the credential_option_type preference in beforeCommandCall, default WITH; FORCE
     * makes both credential getters fall back to stored values.
     */
    private CredentialOptionsType mOption;
    private boolean mIsAutoLoginActivated;
    /**
     * Set only by the constructor; it decides whether handleResultInUI may ask for notification
     * permission.
     */
    private boolean mIsInitalLogin;


    public LoginCommand(String requestUri, boolean isInitalLogin)
    {
        super("session/v1/session", RestHttpRequestMethod.GET, SessionParamsParcelable.class, requestUri);

        setUseCredentials(true);
        mQueryParams.put("loginType", "MOBILE");
        mQueryParams.put("deviceName", Utilities.createDeviceName());

        mIsInitalLogin = isInitalLogin;
    }

    @Override
    protected void writeToOfflineStorage(String result) {
        // Keeps the raw response JSON under sessionParams; LogoutCommand empties this key and
        // RecoverSessionCommand can overwrite it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("sessionParams", result).apply();
    }

    @Override
    protected boolean runCommandCall()
    {
        boolean success = super.runCommandCall();

        // Credentials are stored only after a successful call while the server was reachable.
        // AutoLogin is always stored false in demo mode. Username comes from the server's
        // shortCut, not from the typed text.
        if (success && mReachable) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putBoolean("AutoLogin", !ConnectionSettings.isDemoMode(mContext) && mIsAutoLoginActivated)
                    .putString("Username", ((SessionParamsParcelable)mResultParcelable).shortCut.toLowerCase(Locale.getDefault()))
                    .putString("EnteredUsername", mEnteredUserName.toLowerCase(Locale.getDefault()))
                    .putString("Password", mPassword)
                    .putBoolean("appIsInLoginMode", true)
                    .apply();
        }

        SharedPreferences shPrfs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Builds a preferences file name from the typed name, the server name and the port. For
        // example, user j.doe, server srv-1 and port 8443 give j.doe_srv-1_8443, and stripping
        // everything except letters, digits, underscore and space leaves jdoe_srv1_8443. mUserName
        // is not lower-cased here, so different letter case gives different names.
        if (!ConnectionSettings.isDemoMode(mContext) && success) {
            String serverName = shPrfs.getString("serverName", "").trim();

            String serverPort = shPrfs.getString("serverPortRange", "");
            // A stored port range takes precedence; the single port is used only when the range is
            // empty.
            if (Utilities.isEmpty(serverPort)) {
                serverPort = shPrfs.getString("serverPort", "");
            }

            String raw = mUserName + "_" + serverName + "_" + serverPort;
            String normalized = raw.replaceAll("[^A-Za-z0-9_ ]", "");

            shPrfs.edit().putString("preferencesFileName", normalized).apply();
        }

        return success;
    }

    @Override
    protected String getUsername()
    {
        // Fallback is used only when the field is empty and either AutoLogin was stored or the
        // option is FORCE; otherwise the possibly empty field text is returned. mOption must
        // already be set, as beforeCommandCall does before calling this.
        final String userName = ((EditText) getLoginFragment().getView().findViewById(R.id.textview_username)).getText().toString();

        if (Utilities.isEmpty(userName)) {
            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("AutoLogin", false)
                    || mOption.equals(CredentialOptionsType.FORCE)) {
                return PreferenceManager.getDefaultSharedPreferences(mContext).getString("EnteredUsername", "");
            }
        }

        return userName;
    }

    @Override
    protected String getPassword()
    {
        // Same rule as getUsername, but it falls back to the stored Password preference.
        final String password = ((EditText) getLoginFragment().getView().findViewById(R.id.textview_password)).getText().toString();

        if (Utilities.isEmpty(password)) {
            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("AutoLogin", false)
                    || mOption.equals(CredentialOptionsType.FORCE)) {
                return PreferenceManager.getDefaultSharedPreferences(mContext).getString("Password", "");
            }
        }

        return password;
    }

    @Override
    public boolean executeOfflineRequest()
    {
        super.executeOfflineRequest();

        String offlineUserName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("EnteredUsername", "");
        String offlinePassword = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Password", "");
        final boolean authWithBiometric = PersistenceLogicController.getBoolean(mContext, "biometric_login_enabled", false);

        // Checks run in order and the first failure wins. A missing stored name gives
        // notAvailable. A name differing other than by case gives wrongUser. Without biometric
        // login, a password mismatch gives wrongPassword. If both the stored and entered passwords
        // are empty, the mismatch check passes and noPassword catches it.
        if (!Utilities.isEmpty(offlineUserName)) {
            if (!offlineUserName.equalsIgnoreCase(mEnteredUserName)) {
                mOfflineErrorVO = new OfflineErrorVO();
                mOfflineErrorVO.mOfflinErrorMessage = mContext.getString(R.string.loginView_offlineLogin_wrongUser, offlineUserName);
            } else if (!authWithBiometric && !offlinePassword.equals(mEnteredPassword)) {
                mOfflineErrorVO = new OfflineErrorVO();
                mOfflineErrorVO.mOfflinErrorMessage = mContext.getString(R.string.loginView_offlineLogin_wrongPassword);
            } else if (!authWithBiometric && Utilities.isEmpty(mEnteredPassword)) {
                mOfflineErrorVO = new OfflineErrorVO();
                mOfflineErrorVO.mOfflinErrorMessage = mContext.getString(R.string.loginView_offlineLogin_noPassword);
            }
        } else {
            mOfflineErrorVO = new OfflineErrorVO();
            mOfflineErrorVO.mOfflinErrorMessage = mContext.getString(R.string.loginView_offlineLogin_notAvailable);
        }

        // Only when no error is present is a local session built, using the stored password as
        // session token and the stored name as shortCut.
        if (mOfflineErrorVO == null) {
            SessionParamsParcelable sessionParms = new SessionParamsParcelable();
            sessionParms.locale = Locale.getDefault().getLanguage();
            sessionParms.sessionToken = offlinePassword;
            sessionParms.shortCut = offlineUserName;

            mResultParcelable = sessionParms;

            logCrashlyticsUserInformation(mContext);
        }

        // Marks the request as offline only when it succeeded, and the return value follows the
        // same condition.
        mIsOfflineRequest = mOfflineErrorVO == null;

        return mOfflineErrorVO == null;
    }

    @Override
    protected boolean handleResultInUI()
    {
        // Cleared on both success and error, as handleErrorInUI does too.
        LoginActivity.CONFIG_ACTIVITY = null;

        logCrashlyticsUserInformation(mContext);

        if (mIsInitalLogin) {
            // The notification permission is requested only on the initial login, on SDK levels
            // above 32. The request is skipped when no LoginFragment is targeted or when the
            // system asks for a rationale first.
            if (Build.VERSION.SDK_INT > 32) {
                final LoginFragment loginMgr = getLoginFragment();
                if (loginMgr != null) {
                    if (!loginMgr.requireActivity().shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                        requestNotificationPermission(loginMgr);
                    }
                }
            }
        }

        return super.handleResultInUI();
    }

    @Override
    public void handleErrorInUI()
    {
        LoginActivity.CONFIG_ACTIVITY = null;
        // The offline failure title is added only when the device is unreachable and
        // executeOfflineRequest produced an error.
        if (!Utilities.isReachable(mContext)
                && mOfflineErrorVO != null) {
            mOfflineErrorVO.mOffineErrorTitle = mContext.getString(R.string.loginView_offlineLogin_failed_title);
        }

        super.handleErrorInUI();

        // Returns the form to the demo or credentials state so the user can try again.
        getLoginFragment().setViewState(ConnectionSettings.isDemoMode(mContext) ? LoginFragment.ViewState.DEMO_VERSION : LoginFragment.ViewState.CREDENTIALS);
    }

    @Override
    public void beforeCommandCall()
    {
        super.beforeCommandCall();

        // The switch is read only when reachable; offline, mIsAutoLoginActivated keeps its prior
        // value, which is false on a new command. Enum valueOf throws for a stored name that is
        // not a CredentialOptionsType constant.
        if (Utilities.isReachable(mContext)) {
            mIsAutoLoginActivated = ((SwitchCompat) getLoginFragment().getView().findViewById(R.id.switch_autologin)).isChecked();
        }

        mOption = CredentialOptionsType.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("credential_option_type", CredentialOptionsType.WITH.name()));

        // mOption is assigned first because both getters read it.
        mUserName = getUsername();
        mPassword = getPassword();
        mEnteredUserName = mUserName;
        mEnteredPassword = ((EditText) getLoginFragment().getView().findViewById(R.id.textview_password)).getText().toString();
        // The entered name is persisted, lower-cased, before the request runs, whether or not the
        // login later succeeds.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("EnteredUsername", mEnteredUserName.toLowerCase(Locale.getDefault()))
                .apply();
    }

    public LoginFragment getLoginFragment()
    {
        // Returns null when the target fragment is not a LoginFragment; handleResultInUI checks
        // for this.
        Fragment fragment = mRetainedFragment.getTargetFragment();
        return fragment instanceof LoginFragment ? (LoginFragment) fragment : null;
    }

    private void logCrashlyticsUserInformation(final Context context)
    {
        // userLogging defaults to true. The Crashlytics user ID is set to the server URL, not to
        // the user name.
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("userLogging", true)) {
            FirebaseCrashlytics.getInstance().setUserId(ConnectionSettings.getServerUrl(context));
        }
    }

    private void requestNotificationPermission(final LoginFragment loginMgr)
    {
        final Activity activity = loginMgr.requireActivity();
        // Permission is requested only when not yet granted; 113 is the request code the activity
        // gets back in its permission result callback.
        if (ActivityCompat.checkSelfPermission(
                activity.getApplicationContext(),
                "android.permission.POST_NOTIFICATIONS"
        ) != PackageManager.PERMISSION_GRANTED) {
            // Request the notification permission
            activity.requestPermissions(
                    new String[]{"android.permission.POST_NOTIFICATIONS"},
                    113
            );
        }
    }
}
