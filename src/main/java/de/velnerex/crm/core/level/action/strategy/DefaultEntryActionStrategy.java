/*
 * Decides which actions a workspace entry offers, based on the current entry, entity and workspace
 * metadata, and on offline mode. The detail list starts with save when allowed, which lets the
 * base class give save its own button. It then adds create, delete, favorite, observe and link
 * actions. The list screen gets only create, and the contextual bar gets favorite, observe and
 * delete. Favorite and observe choose their add or remove variant from the delegate's selected
 * entries.
 */
package de.velnerex.crm.core.level.action.strategy;

import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.action.AddFavoriteAction;
import de.velnerex.crm.core.level.action.AddObserveAction;
import de.velnerex.crm.core.level.action.CreateNewEntryInWspAction;
import de.velnerex.crm.core.level.action.DeleteEntryAction;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.level.action.GenerateCrmLinkAction;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.OpenOriginalEntryAction;
import de.velnerex.crm.core.level.action.RemoveFavoriteAction;
import de.velnerex.crm.core.level.action.RemoveObserveAction;
import de.velnerex.crm.core.level.action.SaveEntryAction;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;

import java.util.ArrayList;
import java.util.List;

public class DefaultEntryActionStrategy extends AbstractEntryActionStrategy {
	/**
	 * Supplies the workspace, current entry, selection and entity name, and is passed to every
	 * action created here.
	 */
	protected EntryActionDelegate<AttributeContainerParcelable> mDelegate;

    public DefaultEntryActionStrategy(EntryActionDelegate<AttributeContainerParcelable> delegate) {
        mDelegate = delegate;
    }

	@Override
    protected List<IButtonAction> resolveLevelFragmentFABs(boolean offlineMode) {
		List<IButtonAction> entryActions = new ArrayList<>();

		// Stays null when there is no workspace, and then no actions are returned.
		AttributeContainerParcelable currentEntry = null;
        if(mDelegate.getWorkSpace() != null)
            currentEntry = mDelegate.getWorkSpace().mCurrentEntry;

		if(currentEntry != null) {

			// An update conflict replaces all other actions with the single action that opens the
			// original entry.
			if (AttributeContainerLogicController.hasUpdateConflict(currentEntry)) {
				entryActions.add(new OpenOriginalEntryAction(mDelegate));

				return entryActions;
			}

			// Save is added first so that, when present, it sits at index 0 where initFABs looks
			// for it.
			if (currentEntry.writable && AttributeMetaDataLogicController.hasEditableFields(currentEntry.entity)) {
				SaveEntryAction saveEntryAction = new SaveEntryAction(mDelegate);
				// In offline mode an action is kept only if it reports itself available offline;
				// the same check repeats for the actions below.
				if(!offlineMode || saveEntryAction.isAvailableOffline()) {
					entryActions.add(saveEntryAction);
				}
			}

			// Static workspaces get nothing beyond save.
			if (!WorkSpaceLogicController.isStaticWorkSpaceId(mDelegate.getWorkSpace().metaData.id)) {
			    if (EntityMetaDataLogicController.isCreatable(currentEntry.entity) && mDelegate.getWorkSpace().metaData.insertAllowed) {
                    CreateNewEntryInWspAction createNewEntryInWspAction = new CreateNewEntryInWspAction(mDelegate);
                    if(!offlineMode || createNewEntryInWspAction.isAvailableOffline()) {
                        entryActions.add(createNewEntryInWspAction);
                    }
                }
                // Delete requires an editable entity, every field of the entry writable, and
                // removal allowed by the workspace.
                if (EntityMetaDataLogicController.isEditable(currentEntry.entity) && AttributeMetaDataLogicController.checkAllFieldsWriteable(currentEntry) && mDelegate.getWorkSpace().metaData.removeAllowed) {
                    DeleteEntryAction deleteEntryAction = new DeleteEntryAction(mDelegate);
                    if(!offlineMode || deleteEntryAction.isAvailableOffline()) {
                        entryActions.add(deleteEntryAction);
                    }
				}

				// New entries and offline mode get no favorite, observe or link actions, and
				// drafts get no link.
				if(!AttributeContainerLogicController.isNewEntry(currentEntry) && !offlineMode) {
				    if(EntityMetaDataLogicController.isFavoritable(currentEntry.entity)) {
                        entryActions.add(getFavoriteAction(mDelegate));
                    }
                    if(EntityMetaDataLogicController.isObservable(currentEntry.entity)) {
                        entryActions.add(getObserveAction(mDelegate));
                    }

                    if(!AttributeContainerLogicController.isDraft(currentEntry)) {
                        entryActions.add(new GenerateCrmLinkAction(mDelegate));
                    }
                }
			}

		}

		return entryActions;
	}

	@Override
	protected List<IButtonAction> resolveListLevelFragmentFABs(boolean offlineMode) {
		List<IButtonAction> entryActions = new ArrayList<>();

		// Each step of the chain is null-checked, so a missing workspace or missing metadata
		// yields an empty list.
		if(mDelegate.getWorkSpace() != null && mDelegate.getWorkSpace().metaData != null && EntityMetaDataLogicController.isCreatable(mDelegate.getWorkSpace().metaData.entity) && mDelegate.getWorkSpace().metaData.insertAllowed) {
			CreateNewEntryInWspAction createNewEntryInWspAction = new CreateNewEntryInWspAction(mDelegate);
            if(!offlineMode || createNewEntryInWspAction.isAvailableOffline()) {
                entryActions.add(createNewEntryInWspAction);
            }
		}

		return entryActions;
	}

	@Override
	protected List<AbstractEntryAction> resolveListViewCABs(boolean offlineMode) {
		List<AbstractEntryAction> actions = new ArrayList<>();

		// Favorite and observe are offered only online, and their add or remove variant depends on
		// the selected entries.
		if(!offlineMode) {
            if(EntityMetaDataLogicController.isFavoritable(mDelegate.getEntityName())) {
                actions.add(getFavoriteAction(mDelegate));
            }
            if(EntityMetaDataLogicController.isObservable(mDelegate.getEntityName())) {
                actions.add(getObserveAction(mDelegate));
            }
        }
		// Delete needs an editable entity and workspace permission to remove. In offline mode it
		// also needs offline support.
		if(EntityMetaDataLogicController.isEditable(mDelegate.getEntityName()) && mDelegate.getWorkSpace().metaData.removeAllowed) {
			DeleteEntryAction deleteEntryAction = new DeleteEntryAction(mDelegate);
            if(!offlineMode || deleteEntryAction.isAvailableOffline()) {
                actions.add(deleteEntryAction);
            }
		}

		return actions;
	}

	/**
	 * Returns the remove variant as soon as any selected entry is a favorite. Example: three
	 * selected entries with one favorite give RemoveFavoriteAction, and an empty selection gives
	 * AddFavoriteAction.
	 */
	protected AbstractEntryAction getFavoriteAction(EntryActionDelegate<AttributeContainerParcelable> delegate) {
        boolean removeFavorite = false;
        for(AttributeContainerParcelable entry : delegate.getSelectedEntries()) {
            if(entry.favorite) {
                removeFavorite = true;
                break;
            }
        }
        return removeFavorite ? new RemoveFavoriteAction(delegate) : new AddFavoriteAction(delegate);
    }

    /**
     * Same rule for observing: one observed entry in the selection switches to
     * RemoveObserveAction.
     */
    protected AbstractEntryAction getObserveAction(EntryActionDelegate<AttributeContainerParcelable> delegate) {
        boolean removeObserve = false;
        for(AttributeContainerParcelable entry : delegate.getSelectedEntries()) {
            if(entry.observed) {
                removeObserve = true;
                break;
            }
        }
        return removeObserve ? new RemoveObserveAction(delegate) : new AddObserveAction(delegate);
    }
}
