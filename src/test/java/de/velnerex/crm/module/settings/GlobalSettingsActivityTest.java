package de.velnerex.crm.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.LoginStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/** T1: the global settings show and edit the server the app connects to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GlobalSettingsActivityTest {

    @SuppressWarnings("deprecation")
    @Test
    public void serverSettingsAreShownEditedAndReportedWhenLeft() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverName", "localhost").putString("serverPortRange", "8443").commit();
        final List<Object> events = new ArrayList<>();
        Observer observer = (o, arg) -> events.add(arg);
        DefaultObservable.getInstance().addObserver(observer);
        try {
            ActivityController<GlobalSettingsActivity> controller = Robolectric.buildActivity(GlobalSettingsActivity.class).setup();
            GlobalSettingsActivity activity = controller.get();

            assertNotNull(activity.getSupportActionBar());
            Preference server = activity.findPreference("serverName");
            Preference port = activity.findPreference("serverPortRange");
            assertEquals("localhost", server.getSummary());
            assertEquals("8443", port.getSummary());
            assertEquals("bcc_mailImport@mail.example", activity.findPreference("BCCaddress").getSummary());

            assertTrue(server.getOnPreferenceChangeListener().onPreferenceChange(server, "crm.example"));
            assertEquals("crm.example", server.getSummary());

            controller.pause().stop().destroy();
            assertTrue(events.contains(LoginStatus.LOGIN_UPDATED));
        } finally {
            DefaultObservable.getInstance().deleteObserver(observer);
        }
    }
}
