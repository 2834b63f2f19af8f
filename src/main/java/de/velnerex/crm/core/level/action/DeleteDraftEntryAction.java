/*
 * Builds a two-step command chain for the selected drafts: a yes/no popup, then a command that
 * deletes each draft, rewrites the stored drafts workspace without them and pushes the result to
 * the list and the draft counter. The chain goes to the level's executeCommand. The static
 * deleteDrafts does the storage work and can be called on its own with any list of drafts. The
 * selection is read once, when execute runs, and the anonymous command captures it, so later
 * selection changes do not alter what is deleted.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the selected drafts after the user confirms: their rows and relations go, and they
 * leave the drafts workspace. The drafts list and its counter are updated afterwards.
 */
public class DeleteDraftEntryAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public DeleteDraftEntryAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_delete;
    }

    @Override
    public int getStringRes() {
        return R.string.DeleteDraftEntryAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return true;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // Final so the anonymous command below deletes exactly the rows selected at this moment.
        final List<AttributeContainerParcelable> drafts = mEntryActionDelegate.getSelectedEntries();
        // This one tag addresses both the popup's answer and the later workspace update to this
        // level.
        final String fragmentTag = mEntryActionDelegate.getDelegateContext().getTag();

        // The confirmation is answered through the drafts level, which resumes the chain on yes
        // and drops it on no ("DELETE_ACTION").
        DialogConfigurationVO configuration = new DialogConfigurationVO();
        configuration.mDialogTagForListener = fragmentTag;
        configuration.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_DELETE_ACTION;
        configuration.mTitle = mEntryActionDelegate.getDelegateContext().getString(R.string.DeleteEntryAction_popup_title);
        // Exactly one selected draft picks the singular message; zero or several pick the plural
        // one.
        configuration.mMessage = mEntryActionDelegate.getDelegateContext().getString(drafts.size() == 1
                ? R.string.DeleteEntryAction_single_message : R.string.DeleteEntryAction_multi_message);
        configuration.mPositiveButtonText = mEntryActionDelegate.getDelegateContext().getString(R.string.yes);
        configuration.mNegativeButtonText = mEntryActionDelegate.getDelegateContext().getString(R.string.no);

        // The popup stands first in the list, so the deleting command follows it in the chain.
        ArrayList<AbstractCommand> commands = new ArrayList<>();
        commands.add(new HandlePopupCommand(configuration));
        commands.add(new AbstractCommand() {
            private WorkSpaceParcelable mDraftsWorkSpace;

            @Override
            protected boolean runCommandCall() {
                // The base call runs first and its result is returned; deleteDrafts runs whatever
                // that result was and leaves its workspace in mDraftsWorkSpace for the UI step.
                boolean success = super.runCommandCall();
                mDraftsWorkSpace = deleteDrafts(drafts);
                return success;
            }

            @Override
            protected boolean handleResultInUI() {
                // Uses the workspace set in runCommandCall: this level's list is updated first,
                // then the counter gets the number of drafts left, e.g. 5 stored drafts with 2 of
                // them selected report 3.
                DefaultObservable.getInstance().handleWorkSpaceUpdate(mDraftsWorkSpace, fragmentTag);
                DefaultObservable.getInstance().handleDraftList(mDraftsWorkSpace.elements.size());
                return super.handleResultInUI();
            }
        });
        mEntryActionDelegate.getDelegateContext().executeCommand(commands);
    }

    /**
     * Deletes the drafts and takes them out of the stored drafts workspace, which is returned.
     */
    public static WorkSpaceParcelable deleteDrafts(List<AttributeContainerParcelable> drafts) {
        // Keys are collected while deleting so the workspace pass below can match them.
        List<String> pks = new ArrayList<>();
        for (AttributeContainerParcelable draft : drafts) {
            AttributeContainerLogicController.deleteDraft(draft.pk);
            pks.add(draft.pk);
        }
        WorkSpaceParcelable draftsWorkSpace = DraftsLogicController.resolveDraftsWorkSpace();
        // Walks backwards so removing index i does not shift elements still to be checked; e.g.
        // with keys [a, b, c] and b deleted, index 1 goes and index 0 is still where the loop
        // expects it.
        for (int i = draftsWorkSpace.elements.size() - 1; i >= 0; i--) {
            if (pks.contains(draftsWorkSpace.elements.get(i).pk)) {
                draftsWorkSpace.elements.remove(i);
            }
        }
        // Stores the trimmed workspace before returning it, so the stored copy and the returned
        // one list the same drafts.
        DatabaseManager.getInstance().create(draftsWorkSpace, true);
        return draftsWorkSpace;
    }
}
