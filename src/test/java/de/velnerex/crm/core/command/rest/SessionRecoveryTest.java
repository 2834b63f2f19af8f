/*
 * Runs a real HTTPS round trip against an in-process CrmServer that is started once for the class.
 * The preferences point the app at localhost on the server's port and hold a stale session token
 * next to a username and password. The chain's LoadEntitiesCommand meets a 401 first. The test
 * checks that the command ends with 200, reaches its UI step exactly once, and lets the next
 * command run. It also checks that no HTTP_ERROR dialog appears and that the stored session token
 * has changed. The socket factory is rebuilt before the call so the server's certificate is
 * accepted.
 */
package de.velnerex.crm.core.command.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandFrameworkTest;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;

import crmserver.CrmServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * A token call that the server refuses with 401 recovers the session and is sent again. Conscrypt
 * is off: the in-process server's JDK TLS cannot start with it installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SessionRecoveryTest {

    /**
     * The port reported by the server at start; it is written into serverPortRange.
     */
    private static int sPort;

    /** A token call of the server's metadata. */
    static class LoadEntitiesCommand extends AbstractRestCommand<SessionParamsParcelable, String> {
        /**
         * Counts how often the UI step runs; the test expects 1, although the call is sent twice.
         */
        int mSuccesses;

        LoadEntitiesCommand() {
            super("metadata/v1/entities", RestHttpRequestMethod.GET, SessionParamsParcelable.class, "TARGET");
        }

        @Override
        protected boolean handleResultInUI() {
            mSuccesses++;
            return super.handleResultInUI();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before the test; the returned port is kept for the preferences.
        sPort = CrmServer.startForApp();
    }

    /**
     * An earlier test in this JVM may have made the default socket factory before the server's
     * trust store was set, so the factory is made again from that trust store.
     */
    private static void trustServerCertificate() throws Exception {
        // Reads the trust store from the path and password in the standard javax.net.ssl system
        // properties; if either property is unset, this throws a NullPointerException.
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trustStore.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        // Asks by name for the JDK's SunJSSE provider, which matches the Conscrypt-off mode of
        // this class.
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        // Replaces the process-wide default factory used by every HttpsURLConnection opened
        // afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @Test
    public void authFailureRecoversTheSessionAndResendsTheCall() throws Exception {
        // Has to run before any connection is opened in this test.
        trustServerCertificate();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        FragmentActivity activity = controller.setup().get();
        // Initialises the database singleton on this activity before the chain runs.
        DatabaseManager.initializeInstance(activity);
        // The token in sessionParams is one the server refuses. The username and password are
        // stored beside it for the new session.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("serverName", "localhost").putString("serverPortRange", String.valueOf(sPort))
                .putString("EnteredUsername", "anna").putString("Password", "anna-crm-1")
                .putString("sessionParams", "{\"sessionToken\":\"ended-session\"}").commit();

        Fragment target = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(target, "TARGET").commitNow();
        RetainedFragment retainedFragment = new RetainedFragment();
        retainedFragment.setTargetFragment(target, 0);
        retainedFragment.setCommandLogicController(CommandLogicController.getINSTANCE());
        activity.getSupportFragmentManager().beginTransaction().add(retainedFragment, "RETAINED").commitNow();

        LoadEntitiesCommand command = new LoadEntitiesCommand();
        RestCommandTest.ProbeCommand next = new RestCommandTest.ProbeCommand();
        CommandChain chain = CommandLogicController.getINSTANCE().createCommandChain(retainedFragment, command, next);
        CommandFrameworkTest.waitUntil(() -> chain.getStartCommand() == null);

        assertEquals(RestStatus.RESPONSE_OK.getStatusCode(), command.mResponseCode);
        assertEquals(1, command.mSuccesses);
        assertTrue(next.mRan);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("HTTP_ERROR"));
        // The stored token differs from the refused one, so the recovered session was saved back
        // to the preferences.
        assertNotEquals("ended-session", RestUtilities.getSessionParams(activity).sessionToken);
    }
}
