/*
 * Saves the entry currently open in the delegate's workspace. It compares the values shown in the
 * view with the current entry and continues only for a new entry or when at least one value
 * differs. It then writes the view values into the entry and, for a detail view, checks the mask
 * rules. Finally it wraps the entry's draft in a one-element list and starts a save command chain
 * through the retained fragment.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.command.SaveEntriesBuilderCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Saves a single modified entry.
 */
public class SaveEntryAction extends AbstractEntryAction<AttributeContainerParcelable> {

	public SaveEntryAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
		super(entryActionDelegate);
	}

	@Override
	public int getDrawableRes() {
		return R.drawable.ic_save;
	}

	@Override
	public int getStringRes() {
		return R.string.SaveEntryAction_title;
	}

	@Override
	public boolean isAvailableOffline() {
		return true;
	}

	@Override
	public void execute(RetainedFragment retainedFragment) {
		WorkSpaceParcelable currentWorkSpace = mEntryActionDelegate.getWorkSpace();
		// The result holds only the values that differ between the view and the current entry. Its
		// size decides whether there is anything to save.
		HashMap<String, String> changedValues = WorkSpaceLogicController.getChangedValuesFromView(
				currentWorkSpace.mCurrentEntry, mEntryActionDelegate.getDelegateContext().getView());
		// A new entry is saved even when nothing was edited. An existing entry with no changed
		// values produces no command at all.
		if (AttributeContainerLogicController.isNewEntry(currentWorkSpace.mCurrentEntry) ||
				changedValues.size() > 0) {
			// fill in the changed values
			currentWorkSpace.updateCurrentEntry(mEntryActionDelegate.getDelegateContext());
			// check the mask rules of the detail view for changes
			if (mEntryActionDelegate instanceof DetailViewLevelFragment) {
				// The mask rule check only runs when the delegate itself is a
				// DetailViewLevelFragment. It uses that fragment's mask and table model.
				AttributeContainerLogicController.checkMaskRuleChanges(((DetailViewLevelFragment) mEntryActionDelegate).getContext(),
						((DetailViewLevelFragment) mEntryActionDelegate).mMask,
						((DetailViewLevelFragment) mEntryActionDelegate).mWorkSpaceTableModel,
						currentWorkSpace.mCurrentEntry, mEntryActionDelegate.getDelegateContext().getTag());
			}
			DraftParcelable modifiedDraft = WorkSpaceLogicController.resolveDraft(currentWorkSpace.mCurrentEntry);
			// The save command takes a list of drafts, so the single draft is put into a
			// one-element list.
			ArrayList<DraftParcelable> draftList = new ArrayList<>();
			draftList.add(modifiedDraft);
			SaveEntriesBuilderCommand saveCommand = new SaveEntriesBuilderCommand(draftList,
					currentWorkSpace,
					true,
					mEntryActionDelegate.getDelegateContext().getTag());
			// The chain is started through the retained fragment's command logic controller, not
			// through the level fragment as the delete action does.
			retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, saveCommand);
		}
	}
}
