/*
 * Hosts the global settings screen, which lists connection, mail-sending, logging and version
 * entries. On screens smaller than xlarge it stacks every section into one list in onPostCreate;
 * on xlarge screens it loads headers, and each header opens one of the nested fragments, which
 * isValidFragment must accept. The activity and the fragments share the static helpers, so a
 * section is filled the same way in both layouts, except that the fragments blank their category
 * titles and the mail fragment persists edits itself. Closing the activity posts LOGIN_UPDATED to
 * the shared observable.
 */
package de.velnerex.crm.module.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import de.velnerex.crm.R;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.LoginStatus;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.module.view.preferences.CustomTextViewConnectionSettingsInhousePreference;
import de.velnerex.crm.module.view.preferences.CustomTextViewVersionPreference;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.List;
import java.util.Map;

public class GlobalSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Keys of the PreferenceCategory entries in the XML resources; the fragments look them up to
     * clear their titles.
     */
    public static final String PREF_HEADER_CONNECTION_SETTINGS = "pref_header_connection_settings";
    public static final String PREF_HEADER_CONNECTION_SETTINGS_INHOUSE = "pref_header_connection_settings_inhouse";
    public static final String PREF_HEADER_MAIL_SENDING = "pref_header_mail_sending_settings";
    public static final String PREF_HEADER_LOGGING = "pref_header_logging_settings";
    public static final String PREF_HEADER_VERSION_INFORMATION = "pref_header_version_info";

    /**
     * Preference keys as declared in the XML resources; findPreference returns null for a key
     * whose resource has not been added yet.
     */
    public static final String CONNECTION_SETTINGS_SERVER_NAME = "serverName";
    public static final String CONNECTION_SETTINGS_PORT_RANGE = "serverPort";
    public static final String CONNECTION_SETTINGS_PORT = "serverPortRange";
    public static final String CONNECTION_SETTINGS_BCC_IMPORTER_ADDRESS = "BCCaddress";
    public static final String CONNECTION_SETTINGS_INHOUSE = "connectionSettingsInhouse";
    public static final String USER_LOGGING = "userLogging";
    public static final String VERSION_INFORMATION = "versionInformation";

    /**
     * Masks out the size bits of screenLayout and compares them; SCREENLAYOUT_SIZE_XLARGE is the
     * largest size class, so only xlarge devices return true.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Shared listener that copies each new value into the summary so the screen shows the current
     * setting; returning true lets the preference store the value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            // For a SwitchPreference the value is a Boolean, which is ignored here so the switch
            // keeps its own summary.
            if (preference instanceof SwitchPreference) {
                // do nothing
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Installs the shared listener and fires it once with the stored value, so the summary is
     * right before the user edits anything. Switches read a boolean defaulting to true, all others
     * a string defaulting to empty; for example a server name stored as "srv01" shows "srv01" as
     * summary at once.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        if (preference instanceof SwitchPreference) {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getBoolean(preference.getKey(), true));
        } else {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves like the back key and closes this screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupSimplePreferencesScreen();
    }

    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        // On xlarge screens the headers from onBuildHeaders and their fragments show the settings
        // instead.
        if (!isSimplePreferences(this)) {
            return;
        }
        // add 'connection_setting' preferences
        if (ConnectionSettings.isInhouseMode()) {
            // In inhouse mode the connection section shows fixed values instead of the editable
            // server name and port.
            addPreferencesFromResource(R.xml.pref_connection_settings_inhouse);
            CustomTextViewConnectionSettingsInhousePreference connectionTextView = (CustomTextViewConnectionSettingsInhousePreference)findPreference(CONNECTION_SETTINGS_INHOUSE);
            initConnectionSettingsInhousePref(connectionTextView, getBaseContext());
        } else {
            addPreferencesFromResource(R.xml.pref_connection_settings);
            bindPreferenceSummaryToValue(findPreference(CONNECTION_SETTINGS_SERVER_NAME));
            bindPreferenceSummaryToValue(findPreference(CONNECTION_SETTINGS_PORT));
        }

        // add 'mail_sending' preferences
        addPreferencesFromResource(R.xml.pref_mail_sending);

        // Binding first sets the summary from the default shared preferences; initMailPref then
        // replaces it with the resolved address, so its result is what the user sees.
        Preference mailPreference = findPreference(CONNECTION_SETTINGS_BCC_IMPORTER_ADDRESS);
        bindPreferenceSummaryToValue(mailPreference);
        initMailPref(getBaseContext(), mailPreference);

        // add 'logging' preferences
        addPreferencesFromResource(R.xml.pref_logging_setting);

        SwitchPreference loggingSwitchPreference = (SwitchPreference)findPreference(USER_LOGGING);
        bindPreferenceSummaryToValue(loggingSwitchPreference);
        // Applies the stored switch state after binding, with the same default of true.
        initLoggingPref(loggingSwitchPreference, getBaseContext());

        // add 'version info' preferences
        addPreferencesFromResource(R.xml.pref_version_info);
        CustomTextViewVersionPreference versionText = (CustomTextViewVersionPreference)findPreference(VERSION_INFORMATION);
        initVersionPref(versionText, getBaseContext());
    }

    /**
     * The single-list layout is used on every device that is not xlarge.
     */
    private static boolean isSimplePreferences(Context context) {
        return !isXLargeTablet(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    /** Set up the {@link ActionBar}, if present.*/
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Two panes, headers beside details, only on xlarge screens.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers_global_settings, target);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || ConnectionSettingsPreferenceFragment.class.getName().equals(fragmentName)
                || MailSendingPreferenceFragment.class.getName().equals(fragmentName)
                || LoggingPreferenceFragment.class.getName().equals(fragmentName)
                || VersionInfoPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Two-pane detail for the connection section; it branches on inhouse mode the same way as the
     * single-list screen.
     */
    public static class ConnectionSettingsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            if (ConnectionSettings.isInhouseMode()) {
                addPreferencesFromResource(R.xml.pref_connection_settings_inhouse);
                PreferenceCategory inhousePrefCategory = (PreferenceCategory)findPreference(PREF_HEADER_CONNECTION_SETTINGS_INHOUSE);
                // Clears the category heading inside the detail pane; the non-inhouse branch does
                // the same.
                inhousePrefCategory.setTitle("");

                CustomTextViewConnectionSettingsInhousePreference connectionTextView = (CustomTextViewConnectionSettingsInhousePreference)findPreference(CONNECTION_SETTINGS_INHOUSE);
                initConnectionSettingsInhousePref(connectionTextView, getActivity().getBaseContext());
            } else {
                addPreferencesFromResource(R.xml.pref_connection_settings);
                PreferenceCategory nonInhousePrefCategory = (PreferenceCategory)findPreference(PREF_HEADER_CONNECTION_SETTINGS);
                nonInhousePrefCategory.setTitle("");
                bindPreferenceSummaryToValue(findPreference(CONNECTION_SETTINGS_SERVER_NAME));
                bindPreferenceSummaryToValue(findPreference(CONNECTION_SETTINGS_PORT));
            }
        }
    }

    /**
     * Unlike the single-list screen, this pane binds with bindMailPreferenceSummaryToValue, so
     * edits are also persisted under serviceRequestMail.
     */
    public static class MailSendingPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            addPreferencesFromResource(R.xml.pref_mail_sending);
            PreferenceCategory prefCategory = (PreferenceCategory)findPreference(PREF_HEADER_MAIL_SENDING);
            prefCategory.setTitle("");

            Preference mailPreference = findPreference(CONNECTION_SETTINGS_BCC_IMPORTER_ADDRESS);
            initMailPref(getActivity().getBaseContext(), mailPreference);
            // Runs after initMailPref, so the summary ends as the stored serviceRequestMail value,
            // also when that value is empty.
            bindMailPreferenceSummaryToValue(mailPreference);
        }
    }

    public static class LoggingPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            addPreferencesFromResource(R.xml.pref_logging_setting);

            PreferenceCategory prefCategory = (PreferenceCategory)findPreference(PREF_HEADER_LOGGING);
            prefCategory.setTitle("");

            SwitchPreference loggingSwitchPreference = (SwitchPreference)findPreference(USER_LOGGING);
            bindPreferenceSummaryToValue(loggingSwitchPreference);
            initLoggingPref(loggingSwitchPreference, getActivity().getBaseContext());
        }
    }

    public static class VersionInfoPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            addPreferencesFromResource(R.xml.pref_version_info);
            PreferenceCategory prefCategory = (PreferenceCategory)findPreference(PREF_HEADER_VERSION_INFORMATION);
            prefCategory.setTitle("");

            CustomTextViewVersionPreference versionText = (CustomTextViewVersionPreference)findPreference(VERSION_INFORMATION);
            initVersionPref(versionText, getActivity().getBaseContext());
        }
    }

    /**
     * Writes a fixed server address and port into the inhouse connection view.
     */
    public static void initConnectionSettingsInhousePref(CustomTextViewConnectionSettingsInhousePreference connectionTextView, Context aContext) {
        connectionTextView.setServerName("https://crm.server.example:443/");
        connectionTextView.setPort("18443");
    }

    /**
     * Resolves the address shown for mail import: a locally saved serviceRequestMail wins; if none
     * is saved, the serviceRequestRecipient from the stored AppSettings JSON is used; if both are
     * empty a built-in default address is shown. Example: saved empty and recipient A gives A;
     * saved B gives B whatever the recipient is.
     */
    private static void initMailPref(Context aContext, Preference mailPreference) {
        String aJSONAppSettings = PersistenceLogicController.getString(aContext, "AppSettings", "");
        AppSettingsParcelable appSettingsParcelable = null;
        // AppSettings JSON is parsed only when something was stored; otherwise no server recipient
        // is considered.
        if (!Utilities.isEmpty(aJSONAppSettings)) {
            appSettingsParcelable = ObjectMapperHelper.INSTANCE.getMappedParcelable(aJSONAppSettings, AppSettingsParcelable.class);;
        }

        String serviceRequestMailSaved = PersistenceLogicController.getString(aContext, "serviceRequestMail", "");
        String serviceRequestMailPrefText = "";
        if (appSettingsParcelable != null && !appSettingsParcelable.serviceRequestRecipient.isEmpty() && serviceRequestMailSaved.isEmpty()) {
            serviceRequestMailPrefText = appSettingsParcelable.serviceRequestRecipient;
        } else {
            serviceRequestMailPrefText = serviceRequestMailSaved;
        }

        // Default mail address.
        if (serviceRequestMailPrefText.isEmpty()) {
            serviceRequestMailPrefText = "bcc_mailImport@mail.example";
        }
        mailPreference.setSummary(serviceRequestMailPrefText);
    }

    /**
     * Installs a listener that both persists a new value under serviceRequestMail and shows it as
     * summary. The initial refresh goes through the shared summary listener instead, which only
     * sets the summary and writes nothing back.
     */
    private static void bindMailPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();
                PersistenceLogicController.persistString(preference.getContext(), "serviceRequestMail", stringValue);
                preference.setSummary(stringValue);
                return true;
            }
        });
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PersistenceLogicController.getString(preference.getContext(), "serviceRequestMail", ""));
    }

    /**
     * Reads the same key and default as bindPreferenceSummaryToValue, so a never-set switch shows
     * logging as on.
     */
    public static void initLoggingPref(SwitchPreference loggingSwitchPreference, Context aContext) {
        SharedPreferences savedPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
        loggingSwitchPreference.setChecked(savedPrefs.getBoolean(USER_LOGGING, true));
    }

    /**
     * Sets two fields on the version view: the server version formatted from the stored
     * AppSettings, and the app's own versionName from the package manager.
     */
    public static void initVersionPref(CustomTextViewVersionPreference versionText, Context aContext) {
        // Stays empty when no AppSettings JSON is stored.
        String serverVersionInfo = "";
        String jsonString = PersistenceLogicController.getString(aContext, "AppSettings", "");
        if (!Utilities.isEmpty(jsonString)) {
            AppSettingsParcelable appSettingsParcelable = ObjectMapperHelper.INSTANCE.getMappedParcelable(jsonString, AppSettingsParcelable.class);
            serverVersionInfo = getServerVersionInfo(appSettingsParcelable.versionInfo);
        } else {
            PersistenceLogicController.getString(aContext, "serverVersion", "");
        }

        versionText.setServerVersion(serverVersionInfo);

        // If the package lookup fails the error is logged and the app version is left unset, while
        // the server version has already been applied.
        try {
            PackageManager pm = aContext.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(aContext.getPackageName(), 0);
            String cVersion = pInfo.versionName;
            versionText.setAppVerion(cVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(GlobalSettingsActivity.class.getName(),"Error while resolving PackageManager!" , e);
        }
    }

    /**
     * Joins four map entries into name plus major.service.sub; for productName "CRM", mainRelease
     * 7, serviceRelease 2 and subRelease 1 the result is "CRM 7.2.1". A missing key appears as the
     * text "null", per Java string concatenation.
     */
    public static String getServerVersionInfo(Map serverVersionInfo) {
        return serverVersionInfo.get("productName") + " " +
                serverVersionInfo.get("mainRelease") + "." +
                serverVersionInfo.get("serviceRelease") + "." +
                serverVersionInfo.get("subRelease");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // send values to listeners
        DefaultObservable.getInstance().handleLogin(LoginStatus.LOGIN_UPDATED);
    }
}
