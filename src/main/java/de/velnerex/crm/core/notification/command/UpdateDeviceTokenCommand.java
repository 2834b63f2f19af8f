/*
 * The action string picks both the HTTP method and what is sent: "REMOVE" sends a DELETE that
 * names the device by its serial number, and any other value sends a PUT carrying the stored token
 * and the enabled flag. Path parameter and payload are filled in only when the request runs, just
 * before the base class executes it.
 */
package de.velnerex.crm.core.notification.command;

import android.preference.PreferenceManager;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.notification.parcelable.PushRegistrationParcelable;
import de.velnerex.crm.util.Utilities;

import java.io.IOException;

/**
 * Registers this device for push notifications ("PUT": the stored Firebase token and whether
 * notifications are enabled) or removes its registration ("REMOVE", at logout).
 */
public class UpdateDeviceTokenCommand extends AbstractRestCommand<PushRegistrationParcelable, String> {

    private final boolean mRemove;
    private final boolean mNotificationsEnabled;

    public UpdateDeviceTokenCommand(String action, boolean notificationsEnabled) {
        // The super call must come first, so the "REMOVE" check is made here and again below; a
        // null action gives PUT.
        super("notification/v1/devices", "REMOVE".equals(action) ? RestHttpRequestMethod.DELETE : RestHttpRequestMethod.PUT,
                PushRegistrationParcelable.class, "");
        mRemove = "REMOVE".equals(action);
        mNotificationsEnabled = notificationsEnabled;
    }

    @Override
    protected void executeRestRequest() throws IOException {
        if (mRemove) {
            mPathParams.add(Utilities.getSerialNumber());
        } else {
            // The token is read at request time; a token never stored yields an empty string.
            String token = PreferenceManager.getDefaultSharedPreferences(mContext).getString("firebaseDeviceToken", "");
            mPayload = new PushRegistrationParcelable(token, mNotificationsEnabled);
        }
        super.executeRestRequest();
    }
}
