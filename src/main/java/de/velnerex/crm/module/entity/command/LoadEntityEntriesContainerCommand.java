/*
 * Posts an entity-entries container to the entries endpoint, stores the returned entries offline,
 * then flags favorites and broadcasts the affected workspaces. The constructor makes the given
 * container the request payload. writeToOfflineStorage copies that container's elements onto the
 * result and persists it with the entry workspace. handleResultInUI then sets the favorite flag on
 * the regular workspace's current entry and elements, by whether their pk appears in the entry
 * workspace. It notifies observers of that workspace, and always of the entry workspace.
 */
package de.velnerex.crm.module.entity.command;

import de.velnerex.crm.core.command.rest.AbstractRestCommand;
import de.velnerex.crm.core.command.rest.RestHttpRequestMethod;
import de.velnerex.crm.core.persistence.EntityLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.EntityEntriesContainerParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

public class LoadEntityEntriesContainerCommand extends AbstractRestCommand<EntityEntriesContainerParcelable, String> {

    private EntityEntriesContainerParcelable mEntriesContainerParcelable;
    private WorkSpaceParcelable mWorkSpace;
    private WorkSpaceParcelable mEntryWorkSpace;

    public LoadEntityEntriesContainerCommand(EntityEntriesContainerParcelable entityEntriesContainerParcelable, WorkSpaceParcelable workSpaceParcelable, WorkSpaceParcelable entryWorkSpaceParcelable) {
        // POST with an empty notification name, so no named notification is tied to this command.
        super("entity/v1/entries", RestHttpRequestMethod.POST, EntityEntriesContainerParcelable.class, "");

        mEntryWorkSpace = entryWorkSpaceParcelable;
        mEntriesContainerParcelable = entityEntriesContainerParcelable;
        mWorkSpace = workSpaceParcelable;

        // The payload is the same object as the container kept in mEntriesContainerParcelable, so
        // the posted body is exactly what the caller passed in.
        mPayload = mEntriesContainerParcelable;
    }

    @Override
    protected void writeToOfflineStorage(String response) {
        ((EntityEntriesContainerParcelable) mResultParcelable).elements = mEntriesContainerParcelable.elements;
        // The result handed to the controller carries the posted container's elements, copied on
        // the line above, rather than any elements the server returned.
        EntityLogicController.updateEntityEntries(mRetainedFragment.getActivity(), mResultParcelable, mEntryWorkSpace);
    }

    @Override
    protected boolean shouldShowProgressIndicator() {
        return false;
    }

    @Override
    protected boolean handleResultInUI() {
        // mWorkSpace may be null, for example when LoadFavoritePksCommand runs as a login call,
        // and static workspaces are skipped as well. In both cases only the entry workspace update
        // below is broadcast.
        if (mWorkSpace != null && !WorkSpaceLogicController.isStaticWorkSpaceId(mWorkSpace.metaData.id)) {
            // current workSpace is a regular workspace.

            // mark the current entry as favorite if the entry workspace contains it
            if (mWorkSpace.mCurrentEntry != null && mEntryWorkSpace.elements != null) {
                // Linear search by pk: with entry-workspace pks [A, B] and current entry pk B, the
                // flag becomes true after the second comparison.
                boolean isInFavorites = false;
                for (AttributeContainerParcelable ac : mEntryWorkSpace.elements) {
                    if (ac.pk.equals(mWorkSpace.mCurrentEntry.pk)) {
                        isInFavorites = true;

                        break;
                    }
                }
                // The flag is written in both directions, so an entry no longer in the entry
                // workspace loses a stale true.
                mWorkSpace.mCurrentEntry.favorite = isInFavorites;
            }


            // Nested scan over both lists, n times m pk comparisons. Each element is reset to
            // false when no match is found, so removed favorites are cleared as well.
            if (mWorkSpace.elements != null && mEntryWorkSpace.elements != null) {
                for (AttributeContainerParcelable ac : mWorkSpace.elements) {
                    boolean isInFavorites = false;
                    for (AttributeContainerParcelable fac : mEntryWorkSpace.elements) {
                        if (fac.pk.equals(ac.pk)) {
                            isInFavorites = true;
                            break;
                        }
                    }
                    ac.favorite = isInFavorites;
                }
            }

            // Observers are told with an empty tag, after all flags have been set.
            DefaultObservable.getInstance().handleWorkSpaceUpdate(mWorkSpace, "");
        }

        // This update is sent regardless of the branch above, so favorites views refresh even
        // without a regular workspace.
        DefaultObservable.getInstance().handleWorkSpaceUpdate(mEntryWorkSpace, "");

        return super.handleResultInUI();
    }

}
