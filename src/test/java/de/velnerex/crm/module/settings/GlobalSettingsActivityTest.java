/*
 * Starts from a login screen with no server configured and opens the global settings through its
 * button. The test then enters server name and port in the preference dialogs, returns to the
 * login screen and signs in, expecting the main screen to be started. edit() handles each
 * preference as a user would: it taps the list row to open the preference's dialog, types the
 * value, confirms, and checks that the summary shows the value. startForApp is called inside the
 * test, and its port is the one entered.
 */
package de.velnerex.crm.module.settings;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.session.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import crmserver.CrmServer;

/** The global settings, opened from the login screen, point the app at its server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GlobalSettingsActivityTest {

    /**
     * Robolectric's application for the current test, read when the test instance is created.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    /** Taps the preference in the settings list and types the value into its dialog. */
    @SuppressWarnings("deprecation")
    private static void edit(GlobalSettingsActivity settings, String key, String value) {
        // findPreference and getListView belong to the deprecated PreferenceActivity API, hence
        // the suppression.
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        ListView list = settings.getListView();
        // Rows are matched by identity against the adapter's items. A row click is what opens an
        // EditTextPreference's dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted after OK, so the summary is updated before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(value, preference.getSummary());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void serverSetInTheSettingsIsWhereTheSignInGoes() throws Exception {
        int port = CrmServer.startForApp();
        // Clearing the default preferences removes any stored server, so the login screen shows
        // its initial choices.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().clear().commit();
        // Reports an internet-capable Wi-Fi network, so the sign-in is attempted online.
        ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        // no server yet: the login screen offers the demo and the settings
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> login.get().findViewById(R.id.initial_login_screen) != null
                && login.get().findViewById(R.id.initial_login_screen).getVisibility() == View.VISIBLE);
        login.get().findViewById(R.id.button_initial_global_settings).performClick();
        Intent[] started = new Intent[1];
        // The first activity started after the tap must be the settings screen.
        waitUntil(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(GlobalSettingsActivity.class.getName(), started[0].getComponent().getClassName());
        // The login screen is paused and stopped, as it is when the settings cover it.
        login.pause().stop();

        // Built from the started intent so it receives whatever that intent carries.
        ActivityController<GlobalSettingsActivity> settings = Robolectric.buildActivity(GlobalSettingsActivity.class, started[0]).setup();
        assertNotNull(settings.get().getSupportActionBar());
        edit(settings.get(), "serverName", "localhost");
        edit(settings.get(), "serverPortRange", String.valueOf(port));
        // before the first sign-in the app knows no service mail address but its default
        assertEquals("bcc_mailImport@mail.example", settings.get().findPreference("BCCaddress").getSummary());

        // back: the login screen asks for the credentials of that server
        settings.pause();
        // restart, start and resume mirror returning with Back; settings are stopped and destroyed
        // only after the login screen has resumed, as on a device.
        login.restart().start().resume();
        settings.stop().destroy();
        // The credential fields appear only once the login screen has read the newly stored server
        // from the preferences.
        waitUntil(() -> login.get().findViewById(R.id.inputLayout_Username).getVisibility() == View.VISIBLE);
        ((EditText) login.get().findViewById(R.id.textview_username)).setText("anna");
        ((EditText) login.get().findViewById(R.id.textview_password)).setText("anna-crm-1");
        login.get().findViewById(R.id.button_login).performClick();
        // Intents for other activities are consumed while polling; the wait ends at the first
        // intent for the main screen.
        waitUntil(() -> {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && CursorMainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        login.pause().stop().destroy();
    }
}
