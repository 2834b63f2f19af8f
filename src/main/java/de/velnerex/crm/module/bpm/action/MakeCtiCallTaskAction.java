/*
 * Starts a phone call for a task that carries a CTI number; otherwise it opens the CTI_CALL task
 * list using the stored app settings. In both cases the base class then closes the action mode.
 * Only the first selected entry is read.
 */
package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.bpm.TaskListObservable;
import de.velnerex.crm.module.bpm.TaskType;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

public class MakeCtiCallTaskAction extends TaskListAction {

    public MakeCtiCallTaskAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        super(actionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_telephone_field;
    }

    @Override
    public int getStringRes() {
        return R.string.quickStartItem_missedCalls;
    }

    @Override
    public void execute(RetainedFragment rf) {

        // The number must be stored under the metaInfo key ctiNumber as a String, since the value
        // is cast.
        if (getSelectedEntries().size() > 0 && getSelectedEntries().get(0).metaInfo != null
                && getSelectedEntries().get(0).metaInfo.containsKey("ctiNumber")) {
            Utilities.startCallIntent(rf.getContext(), (String) getSelectedEntries().get(0).metaInfo.get("ctiNumber"));
        } else {
            // Settings are kept as JSON under AppSettings; when they are absent, an empty string
            // is mapped, and a null result skips opening the list.
            String appSettingsJson = PersistenceLogicController.getString(rf.getContext(), "AppSettings", "");

            AppSettingsParcelable appSettings = ObjectMapperHelper.INSTANCE.getMappedParcelable(appSettingsJson, AppSettingsParcelable.class);
            if (appSettings != null) {
                TaskListObservable.getInstance().openTaskList(TaskType.CTI_CALL.name(), appSettings.showCtiCalls);
            }
        }

        // Runs after both branches, so the action mode ends once the call or list request has been
        // made.
        super.execute(rf);
    }

}
