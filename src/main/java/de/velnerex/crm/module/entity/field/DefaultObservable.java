/*
 * Process-wide event bus built on java.util.Observable. Producers such as DefaultEditTextView call
 * one of its handle methods, which marks the object changed and synchronously passes a payload to
 * every registered observer on the calling thread. Observers tell events apart only by the
 * payload's type. For that reason several methods wrap raw values in event objects or stamp a
 * fragment tag on the payload so observers can filter by fragment. All access goes through
 * getInstance.
 */
package de.velnerex.crm.module.entity.field;

import android.os.Parcelable;

import de.velnerex.crm.module.circumSearch.parcelable.CircumSearchResultContainerParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.CommandResultParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryContainerParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryParcelable;
import de.velnerex.crm.module.entity.localCache.ImageStatus;
import de.velnerex.crm.module.entity.localCache.LazyLoadImageStatus;
import de.velnerex.crm.module.entity.parcelable.DoubletsResultParcelable;
import de.velnerex.crm.module.mycrm.MyCrmStatus;
import de.velnerex.crm.module.search.parcelable.CountResultParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.LoginStatus;
import de.velnerex.crm.module.session.NetworkStatus;
import de.velnerex.crm.module.session.VersionStatus;
import de.velnerex.crm.module.session.parcelable.DataBaseResultParcelable;
import de.velnerex.crm.module.session.parcelable.FragmentFinderParcelable;
import de.velnerex.crm.module.session.parcelable.WorkSpaceRecoveryParcelable;

import java.util.ArrayList;
import java.util.Observable;

public class DefaultObservable extends Observable {

    /**
     * Created by the first getInstance call and then reused for the life of the process.
     */
    private static DefaultObservable INSTANCE = null;

    /**
     * Private so that getInstance is the only way in and all observers register on one shared
     * instance.
     */
    private DefaultObservable() {}

    public void setOfflineEnabled(final Boolean offlineModeEnabled) {

        // Observable skips notification while its changed flag is clear and resets the flag after
        // notifying, so every handle method sets it right before notifyObservers.
        setChanged();
        notifyObservers(offlineModeEnabled);
    }

    public void handleLoginResult(final Parcelable parcelable) {

        setChanged();
        notifyObservers(parcelable);
    }

    public void handleVersionConflict(final VersionStatus versionStatus) {

        setChanged();
        notifyObservers(versionStatus);
    }

    public void handleLogin(final LoginStatus status) {

        setChanged();
        notifyObservers(status);
    }

    /**
     * Each element is stamped with the fragment tag before the list is wrapped, so observers can
     * match both the container and its items; an empty list still sends an empty result.
     */
    public <T extends FragmentFinderParcelable> void handleReadFromDbResult(final ArrayList<T> parcelables, final String fragmentTag) {

        setChanged();

        for (final T parcelable : parcelables) {
            parcelable.mFragmentTag = fragmentTag;
        }

        notifyObservers(new DataBaseResultParcelable(parcelables, fragmentTag));
    }

    public void handleDraftList(final int draftCount) {

        setChanged();

        // The count is wrapped in an event so observers do not confuse it with the bare Integer
        // that handleProgressChanged sends.
        notifyObservers(new UpdateDraftListEvent(draftCount));
    }

    public void handleWorkSpaceUpdate(final WorkSpaceParcelable result, final String fragmentTag) {

        setChanged();

        // A null result is replaced by an empty parcelable for the fragment, so observers always
        // receive a workspace object.
        final WorkSpaceParcelable hit = (null != result) ? result : new WorkSpaceParcelable(fragmentTag);

        hit.mFragmentTag = fragmentTag;

        notifyObservers(new UpdateWorkSpaceEvent(hit, fragmentTag));
    }

    public void handleWorkSpaceCount(final CountResultParcelable result, final String fragmentTag, final String relation) {

        setChanged();

        CountResultParcelable countResult = result;

        // A missing result becomes an empty count carrying only the tag, and the relation is
        // copied only onto a real result.
        if (null == countResult) {
            countResult = new CountResultParcelable();
            countResult.mFragmentTag = fragmentTag;
        } else {
            countResult.mFragmentTag = fragmentTag;
            countResult.relation = relation;
        }

        notifyObservers(countResult);
    }

    public void handleConnectionChanged(final boolean connected) {

        setChanged();

        notifyObservers(new NetworkStatus(connected));
    }

    public void handleOpenDescriptionView(final DescriptionViewEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleOpenImageView(final ImageViewEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleOpenEntityBoard(final EntityBoardEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleOpenCodeScanView(final CodeScanViewEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleDateSelected(final DateSelectionEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleTimeSelected(final DateTimeSelectionEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleVerifyInput(final VerifyEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleFieldRuleCheck(final CheckFieldRuleEvent event) {

        setChanged();
        notifyObservers(event);
    }

    /**
     * This method and handleLookup send the same LookupEvent type, so observers cannot tell the
     * two calls apart by type alone.
     */
    public void handleLinkedLookupWorkSpace(final LookupEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleLookup(final LookupEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleFocusChanged(final FocusChangedEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleValueChange(final ValueChangeEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleProgressChanged(final int progress) {

        setChanged();
        // The int is boxed to an Integer as the payload.
        notifyObservers(progress);
    }

    /**
     * Receives the validation notifications that DefaultEditTextView.setError builds for a field.
     */
    public void handleNotificationMessage(final NotificationMessageEvent event) {

        setChanged();
        notifyObservers(event);
    }

    public void handleSessionRecovery(final WorkSpaceRecoveryParcelable result) {

        setChanged();
        notifyObservers(result);
    }

    public void handleChangeInfos(final WorkSpaceParcelable workingSpaceData,
            final boolean updateConflictResult, final String changeSource) {

        setChanged();
        notifyObservers(new ChangeInfoEvent(workingSpaceData, updateConflictResult, changeSource));
    }

    public void handleDraftResult(final boolean deleted) {

        setChanged();
        notifyObservers(new DraftResultEvent(deleted));
    }

    public void handleDoubletsCountResult(final DoubletsResultParcelable doubletsResult) {

        setChanged();
        notifyObservers(doubletsResult);
    }

    public void handleCommandResult(final CommandResultParcelable commandResult) {

        setChanged();
        notifyObservers(commandResult);
    }

    public void handleOpenEntityLevelContainer(final CommandItemParcelable objectCommand) {

        setChanged();
        notifyObservers(objectCommand);
    }

    public void handleSearchHistory(final ArrayList<SearchHistoryParcelable> searchHistory) {

        setChanged();
        // Wraps the list so observers receive one typed container rather than a raw ArrayList.
        notifyObservers(new SearchHistoryContainerParcelable(searchHistory));
    }

    public void handleMyCrmUpdate(final MyCrmStatus myCrmStatus) {

        setChanged();
        notifyObservers(myCrmStatus);
    }

    public void handleCircumSearchResult(final CircumSearchResultContainerParcelable result) {

        setChanged();
        notifyObservers(result);
    }

    public void handleMergeDoublet(final WorkSpaceParcelable master, final String mergeId) {

        setChanged();
        notifyObservers(new MergeEntryEvent(master, mergeId));
    }

    public void handleLoadImageProgressVisibility(final ImageStatus status) {

        setChanged();
        notifyObservers(status);
    }

    public void handleLazyLoadImage(final LazyLoadImageStatus status) {

        setChanged();
        notifyObservers(status);
    }

    public void handleAttributePropertiesUpdateEvent(final UpdateAttributePropertiesEvent event) {

        setChanged();
        notifyObservers(event);
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DefaultObservable getInstance() {

        if (null == INSTANCE) {
            INSTANCE = new DefaultObservable();
        }

        return INSTANCE;
    }
}
