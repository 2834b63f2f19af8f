/*
 * Ends the session by sending a DELETE to the session resource without credentials. When no
 * session params are stored, runCommandCall sends nothing and reports success. Otherwise it clears
 * appIsInLoginMode before the call. handleResponse empties sessionParams and returns no body,
 * which resolveParcelable ignores.
 */
package de.velnerex.crm.module.session.command;

import android.preference.PreferenceManager;

import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.command.rest.RestStatus;
import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;

import java.net.HttpURLConnection;

public class LogoutCommand extends AbstractLoginCommand<SessionParamsParcelable> {

    /**
     * Set only when the request is skipped for lack of a session, so isResponseOk still reports
     * success.
     */
    private boolean mResponseOk;

    public LogoutCommand(final String requestUri)
    {
        super("session/v1/session", RestHttpRequestMethod.DELETE, SessionParamsParcelable.class, requestUri);
        setUseCredentials(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean runCommandCall()
    {
        if(RestUtilities.getSessionParams(mRetainedFragment.getTargetFragment().getContext()) == null) {
            mResponseOk = true;
            return true;
        }

        // Clear app in login mode flag
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("appIsInLoginMode", false).apply();

        return super.runCommandCall();
    }

    @Override
    public boolean isResponseOk()
    {
        // An auth-failed status also counts as a successful logout, since the server no longer
        // holds a valid session.
        return super.isResponseOk() || mResponseCode == RestStatus.AUTH_FAILED.getStatusCode() || mResponseOk;
    }

    @Override
    protected void resolveParcelable(String jsonText) {
        // do nothing here!
    }

    @Override
    protected String handleResponse(HttpURLConnection urlConnection)
    {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putString("sessionParams", "")
                .apply();
        // The empty string is what reaches resolveParcelable, which does nothing with it.
        return "";
    }
}
