/*
 * Turns changes on the default network into a connected flag and hands it to the owning activity.
 * On each capability change, the network counts as connected if it offers internet. Cellular links
 * are then passed to the activity's checkOptions, which may veto them, and the result is reported.
 * Losing the network reports false. The latest wifi flag is kept for the activity to read.
 */
package de.velnerex.crm.core.connectivity;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class ConnectionCallback extends ConnectivityManager.NetworkCallback {
    private boolean mConnected;
    private boolean mWifi;
    private ConnectionChangeReceiverActivity mReceiver;

    ConnectionCallback(ConnectionChangeReceiverActivity receiver) {
        super();
        this.mReceiver = receiver;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        mConnected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        mWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

        if (mConnected && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            mConnected = mReceiver.checkOptions(mConnected);
        }

        if (mReceiver != null) {
            mReceiver.handleNetworkConnection(mConnected);
        }
    }

    @Override
    public void onLost(Network network) {
        mConnected = false;

        if (mReceiver != null) {
            mReceiver.handleNetworkConnection(false);
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Holds the result of the most recent capability change and is false until the first one
     * arrives.
     */
    boolean isWifi() { return mWifi; }
}
