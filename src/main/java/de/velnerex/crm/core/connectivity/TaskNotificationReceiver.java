/*
 * Handles a tap on a task notification. If the "appIsInLoginMode" preference is true it opens the
 * main activity, otherwise the login screen. It dismisses the notification for the task carried in
 * the intent and forwards the original extras and action to the chosen activity. A notification is
 * cancelled only if it was posted with the hash code of the task id as its id.
 */
package de.velnerex.crm.core.connectivity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.session.LoginActivity;

public class TaskNotificationReceiver extends BroadcastReceiver {

    /**
     * Extra key under which the incoming intent carries the TaskListItemParcelable whose
     * notification is dismissed.
     */
    public static final String DE_CURSOR_CRM_TASK = "de.velnerex.crm.task";
    public static final String DE_CURSOR_CRM_TASK_META_INFO = "de.velnerex.crm.task.metaInfo";

    @Override
    public void onReceive(Context context, Intent intent) {
        Class destinationActivity;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean("appIsInLoginMode", false)) {
            destinationActivity = CursorMainActivity.class;
        } else {
            destinationActivity = LoginActivity.class;
        }

        Intent launchIntent = new Intent(context, destinationActivity);
        launchIntent.setPackage(context.getPackageName());
        // NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP with
        // CLEAR_TOP reuses an existing instance of the target instead of stacking another copy.
        launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskListItemParcelable parcelable = intent.getParcelableExtra(DE_CURSOR_CRM_TASK);
        if (parcelable != null) {
            NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationService != null) {
                // Both the platform service and the compat wrapper are asked to cancel the same id
                // derived from the task id.
                notificationService.cancel(parcelable.id.hashCode());
            }

            NotificationManagerCompat.from(context.getApplicationContext())
                    .cancel(parcelable.id.hashCode());
        }

        // All incoming extras, including the task parcelable, are copied so the destination reads
        // them under the same keys.
        launchIntent.putExtras(intent);
        launchIntent.setAction(intent.getAction());

        context.startActivity(launchIntent);
    }
}
