package de.velnerex.crm.core.configuration;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import de.velnerex.crm.module.session.LoginActivity;

/**
 * Managed configuration of a device-managed ("wrapped") app: the settings that the device policy
 * sets for this app (server name, port, user name, ...), read through Android's
 * {@link RestrictionsManager}. The app counts as wrapped when such a configuration exists.
 */
public class AppConnectConfigService {

    /**
     * Asked before the login screen is set up, where no context is handed in; the running
     * application is the context.
     */
    public static boolean isAppWrapped() {
        Bundle config = readConfig(ActivityThread.currentApplication());
        return config != null && !config.isEmpty();
    }

    /**
     * Hands the configuration to {@link LoginActivity#handleConfig(Bundle)}, which writes it to the
     * preferences of the waiting login activity.
     */
    public static void requestConfig(Activity activity) {
        LoginActivity.handleConfig(readConfig(activity));
    }

    private static Bundle readConfig(Context context) {
        if (context == null) {
            return null;
        }
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        return restrictionsManager != null ? restrictionsManager.getApplicationRestrictions() : null;
    }
}
