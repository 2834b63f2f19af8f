package de.velnerex.crm.module.bpm.command;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.module.bpm.TaskListObservable;
import de.velnerex.crm.module.bpm.action.TaskListAction;
import de.velnerex.crm.module.bpm.action.TaskListActionLogicController;
import de.velnerex.crm.module.bpm.parcelable.AbstractClientUpdateTaskParcelable;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.bpm.parcelable.TaskListResultContainerParcelable;
import de.velnerex.crm.module.infoboard.ClientUpdateTaskHandler;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Command to perform a rest call to request the task list.
 */
public class QueryTaskListCommand extends AbstractRestCommand<TaskListResultContainerParcelable, String> {

	public static final String TASK_LIST = "tasklist";
	
	private boolean mEnableNotifications;

	/**
	 * Constructor
	 * 
	 * @param enableNotifications boolean to enable the push notifications
	 */
	public QueryTaskListCommand(boolean enableNotifications) {
		// GET with an empty body. The result is mapped onto TaskListResultContainerParcelable.
		super("tasklist/v1/tasklist/ALL", RestHttpRequestMethod.GET, TaskListResultContainerParcelable.class, "");
		mEnableNotifications = enableNotifications;

		// The server gets this device's serial and the notification flag as query parameters on
		// every request.
		mQueryParams.put("deviceID", Utilities.getSerialNumber());
		mQueryParams.put("enableNotifications", String.valueOf(enableNotifications));
	}

	/**
	 * Takes the stored list before anything else, so the badge count can be compared against the
	 * list as it was before this result.
	 */
	@Override
	protected boolean handleResultInUI() {
		SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();
		ArrayList<TaskListItemParcelable> oldList = MetaDataLogicController.resolveArrayList(TASK_LIST, TaskListItemParcelable.class);

		if (mResultParcelable != null && mResultParcelable.isAnyChange) {
			ArrayList<AbstractClientUpdateTaskParcelable> clientUpdates = mResultParcelable.clientUpdates;
			if (clientUpdates != null) {
				// Client update tasks from the response are handed on here, inside the open
				// transaction.
				ClientUpdateTaskHandler.handleClientUpdateTask(clientUpdates, mContext, mRetainedFragment);
			} else {
				DatabaseManager.getInstance().closeTransaction(db);
				return super.handleResultInUI();
			}
		}
		DatabaseManager.getInstance().closeTransaction(db);

		TaskListObservable observable = TaskListObservable.getInstance();
		// Gets the list snapshot taken at the start of this method.
		observable.handleTaskListBadgeCount(oldList);
		return super.handleResultInUI();
	}

	@Override
	protected void handleResultCommandCall(boolean isLastCommandCall) {
		// If the preference was never written, notifications count as enabled.
		boolean globalNotificationsEnabled = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean("GlobalNotificationsEnabled", true);

		if (isResponseOk()) {
			// Update the current task list.
			SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();
			if (mResultParcelable != null && mResultParcelable.isAnyChange) {
				// Only task types the server flags with true are replaced. The other types keep
				// their stored items.
				for (Map.Entry<String, Boolean> entry : mResultParcelable.changesMap.entrySet()) {
					if (entry.getValue()){
						String taskType = entry.getKey();

						// Remove old list and update it with the new one.
						ArrayList<TaskListItemParcelable> oldList = MetaDataLogicController.resolveArrayList(TASK_LIST, TaskListItemParcelable.class);
						// Collects the stored items of this type. They are kept apart so new
						// arrivals can be found further down.
						ArrayList<TaskListItemParcelable> oldListTaskType = new ArrayList<>();
						for (TaskListItemParcelable item : oldList){
							if (item.taskType.name().equals(taskType)){
								oldListTaskType.add(item);
							}
						}

						ArrayList<TaskListItemParcelable> newList = mResultParcelable.tasks.get(taskType);
						// removeAll uses TaskListItemParcelable.equals, so items are matched by id
						// and task type only.
						oldList.removeAll(oldListTaskType);

						// A flagged type with no list in tasks is treated as empty. All its stored
						// items are then dropped.
						oldList.addAll(newList != null ? newList : new ArrayList<TaskListItemParcelable>());
						try {
							// Stores the merged list for all types under TASK_LIST. The next
							// flagged type in the loop reads this updated list.
							MetaDataLogicController.set(TASK_LIST, ObjectMapperHelper.INSTANCE.OBJECT_MAPPER.writeValueAsString(oldList), false);
						} catch (JsonProcessingException e1) {
						}

						// Check if new entries are in the tasklist that should be opened automatically
						if (newList != null) {
							// New items are those not stored before. Example: stored ids A and B,
							// new ids A and C, so diff holds only C.
							ArrayList<TaskListItemParcelable> diff = new ArrayList<>();
							diff.addAll(newList);
							diff.removeAll(oldListTaskType);

							if (!diff.isEmpty()) {
								for (TaskListItemParcelable item : diff) {
									TaskListActionLogicController logicController = new TaskListActionLogicController(item.taskType);
									List<AbstractEntryAction> actions = logicController.resolveActions();

									// An item with no "isAvailable" key counts as not available,
									// so it is never opened automatically.
									boolean isAvailable = item.metaInfo.containsKey("isAvailable") && (Boolean) item.metaInfo.get("isAvailable");
									boolean isValidStartUnit = !item.metaInfo.containsKey("isValidStartUnit") || (Boolean) item.metaInfo.get("isValidStartUnit");

									// If the auto open flag is set and the entry is available for this user
									if (item.autoOpen && isAvailable) {
										// Open the associated activity
										if (actions.size() > 0) {
											// Only the first resolved action is used, and it is
											// given this item alone as its selection. It works on
											// views, so it runs on the UI thread.
											final TaskListAction action = (TaskListAction) actions.get(0);
											ArrayList<TaskListItemParcelable> selectedEntries = new ArrayList<>();
											selectedEntries.add(item);
											action.setSelectedEntries(selectedEntries);
											mContext.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													action.execute(mRetainedFragment);
												}
											});
										}
									}
								}
							}
						}

						// Set the badge count.
						if(!globalNotificationsEnabled || !mEnableNotifications) {
							// Runs only when notifications are off, either globally or for this
							// command. The badge then reflects the merged list.
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TaskListObservable observable = TaskListObservable.getInstance();
									observable.handleTaskListBadgeCount(oldList);
								}
							});
						}
					}
				}
			}
			DatabaseManager.getInstance().closeTransaction(db);
		}

		// Update push notification setting
		if (isLastCommandCall && (!globalNotificationsEnabled || !mEnableNotifications)) {
			// On the last call, the system notification setting is read again and, when it has
			// changed, a fresh command is chained with the new value (the same value again would
			// query without end).
			boolean enableNotifications = NotificationManagerCompat.from(mContext).areNotificationsEnabled();

			if (enableNotifications != mEnableNotifications) {
				mRetainedFragment.getCommandLogicController().createCommandChain(mRetainedFragment, new QueryTaskListCommand(enableNotifications));
			}
		}

		super.handleResultCommandCall(isLastCommandCall);
    }

	/**
	 * No idling resource is counted for this command.
	 */
	@Override
	protected void incrementIdlingResource() {
	}

	@Override
	protected void decrementIdlingResource() {
	}

	@Override
	protected boolean shouldShowProgressIndicator() {
		// Runs without a progress indicator, and a failure does not switch to offline mode.
		return false;
	}

	@Override
	protected boolean shouldChangeOfflineMode() {
		return false;
	}

	@Override
	public boolean executeOfflineRequest() {
		// Nothing is done offline. Errors are ignored in the UI.
		return false;
	}

	@Override
	public void handleErrorInUI() {
	}
}
