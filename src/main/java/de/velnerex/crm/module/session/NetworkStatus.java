/*
 * Holds a connectivity flag that is fixed when the object is built.
 */
package de.velnerex.crm.module.session;

public class NetworkStatus {
    private boolean mIsConnected;

    public NetworkStatus(boolean doesBroadcastingConnStatus) {
        this.mIsConnected = doesBroadcastingConnStatus;
    }

    public boolean isConnected() {
        return mIsConnected;
    }
}
