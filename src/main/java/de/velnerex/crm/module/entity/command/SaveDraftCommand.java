/*
 * Sends a draft entry as a POST to the workspace save endpoint and merges the server's answer back
 * into local storage. The constructor builds the write payload from the draft's base workspace, or
 * from a fresh one for the draft's entity, and finds the draft's row index there.
 * resolveParcelable turns either an OK workspace container or an INVALID_WORKSPACE single entry
 * into a workspace. writeToOfflineStorage, and handleErrorInUI for INVALID_WORKSPACE, hand that
 * entry to handleResultData, which places it at mDraftIndex, persists the base workspace and notes
 * whether the draft is on screen. handleResultInUI then notifies observers and may chain a
 * ChangeInfoCommand.
 */
package de.velnerex.crm.module.entity.command;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.command.rest.RestStatus;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.search.command.AbstractWorkSpaceCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceResultContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceWriteParameterParcelable;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.util.ArrayList;

public class SaveDraftCommand
extends AbstractWorkSpaceCommand
{
	/**
	 * Replaced in the constructor by the copy returned from image resolution; the original pk is
	 * kept separately.
	 */
	private DraftParcelable mDraft = null;

	/**
	 * Row position of the draft in its base workspace. It stays -1 when the workspace is missing
	 * or empty or no row matched, and handleResultData then appends.
	 */
	private int mDraftIndex = -1;

	/**
	 * Base workspace re-read after the response; null means the entry is kept only in the result
	 * workspace and nothing is persisted there.
	 */
	private WorkSpaceParcelable mExistingWorkSpace = null;
	
	/**
	 * Captured before any change, so a draft whose pk differs in the server's answer can be
	 * deleted locally afterwards.
	 */
	private String mOriginalDraftPk = null;
	
	/**
	 * Background saves report the result to observers, and they replace the current entry only for
	 * a locked draft.
	 */
	private boolean mBackgroundSave;
	
	/**
	 * Set by handleResultData when the saved draft is the entry shown in the visible detail view;
	 * a background save then still chains ChangeInfoCommand.
	 */
	private boolean mIsDraftOpen = false;


	public SaveDraftCommand(
		Activity pActivity,
		DraftParcelable pDraft,
		boolean pBackgroundSave,
		String pFragmentTag)
	{
		super(
			"workspace/v1/entry/save",
			RestHttpRequestMethod.POST,
			WorkSpaceParcelable.class,
			pFragmentTag,
			false,
			null);
		
		mDraft = pDraft;
		mBackgroundSave = pBackgroundSave;
		mOriginalDraftPk = pDraft.pk;
		
		/*
		 * Clear status messages and prepare write parameter
		 */
		WorkSpaceLogicController.clearStatusMessages(mDraft);
		WorkSpaceWriteParameterParcelable writeParameter = new WorkSpaceWriteParameterParcelable();

		/*
		 * Resolve original workspace
		 */
		WorkSpaceParcelable tempWs = WorkSpaceLogicController.resolveWorkSpace(mDraft.baseWspId);
		// Without a stored base workspace, a new one carries only metadata for the draft's entity,
		// and mDraftIndex stays -1.
		if(null == tempWs){
			tempWs = new WorkSpaceParcelable();
			tempWs.metaData = new WorkSpaceMetaDataParcelable(mDraft.entity);
		}else{
			/*
			 * Resolve draft index
			 */
			if(tempWs.elements != null && tempWs.elements.size() > 0){
				// A local base workspace gets fresh metadata for the entity in place of its own
				// before that metadata goes into the payload.
				if(WorkSpaceLogicController.isLocal(tempWs.metaData.id)){
					tempWs.metaData = new WorkSpaceMetaDataParcelable(mDraft.entity);
				}
				int tempIndex = 0;
				for(AttributeContainerParcelable ac : tempWs.elements){
					// Matches on baseAC, falling back to the draft's own pk when baseAC is empty; a row
					// that already holds a draft counts by its base key, as in updateCurrentEntry.
					if(WorkSpaceParcelable.resolvePk(ac).equals((Utilities.isEmpty(mDraft.baseAC) ? mDraft.pk : mDraft.baseAC))){
						mDraftIndex = tempIndex;
						break;
					}
					tempIndex++;
				}
			}
		}
		// The workspace is detached from the shared observable before its metadata and config are
		// reused in the payload.
		DefaultObservable.getInstance().deleteObserver(tempWs);
		/*
		 * Try to resolve changes in local images and update 
		 * attributeContainer which is to be send
		 */
		mDraft = ImageCacheController.resolveChangedImagesForAttributeContainer(pActivity, pDraft);

		// Image resolution above must come before these copies, so the sent entry carries the
		// resolved image state of the draft.
		writeParameter.metaData = tempWs.metaData; 
		// The stored result config is reused, or a new one is created, and its additionalFields
		// are replaced with the entity's attribute names; the quick-entry set is used when the
		// draft is a quick entry.
		mConfig = tempWs.config != null ? tempWs.config : new ResultConfigParcelable();
		mConfig.additionalFields =
			AttributeMetaDataLogicController.resolveAttributeNamesFor(
					mDraft.entity,
					AttributeContainerLogicController.isQuickEntry(mDraft));
		writeParameter.config = mConfig;
		writeParameter.entry = new AttributeContainerParcelable(mDraft);
		// The server sees the draft's baseAC as pk, which can be empty for a draft without a base
		// entry, while the draft's own pk stays local.
		writeParameter.entry.pk = mDraft.baseAC;
		writeParameter.entry.updateDate = mDraft.updateDate;
		writeParameter.workSpaceConfig = mDraft.workSpaceConfig;
		// resolveParcelable later reads the metadata back from this payload.
		mPayload = writeParameter;
	}

	
	@Override
	protected void resolveParcelable(String pResultLoad)
	{
		// With INVALID_WORKSPACE the body is a single entry, not a workspace container. Wrapping
		// it in a one-element workspace lets later steps read elements.get(0) in both cases; the
		// wrapper keeps the metadata the entry was sent with, which handleResultData copies into
		// the base workspace of an open draft.
		if (mResponseCode == RestStatus.INVALID_WORKSPACE.getStatusCode())
		{
			WorkSpaceParcelable newWorkSpace = new WorkSpaceParcelable();
			newWorkSpace.elements = new ArrayList<AttributeContainerParcelable>();

			AttributeContainerParcelable entry = ObjectMapperHelper.INSTANCE
				.getMappedParcelable(pResultLoad, AttributeContainerParcelable.class);

			// updateDraft merges the returned entry into the draft, and the display name is
			// recomputed from the merged values.
			DraftParcelable updatedEntry = WorkSpaceLogicController.updateDraft(mDraft, entry);
			updatedEntry.displayName = 
				DraftsLogicController.resolveAttributeContainerDisplayName(updatedEntry);
			
			newWorkSpace.elements.add(updatedEntry);
			newWorkSpace.metaData = ((WorkSpaceWriteParameterParcelable) mPayload).metaData;
			
			DefaultObservable.getInstance().deleteObserver(newWorkSpace);
			mResultParcelable = newWorkSpace;
		}
		else if (mResponseCode == RestStatus.RESPONSE_OK.getStatusCode())
		{
			// Any status other than these two leaves mResultParcelable unchanged.
			mResultParcelable = new WorkSpaceParcelable(ObjectMapperHelper.INSTANCE
				.getMappedParcelable(pResultLoad, WorkSpaceResultContainerParcelable.class));
		}
	}

	
	@Override
	protected void writeToOfflineStorage(String pUrl)
	{
		// Both response forms put the saved entry first, so index 0 is read here.
		AttributeContainerParcelable entry =
			((WorkSpaceParcelable) mResultParcelable).elements.get(0);
		
		// The base workspace is re-read after the response instead of reusing the one from the
		// constructor.
		mExistingWorkSpace = WorkSpaceLogicController.resolveWorkSpace(mDraft.baseWspId);
		handleResultData(entry);
		// Example: if draft pk D comes back as entry pk E, D is deleted locally; if the pk is
		// unchanged, nothing is deleted.
		if(!mOriginalDraftPk.equals(entry.pk)){
			AttributeContainerLogicController.deleteDraft(mOriginalDraftPk);
		}
	}
	

	@Override
	protected boolean handleResultInUI()
	{
		if (mBackgroundSave)
		{
			// Observers get the success flag, and the saved entry is reopened only when it is on
			// screen.
			DefaultObservable.getInstance().handleDraftResult(true);
			if(mIsDraftOpen){
				// Reads the pk at mDraftIndex of the result; handleResultData set that index and
				// made the base workspace the result.
				CommandLogicController
				.getINSTANCE()
				.createCommandChain(
					mRetainedFragment,
					new ChangeInfoCommand(
						((WorkSpaceParcelable)mResultParcelable).elements.get(mDraftIndex).pk,
						((WorkSpaceParcelable) mResultParcelable).metaData.id,
						mFragmentTag,
						false));
			}
		}
		else if (null != mExistingWorkSpace && null != mExistingWorkSpace.mCurrentEntry)
		{
			// A foreground save with a known base workspace moves the draft's cached image to the
			// current entry and then reopens that entry.
			ImageCacheController.moveDraftImage(
				mContext,
				mDraft.pk,
				mExistingWorkSpace.mCurrentEntry);
			CommandLogicController
				.getINSTANCE()
				.createCommandChain(
					mRetainedFragment,
					new ChangeInfoCommand(
						mExistingWorkSpace.mCurrentEntry.pk,
						mExistingWorkSpace.metaData.id,
						mFragmentTag,
						false));
		}
		
		// The draft-list count is refreshed after every successful result, in the foreground or
		// the background.
		DefaultObservable.getInstance().handleDraftList(
				DraftsLogicController.resolveDraftsWorkSpace().elements.size());
		
		return super.handleResultInUI();
	}
	
	
	/**
	 * Check if the draft-workspace is also the workSpace in the detail view
	 */
	private boolean checkCurrentFragment(){
		// check if changes are currently displayed
		Fragment targetFragment = mRetainedFragment.getTargetFragment();
		// Follows the pager adapters down to the visible level fragment. Only a detail view whose
		// current entry pk equals the draft pk counts as a match.
		if (targetFragment instanceof CursorMainFragment)
		{
			AbstractLevelFragment levelFragment = (
				(CursorMainFragment) targetFragment).mLevelContainerPagerAdapter
						.getCurrentFragment().mLevelPagerAdapter.getCurrentFragment();
			if (levelFragment instanceof DetailViewLevelFragment
				&& (
						(DetailViewLevelFragment) levelFragment).getWorkSpace().mCurrentEntry.pk
							.equals(mDraft.pk))
			{
				// The command's fragment tag is switched to that detail view, so later
				// ChangeInfoCommand calls use it.
				mFragmentTag = levelFragment.getTag();
				return true;
			}
		}
		return false;
	}
	

	@Override
	public void handleErrorInUI()
	{
		// A background save reports failure before any status-specific handling.
		if (mBackgroundSave)
		{
			DefaultObservable.getInstance().handleDraftResult(false);
		}
		// Only INVALID_WORKSPACE gets recovery; any other error ends after the observer call.
		if (mResponseCode == RestStatus.INVALID_WORKSPACE.getStatusCode())
		{
			if(shouldShowProgressIndicator())
				handleProgressIndicator(false);
			
			// The entry wrapped by resolveParcelable becomes a draft stamped with the failure
			// time.
			DraftParcelable savedDraft = WorkSpaceLogicController.resolveDraft(
					((WorkSpaceParcelable) mResultParcelable).elements.get(0));
			savedDraft.failureDate = Utilities.getTime(System.currentTimeMillis());
			
			// The base workspace is re-read. If a row matched, its original container is deleted
			// through the logic controller before handleResultData puts the failed draft at that
			// index.
			mExistingWorkSpace = WorkSpaceLogicController.resolveWorkSpace(mDraft.baseWspId);
			
			/*
			 * Remove the original entry from the existing workSpace
			 */
			if(null != mExistingWorkSpace && mDraftIndex >= 0)
				AttributeContainerLogicController.deleteAttributeContainer(
						mExistingWorkSpace.elements.get(mDraftIndex),
						mExistingWorkSpace.metaData.id,
						false);
			
			handleResultData(savedDraft);
			// Reopens the entry by its original draft pk with an empty workspace id.
			CommandLogicController
			.getINSTANCE()
			.createCommandChain(
				mRetainedFragment,
				new ChangeInfoCommand(
					mOriginalDraftPk,
					"",
					mFragmentTag,
					false));
		}
	}
	
	/**
	 * Without a base workspace, the entry may become the current entry of the response workspace.
	 * Otherwise it is placed at mDraftIndex of the base workspace, which becomes the result and is
	 * written to the database.
	 */
	private void handleResultData(AttributeContainerParcelable entry){
		if (null == mExistingWorkSpace)
		{
			/*
			 * Without an existing workSpace the entry only becomes the current 
			 * entry if we are NOT saving in background (or the draft is locked)
			 */
			if (!mBackgroundSave || mDraft.isLocked)
			{
				((WorkSpaceParcelable) mResultParcelable).mCurrentEntry = entry;
			}
		}
		else
		{
			if (mDraftIndex >= 0 && mExistingWorkSpace.elements.size() > 0)
			{
				// Removing and then re-adding at the same index keeps element order. An entry
				// without a matching element is appended.
				mExistingWorkSpace.elements.remove(mDraftIndex);
			}
			// An appended entry keeps its index, which handleResultInUI reads back.
			if (mDraftIndex < 0)
				mDraftIndex = mExistingWorkSpace.elements.size();
			// Example: with three elements and a match at 1, the old row is removed and the entry
			// is added at 1, keeping order. With no match, mDraftIndex becomes 3 and the entry is
			// appended.
			mExistingWorkSpace.elements.add(mDraftIndex, entry);

			// In the background, the current entry changes only for a locked draft; otherwise
			// mCurrentEntry is kept.
			if (!mBackgroundSave || mDraft.isLocked)
			{
				mExistingWorkSpace.mCurrentEntry = entry; 
			}
			// A draft entry is linked to the base workspace it now sits in.
			if (entry instanceof DraftParcelable)
			{
				((DraftParcelable) entry).baseWspId = mExistingWorkSpace.metaData.id;
			}
			
			DefaultObservable.getInstance().deleteObserver(mResultParcelable);
			
			if(checkCurrentFragment()){
				mIsDraftOpen = true;
				// When the draft is on screen, the base workspace takes the response metadata; for
				// INVALID_WORKSPACE that is the metadata that was sent.
				mExistingWorkSpace.metaData = ((WorkSpaceParcelable) mResultParcelable).metaData;
			}
			mResultParcelable = mExistingWorkSpace;
			// Only this branch persists; without a base workspace nothing is written here.
			DatabaseManager.getInstance().create(mResultParcelable, true);
		}
	}
	
}
