/*
 * Drives the login screen under Robolectric against a CRM server started once for the class, and
 * covers three flows. A scanned settings link fills in the server, port and user name. A password
 * sign-in with auto-login on a PIN-locked device leads the main screen to offer biometric sign-in.
 * A biometric prompt shown at start either opens the main screen or returns to the credentials
 * form. setUp gives each test a fresh database and empties the command and observer singletons,
 * and endCommands disposes the command chains once all are suspended. The biometric tests drive
 * the prompt by calling the callback the app registered, read from the androidx biometric view
 * model.
 */
package de.velnerex.crm.module.session;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.lifecycle.ViewModelProvider;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.qrScan.CodeScanFoundListener;
import de.velnerex.crm.module.session.qrScan.ScannerHost;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** The server set up by QR code, the biometric sign-in and its offer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QrAndBiometricLoginTest {

    private static int sPort;
    private Application mApp;

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
        // Runs after MainScreenTestSupport.startServer, and the port it returns is kept for every
        // test in the class.
        sPort = crmserver.CrmServer.startForApp();
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Robolectric hands each test a new Application, but the static singletons cleared below
        // carry over between tests.
        mApp = RuntimeEnvironment.getApplication();
        DatabaseTestSupport.freshDatabase(mApp);
        // Activities and commands of earlier tests still observe and run in these singletons.
        DefaultObservable.getInstance().deleteObservers();
        CommandLogicController.getINSTANCE().clearLazyCommands();
        CommandLogicController.getINSTANCE().disposeCommandChains();
        // The chains are disposed, then this waits until the controller's list is empty, so the
        // test starts with no command chains.
        waitUntil(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
    }

    /** Lets the running commands end, so none of them answers into the next test. */
    @After
    public void endCommands() {
        // Disposes only after every remaining chain reports isSuspended, then waits for the list
        // to empty, as setUp does.
        waitUntil(() -> CommandLogicController.getINSTANCE().getCommandChains().stream().allMatch(CommandChain::isSuspended));
        CommandLogicController.getINSTANCE().disposeCommandChains();
        waitUntil(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
    }

    /**
     * Default shared preferences, where these tests read and write the server name, port and login
     * fields.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @Test
    public void qrCodeOnTheLoginScreenSetsUpTheServer() throws Exception {
        // setup() takes the activity through create, start, resume and makes it visible.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        // Polls for the button, because it may not be in the hierarchy right after setup.
        waitUntil(() -> activity.findViewById(R.id.button_qr_code) != null);
        // With no server stored yet in the fresh preferences, the first screen shown is the
        // initial one.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initial_login_screen).getVisibility());

        activity.findViewById(R.id.button_qr_code).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_code_login_screen).getVisibility());
        // The back camera must exist before the scan tap, so that CameraX has a camera to bind
        // once the scan screen opens.
        ScannerHost.installBackCamera(mApp);
        activity.findViewById(R.id.button_scan_qr_code).performClick();

        // the user lets the app use the camera
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The app must have asked for the camera permission and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric never answers a permission request by itself, so the test grants the
        // permission in the shadow and then delivers the result with the request's own code.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> activity.findViewById(R.id.qr_code_scan_screen).getVisibility() == View.VISIBLE);

        // the scanner reads the code of the settings link
        CodeScanFoundListener[] scanner = new CodeScanFoundListener[1];
        // The assignment inside the lambda keeps the found listener, and the array lets the lambda
        // write it. boundScanner returns null until an analyzer is bound.
        waitUntil(() -> (scanner[0] = ScannerHost.boundScanner(mApp)) != null);
        // The link carries the host, the port, the app's own version string from resources and an
        // auto-login name. It is handed to the listener as the decoder would hand it.
        scanner[0].onCodeFound("cursor-crm://appsettings?serverName=localhost&port=" + sPort
                + "&version=" + mApp.getString(R.string.app_version) + "&autoLoginName=anna");

        // The port is stored as a string under serverPortRange; for example, port 8080 is stored
        // as "8080".
        assertEquals("localhost", prefs().getString("serverName", ""));
        assertEquals(String.valueOf(sPort), prefs().getString("serverPortRange", ""));
        // After the scan the form switches to the credentials, with the user name from the link
        // already filled in.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputLayout_Username).getVisibility());
        assertEquals("anna", ((EditText) activity.findViewById(R.id.textview_username)).getText().toString());
    }

    /** The device is online (Wi-Fi) and the app points at the server stand-in. */
    private void onlineAtTheServer() {
        // commit() writes synchronously, so the values are in place before any activity reads
        // them.
        prefs().edit().putString("serverName", "localhost").putString("serverPortRange", String.valueOf(sPort)).commit();
        ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
        // The active network gets internet capability over Wi-Fi, so the app sees the device as
        // online.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The next start of the main screen, as the sign-in asks for it. */
    private Intent awaitMainScreen() {
        // One-element array so the polling lambda can hand the matching intent back.
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            // getNextStartedActivity removes each intent it returns, so intents for other
            // activities are consumed and dropped while polling.
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && CursorMainActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            // The poll stops at the first intent for CursorMainActivity; started[0] stays set from
            // then on.
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void signInWithAutoLoginOffersTheBiometricSignIn() {
        onlineAtTheServer();
        // the device is locked by a PIN
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> login.get().findViewById(R.id.button_login) != null);
        ((EditText) login.get().findViewById(R.id.textview_username)).setText("anna");
        ((EditText) login.get().findViewById(R.id.textview_password)).setText("anna-crm-1");
        ((SwitchCompat) login.get().findViewById(R.id.switch_autologin)).setChecked(true);
        login.get().findViewById(R.id.button_login).performClick();
        Intent main = awaitMainScreen();
        // Pause and stop the login screen, as happens when the main screen covers it.
        login.pause().stop();

        // The main screen is built from the very intent the sign-in started, so it gets the extras
        // that intent carries.
        ActivityController<CursorMainActivity> mainScreen = Robolectric.buildActivity(CursorMainActivity.class, main).setup();
        ConfirmMessageDialogFragment[] ask = new ConfirmMessageDialogFragment[1];
        // The fragment can exist before its dialog is created, so the poll requires both before
        // the dialog's button is tapped.
        waitUntil(() -> (ask[0] = (ConfirmMessageDialogFragment) mainScreen.get().getSupportFragmentManager()
                .findFragmentByTag("ASK_BIOMETRIC_AUTHENTICATION_ACTION")) != null && ask[0].getDialog() != null);
        assertEquals(mApp.getString(R.string.loginView_askBiometric_message), ask[0].getArguments().getString(ConfirmMessageDialogFragment.MESSAGE));
        ((AlertDialog) ask[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer persists biometric_login_enabled, possibly asynchronously, hence the
        // wait. avoid_biometric_request is then set as well.
        waitUntil(() -> PersistenceLogicController.getBoolean(mApp, "biometric_login_enabled", false));
        assertTrue(PersistenceLogicController.getBoolean(mApp, "avoid_biometric_request", false));
        mainScreen.pause().stop().destroy();
    }

    /** The login screen at a start with auto-login and biometrics on, its prompt shown. */
    private ActivityController<LoginActivity> biometricPromptAtStart() {
        // Seeds the state an auto-login sign-in with biometrics would leave: the stored name and
        // password, AutoLogin, and a preferencesFileName made of user, host and port joined by
        // underscores.
        onlineAtTheServer();
        // as a sign-in with auto-login and biometrics left it
        prefs().edit().putString("EnteredUsername", "anna").putString("Username", "anna")
                .putString("Password", "anna-crm-1").putBoolean("AutoLogin", true)
                .putString("preferencesFileName", "anna_localhost_" + sPort).commit();
        // Stored through PersistenceLogicController, separately from the default preferences
        // written above.
        PersistenceLogicController.persistBoolean(mApp, "biometric_login_enabled", true);
        ((ShadowBiometricManager) Shadow.extract(mApp.getSystemService(BiometricManager.class))).setCanAuthenticate(true);

        // A visible progress bar shows the automatic sign-in has begun. The next wait then looks
        // for androidx's BiometricFragment in LoginFragment's child fragments, which is where the
        // prompt appears.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> login.get().findViewById(R.id.progressBar_login) != null
                && login.get().findViewById(R.id.progressBar_login).getVisibility() == View.VISIBLE);
        waitUntil(() -> login.get().getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName())
                .getChildFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null);
        // Returned with the prompt open and no main screen started.
        return login;
    }

    @Test
    public void biometricSignInOpensTheMainScreenWithTheStoredPassword() throws Exception {
        ActivityController<LoginActivity> login = biometricPromptAtStart();
        // While the prompt is open, the stored password alone starts no activity.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // the prompt is the system's: it answers that the finger was recognised
        BiometricPrompt.AuthenticationCallback prompt = promptCallback(login.get());
        // AuthenticationResult has no public constructor, so reflection builds one with no
        // CryptoObject and the biometric result type.
        Constructor<BiometricPrompt.AuthenticationResult> result = BiometricPrompt.AuthenticationResult.class
                .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        result.setAccessible(true);
        prompt.onAuthenticationSucceeded(result.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));

        Intent main = awaitMainScreen();
        // The default of true means this passes only if the intent carries the extra set to false.
        assertFalse(main.getBooleanExtra("isOfflineModeEnabled", true));
    }

    @Test
    public void dismissedBiometricPromptShowsTheCredentialsAgain() throws Exception {
        ActivityController<LoginActivity> login = biometricPromptAtStart();

        // ERROR_USER_CANCELED is what the callback receives when the user dismisses the prompt.
        promptCallback(login.get()).onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "");

        // After a cancel the login button is back, the progress bar is gone and nothing has been
        // started.
        assertEquals(View.VISIBLE, login.get().findViewById(R.id.button_login).getVisibility());
        assertEquals(View.GONE, login.get().findViewById(R.id.progressBar_login).getVisibility());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /** The callback that the app gave the biometric prompt. */
    private static BiometricPrompt.AuthenticationCallback promptCallback(LoginActivity activity) throws Exception {
        // BiometricViewModel is not public, so it is loaded by name. The activity's
        // ViewModelProvider returns the instance already kept for that activity.
        Object model = new ViewModelProvider(activity).get(Class.forName("androidx.biometric.BiometricViewModel")
                .asSubclass(androidx.lifecycle.ViewModel.class));
        // getClientCallback is not public either, so it is opened with setAccessible before being
        // invoked.
        Method callback = model.getClass().getDeclaredMethod("getClientCallback");
        callback.setAccessible(true);
        return (BiometricPrompt.AuthenticationCallback) callback.invoke(model);
    }
}
