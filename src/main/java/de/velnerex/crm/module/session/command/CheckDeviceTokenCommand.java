/*
 * Fetches the current Firebase messaging token and stores it in the default shared preferences
 * under firebaseDeviceToken when it differs from the saved value. It then works out whether
 * notifications may be shown and chains an UpdateDeviceTokenCommand with PUT and that flag. The
 * token request is asynchronous, so handleResultInUI returns right after registering the listener,
 * and the remaining steps run later in the completion callback.
 */
package de.velnerex.crm.module.session.command;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.notification.command.UpdateDeviceTokenCommand;
import de.velnerex.crm.util.Utilities;

public class CheckDeviceTokenCommand extends AbstractCommand {

    @Override
    protected boolean handleResultInUI() {
        // Without a context neither preferences nor notification settings can be read, so the
        // command reports false and requests no token.
        if (mContext == null) {
            return false;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // When the token request fails, the error is logged and no token is stored or
                // sent.
                if (!task.isSuccessful()) {
                    Log.e(CheckDeviceTokenCommand.class.getName(), "Firebase device token getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult();

                // manage store deviceToken
                Log.e(CheckDeviceTokenCommand.class.getName(), "Firebase device token received");

                String storedToken = PreferenceManager.getDefaultSharedPreferences(mContext).getString("firebaseDeviceToken", "");
                // When the key is absent the empty default counts as empty and the token is
                // written. An equal token skips only the write, not the later send.
                if (Utilities.isEmpty(storedToken) || !storedToken.equals(token)) {
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("firebaseDeviceToken", token).apply();
                }

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
                boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
                // SDK_INT above 32 means API 33 or later, where both enabled notifications and a
                // granted POST_NOTIFICATIONS permission are needed. The flag is sent whether or
                // not the token changed.
                if(android.os.Build.VERSION.SDK_INT > 32){
                    notificationsEnabled = notificationsEnabled && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                }

                // send the current token to the server
                CommandLogicController.getINSTANCE().createCommandChain(mRetainedFragment,
                        new UpdateDeviceTokenCommand("PUT", notificationsEnabled));
            }
        });

        // True only means the token request was started, not that the token reached the server.
        return true;
    }

}
