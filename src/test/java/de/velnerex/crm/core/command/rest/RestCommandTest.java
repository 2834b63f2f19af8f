/*
 * Tests AbstractRestCommand through ScriptedCommand, a subclass that replaces the network call
 * with a fixed response code, body or thrown IOException and records offline writes. Some tests
 * call mRestCall.doBackgroundStuff directly after reachable() has given the command a context and
 * marked it reachable. These show how the outcome maps to the return value, mResponseCode and
 * mResultParcelable. Other tests run the command in a chain through run() on a resumed activity.
 * These check whether the following ProbeCommand runs and whether a dialog tagged HTTP_ERROR
 * appears. setUp repeats the retained-fragment wiring of CommandFrameworkTest.
 */
package de.velnerex.crm.core.command.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.velnerex.crm.core.command.CommandFrameworkTest.waitUntil;

import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * How a REST command builds its URL, how the outcome of its call maps to success, error or the
 * offline path, and that a failed call ends its chain with the server's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RestCommandTest {

    private FragmentActivity mActivity;
    private RetainedFragment mRetainedFragment;

    /** Answers its call from the script instead of the network. */
    static class ScriptedCommand extends AbstractRestCommand<SessionParamsParcelable, String> {
        private final int mCode;
        private final String mBody;
        private final IOException mFailure;
        boolean mStored;
        /**
         * Volatile because it is set on the command's thread and read by the test after the chain
         * has ended.
         */
        volatile boolean mRequested;

        ScriptedCommand(int code, String body, IOException failure) {
            super("test/v1/scripted", RestHttpRequestMethod.GET, SessionParamsParcelable.class, "TARGET");
            mCode = code;
            mBody = body;
            mFailure = failure;
        }

        @Override
        protected void executeRestRequest() throws IOException {
            mRequested = true;
            // A scripted exception is thrown before any code or body is set, so the base class
            // alone decides mResponseCode. A null body is only ever scripted together with a
            // failure, so isEmpty below is never called on null.
            if (mFailure != null) {
                throw mFailure;
            }
            mResponseCode = mCode;
            // An empty answer is read as the platform's connection gives it: an error has no stream.
            mResponse = !mBody.isEmpty() ? mBody : handleResponse(new HttpURLConnection(null) {
                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(new byte[0]);
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            });
        }

        @Override
        protected void writeToOfflineStorage(String response) {
            // Only records that the base class chose to store the response; nothing is written
            // anywhere.
            mStored = true;
        }
    }

    /** Records whether the chain reached it. */
    static class ProbeCommand extends AbstractCommand {
        volatile boolean mRan;

        @Override
        protected boolean runCommandCall() {
            mRan = true;
            return super.runCommandCall();
        }
    }

    @Before
    public void setUp() {
        // The activity comes back already resumed from setup, so both fragments are attached in
        // the resumed state.
        mActivity = startActivity();
        Fragment target = new Fragment();
        mActivity.getSupportFragmentManager().beginTransaction().add(target, "TARGET").commitNow();
        mRetainedFragment = new RetainedFragment();
        mRetainedFragment.setTargetFragment(target, 0);
        mRetainedFragment.setCommandLogicController(CommandLogicController.getINSTANCE());
        mActivity.getSupportFragmentManager().beginTransaction().add(mRetainedFragment, "RETAINED").commitNow();
    }

    private static FragmentActivity startActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    @Test
    public void urlJoinsPathMatrixAndQueryParams() {
        // The host has spaces around it, and the expected URL shows them trimmed. commit writes
        // both values before the URL is built.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString("serverName", " crm.local ").putString("serverPortRange", "8443").commit();
        ScriptedCommand command = new ScriptedCommand(200, "", null);
        command.mContext = mActivity;
        // Each path segment is percent-encoded: a space becomes %20, a slash %2F and a plus %2B,
        // so the slash is not read as a path separator.
        command.mPathParams.addAll(Arrays.asList("Account", "a b/c+d"));
        Map<String, String> matrix = new HashMap<>();
        matrix.put("types", "A|B");
        // A matrix group becomes the segment filter;types=A%7CB: the outer key is a segment, and
        // each entry is a ;name=value pair, with the pipe encoded as %7C.
        command.mMatrixParams.put("filter", matrix);
        // A query key with a list is repeated once per value, giving pk=1&pk=2%203; spaces in
        // query values become %20, not a plus.
        command.mQueryParams.put("pk", new ArrayList<>(Arrays.asList("1", "2 3")));

        // The expected URL fixes the https scheme, the port taken from serverPortRange, and the
        // rest/api/private prefix before the command's own path.
        assertEquals("https://crm.local:8443/rest/api/private/test/v1/scripted/Account/a%20b%2Fc%2Bd/filter;types=A%7CB?pk=1&pk=2%203",
                command.getHttpsRestUrl());
    }

    @Test
    public void serverAnswerIsSuccessOnlyWithOkCode() {
        ScriptedCommand ok = reachable(new ScriptedCommand(200, "{\"sessionToken\":\"t\"}", null));
        // A 200 returns true, hands the raw response to writeToOfflineStorage, and maps the JSON
        // body onto the SessionParamsParcelable.
        assertTrue(ok.mRestCall.doBackgroundStuff());
        assertTrue(ok.mStored);
        assertEquals("t", ok.mResultParcelable.sessionToken);

        // An error body is mapped too, but nothing is stored and the call fails.
        ScriptedCommand notFound = reachable(new ScriptedCommand(404, "{\"sessionToken\":\"e\"}", null));
        assertFalse(notFound.mRestCall.doBackgroundStuff());
        assertFalse(notFound.mStored);
        assertFalse(notFound.isResponseOk());
        assertEquals("e", notFound.mResultParcelable.sessionToken);
    }

    @Test
    public void missingAnswerMapsToClientCodesOrTheOfflinePath() {
        // The exception type decides the client-side status put into mResponseCode. A timeout
        // gives TIMED_OUT, a TLS handshake failure CERTIFICATE_FAILURE, and an unknown host
        // INVALID_CONNECTION_SETTINGS. In each case doBackgroundStuff returns false.
        ScriptedCommand timedOut = reachable(new ScriptedCommand(0, null, new SocketTimeoutException()));
        assertFalse(timedOut.mRestCall.doBackgroundStuff());
        assertEquals(RestStatus.TIMED_OUT.getStatusCode(), timedOut.mResponseCode);

        ScriptedCommand untrusted = reachable(new ScriptedCommand(0, null, new SSLHandshakeException("untrusted")));
        assertFalse(untrusted.mRestCall.doBackgroundStuff());
        assertEquals(RestStatus.CERTIFICATE_FAILURE.getStatusCode(), untrusted.mResponseCode);

        ScriptedCommand unknownHost = reachable(new ScriptedCommand(0, null, new UnknownHostException("nohost")));
        assertFalse(unknownHost.mRestCall.doBackgroundStuff());
        assertEquals(RestStatus.INVALID_CONNECTION_SETTINGS.getStatusCode(), unknownHost.mResponseCode);
    }

    @Test
    public void withoutConnectionTheOfflineResultCountsAndTheAppGoesOffline() {
        // With this persisted flag the command takes the offline path: executeRestRequest never
        // runs. The chain still goes on to the next command, and an observer of DefaultObservable
        // receives Boolean.TRUE.
        PersistenceLogicController.persistBoolean(mActivity, "simulateOfflineMode", true);
        List<Object> events = new ArrayList<>();
        Observer observer = (observable, data) -> events.add(data);
        DefaultObservable.getInstance().addObserver(observer);
        try {
            ScriptedCommand command = new ScriptedCommand(500, "", null);
            ProbeCommand next = new ProbeCommand();
            // The scripted 500 would stop the chain if it were used, so next.mRan shows that the
            // offline result counted as a success.
            run(command, next);

            assertFalse(command.mRequested);
            assertTrue(next.mRan);
            assertTrue(events.contains(Boolean.TRUE));
        } finally {
            DefaultObservable.getInstance().deleteObserver(observer);
            PersistenceLogicController.persistBoolean(mActivity, "simulateOfflineMode", false);
        }
    }

    @Test
    public void failedCallEndsTheChainWithTheServerMessage() {
        ProbeCommand afterSuccess = new ProbeCommand();
        // A 200 with an empty JSON object lets the chain reach the next command and opens no error
        // dialog.
        run(new ScriptedCommand(200, "{}", null), afterSuccess);
        assertTrue(afterSuccess.mRan);
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("HTTP_ERROR"));

        ProbeCommand afterFailure = new ProbeCommand();
        // A 404 with a plain-text body stops the chain before the probe runs; the HTTP_ERROR
        // dialog shows that body as its message.
        run(new ScriptedCommand(404, "Record C9 does not exist", null), afterFailure);
        assertFalse(afterFailure.mRan);
        ConfirmMessageDialogFragment dialog = (ConfirmMessageDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("HTTP_ERROR");
        assertNotNull(dialog);
        assertEquals("Record C9 does not exist", dialog.getArguments().getString(ConfirmMessageDialogFragment.MESSAGE));
    }

    @Test
    public void errorWithoutBodyEndsTheChainWithTheHttpError() {
        ProbeCommand afterFailure = new ProbeCommand();
        // An empty 500 body is read through handleResponse and the stub connection; the dialog
        // then carries the generic error title from resources.
        run(new ScriptedCommand(500, "", null), afterFailure);
        assertFalse(afterFailure.mRan);
        ConfirmMessageDialogFragment dialog = (ConfirmMessageDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("HTTP_ERROR");
        assertNotNull(dialog);
        assertEquals(mActivity.getString(R.string.error_title), dialog.getArguments().getString(ConfirmMessageDialogFragment.TITLE));
        // Waits until the controller has dropped the finished chain, so the shared singleton holds
        // no chain when the next test starts.
        waitUntil(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
    }

    /**
     * Gives a command its context and marks it reachable, for tests that call doBackgroundStuff
     * directly without a chain.
     */
    private ScriptedCommand reachable(ScriptedCommand command) {
        command.mContext = mActivity;
        command.mReachable = true;
        return command;
    }

    /**
     * Runs the commands as one chain on the retained fragment and returns once the chain's start
     * command is null.
     */
    private void run(AbstractCommand... commands) {
        CommandChain chain = CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment, commands);
        waitUntil(() -> chain.getStartCommand() == null);
    }
}
