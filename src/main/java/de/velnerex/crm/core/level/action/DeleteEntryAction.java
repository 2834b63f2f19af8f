/*
 * Deletes the selected entries after the user confirms. execute first finds the workspace table
 * model and workspace resolver from the level fragment the delegate runs in. If neither is found,
 * it logs an error and shows a toast. Otherwise it builds one command list: a yes/no confirmation
 * popup first, then one DeleteEntryCommand per selected entry. The delegate's level fragment runs
 * that list as a whole.
 */
package de.velnerex.crm.core.level.action;

import android.util.Log;
import android.widget.Toast;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.module.cockpit.CockpitClassicLevelFragment;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.command.DeleteEntryCommand;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Deletes an entry.
 */
public class DeleteEntryAction extends AbstractEntryAction<AttributeContainerParcelable> {

	public DeleteEntryAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
		super(entryActionDelegate);
	}

	@Override
	public int getDrawableRes() {
		return R.drawable.ic_delete;
	}

	@Override
	public int getStringRes() {
		return R.string.DeleteEntryAction_title;
	}

	@Override
	public boolean isAvailableOffline() {
		return false;
	}

	@Override
	public void execute(RetainedFragment retainedFragment) {
		// The kind of this level fragment decides where the table model and resolver come from.
		// Each branch may leave one or both of them null.
		AbstractLevelFragment levelFragment = mEntryActionDelegate.getDelegateContext();

		boolean isDetailView = false;
		WorkSpaceTableModelParcelable workSpaceTableModel = null;
		WorkSpaceResolverParcelable workSpaceResolver = null;
		// A detail view has its own table model but no resolver. The resolver is borrowed from the
		// list level opened just before it, when one exists.
		if (levelFragment instanceof DetailViewLevelFragment) {
			isDetailView = true;
			DetailViewLevelFragment dvf = (DetailViewLevelFragment) levelFragment;
			workSpaceTableModel = dvf.mWorkSpaceTableModel;
			// obtain workspace resolver of parent level
			if (dvf.getParentFragment() instanceof LevelContainerFragment) {
				LevelContainerFragment parentLevelContainer =
						(LevelContainerFragment) dvf.getParentFragment();
				// The parent is the second-to-last fragment in the pager. For example, with three
				// fragments [cockpit, list, detail] the index is 3 - 2 = 1, the list level. If
				// that fragment is not a WorkSpaceListLevelFragment, the resolver stays null.
				int parentLevel = parentLevelContainer.mLevelPagerAdapter.mFragments
						.size() - 2;
				AbstractLevelFragment level = parentLevelContainer.mLevelPagerAdapter.mFragments
						.get(parentLevel);
				if (level instanceof WorkSpaceListLevelFragment)
					workSpaceResolver = ((WorkSpaceListLevelFragment) level).getWorkSpaceResolver();
			}
		} else if (levelFragment instanceof WorkSpaceListLevelFragment) {
			WorkSpaceListLevelFragment listLevel = (WorkSpaceListLevelFragment) levelFragment;
			workSpaceTableModel = listLevel.mWorkSpaceTableModel;
			workSpaceResolver = listLevel.getWorkSpaceResolver();
		} else if (levelFragment instanceof CockpitClassicLevelFragment) {
			CockpitClassicLevelFragment cf = (CockpitClassicLevelFragment) levelFragment;
			workSpaceResolver = cf.getWorkSpaceResolver();
		}

		// Nothing is deleted unless at least one of the two was found. The user sees only the
		// short error toast.
		if (workSpaceTableModel == null && workSpaceResolver == null) {
			Log.e(getClass().getName(),
					"Cannot retrieve workspace table model from level fragment " + levelFragment.getClass().getName());
			String errMsg = levelFragment.getString(R.string.DeleteEntryAction_error_message);
			Toast.makeText(levelFragment.requireContext(), errMsg, Toast.LENGTH_SHORT).show();
		} else {
			List<AttributeContainerParcelable> selectedItems = mEntryActionDelegate.getSelectedEntries();
			ArrayList<AbstractCommand> commands = new ArrayList<>();
			DialogConfigurationVO configuration = new DialogConfigurationVO();
			// The popup is tagged with this fragment's tag and the caller id "DELETE_ACTION", so
			// the answer can be routed back to this fragment for this action.
			configuration.mDialogTagForListener = mEntryActionDelegate.getDelegateContext().getTag();
			configuration.mDialogCallerId = "DELETE_ACTION";
			configuration.mTitle = mEntryActionDelegate.getDelegateContext().getString(R.string.DeleteEntryAction_popup_title);
			// The singular message is used only when exactly one entry is selected. Any other
			// count, including zero, uses the plural message.
			int messageRessourceId = selectedItems.size() == 1 ? R.string.DeleteEntryAction_single_message : R.string.DeleteEntryAction_multi_message;
			configuration.mMessage = mEntryActionDelegate.getDelegateContext().getString(messageRessourceId);
			configuration.mPositiveButtonText = mEntryActionDelegate.getDelegateContext().getString(R.string.yes);
			configuration.mNegativeButtonText = mEntryActionDelegate.getDelegateContext().getString(R.string.no);
			// The popup goes into the list ahead of every delete command, so the confirmation
			// comes before any deletion.
			HandlePopupCommand dialogBuilderCommand = new HandlePopupCommand(configuration);
			commands.add(dialogBuilderCommand);
			for (int i = 0; i < selectedItems.size(); i++) {
				AttributeContainerParcelable ac = selectedItems.get(i);
				// Before each command is built, the workspace's current index is pointed at the
				// element whose primary key matches the selected entry. If no element matches, the
				// index is -1.
				WorkSpaceParcelable workSpace = mEntryActionDelegate.getWorkSpace();
				// set pointer correctly
				workSpace.mCurrentIndex = IntStream.range(0, workSpace.elements.size()).filter(p ->
						WorkSpaceParcelable.resolvePk(ac).equals(
								WorkSpaceParcelable.resolvePk(workSpace.elements.get(p)))).findFirst().orElse(-1);
				boolean lastItem = false;
				// Only the final command is flagged as last. With three selected entries, i = 2
				// gets true and i = 0 and 1 get false.
				if (i == selectedItems.size() - 1) {
					lastItem = true;
				}
				DeleteEntryCommand dc = new DeleteEntryCommand(ac.entity, ac.pk, workSpace,
						workSpaceTableModel, workSpaceResolver, lastItem, isDetailView, mEntryActionDelegate.getDelegateContext().getTag());
				commands.add(dc);

			}
			// The whole list, popup plus deletes, is handed over in a single call in the order
			// built above.
			mEntryActionDelegate.getDelegateContext().executeCommand(commands);
		}
	}
}
