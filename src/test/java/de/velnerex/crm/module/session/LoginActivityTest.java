/*
 * Drives LoginActivity under Robolectric against a CrmServer started once for the class, covering
 * launch, sign-in, refused sign-ins, auto-login, offline sign-in, session recovery, logout and
 * exit. Before each test the database is new, observers and command chains are cleared, the
 * network is online and the preferences point at the server's port; after each test the remaining
 * chains are awaited until suspended and disposed. Commands run on their own threads, so every
 * check of their effect goes through waitFor, which idles the main looper until a condition holds
 * or twenty seconds pass. Started activities are not run by themselves: awaitStarted reads the
 * next intent Robolectric recorded, and a test builds the activity from it when it needs that
 * screen.
 */
package de.velnerex.crm.module.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.persistence.CursorApplication;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.core.persistence.controller.RelationMetaDataLogicController;
import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.command.LoadUserInformationCommand;
import de.velnerex.crm.module.settings.GlobalSettingsActivity;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import crmserver.CrmServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;

/** Start, sign-in, logout and exit through LoginActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
// The JVM's own TLS, which trusts the stand-in's certificate (Conscrypt trusts Android's CAs only).
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginActivityTest {

    /**
     * Shared by all tests; the tests that change its store put the old data back in a finally
     * block so later tests see it unchanged.
     */
    private static CrmServer sServer;

    private Application mApp;

    @BeforeClass
    public static void startServer() throws Exception {
        // Its actual port is read back through getPort and written into the preferences before
        // each test.
        sServer = CrmServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void startApp() throws ReflectiveOperationException {
        mApp = RuntimeEnvironment.getApplication();
        DatabaseTestSupport.freshDatabase(mApp);
        // Activities of earlier tests still observe these singletons.
        DefaultObservable.getInstance().deleteObservers();
        // Lazy commands and chains left by an earlier test are dropped, and the wait makes sure
        // they are gone before this test's activities create new ones.
        CommandLogicController.getINSTANCE().clearLazyCommands();
        CommandLogicController.getINSTANCE().disposeCommandChains();
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        // Online by default; the offline tests switch the network themselves.
        setOnline(true);
        // localhost with the running server's port, so the connection settings are usable unless a
        // test overwrites them.
        serverSettings(String.valueOf(sServer.getPort()));
    }

    /** Lets the running commands end, so none of them answers into the next test. */
    @After
    public void endCommands() {
        // Disposal waits until every chain reports suspended; the second wait confirms the chain
        // list is empty before the next test starts.
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().stream().allMatch(CommandChain::isSuspended));
        CommandLogicController.getINSTANCE().disposeCommandChains();
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
    }

    @Test
    public void appStartRunsTheApplicationAndTheLauncherActivity() {
        // The launcher intent from the manifest must name LoginActivity.
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        LoginActivity activity = launch(launcher);

        // No application class is configured on this test class, so the instance Robolectric built
        // comes from the manifest.
        assertTrue(mApp instanceof CursorApplication);
        assertTrue(loginFragment(activity).isResumed());
    }

    @Test
    public void loginScreenShowsTheCredentialsWithTheLastUser() {
        // A user and password from an earlier session; commit writes them synchronously, before
        // the activity reads them.
        prefs().edit().putString("EnteredUsername", "anna").putString("Password", "old").commit();

        LoginActivity activity = launch(null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputLayout_Username).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.initial_login_screen).getVisibility());
        assertEquals("anna", text(activity, R.id.textview_username));
        // Without auto-login the password is not kept.
        assertEquals("", text(activity, R.id.textview_password));
        // AutoLogin was never stored, so the switch starts unchecked.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_autologin)).isChecked());
    }

    @Test
    public void unusableConnectionSettingsOfferTheSettings() {
        // A port value that is not a number, so the sign-in stops at the offer to open the
        // settings.
        serverSettings("no-port");
        LoginActivity activity = launch(null);

        signIn(activity, "anna", "anna-crm-1", false);
        ConfirmMessageDialogFragment dialog = awaitDialog(activity);
        assertEquals(mApp.getString(R.string.loginView_noServerConfig_message), dialog.getArguments().getString(ConfirmMessageDialogFragment.MESSAGE));
        // The positive button of that dialog is what starts GlobalSettingsActivity.
        clickPositive(dialog);

        awaitStarted(GlobalSettingsActivity.class);
    }

    @Test
    public void settingsLinkSetsTheServerAndTheUser() {
        // Preferences cleared so the values checked below can only come from the link.
        prefs().edit().clear().commit();
        // The link's port ends up under serverPortRange, and autoLoginName fills the user field.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cursor-crm://appsettings?serverName=localhost&port="
                + sServer.getPort() + "&version=" + mApp.getString(R.string.app_version) + "&autoLoginName=anna"));

        LoginActivity activity = launch(link);

        assertEquals("localhost", prefs().getString("serverName", ""));
        assertEquals(String.valueOf(sServer.getPort()), prefs().getString("serverPortRange", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputLayout_Username).getVisibility());
        assertEquals("anna", text(activity, R.id.textview_username));
    }

    @Test
    public void managedConfigurationSetsUpTheAppForTheSignIn() {
        prefs().edit().clear().commit();
        // The restrictions bundle uses the same keys as the preferences, plus one for the mail
        // copy address.
        Bundle config = new Bundle();
        config.putString("serverName", "localhost");
        config.putString("serverPortRange", String.valueOf(sServer.getPort()));
        config.putString("BCCaddress", "service@example.com");
        shadowOf((RestrictionsManager) mApp.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(config);

        LoginActivity activity = launch(null);
        // Read right after launch, before any sign-in, so the restrictions are applied while the
        // activity starts.
        assertEquals("service@example.com", PersistenceLogicController.getString(mApp, "serviceRequestMail", ""));
        signIn(activity, "anna", "anna-crm-1", false);

        awaitStarted(CursorMainActivity.class);
    }

    @Test
    public void signInStoresTheMetaDataAndOpensTheMainScreen() {
        LoginActivity activity = launch(null);
        signIn(activity, "anna", "anna-crm-1", false);

        Intent main = awaitStarted(CursorMainActivity.class);
        // The read defaults to true, so false shows the extra was set to false explicitly.
        assertFalse(main.getBooleanExtra("isOfflineModeEnabled", true));
        // Waits until every chain has ended, so all metadata commands have stored their results
        // before the counts below are read.
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());

        // Counts taken from the server's data: five entities, and three relations for Customer.
        assertEquals(5, EntityMetaDataLogicController.resolveEntityMetaDatas(null).size());
        assertNotNull(EntityMetaDataLogicController.resolveEntityMetaData(null, "Customer").mask);
        assertNotNull(EntityMetaDataLogicController.resolveEntityMetaData(null, "ContactPerson").quickMask);
        assertFalse(AttributeMetaDataLogicController.resolveAttributeMetaDataListFor("Customer").isEmpty());
        assertEquals(3, RelationMetaDataLogicController.resolveRelationMetaData("Customer").size());
        assertTrue(PersistenceLogicController.getString(mApp, "UserInformation", "").contains("Anna Berger"));
        assertTrue(PersistenceLogicController.getBoolean(mApp, "SMARTPHONE", false));
        assertTrue(PersistenceLogicController.getBoolean(mApp, "groupwareConfigExists", false));
        // Read with default false, so true shows the sign-in wrote the flag.
        assertTrue(prefs().getBoolean("appIsInLoginMode", false));
    }

    @Test
    public void wrongPasswordShowsTheServersRefusalOnTheLoginScreen() {
        LoginActivity activity = launch(null);
        signIn(activity, "anna", "wrong", false);

        ConfirmMessageDialogFragment dialog = awaitDialog(activity);
        // The refusal text is shown exactly as the server sent it.
        assertEquals("Wrong user name or password", dialog.getArguments().getString(ConfirmMessageDialogFragment.MESSAGE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
        assertNull(startedActivity(CursorMainActivity.class));
    }

    @Test
    public void userWithoutTheSmartphoneModuleDoesNotGetIn() {
        LoginActivity activity = launch(null);
        // This user signs in with valid credentials but lacks the SMARTPHONE module.
        signIn(activity, "ben", "ben-crm-2", false);

        ConfirmMessageDialogFragment dialog = awaitDialog(activity);
        assertEquals(mApp.getString(R.string.loginView_moduleNotLicensed_message, "SMARTPHONE"),
                dialog.getArguments().getString(ConfirmMessageDialogFragment.MESSAGE));
        // Read with default true, so false shows the refused sign-in wrote the flag back.
        assertFalse(prefs().getBoolean("appIsInLoginMode", true));
        assertNull(startedActivity(CursorMainActivity.class));

        // Offline the refused licence still counts.
        setOnline(false);
        LoginActivity offline = launch(null);
        signIn(offline, "ben", "ben-crm-2", false);
        awaitDialog(offline);
        assertNull(startedActivity(CursorMainActivity.class));
    }

    @Test
    public void offlineSignInWithTheStoredUserOpensTheMainScreenOffline() {
        // Only with auto-login is the password kept for the next start.
        signIn(launch(null), "anna", "anna-crm-1", true);
        awaitStarted(CursorMainActivity.class);
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());

        setOnline(false);
        signIn(launch(null), "anna", "anna-crm-1", false);

        // Read with default false, so true shows the offline flag was set in the intent.
        assertTrue(awaitStarted(CursorMainActivity.class).getBooleanExtra("isOfflineModeEnabled", false));
    }

    @Test
    public void autoLoginSignsInAtTheNextStart() {
        signIn(launch(null), "anna", "anna-crm-1", true);
        awaitStarted(CursorMainActivity.class);
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        // Persisted by the sign-in with the switch on; the next launch below gets no input at all.
        assertTrue(prefs().getBoolean("AutoLogin", false));

        launch(null);

        awaitStarted(CursorMainActivity.class);
    }

    @Test
    public void signInWithAnEmptyUserFieldKeepsTheStoredUser() {
        signIn(launch(null), "anna", "anna-crm-1", true);
        // The main screen is built from the recorded intent so its navigation menu can be used.
        CursorMainActivity main = openMainScreen(awaitStarted(CursorMainActivity.class));
        CursorMainFragment fragment = (CursorMainFragment) main.getSupportFragmentManager().findFragmentByTag(CursorMainFragment.class.getName());
        // Logout is triggered through the fragment's navigation handler and then confirmed in the
        // dialog.
        fragment.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.logout));
        clickPositive(awaitDialog(main, DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT));
        awaitStarted(LoginActivity.class);

        LoginActivity login = launch(null);
        ((EditText) login.findViewById(R.id.textview_username)).setText("");
        login.findViewById(R.id.button_login).performClick();
        awaitStarted(CursorMainActivity.class);
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());

        assertEquals("anna", prefs().getString("EnteredUsername", ""));
        // After that sign-in, a plain launch reaches the main screen again on its own.
        launch(null);
        awaitStarted(CursorMainActivity.class);
    }

    @Test
    public void failedAppSettingsRequestKeepsTheLoginScreen() {
        ObjectNode data = sServer.getStore().data;
        // appSettings is removed from the server's data for this test only; the finally block sets
        // the same node back.
        JsonNode appSettings = data.remove("appSettings");
        try {
            LoginActivity activity = launch(null);
            signIn(activity, "anna", "anna-crm-1", false);

            awaitDialog(activity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
            assertNull(startedActivity(CursorMainActivity.class));
        } finally {
            data.set("appSettings", appSettings);
        }
    }

    @Test
    public void newerServerVersionShowsTheVersionDialogInsteadOfTheMainScreen() {
        // The server's version info is edited in place, so the change shows in its next answer.
        ObjectNode versionInfo = (ObjectNode) sServer.getStore().data.path("appSettings").path("versionInfo");
        int mainRelease = versionInfo.path("mainRelease").asInt();
        // One release ahead of what the server held, for example 4 becomes 5, so the server
        // reports a newer version than before.
        versionInfo.put("mainRelease", mainRelease + 1);
        try {
            LoginActivity activity = launch(null);
            signIn(activity, "anna", "anna-crm-1", false);

            ConfirmMessageDialogFragment dialog = awaitDialog(activity);
            assertEquals(mApp.getString(R.string.loginView_differentVersions_title), dialog.getArguments().getString(ConfirmMessageDialogFragment.TITLE));
            // Waiting for every chain to end means a late start of the main screen would still be
            // caught by the next check.
            waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
            assertNull(startedActivity(CursorMainActivity.class));
        } finally {
            // The original release number is restored even if an assertion fails, since the server
            // is shared.
            versionInfo.put("mainRelease", mainRelease);
        }
    }

    @Test
    public void droppedSessionIsRecoveredAndTheCallRepeated() {
        LoginActivity activity = launch(null);
        signIn(activity, "anna", "anna-crm-1", false);
        awaitStarted(CursorMainActivity.class);
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        // The token of the signed-in session is kept to compare after the recovery.
        String token = RestUtilities.getSessionParams(mApp).sessionToken;
        // Blanked so that a successful repeat of the call becomes visible in the stored value.
        PersistenceLogicController.persistString(mApp, "UserInformation", "");

        // Emptying the server's sessions invalidates the client's token without the client
        // knowing.
        sServer.getStore().sessions.clear();
        RetainedFragment rf = (RetainedFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.RETAINED_FRAGMENT_LOGIN);
        // The command runs through the login screen's retained fragment, whose controller owns the
        // chain.
        rf.getCommandLogicController().createCommandChain(rf, new LoadUserInformationCommand());
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());

        // A different token shows a new session was opened, and the reloaded user data shows the
        // failed call ran again.
        assertNotEquals(token, RestUtilities.getSessionParams(mApp).sessionToken);
        assertTrue(PersistenceLogicController.getString(mApp, "UserInformation", "").contains("Anna Berger"));
    }

    @Test
    public void logoutFromTheMainScreenLeadsBackToTheLoginScreen() {
        signIn(launch(null), "anna", "anna-crm-1", true);
        CursorMainActivity main = openMainScreen(awaitStarted(CursorMainActivity.class));
        CursorMainFragment fragment = (CursorMainFragment) main.getSupportFragmentManager().findFragmentByTag(CursorMainFragment.class.getName());
        // The token before logout, checked against the server's session map afterwards.
        String token = RestUtilities.getSessionParams(mApp).sessionToken;

        fragment.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.logout));
        clickPositive(awaitDialog(main, DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT));

        awaitStarted(LoginActivity.class);
        assertFalse(sServer.getStore().sessions.containsKey(token));
        // The stored session parameters are emptied, not merely left stale.
        assertEquals("", prefs().getString("sessionParams", ""));
        // The next start shows the login screen instead of signing in again.
        LoginActivity login = launch(null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_login).getVisibility());
        // Waiting for every chain to end rules out a sign-in still pending before the check that
        // no main screen started.
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        assertNull(startedActivity(CursorMainActivity.class));
    }

    @Test
    public void backTwiceOnTheMainScreenClosesTheApp() {
        signIn(launch(null), "anna", "anna-crm-1", false);
        CursorMainActivity main = openMainScreen(awaitStarted(CursorMainActivity.class));
        String token = RestUtilities.getSessionParams(mApp).sessionToken;

        // Two back presses in a row are what close the app.
        main.onBackPressed();
        main.onBackPressed();

        Intent exit = awaitStarted(LoginActivity.class);
        // The exit goes through LoginActivity with the EXIT extra set to true.
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // Launched with that intent, the activity finishes at once instead of showing the login
        // screen.
        assertTrue(launch(exit).isFinishing());
        // The session of the closed app is no longer held by the server.
        assertFalse(sServer.getStore().sessions.containsKey(token));
    }

    // ---------------------------------------------------------------------------------------------

    private LoginActivity launch(Intent intent) {
        // setup runs the activity up to resumed; idling the looper then runs the work it posted
        // while starting.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the main screen as ProceedToCockpitCommand asked and lets its start commands run. */
    private CursorMainActivity openMainScreen(Intent intent) {
        // The first wait lets the sign-in chains end, the second lets the main screen's own start
        // commands finish.
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        CursorMainActivity main = Robolectric.buildActivity(CursorMainActivity.class, intent).setup().get();
        waitFor(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        return main;
    }

    private static LoginFragment loginFragment(LoginActivity activity) {
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
    }

    private void signIn(LoginActivity activity, String user, String password, boolean autoLogin) {
        ((EditText) activity.findViewById(R.id.textview_username)).setText(user);
        ((EditText) activity.findViewById(R.id.textview_password)).setText(password);
        ((SwitchCompat) activity.findViewById(R.id.switch_autologin)).setChecked(autoLogin);
        // The click starts the sign-in; callers wait for its outcome themselves.
        activity.findViewById(R.id.button_login).performClick();
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    private void serverSettings(String port) {
        // commit, not apply, so the values are written before the next activity reads them.
        prefs().edit().putString("serverName", "localhost").putString("serverPortRange", port).commit();
    }

    /** Online: a Wi-Fi network with internet; offline: no usable network. */
    private void setOnline(boolean online) {
        ConnectivityManager connectivityManager = mApp.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi transport is always present; only the internet capability tells online from
        // offline.
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // Applied to the currently active network, the one the app checks.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    private static String text(LoginActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void clickPositive(ConfirmMessageDialogFragment dialog) {
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the work the click posted has run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConfirmMessageDialogFragment awaitDialog(FragmentActivity activity) {
        return awaitDialog(activity, null);
    }

    /** The confirm dialog shown under the tag, or any one for a null tag. */
    private static ConfirmMessageDialogFragment awaitDialog(FragmentActivity activity, String tag) {
        // A one-slot array because the lambda cannot assign a local; when several fragments match,
        // the last one in the list is kept.
        ConfirmMessageDialogFragment[] found = new ConfirmMessageDialogFragment[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ConfirmMessageDialogFragment && (tag == null || tag.equals(fragment.getTag()))) {
                    found[0] = (ConfirmMessageDialogFragment) fragment;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next started activity of the class; other starts (a permission request) are passed over. */
    private Intent startedActivity(Class<?> activityClass) {
        Intent started;
        // Each call removes intents from Robolectric's queue, skipped ones included, so a later
        // call only sees starts after these.
        while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && activityClass.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private Intent awaitStarted(Class<?> activityClass) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = startedActivity(activityClass)) != null);
        return found[0];
    }

    /** Runs the main looper until the condition holds; the commands run on their own threads. */
    private static void waitFor(BooleanSupplier condition) {
        // Twenty seconds from now, in milliseconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            try {
                // A short pause gives the command threads time to progress between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the loop goes on until the condition or the
                // timeout.
                Thread.currentThread().interrupt();
            }
        }
    }
}
