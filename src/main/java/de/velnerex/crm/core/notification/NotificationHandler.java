/*
 * Posts and removes system notifications for task-list tasks, all in one group on the
 * cursor_channel channel. createNotification first ensures the channel exists, then posts a group
 * summary under the caller's id. It then posts the task notification, keyed by the hash of
 * task.id, with one button per extra resolved action. Clicks and buttons send broadcasts to
 * TaskNotificationReceiver carrying the task and its metaInfo. removeNotification cancels by the
 * same hash and clears action-less notifications once fewer than two remain.
 */
package de.velnerex.crm.core.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.connectivity.TaskNotificationReceiver;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.module.bpm.action.TaskListActionLogicController;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;

import java.io.Serializable;
import java.util.List;

public class NotificationHandler {
    /**
     * Group key shared by the summary and the task notification so they are shown together.
     */
    public static final String GROUP_KEY_TASK_LIST = "de.velnerex.crm.GROUP_KEY_TASK_LIST";

    public static void createNotification(Context applicationContext, TaskListItemParcelable task, int numMessages, int notificationId) {

        // The actions are resolved from the task's type, and this list decides which buttons
        // appear below.
        List<AbstractEntryAction> result = new TaskListActionLogicController(task.taskType).resolveActions();

        NotificationManager notificationManager =
                (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = applicationContext.getString(R.string.taskListView_title);
        String channelId = "cursor_channel";
        // Calling this with an existing channel id does not create a second channel.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(applicationContext, channelId);
        summaryBuilder.setContentText(applicationContext.getString(R.string.taskListView_title))
                .setSmallIcon(R.mipmap.ic_launcherlarge)
                .setStyle(new NotificationCompat.InboxStyle()
                        .setSummaryText(applicationContext.getString(R.string.taskListView_title)))
                .setGroup(GROUP_KEY_TASK_LIST)
                .setGroupSummary(true)
                .setAutoCancel(true);
        Notification summaryNotification = summaryBuilder.build();
        // The summary is posted before the child notification, and the child uses a different id,
        // so both are posted as one group.
        notificationManager.notify(notificationId, summaryNotification);

        Intent clickIntent = getNotificationIntent(applicationContext, task);
        PendingIntent clickPendingIntent = getPendingIntentBroadcast(applicationContext, task, clickIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(R.mipmap.ic_launcherlarge)
                .setContentTitle(task.title)
                .setContentText(task.description)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(task.description))
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
                .setGroup(GROUP_KEY_TASK_LIST)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(clickPendingIntent);

        // Index 0 is skipped, so only the second and later actions become buttons: three resolved
        // actions give two buttons, and a single action gives none.
        if (result != null && result.size() > 1) {
            for (int i = 1, resultSize = result.size(); i < resultSize; i++) {
                AbstractEntryAction abstractEntryAction = result.get(i);
                Intent actionIntent = getNotificationIntent(applicationContext, task);
                // Each action intent gets its label as its action string. All PendingIntents here
                // share the request code task.id.hashCode(), and extras are ignored when intents
                // are matched, so this keeps buttons with different labels from replacing the
                // click intent or each other.
                actionIntent.setAction(applicationContext.getString(abstractEntryAction.getStringRes()));
                NotificationCompat.Action action = new NotificationCompat.Action(
                        abstractEntryAction.getDrawableRes(),
                        applicationContext.getString(abstractEntryAction.getStringRes()),
                        getPendingIntentBroadcast(applicationContext, task, actionIntent));
                builder.addAction(action);
            }
        }

        // The task notification id is task.id.hashCode(), the same value that removeNotification
        // cancels.
        notificationManager.notify(task.id.hashCode(), builder.build());
    }
    public static void removeNotification(Context applicationContext, TaskListItemParcelable task) {

        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancel(task.id.hashCode());
            // After the cancel, if fewer than two of this app's notifications remain, each one
            // without action buttons is cancelled. This catches the leftover group summary, which
            // is built without actions, and also a lone task notification posted without buttons.
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if(activeNotifications.length < 2) {
                for(StatusBarNotification n : activeNotifications) {
                    if(n.getNotification().actions == null) {
                        notificationManager.cancel(n.getId());
                    }
                }
            }
        }
    }

    private static Intent getNotificationIntent(Context applicationContext, TaskListItemParcelable task) {
        Intent actionIntent = new Intent(applicationContext, TaskNotificationReceiver.class);
        actionIntent.putExtra("de.velnerex.crm.task", task);
        // metaInfo must be Serializable at runtime, or this cast throws ClassCastException.
        actionIntent.putExtra("de.velnerex.crm.task.metaInfo", (Serializable) task.metaInfo);
        return actionIntent;
    }

    private static PendingIntent getPendingIntentBroadcast(Context applicationContext, TaskListItemParcelable task, Intent actionIntent) {
        // FLAG_CANCEL_CURRENT drops an earlier matching PendingIntent so the new extras take
        // effect; FLAG_IMMUTABLE is a mutability flag that newer Android releases require.
        return PendingIntent.getBroadcast(applicationContext, task.id.hashCode(), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
