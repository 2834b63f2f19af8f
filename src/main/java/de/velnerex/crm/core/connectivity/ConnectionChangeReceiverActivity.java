/*
 * Base activity that tracks connectivity while it is in the foreground and publishes each change
 * to the shared DefaultObservable on the UI thread. A ConnectionCallback is created in onCreate,
 * registered for the default network in onResume and unregistered in onPause, so callback updates
 * only arrive between those two. Cellular links are judged by checkOptions: when the stored
 * offline option is EDGE and READ_PHONE_STATE is granted, EDGE and GPRS count as offline.
 * isConnected queries the active network directly and uses the last reported flag only as a
 * fallback.
 */
package de.velnerex.crm.core.connectivity;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.parcelable.metadata.OfflineOptionsType;

public class ConnectionChangeReceiverActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the phone-state permission
     * answer.
     */
    private final int PERMISSION_READ_PHONE_STATE = 0;
    private ConnectionCallback mConnectionCallback;
    private ConnectivityManager mConnectivityManager;
    /**
     * Last value passed to handleNetworkConnection, which isConnected returns when no live
     * capabilities can be read.
     */
    private boolean mConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnectivityManager = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectionCallback = new ConnectionCallback(this);

        Log.d(getClass().getName(), "#onCreate()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairing registration with removal in onPause keeps one registration per foreground
        // period, so the callback is never registered twice.
        mConnectivityManager.registerDefaultNetworkCallback(mConnectionCallback);

        Log.d(getClass().getName(), "#onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(getClass().getName(), "#onStart()");
    }

    @Override
    protected void onPause() {
        super.onPause();

        mConnectivityManager.unregisterNetworkCallback(mConnectionCallback);

        Log.d(getClass().getName(), "#onPause()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(getClass().getName(), "#onSavedInstanceState()");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(getClass().getName(), "#onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(getClass().getName(), "#onDestroy()");
    }

    /**
     * Can be called from the connectivity callback's thread; the flag is stored at once, but
     * observers are notified on the UI thread so they can touch views.
     */
    public void handleNetworkConnection(final boolean isConnected) {
        mConnected = isConnected;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DefaultObservable.getInstance().handleConnectionChanged(isConnected);
            }
        });
    }

    /**
     * Returns the given flag unchanged unless the saved option is EDGE, the telephony service
     * exists and permission is held; then an EDGE or GPRS network type forces false. Example:
     * option "EDGE", type GPRS, permission granted, input true gives false. A missing preference
     * defaults to NONE, and a stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    public boolean checkOptions(boolean connected) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        OfflineOptionsType offlineOptionsType = OfflineOptionsType.valueOf(pref.getString("offline_option_type", OfflineOptionsType.NONE.name()));
        if (offlineOptionsType.equals(OfflineOptionsType.EDGE)) {
            TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && checkUserPermission()) {
                switch (telephonyManager.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        connected = false;
                        break;
                }
            }
        }
        return connected;
    }

    /**
     * Returns true only if the permission is already granted; otherwise it starts a request and
     * returns false, so the slow-link veto is skipped until the user answers.
     */
    private boolean checkUserPermission() {
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE) != PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_PHONE_STATE);
            return false;
        }
        return true;
    }

    /**
     * Prefers the live capabilities of the active network, with cellular links filtered through
     * checkOptions(true); if the manager or the capabilities are null, the last reported flag is
     * returned.
     */
    public boolean isConnected() {
        boolean connected = mConnected;

        if (mConnectivityManager != null) {
            NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(mConnectivityManager.getActiveNetwork());

            if (networkCapabilities != null) {
                connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                if (connected && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    connected = checkOptions(true);
                }
            }
        }

        return connected;
    }

    /**
     * Reads the wifi flag kept by the callback, so it reflects the last capability change rather
     * than a fresh query.
     */
    public boolean isWifi() {
        return mConnectionCallback.isWifi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The results of requests that fragments made go back to them through the super call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a granted phone-state request, the callback's last connected flag is published again
        // so observers get a new notification.
        if (requestCode == PERMISSION_READ_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                handleNetworkConnection(mConnectionCallback.isConnected());
            }
        }
    }
}
