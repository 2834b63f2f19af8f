/*
 * Performs the network part and the UI part of one AbstractRestCommand call. doBackgroundStuff
 * runs the request, maps the response, and turns network exceptions into RestStatus codes or an
 * offline fallback. doUIStuff then registers a RestPauseHandler on the retained fragment and posts
 * a success or an error message for the command. The task and the command reference each other
 * until dispose drops the command.
 */
package de.velnerex.crm.core.command.rest;

import android.os.Parcelable;
import android.util.Log;

import de.velnerex.crm.module.view.handler.PauseHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class CommandRestTask<T extends Parcelable, S> {

    public AbstractRestCommand<T, S> mAbstractRestCommand;

    public CommandRestTask(AbstractRestCommand<T, S> abstractRestCommand) {
        this.mAbstractRestCommand = abstractRestCommand;
    }

    /**
     * Returns true only when the request completed with an OK status. The offline path returns
     * executeOfflineRequest's result instead.
     */
    protected boolean doBackgroundStuff() {
        boolean isCallSuccessful = false;
        if (mAbstractRestCommand.mReachable && !mAbstractRestCommand.forceOfflineRequest()) {
            try {

                mAbstractRestCommand.executeRestRequest();
                // Mapping runs before the status check, so a String error body is mapped too.
                mAbstractRestCommand.resolveParcelable(mAbstractRestCommand.mResponse);

                if (mAbstractRestCommand.isResponseOk()) {
                    mAbstractRestCommand.writeToOfflineStorage(mAbstractRestCommand.mResponse);
                    isCallSuccessful = true;
                }

            } catch (FileNotFoundException fileNotFoundException) {
                // Returns false, and the response code stays at the value read or the initial -1.
                Log.e(mAbstractRestCommand.getClass().getName(), "Error while reading InputStream from: " + mAbstractRestCommand.getHttpsRestUrl(), fileNotFoundException);
            } catch (SocketTimeoutException socketTimeoutException) {
                Log.e(mAbstractRestCommand.getClass().getName(), socketTimeoutException.getMessage(), socketTimeoutException);
                mAbstractRestCommand.mResponseCode = RestStatus.TIMED_OUT.getStatusCode();
            } catch (IOException iOException) {

                // An unknown host or malformed URL takes the offline path if the command is
                // flagged unreachable by now; otherwise it is reported as invalid connection
                // settings.
                if ((iOException instanceof UnknownHostException) || (iOException instanceof MalformedURLException)) {
                    if (!mAbstractRestCommand.mReachable) {
                        mAbstractRestCommand.mIsOfflineRequest = true;
                        return mAbstractRestCommand.executeOfflineRequest();
                    } else {
                        Log.e(mAbstractRestCommand.getClass().getName(), "Error invalid connection settings!", iOException);
                        mAbstractRestCommand.mResponseCode = RestStatus.INVALID_CONNECTION_SETTINGS.getStatusCode();
                    }
                } else if ((iOException instanceof SSLHandshakeException) || (iOException instanceof SSLPeerUnverifiedException)) {
                    Log.e(mAbstractRestCommand.getClass().getName(), "Error failure verifying certificate!", iOException);
                    // This code makes the error dialog use the "CERTIFICATE_FAILURE" tag.
                    mAbstractRestCommand.mResponseCode = RestStatus.CERTIFICATE_FAILURE.getStatusCode();
                } else {
                    // Any other IOException is only logged, and the call reports failure.
                    Log.e(mAbstractRestCommand.getClass().getName(), "Error while trying to create parcelable!", iOException);
                }
            }

        } else {
            mAbstractRestCommand.mIsOfflineRequest = true;
            return mAbstractRestCommand.executeOfflineRequest();
        }

        return isCallSuccessful;
    }

    /**
     * Success needs both an OK status and a successful call. For example, an offline request whose
     * executeOfflineRequest returns false is still posted as an error.
     */
    protected void doUIStuff(boolean isCallSuccessful) {
        PauseHandler handler = new RestPauseHandler();
        //register the PauseHandler
        mAbstractRestCommand.mRetainedFragment.setPauseHandler(handler);


        if (mAbstractRestCommand.isResponseOk() && isCallSuccessful) {
            handler.sendMessage(handler.obtainMessage(RestPauseHandler.MSG_SUCCESS, mAbstractRestCommand));
        } else {
            handler.sendMessage(handler.obtainMessage(RestPauseHandler.MSG_ERROR, mAbstractRestCommand));
        }

        if(!mAbstractRestCommand.mReachable) {
            mAbstractRestCommand.mIsOfflineRequest = false;
        }
    }

    /**
     * Breaks the task's link to the command; the command sets its own reference to null
     * separately.
     */
    public void dispose() {
        mAbstractRestCommand = null;
    }
}
