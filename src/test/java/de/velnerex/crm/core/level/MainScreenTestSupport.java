package de.velnerex.crm.core.level;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import crmserver.CrmServer;

/**
 * Signs in at the server stand-in the way a user does and opens the main screen with the intent
 * that the sign-in starts.
 */
public final class MainScreenTestSupport {

    private static Context sLastApp;

    private MainScreenTestSupport() {
    }

    /**
     * Before the application starts, so that the app's HTTPS calls trust the server's certificate.
     * The test classes run without Conscrypt, beside which the server's JDK TLS cannot start.
     */
    public static void startServer() throws Exception {
        CrmServer.startForApp();
    }

    /**
     * The first sign-in of a test (Robolectric gives each test a new application) starts without
     * the command chains and observers that the earlier test's screens left in the app's
     * singletons.
     */
    public static ActivityController<CursorMainActivity> signInAndOpenMainScreen() throws Exception {
        if (RuntimeEnvironment.getApplication() != sLastApp) {
            sLastApp = RuntimeEnvironment.getApplication();
            CommandLogicController controller = CommandLogicController.getINSTANCE();
            controller.clearLazyCommands();
            // as disposeCommandChains does, but before this test's chains start
            for (CommandChain chain : controller.getCommandChains()) {
                chain.dispose();
            }
            controller.getCommandChains().clear();
            DefaultObservable.getInstance().deleteObservers();
        }
        int port = CrmServer.startForApp();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverName", "localhost")
                .putString("serverPortRange", String.valueOf(port))
                .commit();
        // the device is online (wifi with internet)
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> login.get().findViewById(R.id.button_login) != null);
        ((EditText) login.get().findViewById(R.id.textview_username)).setText("anna");
        ((EditText) login.get().findViewById(R.id.textview_password)).setText("anna-crm-1");
        login.get().findViewById(R.id.button_login).performClick();

        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf((Application) app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && CursorMainActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        login.pause().stop();

        ActivityController<CursorMainActivity> main = Robolectric.buildActivity(CursorMainActivity.class, started[0]).setup();
        waitUntil(() -> mainFragment(main.get()).mLevelContainerPagerAdapter.getCount() == 1
                && levelCount(mainFragment(main.get()).mLevelContainerPagerAdapter.getItem(0)) == 1);
        return main;
    }

    public static CursorMainFragment mainFragment(CursorMainActivity activity) {
        return (CursorMainFragment) activity.getSupportFragmentManager().findFragmentByTag(CursorMainFragment.class.getName());
    }

    public static RetainedFragment retainedFragment(CursorMainActivity activity) {
        return (RetainedFragment) activity.getSupportFragmentManager().findFragmentByTag(CursorMainFragment.RETAINED_FRAGMENT_MAIN);
    }

    public static int levelCount(LevelContainerFragment container) {
        return container.mLevelPagerAdapter == null ? 0 : container.mLevelPagerAdapter.getCount();
    }

    /** Whether no command chain is waiting for the server. */
    public static boolean noRequestRunning() {
        return CommandLogicController.getINSTANCE().getCommandChains().stream()
                .noneMatch(chain -> chain.getCurrentCommand() instanceof AbstractRestCommand);
    }

    /**
     * Lets the main looper and the command threads run until the condition holds (at most 60 s).
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached");
    }
}
