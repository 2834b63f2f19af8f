/*
 * Receives Firebase Cloud Messaging callbacks. New device tokens are stored in the default shared
 * preferences under firebaseDeviceToken. Each data message carries a task that triggers a
 * task-list refresh and then posts or removes that task's system notification through
 * NotificationHandler.
 */
package de.velnerex.crm.core.notification;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.velnerex.crm.module.bpm.TaskListObservable;
import de.velnerex.crm.module.bpm.TaskType;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

public class PushNotificationService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e(PushNotificationService.class.getName(), "New device token received");
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("firebaseDeviceToken", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("MESSAGE_RECEIVED", remoteMessage.getFrom());
        // The data payload must hold the task as text under map and a number under count; a
        // missing or non-numeric count makes parseInt throw NumberFormatException.
        TaskListItemParcelable task = ObjectMapperHelper.INSTANCE.getMappedParcelable(remoteMessage.getData().get("map"), TaskListItemParcelable.class);
        int count = Integer.parseInt(remoteMessage.getData().get("count"));

        // The list is refreshed for every message, including CLIENT_UPDATE, which gets no
        // notification.
        TaskListObservable.getInstance().updateTaskList();
        if(task.taskType != TaskType.CLIENT_UPDATE) {
            if (task.displayPushNotification && !task.isRead) {
                // Only displayable, unread tasks are posted, with summary id 1; for any other
                // task, its existing notification is cancelled.
                NotificationHandler.createNotification(getApplicationContext(), task, count, 1);
            } else {
                NotificationHandler.removeNotification(getApplicationContext(), task);
            }
        }
    }
}
