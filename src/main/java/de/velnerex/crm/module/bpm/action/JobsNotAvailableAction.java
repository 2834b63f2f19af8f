/*
 * Shows a confirm popup with a title, a message and a single OK button through HandlePopupCommand,
 * instead of opening the entry. The selected entries are not read at all.
 */
package de.velnerex.crm.module.bpm.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

/**
 * Report, serial mail, export and import jobs can't be opened in the app: this only says so.
 */
public class JobsNotAvailableAction extends TaskListAction {

    public JobsNotAvailableAction(EntryActionDelegate<TaskListItemParcelable> actionDelegate) {
        super(actionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_info;
    }

    @Override
    public int getStringRes() {
        return R.string.taskList_action_notAvailable;
    }

    @Override
    public void execute(RetainedFragment rf) {
        DialogConfigurationVO configurationVO = new DialogConfigurationVO();
        // The target fragment's tag goes into the configuration as the listener tag. A missing
        // target fragment would make this call throw NullPointerException.
        configurationVO.mDialogTagForListener = rf.getTargetFragment().getTag();
        configurationVO.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;
        // All texts come from string resources through the retained fragment.
        configurationVO.mMessage = rf.getString(R.string.taskList_entryNotAvailable);
        configurationVO.mTitle = rf.getString(R.string.note);
        configurationVO.mPositiveButtonText = rf.getString(R.string.ok);

        // A chain of this single popup command is started, and no server request is made.
        rf.getCommandLogicController().createCommandChain(rf, new HandlePopupCommand(configurationVO));

        super.execute(rf);
    }
}
