/*
 * Runs one HTTPS REST call for a command and routes its outcome to the UI. runCommandCall shows
 * the progress indicator on the UI thread, then lets the CommandRestTask run executeRestRequest
 * synchronously on the calling thread; an auth failure under session-token auth triggers a session
 * recovery that can rerun the call. The URL is the server URL plus path params, matrix params and
 * query params, in that order, and any payload is sent as JSON. Response code, raw response,
 * maintenance header and mapped parcelable are kept in fields. isResponseOk, handleErrorInUI and
 * the pause handler read those fields once handleResultCommandCall has posted the result to the UI
 * thread.
 */
package de.velnerex.crm.core.command.rest;

import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.module.session.command.LogoutCommand;
import de.velnerex.crm.module.session.command.RecoverSessionCommand;
import de.velnerex.crm.module.session.parcelable.board.SessionParamsParcelable;
import de.velnerex.crm.module.view.ProgressIndicatorObserver;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;
import de.velnerex.crm.util.vo.DialogConfigurationVO;
import de.velnerex.crm.util.vo.OfflineErrorVO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes a REST call over a {@link HttpsURLConnection}, processes the issued call and hands its result to
 * the retained fragment of the command.
 * <p>
 *
 * @param <P> is the parcelable type the response of the {@link HttpsURLConnection} call is mapped to.
 * @param <S> is the return type of the {@link HttpsURLConnection} call.
 */
public abstract class AbstractRestCommand<P extends Parcelable, S> extends AbstractCommand {

    /**
     * Relative path only; resolveRestUrlPath appends the path, matrix and query params to it when
     * the URL is built.
     */
    private String mUrlPath;

    /**
     * To make it possible to serialize any object as JSON to the http body,
     * see {@link AbstractRestCommand#writeDataToOutputStream}
     */
    protected Object mPayload;
    /**
     * A value is either an ArrayList of Strings, which repeats the key once per element, or is
     * cast to String.
     */
    protected Map<String, Object> mQueryParams;
    /**
     * Each outer key becomes its own path segment, and the inner map supplies that segment's
     * ";key=value" pairs.
     */
    protected Map<String, Map<String, String>> mMatrixParams;
    /**
     * Each element becomes one URL-encoded path segment, in list order.
     */
    protected List<String> mPathParams;
    /**
     * Target class for mapping a String response in resolveParcelable.
     */
    public Class<P> mParameterClassType;
    /**
     * The enum constant's name is passed as the HTTP method string.
     */
    private RestHttpRequestMethod mRequestMethod;
    /**
     * When true, Basic auth uses the stored username and password instead of the session token,
     * and an auth failure does not trigger session recovery.
     */
    private boolean mUseCredentials;
    /**
     * Stays -1 until a response code is read or the task stores a RestStatus code for a timeout,
     * certificate or settings failure.
     */
    public int mResponseCode = -1;
    /**
     * Set to null on the UI thread once the result has been handed to the UI.
     */
    protected CommandRestTask<P, S> mRestCall;
    /**
     * The unparsed response as String
     */
    public S mResponse;
    /**
     * Only set when the response is a non-empty String; otherwise it keeps its previous value.
     */
    public P mResultParcelable;
    /**
     * Set by the task when the call takes the offline path; it makes isResponseOk true whatever
     * the response code.
     */
    protected boolean mIsOfflineRequest;
    /**
     * When set, the error dialog shows its title and message instead of the HTTP error text.
     */
    protected OfflineErrorVO mOfflineErrorVO;
    /**
     * Raw JSON of the maintenance header, read for an endDate in epoch milliseconds and a title.
     */
    public String mResponseMaintenance;

    /**
     * @param urlPath          is the relative REST URL before any path params, matrix params (";") or query
     *                         params ("?") are appended
     * @param requestMethod    the HTTP request method.
     * @param clazz            the type the response of the called HTTP service is mapped to.
     * @param dialogFragmentId the fragment tag used for the progress indicator and as listener tag of the error dialog.
     */
    public AbstractRestCommand(String urlPath, RestHttpRequestMethod requestMethod, Class<P> clazz, String dialogFragmentId) {
        // One tag serves both as the progress indicator key and as the error dialog's listener
        // tag.
        this.mFragmentTag = dialogFragmentId;
        this.mUrlPath = urlPath;
        this.mRequestMethod = requestMethod;
        this.mUseCredentials = false;
        this.mParameterClassType = clazz;
        this.mQueryParams = new HashMap<>();
        this.mMatrixParams = new HashMap<>();
        this.mPathParams = new ArrayList<>();
        // The task is bound to this command, and each reads and writes the other's fields.
        this.mRestCall = new CommandRestTask<>(this);
    }

    /**
     * An offline request counts as OK regardless of mResponseCode, so callers cannot tell it from
     * a real success by this check alone.
     */
    public boolean isResponseOk() {
        return (mResponseCode == RestStatus.RESPONSE_OK.getStatusCode() || mIsOfflineRequest);
    }

    /**
     * Only non-empty String responses are mapped. A subclass whose S is not String gets no
     * parcelable from here.
     */
    protected void resolveParcelable(S objResponse) {
        if (!(objResponse instanceof String)) {
            return;
        }
        if (objResponse.equals("")) {
            return;
        }
        this.mResultParcelable = ObjectMapperHelper.INSTANCE.getMappedParcelable((String) objResponse, mParameterClassType);
    }

    /**
     * Initiates the given rest call
     *
     * @return whether the call was successful.
     */
    @Override
    protected boolean runCommandCall() {
        // The superclass result is ignored; success is decided by the REST call below.
        super.runCommandCall();

        // Posted asynchronously, so the indicator may appear only after the request has already
        // started.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shouldShowProgressIndicator()) {
                    handleProgressIndicator(true);
                }
            }
        });

        boolean isCallSuccessful = mRestCall.doBackgroundStuff();

        // On an auth failure of a session-token request, a session recovery runs. Inside the
        // anonymous subclass, runCommandCall and handleResultCommandCall belong to the recovery
        // command. A successful recovery reruns the call of this command, except when this command
        // is itself a RecoverSessionCommand; run() then posts the rerun's result once.
        final boolean[] isRerunSuccessful = {false};
        if (shouldRecoverSession()) {
            RecoverSessionCommand sessionCmd = new RecoverSessionCommand(true, false) {
                @Override
                public void run() {
                    boolean isRecovered = runCommandCall();
                    if (isRecovered) {
                        if (!(AbstractRestCommand.this instanceof RecoverSessionCommand)) {
                            //prevent recursion
                            isRerunSuccessful[0] = AbstractRestCommand.this.runCommandCall(); //resume the original command
                        }
                    }
                    handleResultCommandCall(isRecovered);
                }
            };
            // The recovery command shares the retained fragment and context, so its UI result
            // reaches the same fragment as this command's.
            sessionCmd.mRetainedFragment = this.mRetainedFragment;
            sessionCmd.mContext = this.mContext;
            sessionCmd.run();
            // The first call's result is discarded; only the rerun decides success.
            isCallSuccessful = isRerunSuccessful[0];
        } else if (!isCallSuccessful) {
            // Clearing nextCommand keeps the chain from continuing after a failed call.
            nextCommand = null;
        }

        // After a recovery this is the outcome of the rerun, false when there was none.
        return isCallSuccessful;
    }

    /**
     * Recovery applies only to the AUTH_FAILED code under session-token auth, and never to a
     * LogoutCommand. A call made with stored credentials that fails authentication therefore gets
     * the error dialog instead.
     */
    private boolean shouldRecoverSession() {
        return (mResponseCode == RestStatus.AUTH_FAILED.getStatusCode() && !isUseCredentials()
                && !(AbstractRestCommand.this instanceof LogoutCommand));
    }

    /**
     * The UI message and the disposal of the task run later on the UI thread. The chain is cut at
     * once on the calling thread when the call failed.
     */
    @Override
    protected void handleResultCommandCall(final boolean isCallSuccessful) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRestCall.doUIStuff(isCallSuccessful);
                mRestCall.dispose();
                mRestCall = null;
            }
        });
        if (!isCallSuccessful) {
            nextCommand = null;
        }
    }

    /**
     * Hides the indicator first; the pause handler treats the superclass result as whether the
     * chain completed.
     */
    @Override
    protected boolean handleResultInUI() {
        if (shouldShowProgressIndicator()) {
            handleProgressIndicator(false);
        }
        return super.handleResultInUI();
    }

    protected void handleProgressIndicator(boolean activate) {
        ProgressIndicatorObserver.getInstance().showProgressIndicator(activate, mFragmentTag);
    }

    /**
     * The indicator is shown and hidden only for reachable commands, which keeps show and hide
     * paired.
     */
    protected boolean shouldShowProgressIndicator() {
        return mReachable;
    }

    /**
     * Hides the indicator, stops and disposes the command chain, then shows an error dialog. No
     * dialog is shown while a session recovery applies, when the target fragment has no activity,
     * or when the response code is OK.
     */
    public void handleErrorInUI() {
        if (shouldShowProgressIndicator()) {
            handleProgressIndicator(false);
        }
        this.nextCommand = null; //stops any further command

        if (mRetainedFragment != null && mRetainedFragment.getCommandLogicController() != null) {
            //prevent repeated firing one of possible many commands
            mRetainedFragment.getCommandLogicController().disposeCommandChain(this.getCommandChain());
        }

        FragmentActivity attachedActivity = mRetainedFragment.getTargetFragment().getActivity();

        boolean userNeedsToLogin = shouldRecoverSession();

        if (!userNeedsToLogin && attachedActivity != null && mResponseCode != RestStatus.RESPONSE_OK.getStatusCode()) {

            DialogConfigurationVO dialogConfigurationVO = new DialogConfigurationVO();
            dialogConfigurationVO.mIsCloseable = true;

            //passes the fragment tag as value for the internal ObserverCallerId.
            dialogConfigurationVO.mDialogTagForListener = mFragmentTag;
            dialogConfigurationVO.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;

            // An offline error replaces both the HTTP error title and the message.
            if (mOfflineErrorVO != null) {
                dialogConfigurationVO.mTitle = mOfflineErrorVO.mOffineErrorTitle;
                dialogConfigurationVO.mMessage = mOfflineErrorVO.mOfflinErrorMessage;
                dialogConfigurationVO.mPositiveButtonText = attachedActivity.getString(R.string.ok);
            } else {
                dialogConfigurationVO.mTitle = attachedActivity.getString(R.string.error_title);
                dialogConfigurationVO.mPositiveButtonText = attachedActivity.getString(R.string.ok);
                String errorMessage = null;
                // The message is looked up from string resources named after the code, and the raw
                // response is used when no resource matches.
                if (!isResponseOk()) {
                    if (mResponseMaintenance != null) {
                        try {
                            // For example, code 500 with a maintenance header looks up the string
                            // "error_http_500_maintenance", and a result of 0 means no such
                            // resource exists.
                            int stringIdentifier = attachedActivity.getResources().getIdentifier("error_http_" + mResponseCode + "_maintenance", "string", attachedActivity.getPackageName());
                            if (stringIdentifier != 0) {
                                JSONObject maintenanceData = new JSONObject(mResponseMaintenance);
                                long endDate = Long.parseLong(maintenanceData.getString("endDate"));
                                String title = maintenanceData.getString("title");

                                // An end date that falls today shows only the time; any other day
                                // uses the app's date-time format.
                                SimpleDateFormat formatter = new SimpleDateFormat(DateUtils.isToday(endDate) ? "HH:mm" : mContext.getString(R.string.dateTimeFormat), Locale.getDefault());
                                String dateString = formatter.format(new Timestamp(endDate));

                                // The resource receives the formatted end date and the maintenance
                                // title as its two format arguments.
                                errorMessage = attachedActivity.getString(stringIdentifier, dateString, title);
                            }
                        } catch (JSONException jsonError) {
                            // On a JSON error the message stays null, so the dialog falls back to
                            // the raw response.
                            Log.e(this.getClass().getName(), "Error while trying resolve JSON from: " + mResponseMaintenance + "]");
                        }

                    } else {
                        // Without a maintenance header, code 404 would look up "error_http_404".
                        int stringId = attachedActivity.getResources().getIdentifier("error_http_" + mResponseCode, "string", attachedActivity.getPackageName());
                        if (stringId != 0) {
                            errorMessage = attachedActivity.getString(stringId);
                        }
                    }
                }
                // The raw response is cast to String here, and is empty when the request ran while
                // unreachable.
                dialogConfigurationVO.mMessage = errorMessage != null ? errorMessage : (String) mResponse;
            }

            ConfirmMessageDialogFragment dialogFragment = ConfirmMessageDialogFragment.newInstance(dialogConfigurationVO);
            // The dialog tag tells the listener which kind of failure occurred.
            dialogFragment.show(mRetainedFragment.getTargetFragment().getFragmentManager(),
                    mOfflineErrorVO != null ? "OFFLINE_FAILURE" : getCallerId(mResponseCode));

        }
    }

    /**
     * Maps the certificate and timeout codes to their own tags, and every other code to
     * "HTTP_ERROR".
     */
    private String getCallerId(int responseCode) {
        String callerId;
        if (responseCode == RestStatus.CERTIFICATE_FAILURE.getStatusCode()) {
            callerId = "CERTIFICATE_FAILURE";
        } else if (responseCode == RestStatus.TIMED_OUT.getStatusCode()) {
            callerId = "REST_TIMED_OUT";
        } else {
            callerId = "HTTP_ERROR";
        }
        return callerId;
    }

    /**
     * Returns an empty string when no password is stored.
     */
    protected String getPassword() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("Password", "");
    }

    /**
     * Returns an empty string when no username is stored.
     */
    protected String getUsername() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("EnteredUsername", "");
    }

    /**
     * Opens the connection, sets 60-second connect and read timeouts, writes headers and body,
     * then reads the response into the fields. An IOException is rethrown only while the device is
     * reachable. When unreachable, mResponse becomes empty and the response code stays unchanged.
     */
    protected void executeRestRequest() throws IOException {
        String restUrl = getHttpsRestUrl();
        HttpsURLConnection httpsURLConnection = null;
        try {
            URL url = new URL(restUrl);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod(mRequestMethod.name());
            httpsURLConnection.setConnectTimeout(60000);
            httpsURLConnection.setReadTimeout(60000);

            boolean payloadExists = (mPayload != null);
            // DELETE enables output even without a payload; no body is written in that case.
            httpsURLConnection.setDoOutput(payloadExists || mRequestMethod.name().equals(RestHttpRequestMethod.DELETE.name()));
            httpsURLConnection.setDoInput(true);

            // Headers must be set before getOutputStream, because opening the body stream sends
            // the request headers.
            setRestRequestHeaderFields(httpsURLConnection);

            if (payloadExists) {
                try {
                    // A failed body write is rethrown while reachable; otherwise it is only logged and
                    // the request still connects.
                    writeDataToOutputStream(httpsURLConnection.getOutputStream());
                } catch (IOException e) {
                    Log.e(this.getClass().getName(), "Error while trying to handleResultCommandCall webservice " + resolveRestUrlPath() + "]");
                    if (Utilities.isReachable(mRetainedFragment.getTargetFragment().getActivity())) {
                        throw e;
                    }
                }
            }

            try {
                httpsURLConnection.connect();
                // The code must be read before handleResponse, because isResponseOk picks which
                // stream to read from it.
                mResponseCode = httpsURLConnection.getResponseCode();
                mResponseMaintenance = httpsURLConnection.getHeaderField("CURSOR-Maintenance-Detail");
                mResponse = handleResponse(httpsURLConnection);
            } catch (IOException e) {
                if (Utilities.isReachable(mRetainedFragment.getTargetFragment().getActivity())) {
                    throw e;
                } else {
                    // An empty response lets the task continue; isResponseOk then depends on the
                    // offline flag.
                    mResponse = (S) "";
                }
            }

        } finally {
            // The connection is always released, even when an exception propagates.
            Log.d(getClass().getName(), "[Executed RestService]: " + restUrl);
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * Overridable body writer; the default maps the payload to JSON and writes it in the platform
     * default charset.
     */
    protected void writeDataToOutputStream(OutputStream outputStream) throws IOException {
        outputStream.write(ObjectMapperHelper.INSTANCE.getMappedJson(mPayload).getBytes());
    }

    protected S handleResponse(HttpURLConnection urlConnection) throws IOException {
        //get the input stream if no error occurred, else the stream given is the error stream
        InputStream inputStream = isResponseOk() ? urlConnection.getInputStream() : urlConnection.getErrorStream();
        // An error answer without a body has no error stream; it is read as an empty body.
        if (inputStream == null) {
            inputStream = new ByteArrayInputStream(new byte[0]);
        }
        S response = convertStreamToString(urlConnection, inputStream); // will close given stream.
        inputStream.close();
        return response;
    }

    /**
     * Example: "/contacts" with path params ["42"] and query {q: "a b"} gives
     * "/contacts/42?q=a%20b". On an encoding failure only mUrlPath is returned.
     */
    private String resolveRestUrlPath() {
        String urlPath = mUrlPath;
        try {
            urlPath += (resolvePathParams()
                    + resolveMatrixPathParams()
                    + resolveQueryPathParams());
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getName(), "Error while trying to create params for [" + mUrlPath + "]", e);
        }
        return urlPath;
    }

    /**
     * Example: {ids: ["1","2"]} gives "?ids=1&ids=2". The order between keys follows the HashMap
     * and is not fixed.
     */
    private String resolveQueryPathParams() throws UnsupportedEncodingException {
        String queryParams;
        if (mQueryParams == null || mQueryParams.isEmpty()) { // ?param1=val1&param2=val2
            queryParams = "";
        } else {
            queryParams = "?";
            for (Map.Entry<String, Object> queryParam : mQueryParams.entrySet()) {
                if (queryParam.getValue() instanceof ArrayList) {
                    for (String paramValue : (ArrayList<String>) queryParam.getValue()) {
                        queryParams = getParamString(queryParams, queryParam, paramValue);
                    }
                } else {
                    String paramValue = (String) queryParam.getValue();
                    queryParams = getParamString(queryParams, queryParam, paramValue);
                }
            }
        }
        return queryParams;
    }

    private String getParamString(String queryParams, Map.Entry<String, Object> queryParam, String paramValue) throws UnsupportedEncodingException {
        // URLEncoder form-encodes spaces as "+", so they are turned into "%20" for the URL. Keys
        // are not encoded.
        String paramString = queryParam.getKey() + "=" + URLEncoder.encode(paramValue, "UTF-8").replace("+", "%20");
        // A length above 1 means at least one pair already follows "?", so "&" is needed before
        // the next pair.
        queryParams = queryParams.length() > 1 ? queryParams + "&" + paramString : queryParams + paramString;
        return queryParams;
    }

    /**
     * Example: {"filter": {"a": "x y"}} gives "/filter;a=x%20y". Segment names and parameter keys
     * are not encoded.
     */
    private String resolveMatrixPathParams() throws UnsupportedEncodingException {
        StringBuilder params = new StringBuilder();

        if (mMatrixParams == null || mMatrixParams.isEmpty()) { // ;param1=val1;param2=val2
            return params.toString();
        }

        for (Map.Entry<String, Map<String, String>> pathElement : mMatrixParams.entrySet()) {
            StringBuilder element = new StringBuilder("/" + pathElement.getKey());
            for (Map.Entry<String, String> entry : pathElement.getValue().entrySet()) {
                element.append(";").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8").replace("+", "%20"));
            }
            params.append(element);
        }

        return params.toString();
    }

    private String resolvePathParams() throws UnsupportedEncodingException {
        StringBuilder params = new StringBuilder();

        // An empty or disposed list yields "", leaving the path unchanged.
        if (mPathParams == null) { // /param1/param2
            return params.toString();
        }

        for (String pathElement : mPathParams) {
            params.append("/").append(URLEncoder.encode(pathElement, "UTF-8").replace("+", "%20"));
        }

        return params.toString();
    }

    protected void setRestRequestHeaderFields(HttpURLConnection httpsURLConnection) {

        SessionParamsParcelable sessionParams = RestUtilities.getSessionParams(mContext);
        String loginPassword, userName;
        // Under session-token auth the token serves as both username and password. With no stored
        // session, both are empty.
        userName = isUseCredentials() ? getUsername() : sessionParams != null ? sessionParams.sessionToken : "";
        loginPassword = isUseCredentials() ? getPassword() : sessionParams != null ? sessionParams.sessionToken : "";

        httpsURLConnection.setRequestProperty("Authorization", RestUtilities.getAuthorizationString(userName, loginPassword));
        httpsURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        httpsURLConnection.setRequestProperty("Accept", "application/json; charset=utf-8");
        httpsURLConnection.setRequestProperty("Accept-Language", Utilities.getLocale());
        httpsURLConnection.setRequestProperty("User-Agent", RestUtilities.getUserAgentString(mContext));
    }

    /**
     * @see AbstractRestCommand#mUrlPath
     * @see AbstractRestCommand#resolveRestUrlPath
     */
    String getHttpsRestUrl() {
        // Returns null when no server URL is configured.
        return Utilities.isEmpty(getMobileServerUrl()) ? null : getMobileServerUrl() + resolveRestUrlPath();
    }

    /**
     * Determines the URL string to the resource. Override this method to specify a different host name than
     * the one contained in the connection settings.
     */
    protected String getMobileServerUrl() {
        return ConnectionSettings.getMobileServerUrl(mContext);
    }

    /**
     * Converts the given {@link InputStream} to parameterized type S
     *
     * @param httpURLConnection  the {@link HttpURLConnection} the {@link InputStream} was taken from.
     * @param inputStream        {@link InputStream} to be converted into parameterized type.
     * @return the converted {@link InputStream}
     */
    protected S convertStreamToString(HttpURLConnection httpURLConnection, InputStream inputStream) {
        return (S) RestUtilities.convertStream(httpURLConnection, inputStream);
    }

    public boolean isUseCredentials() {
        return mUseCredentials;
    }

    public void setUseCredentials(boolean useCredentials) {
        this.mUseCredentials = useCredentials;
    }

    /**
     * Clears and nulls the parameter collections; the resolvers treat null as "no params".
     */
    @Override
    public void dispose() {
        super.dispose();

        if (this.mQueryParams != null) {
            this.mQueryParams.clear();
            this.mQueryParams = null;
        }

        if (this.mMatrixParams != null) {
            this.mMatrixParams.clear();
            this.mMatrixParams = null;
        }

        if (this.mPathParams != null) {
            this.mPathParams.clear();
            this.mPathParams = null;
        }
    }

    /**
     * Result reported when the call takes the offline path; by default that path counts as a
     * success.
     */
    public boolean executeOfflineRequest() {
        return true;
    }

    /**
     * Returning true skips the network even when the device is reachable.
     */
    protected boolean forceOfflineRequest() {
        return false;
    }

    /**
     * Consulted by the pause handler before it switches the global offline mode.
     */
    protected boolean shouldChangeOfflineMode() {
        return true;
    }

    /**
     * Hook called only after a response with an OK status.
     */
    protected void writeToOfflineStorage(S response) {
    }
}
