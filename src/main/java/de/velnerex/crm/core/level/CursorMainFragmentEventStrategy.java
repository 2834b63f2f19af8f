/*
 * Routes events received by CursorMainFragment to one handler per enum constant: each constant
 * overrides handleEvent, casts the event object and acts on the fragment's package-visible fields.
 * Those actions update navigation badges, the notification list, offline mode and the command
 * search views, or start command chains through the retained fragment's command logic controller.
 * The view changes made from timer code and the badge updates are posted to mHandler rather than
 * run on the calling thread. Offline state lives in mIsOfflineModeEnabled and mSnackBarGoOnline,
 * which the Boolean and NetworkStatus handlers and setOfflineEnabled read and write together.
 */
package de.velnerex.crm.core.level;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.connectivity.ConnectionChangeReceiverActivity;
import de.velnerex.crm.core.notification.AbstractNotificationMessage;
import de.velnerex.crm.core.notification.ErrorNotificationMessage;
import de.velnerex.crm.core.notification.SuccessNotificationMessage;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.bpm.CommandSearchLevelFragment;
import de.velnerex.crm.module.bpm.TaskListLevelFragment;
import de.velnerex.crm.module.bpm.TaskListOpenEvent;
import de.velnerex.crm.module.bpm.command.QueryTaskListCommand;
import de.velnerex.crm.module.commandsearch.CommandResultListAdapter;
import de.velnerex.crm.module.commandsearch.CommandSearchStrategy;
import de.velnerex.crm.module.commandsearch.HistoryResultListAdapter;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.CommandResultParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryContainerParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryParcelable;
import de.velnerex.crm.module.entity.command.HandleDraftsCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.DelayTimer;
import de.velnerex.crm.module.entity.field.DraftResultEvent;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.UpdateDraftListEvent;
import de.velnerex.crm.module.entity.field.UpdateWorkSpaceEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.fileUpload.command.StartDocumentUploadCommand;
import de.velnerex.crm.module.session.NetworkStatus;
import de.velnerex.crm.module.session.command.RecoverSessionCommand;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Each shown constant overrides handleEvent; the base method is an empty fallback.
 */
public enum CursorMainFragmentEventStrategy {

    /**
     * Only a workspace whose metaData.entity is "Favorite" updates the favorites badge; any other
     * workspace, or a null workspace or null metaData, is ignored.
     */
    UpdateWorkSpaceEvent {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            final UpdateWorkSpaceEvent updateWorkSpaceEvent = (UpdateWorkSpaceEvent) o;
            if (updateWorkSpaceEvent.getWorkSpace() != null &&
                    (updateWorkSpaceEvent.getWorkSpace().metaData != null &&
                            "Favorite".equals(updateWorkSpaceEvent.getWorkSpace().metaData.entity))) {
                // The count is taken on the calling thread before posting, with a null element
                // list counted as 0.
                final int count = updateWorkSpaceEvent.getWorkSpace().elements == null ? 0 : updateWorkSpaceEvent.getWorkSpace().elements.size();
                // The badge is hidden when the count is zero and shows the number otherwise; for
                // example, 3 elements show "3" and 0 elements hide the badge.
                mainFragment.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout menuItem = (RelativeLayout) mainFragment.mNavigationView.getMenu().findItem(R.id.favorite).getActionView();
                        menuItem.findViewById(R.id.textView_menuItemCount).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                        ((TextView) menuItem.findViewById(R.id.textView_menuItemCount)).setText(String.valueOf(count));
                    }
                });
            }
        }
    },
    /**
     * Applies the same badge rule as the favorites handler to the drafts menu item, using the size
     * carried by the event.
     */
    UpdateDraftListEvent {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            final int count = ((UpdateDraftListEvent) o).getSize();
            mainFragment.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout menuItem = (RelativeLayout) mainFragment.mNavigationView.getMenu().findItem(R.id.drafts).getActionView();
                    menuItem.findViewById(R.id.textView_menuItemCount).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                    ((TextView) menuItem.findViewById(R.id.textView_menuItemCount)).setText(String.valueOf(count));
                }
            });
        }
    },
    /**
     * Each draft result bumps a success or failure counter under the fragment's lock and then
     * restarts the delay timer, so results that arrive close together are summed into one success
     * notice and one error notice. For example, three successes and one failure before the timer
     * fires produce a success message pluralised for 3 and an error message for 1.
     */
    DraftResultEvent {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            DraftResultEvent event = (DraftResultEvent) o;
            synchronized (mainFragment) {
                if (event.isSuccessful()) {
                    mainFragment.mDraftsSuccessfulCount++;
                } else {
                    mainFragment.mDraftsFailedCount++;
                }
            }
            // The earlier timer is stopped and dropped before the new one is started, so the
            // newest timer reports the counts gathered so far.
            if (mainFragment.mHandleDraftResultDelayTimer != null) {
                mainFragment.mHandleDraftResultDelayTimer.stopDelayClickTimer();
                mainFragment.mHandleDraftResultDelayTimer = null;
            }

            mainFragment.mHandleDraftResultDelayTimer = new DelayTimer(mainFragment.getContext());
            mainFragment.mHandleDraftResultDelayTimer.startDelayTimer(mainFragment.getTag(),
                new TimerTask() {
                    @Override
                    public void run() {
                        final int successCount;
                        final int failedCount;
                        // The counts are snapshotted under the same lock that the increments use;
                        // the snapshot is what gets reported and later subtracted.
                        synchronized (mainFragment) {
                            successCount = mainFragment.mDraftsSuccessfulCount;
                            failedCount = mainFragment.mDraftsFailedCount;
                        }
                        ValidVO validVO = new ValidVO();
                        // With mIsUserChange true and a non-null status, the
                        // NotificationMessageEvent handler adds or updates this message instead of
                        // removing it.
                        validVO.mIsUserChange = true;
                        if (successCount > 0) {
                            validVO.status = ValidVO.STATUS.INFO;
                            // The inner plural ("draft" for the count) is passed as the format
                            // argument of the outer success plural; the id "draftsSuccessCount"
                            // names this message.
                            final NotificationMessageEvent notificationMessageEvent =
                            new NotificationMessageEvent(
                                    validVO,
                                    new SuccessNotificationMessage(
                                        mainFragment.getResources().getQuantityString(
                                        R.plurals.draftHandling_handledSuccess_message,
                                        successCount,
                                        mainFragment.getResources().getQuantityString(
                                        R.plurals.draft, successCount,
                                        successCount)
                                    ),
                                    "draftsSuccessCount"),
                                    mainFragment.getTag(), "", true);
                            mainFragment.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DefaultObservable.getInstance().handleNotificationMessage(notificationMessageEvent);
                                    // The reported results are deducted from the counter only after
                                    // the notification has been dispatched on the handler thread,
                                    // not when the timer fires.
                                    synchronized (mainFragment) {
                                        // Subtracting the snapshot instead of zeroing keeps any
                                        // results counted after the snapshot for the next timer
                                        // run.
                                        mainFragment.mDraftsSuccessfulCount -= successCount;
                                    }
                                }
                            });
                        }
                        // Mirrors the success branch with a fresh ValidVO set to ERROR, so the
                        // success event's object is not changed, and the id "draftsErrorCount".
                        if (failedCount > 0) {
                            validVO = new ValidVO();
                            validVO.mIsUserChange = true;
                            validVO.status = ValidVO.STATUS.ERROR;
                            final NotificationMessageEvent notificationMessageEvent =
                            new NotificationMessageEvent(
                                    validVO,
                                    new ErrorNotificationMessage(
                                        mainFragment.getResources().getQuantityString(
                                        R.plurals.draftHandling_handledError_message,
                                        failedCount,
                                        mainFragment.getResources().getQuantityString(
                                        R.plurals.draft, failedCount,
                                        failedCount)
                                    ),
                                    "draftsErrorCount"),
                                    mainFragment.getTag(), "", true);
                            mainFragment.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DefaultObservable.getInstance().handleNotificationMessage(notificationMessageEvent);
                                    synchronized (mainFragment) {
                                        mainFragment.mDraftsFailedCount -= failedCount;
                                    }
                                }
                            });
                        }
                    }
                }
            );
        }
    },
    /**
     * Does nothing until both a message and the list adapter exist. A message is added or updated
     * when its status is non-null and it is either a user change or INVALID; in every other case,
     * such as a null status, it is removed.
     */
    NotificationMessageEvent {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            NotificationMessageEvent event = (NotificationMessageEvent) o;

            AbstractNotificationMessage notificationMessage = event.getNotificationMessage();
            if (notificationMessage != null && mainFragment.mNotificationMessageListAdapter != null) {
                if (event.getValidVO().status != null &&
                        (event.getValidVO().mIsUserChange || event.getValidVO().status.equals(ValidVO.STATUS.INVALID))) {
                    if (mainFragment.mNotificationMessageListAdapter.contains(notificationMessage)) {
                        mainFragment.mNotificationMessageListAdapter.updateNotificationMessage(notificationMessage);
                    }
                    else {
                        mainFragment.mNotificationMessageListAdapter.addNotificationMessage(notificationMessage);
                        // A newly added message is taken to be the last adapter item, and its
                        // timeout handling is started with the adapter passed in.
                        mainFragment.mNotificationMessageListAdapter.getItem(mainFragment.mNotificationMessageListAdapter.getCount()-1).
                                handleTimeOut(mainFragment.mNotificationMessageListAdapter);
                    }
                }
                else {
                    mainFragment.mNotificationMessageListAdapter.removeNotificationMessage(notificationMessage);
                }
                // Hides the offline sync progress bar whether the message was added, updated or
                // removed. The view and the bar are both checked for null because the fragment may
                // have no view yet.
                if (notificationMessage.mNotificationId.equals("reloadOfflineDataFinished")) {
                    View view = mainFragment.getView();
                    if (view != null) {
                        ProgressBar progressBar = view.findViewById(R.id.progressBar_sync_offline_data);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    },
    /**
     * Forwards the settings to the navigation view setup only when the object really is an
     * AppSettingsParcelable.
     */
    AppSettingsParcelable {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            if (o instanceof AppSettingsParcelable) {
                mainFragment.handleNavigationView((AppSettingsParcelable) o);
            }
        }
    },
    /**
     * True enters offline mode once: the snackbar and setOfflineEnabled(true) run only when
     * offline mode was off. False always clears the flag and calls setOfflineEnabled(false), which
     * queues draft handling even if the app was already online.
     */
    Boolean {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            final boolean b = (boolean) o;
            if (b) {
                if (!mainFragment.mIsOfflineModeEnabled) {
                    Snackbar snackbar = Snackbar.make(
                            mainFragment.getView(),
                            mainFragment.getString(R.string.switchToOffline_message),
                            Snackbar.LENGTH_LONG);
                    snackbar.show();
                    mainFragment.mIsOfflineModeEnabled = true;
                    setOfflineEnabled(mainFragment, true);
                }
            }
            else {
                mainFragment.mIsOfflineModeEnabled = false;
                setOfflineEnabled(mainFragment, false);
            }
        }
    },
    /**
     * Works in two phases. In offline mode it checks the activity's own connectivity to show or
     * dismiss the go-online snackbar. For a NetworkStatus object it then sets the status bar
     * colour and may queue a document upload. All commands gathered here go into one chain.
     */
    NetworkStatus {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            // Commands are collected in list order: the session recovery (if queued) comes before
            // the document upload.
            List abstractCommands = new ArrayList<>();
            if (mainFragment.mIsOfflineModeEnabled) {
                boolean isConnected = mainFragment.getActivity() instanceof ConnectionChangeReceiverActivity &&
                        ((ConnectionChangeReceiverActivity) mainFragment.getActivity()).isConnected();
                // mSnackBarGoOnline also marks that the offer is showing, so repeated events
                // neither stack snackbars nor queue more RecoverSessionCommands.
                if (isConnected && mainFragment.mSnackBarGoOnline == null) {
                    mainFragment.mSnackBarGoOnline = Snackbar.make(
                            mainFragment.getView(),
                            mainFragment.getString(R.string.reconnectFromOffline_message),
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(
                                    mainFragment.getString(R.string.reconnectFromOffline_button).toUpperCase(),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Tapping the action leaves offline mode;
                                            // setOfflineEnabled dismisses this snackbar and clears
                                            // the field.
                                            mainFragment.mIsOfflineModeEnabled = false;
                                            setOfflineEnabled(mainFragment, false);
                                        }
                                    }
                            )
                            .setActionTextColor(ContextCompat.getColor(mainFragment.getContext(), R.color.white));
                    mainFragment.mSnackBarGoOnline.show();
                    abstractCommands.add(new RecoverSessionCommand(false, false));
                } else if (!isConnected && mainFragment.mSnackBarGoOnline != null)  {
                    mainFragment.mSnackBarGoOnline.dismiss();
                    mainFragment.mSnackBarGoOnline = null;
                }
            }
            // This phase uses the event's own isConnected, not the activity's, and is skipped for
            // objects of other types.
            if (o instanceof NetworkStatus) {
                NetworkStatus networkStatus = (NetworkStatus) o;

                int prevColor = mainFragment.getActivity().getWindow().getStatusBarColor();
                int redColor = ContextCompat.getColor(mainFragment.getContext(), R.color.color_red_A400_transparent);
                // The status bar turns transparent when the event says connected and red when it
                // says disconnected.
                mainFragment.getActivity().getWindow().setStatusBarColor(
                        ContextCompat.getColor(mainFragment.getContext(), networkStatus.isConnected() ? R.color.transparent : R.color.color_red_A400_transparent));
                if (networkStatus.isConnected()) {
                    boolean queryRunning = false;
                    // Any running chain whose current command is a QueryTaskListCommand suppresses
                    // the upload.
                    for (CommandChain commandChain : mainFragment.mRetainedFragment.getCommandLogicController().getCommandChains()) {
                        if (commandChain.getCurrentCommand() instanceof QueryTaskListCommand) {
                            Log.d(QueryTaskListCommand.class.getName(), "QueryTaskListCommand is already running!");
                            // Only the document upload is skipped; commands collected above,
                            // such as a queued RecoverSessionCommand, still run.
                            queryRunning = true;
                            break;
                        }
                    }
                    // start the document upload unless one is already in progress
                    if (!queryRunning && !PersistenceLogicController.getBoolean(mainFragment.getContext(), "document_upload_in_progress", false)) {
                        // Queued only when no task list query is running and the persisted
                        // "document_upload_in_progress" flag, which defaults to false, is not set.
                        abstractCommands.add(new StartDocumentUploadCommand(mainFragment));
                    }
                }
            }
            // No chain is created when nothing was queued.
            if (abstractCommands.size() > 0) {
                mainFragment.mRetainedFragment.getCommandLogicController().createCommandChain(mainFragment.mRetainedFragment, abstractCommands);
            }
        }
    },
    /**
     * Finds the command search fragment by the tag "CommandSearchFragment", shows the result card
     * and hides the entity and history cards. Each visibility is also stored in the fragment's
     * matching field. The search view is hidden when the result list is null or empty.
     */
    CommandResultParcelable {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            CommandSearchLevelFragment fragment = (CommandSearchLevelFragment) mainFragment.getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("CommandSearchFragment");

            fragment.getView().findViewById(R.id.search_result_cardview).setVisibility(View.VISIBLE);
            fragment.mSearchResultCardViewVisibility = true;

            fragment.getView().findViewById(R.id.command_entities_cardview).setVisibility(View.GONE);
            fragment.mCommandEntitiesCardViewVisibility = false;

            fragment.getView().findViewById(R.id.command_history_cardview).setVisibility(View.GONE);
            fragment.mHistoryCardViewVisibility = false;

            fragment.mCommandResultList = ((CommandResultParcelable) o).commandItems;

            if (fragment.mCommandResultList == null || fragment.mCommandResultList.size() == 0) {
                fragment.getView().findViewById(R.id.command_search_view).setVisibility(View.GONE);
                fragment.mCommandSearchViewVisibility = false;
            } else {
                fragment.getView().findViewById(R.id.command_search_view).setVisibility(View.VISIBLE);
                fragment.mCommandSearchViewVisibility = true;
            }

            // singleResult is true when any item is a non-Lucene, non-divider entry that is not a
            // "more matches" item. The title shows the command result text only when such an item
            // exists and the number of selected entities is not exactly one; otherwise it shows
            // the Lucene title.
            boolean singleEntitySelected = fragment.mLuceneQuery.selectedEntities.size() == 1;
            boolean singleResult = false;
            // The display list is a copy, so fragment.mCommandResultList keeps the full results
            // while only the copy is filtered.
            List<CommandItemParcelable> commandResultList = fragment.mCommandResultList != null
                    ? new ArrayList<CommandItemParcelable>(fragment.mCommandResultList)
                    : new ArrayList<CommandItemParcelable>();
            if (fragment.mCommandResultList != null) {
                for (CommandItemParcelable commandItem : fragment.mCommandResultList) {
                    if (!CommandSearchStrategy.LUCENE_ENTRY.name().equals(commandItem.actionType) &&
                            !commandItem.divider && !commandItem.moreMatches) {
                        singleResult = true;
                        break;
                    }
                }
                // With exactly one entity selected, the display keeps only Lucene non-divider
                // entries and "more matches" items. For example, [command A, Lucene L, divider D]
                // becomes [L].
                if (singleResult && singleEntitySelected) {
                    for (CommandItemParcelable commandItem : fragment.mCommandResultList) {
                        if (!(CommandSearchStrategy.LUCENE_ENTRY.name().equals(commandItem.actionType) && !commandItem.divider) &&
                                !commandItem.moreMatches) {
                            commandResultList.remove(commandItem);
                        }
                    }
                }
            }

            ((TextView) fragment.getView().findViewById(R.id.command_result_title)).setText(
                    mainFragment.getResources().getString(singleResult && !singleEntitySelected ?
                            R.string.COMMANDView_result_title :
                            R.string.luceneResultView_result_title));

            ((CommandResultListAdapter) fragment.mCommandListView.getAdapter()).addItems(commandResultList);
        }
    },
    /**
     * With exactly one Lucene entity selected, only history entries whose own selection is exactly
     * that single entity are kept; otherwise the history list is used unfiltered.
     */
    SearchHistoryContainerParcelable {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            CommandSearchLevelFragment fragment = (CommandSearchLevelFragment) mainFragment.getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("CommandSearchFragment");

            boolean singleEntitySelected = fragment.mLuceneEntities.size() == 1;
            fragment.mHistoryResultList = ((SearchHistoryContainerParcelable) o).data;
            if (singleEntitySelected) {
                // The loop walks the original list and removes items from the copy, so the list
                // being iterated is never changed.
                ArrayList<SearchHistoryParcelable> historyList = new ArrayList<>(fragment.mHistoryResultList);
                for (SearchHistoryParcelable historyItem : fragment.mHistoryResultList) {
                    if (!(historyItem.data.selectedEntities.size() == 1 &&
                            historyItem.data.selectedEntities.get(0).equals(fragment.mLuceneEntities.get(0)))) {
                        historyList.remove(historyItem);
                    }
                }
                fragment.mHistoryResultList = historyList;
            }
            ((HistoryResultListAdapter) fragment.mHistoryListView.getAdapter()).addItems(fragment.mHistoryResultList);
            // Card visibility and its stored flag follow the adapter's item count after addItems,
            // not the size of the filtered list.
            fragment.getView().findViewById(R.id.command_history_cardview).setVisibility(
                    fragment.mHistoryListView.getAdapter().getItemCount() == 0 ? View.GONE : View.VISIBLE);
            fragment.mHistoryCardViewVisibility = fragment.mHistoryListView.getAdapter().getItemCount() > 0;
        }
    },
    CommandItemParcelable {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            // Opens the entity level container named by the item's displayName through the static
            // helper on CursorMainFragment.
            CursorMainFragment.handleOpenEntityLevelContainer(
                    ((CommandItemParcelable) o).displayName,
                    mainFragment.mRetainedFragment);
        }
    },
    TaskListOpenEvent {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            final TaskListOpenEvent taskListOpenEvent = (TaskListOpenEvent) o;
            // Opens the task list in a bottom sheet under the tag "TaskListFragment", passing the
            // list type and the CTI calls flag from the event.
            mainFragment.openLevelInBottomSheet(
                    TaskListLevelFragment.newInstance(
                            taskListOpenEvent.getTaskListType(),
                            taskListOpenEvent.isShowCtiCalls()),
                    "TaskListFragment");
        }
    },
    TaskListEvent {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            // Only asks the activity to rebuild its options menu; the event's content is not read.
            mainFragment.getActivity().invalidateOptionsMenu();
        }
    },
    UpdateTaskListEvent {
        @Override
        public void handleEvent(final CursorMainFragment mainFragment, Object o) {
            // The task list query gets a flag telling whether the app's notifications are
            // currently enabled.
            boolean taskListViewEnabled = NotificationManagerCompat.from(mainFragment.getContext()).areNotificationsEnabled();
            mainFragment.mRetainedFragment.getCommandLogicController().createCommandChain(
                    mainFragment.mRetainedFragment,
                    new QueryTaskListCommand(taskListViewEnabled));
        }
    };

    /**
     * Empty fallback handler.
     */
    public void handleEvent(CursorMainFragment mainFragment, Object o) {}

    /**
     * Going online starts a HandleDraftsCommand chain. Both directions dismiss and clear the
     * go-online snackbar. The flag then reaches every level fragment in every container page, plus
     * the direct child fragments of those that are also level fragments; deeper descendants are
     * not visited.
     */
    private static void setOfflineEnabled(final CursorMainFragment mainFragment, final boolean offlineEnabled) {
        if (!offlineEnabled) {
            mainFragment.mRetainedFragment.getCommandLogicController().createCommandChain(
                    mainFragment.mRetainedFragment,
                    new HandleDraftsCommand(true, false));
        }
        if (mainFragment.mSnackBarGoOnline != null) {
            mainFragment.mSnackBarGoOnline.dismiss();
            mainFragment.mSnackBarGoOnline = null;
        }
        for (LevelContainerFragment levelContainerFragment : mainFragment.mLevelContainerPagerAdapter.mFragments) {
            for (AbstractLevelFragment levelFragment : levelContainerFragment.mLevelPagerAdapter.mFragments) {
                levelFragment.setOfflineEnabled(offlineEnabled);
                List<Fragment> fragmentList = levelFragment.getChildFragmentManager().getFragments();
                // getFragments is checked for null before the child fragments are walked.
                if (fragmentList != null) {
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof AbstractLevelFragment) {
                            ((AbstractLevelFragment) fragment).setOfflineEnabled(offlineEnabled);
                        }
                    }
                }
            }
        }
    }


}
