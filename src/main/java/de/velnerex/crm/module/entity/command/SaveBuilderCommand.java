/*
 * Decides whether the entry shown in a detail view needs saving and, if it does, queues the next
 * step on the command chain. beforeCommandCall walks the attribute names resolved for the current
 * entry's entity and looks up each field view in the fragment by its tag, plus a companion
 * location view tagged attribute + "_location". It records every changed field that the app may
 * edit. A new entry, or at least one changed field, leads either to a save-prompt dialog or, when
 * no prompt is wanted, to writing the fragment state into the workspace and chaining a validating
 * SaveEntriesBuilderCommand.
 */
package de.velnerex.crm.module.entity.command;

import android.util.Log;
import android.view.View;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.FieldMarkLocationView;
import de.velnerex.crm.module.entity.field.IFieldView;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SaveBuilderCommand
	extends AbstractCommand
{
	/**
	 * Fragment whose view tree is searched for field views; its tag and string resources also feed
	 * the prompt dialog.
	 */
	private DetailViewLevelFragment mLevelFragment = null;

	private WorkSpaceParcelable mWorkSpace = null;

	/**
	 * Copied into the prompt's dialog configuration as mDialogCallerId; the no-prompt path does
	 * not use it.
	 */
	private String mDialogCallerIdTag = null;

	/**
	 * When false, no dialog is shown and the save is queued directly.
	 */
	private final boolean mShowSavePrompt;
	
	/**
	 * Forces a "No" button even for a new entry; an existing entry gets that button regardless of
	 * this flag.
	 */
	private final boolean mShowNoOption;
	
	public SaveBuilderCommand(
		DetailViewLevelFragment pLevelFragment,
		WorkSpaceParcelable pWorkSpace,
		boolean pShowSavePrompt,
		boolean pShowNoOption,
		String pDialogCallerIdTag)
	{
		mLevelFragment = pLevelFragment;
		mWorkSpace = pWorkSpace;
		mShowSavePrompt = pShowSavePrompt;
		mShowNoOption = pShowNoOption;
		mDialogCallerIdTag = pDialogCallerIdTag;
	}
	
	@Override
	public void beforeCommandCall()
	{
		super.beforeCommandCall();
		
		// Keyed by display name, or by coordinate field name for locations, with log text as
		// values. Only the map's size matters for the decision below, and entries sharing a key
		// collapse into one.
		Map<String, String> mFieldsToSave = new HashMap<String, String>();

		/*
		 * Update-Konflikte verhindern Save
		 */
		if (AttributeContainerLogicController.hasUpdateConflict(mWorkSpace.mCurrentEntry))
		{
			// Returning here appends no commands, so neither a prompt nor a save follows.
			return;
		}

		for (String attribute : AttributeMetaDataLogicController
			.resolveAttributeNamesFor(
					mWorkSpace.mCurrentEntry.entity,
					AttributeContainerLogicController.isQuickEntry(mWorkSpace.mCurrentEntry)))
		{
			// A missing view or a view that does not implement IFieldView gives null or fails the
			// instanceof test, so that attribute is skipped.
			View view = mLevelFragment.getView().findViewWithTag(attribute);
			/*
			 * Normaler Field-View
			 */
			if (view instanceof IFieldView)
			{
				IFieldView uiField = (IFieldView) view;
				if (uiField.isChangedFromBaseValue())
				{
					// Fields marked read-only for the app are not counted, even when their value
					// changed.
					if (!uiField.getAttributeProperties().readOnlyApp)
					{
						mFieldsToSave.put(
							uiField.getAttributeProperties().displayName, "BaseValue ["
								+ uiField.getBaseValue() + "] "
								+ "Value: ["
								+ uiField.getValue() + "]");
						Log.e(getClass().getName(), "["
							+ uiField.getAttributeProperties().displayName + "] = "
							+ mFieldsToSave.get(uiField.getAttributeProperties().displayName));
					}
				}
			}

			/*
			 * LocationGroup
			 */
			view = mLevelFragment.getView().findViewWithTag(attribute + "_location");
			// The location view is checked for every attribute, separately from the plain field
			// view. A change stores one entry each for the latitude and longitude field names, and
			// one for height only when that name is non-null.
			if (view instanceof FieldMarkLocationView)
			{
				FieldMarkLocationView uiField = (FieldMarkLocationView) view;
				if (uiField.isChangedFromBaseValue())
				{
					mFieldsToSave.put(
						uiField.mLatField,
						"BaseValue [" + uiField.getBaseValue() + "] " + "Value: ["
							+ uiField.getValue() + "]");
					mFieldsToSave.put(
						uiField.mLngField,
						"BaseValue [" + uiField.getBaseValue() + "] " + "Value: ["
							+ uiField.getValue() + "]");
					if (uiField.mHgtField != null)
					{
						mFieldsToSave.put(
							uiField.mHgtField,
							"BaseValue [" + uiField.getBaseValue() + "] "
								+ "Value: [" + uiField.getValue() + "]");
						Log.e(
							getClass().getName(), "["
								+ uiField.mHgtField + "] = "
								+ mFieldsToSave.get(uiField.mHgtField));
					}
					Log.e(
						getClass().getName(), "["
							+ uiField.mLatField + "] = "
							+ mFieldsToSave.get(uiField.mLatField));
					Log.e(
						getClass().getName(), "["
							+ uiField.mLngField + "] = "
							+ mFieldsToSave.get(uiField.mLngField));
				}
			}
		}

		// A new entry takes this path even with zero changed fields. For example, a new entry with
		// no edits still gets the prompt, while an existing entry with no edits gets nothing.
		if (AttributeContainerLogicController.isNewEntry(mWorkSpace.mCurrentEntry)
			|| mFieldsToSave.size() > 0)
		{
			ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
			if (mShowSavePrompt)
			{
				/*
				 * Speichern anbieten
				 */
				DialogConfigurationVO config = new DialogConfigurationVO();
				config.mDialogTagForListener = mLevelFragment.getTag();
				config.mDialogCallerId = mDialogCallerIdTag;
				config.mMessage = mLevelFragment.getString(R.string.detailView_savePrompt_message);
				config.mTitle = mLevelFragment.getString(R.string.detailView_savePrompt_title);
				config.mPositiveButtonText = mLevelFragment.getString(R.string.yes);
				config.mNeutralButtonText = mLevelFragment.getString(R.string.cancel);
				// Example: a new entry with mShowNoOption false gets only Yes and Cancel; an
				// existing entry always gets Yes, No and Cancel.
				if (mShowNoOption || !AttributeContainerLogicController.isNewEntry(mWorkSpace.mCurrentEntry))
				{
					config.mNegativeButtonText = mLevelFragment.getString(R.string.no);
				}
				commands.add(new HandlePopupCommand(config));
			}
			else
			{
				/*
				 * Ohne Prompt direkt speichen
				 */
				mWorkSpace.updateCurrentEntry(mLevelFragment);
				// resolveDraft reads mCurrentEntry after updateCurrentEntry has been called with
				// the fragment, so the draft reflects the values on screen only if these two calls
				// stay in this order.
				DraftParcelable draft = WorkSpaceLogicController.resolveDraft(mWorkSpace.mCurrentEntry);
				ArrayList<DraftParcelable> entriesToSave = new ArrayList<DraftParcelable>();
				entriesToSave.add(draft);
				// The true argument asks for validation before the single draft is saved.
				commands.add(new SaveEntriesBuilderCommand(entriesToSave, mWorkSpace, true, mLevelFragment.getTag()));
			}
			// The appended commands run after this one in the same chain.
			CommandLogicController.getINSTANCE().appendCommandsTo(this, commands);
		}
	}
	
}
