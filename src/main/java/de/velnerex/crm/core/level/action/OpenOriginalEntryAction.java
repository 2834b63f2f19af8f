/*
 * Resolves the key of the stored entry behind the current workspace entry and opens it as a
 * one-entry list in a new level container. The key goes into a
 * SingleEntryWorkSpaceResolverParcelable, and OpenWorkSpaceListLevelContainerCommand, started as a
 * one-command chain, builds the container on the level's CursorMainFragment. The button is marked
 * as not available offline.
 */
package de.velnerex.crm.core.level.action;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.entity.command.OpenWorkSpaceListLevelContainerCommand;
import de.velnerex.crm.module.resolver.SingleEntryWorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;

import java.util.ArrayList;

/**
 * For a draft whose save met an update conflict: opens the entry as it is stored on the server in
 * a new container, so it can be compared with the draft.
 */
public class OpenOriginalEntryAction extends AbstractEntryAction<AttributeContainerParcelable> {

    public OpenOriginalEntryAction(EntryActionDelegate<AttributeContainerParcelable> entryActionDelegate) {
        super(entryActionDelegate);
    }

    @Override
    public int getDrawableRes() {
        return R.drawable.ic_open;
    }

    @Override
    public int getStringRes() {
        return R.string.OpenOriginalEntryAction_title;
    }

    @Override
    public boolean isAvailableOffline() {
        return false;
    }

    @Override
    public void execute(RetainedFragment retainedFragment) {
        // Only the current entry counts, not the selection; a draft whose baseAC is null keeps its
        // own pk.
        AttributeContainerParcelable entry = mEntryActionDelegate.getWorkSpace().mCurrentEntry;
        // The stored entry is the draft's base; a non-draft is the stored entry itself.
        String pk = entry instanceof DraftParcelable && ((DraftParcelable) entry).baseAC != null
                ? ((DraftParcelable) entry).baseAC : entry.pk;

        SingleEntryWorkSpaceResolverParcelable resolver = new SingleEntryWorkSpaceResolverParcelable();
        resolver.mEntity = entry.entity;
        // A fresh list holding the one key, so the resolver yields a single-entry workspace.
        resolver.mPks = new ArrayList<>();
        resolver.mPks.add(pk);

        AbstractLevelFragment level = mEntryActionDelegate.getDelegateContext();
        // Without entity metadata the container title falls back to the raw entity name.
        EntityMetaDataParcelable entityMetaData = EntityMetaDataLogicController.resolveEntityMetaData(retainedFragment, entry.entity);
        // The container is added to the main fragment held in this level's retained VO, not to the
        // level's own container.
        retainedFragment.getCommandLogicController().createCommandChain(retainedFragment,
                new OpenWorkSpaceListLevelContainerCommand(entry.entity, entityMetaData != null ? entityMetaData.displayName : entry.entity,
                        0, true, resolver, null, level.getRetainedVO().mCursorMainFragment));
    }
}
