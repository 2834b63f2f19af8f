/*
 * A search-and-command screen that runs inside a collapsible search field in the options menu.
 * onCreateOptionsMenu expands that field at once, and each edit goes through the TextWatcher
 * methods to handleSearchQuery. That method debounces input with a DelayTimer and then queues a
 * load command on the retained fragment's command controller. Results and search history fill two
 * RecyclerViews. A tap either runs a CommandSearchController action and records history, or
 * replays a history entry through doSearch. Collapsing the field calls dismissView, which saves
 * the entity selection, hides the bottom sheet and removes the fragment by tag.
 */
package de.velnerex.crm.module.bpm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.commandsearch.CommandResultListAdapter;
import de.velnerex.crm.module.commandsearch.CommandSearchController;
import de.velnerex.crm.module.commandsearch.CommandSearchStrategy;
import de.velnerex.crm.module.commandsearch.CommandViewController;
import de.velnerex.crm.module.commandsearch.HistoryResultListAdapter;
import de.velnerex.crm.module.commandsearch.command.CreateSearchHistoryCommand;
import de.velnerex.crm.module.commandsearch.command.LoadCommandItemsCommand;
import de.velnerex.crm.module.commandsearch.command.LoadSearchItemsCommand;
import de.velnerex.crm.module.commandsearch.command.ResolveSearchHistoryCommand;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.LuceneQueryParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryParcelable;
import de.velnerex.crm.module.entity.field.DelayTimer;
import de.velnerex.crm.module.session.parcelable.metadata.SyncOfflineDataOptionType;
import de.velnerex.crm.module.view.CustomTextView;
import de.velnerex.crm.module.view.GridViewSelectableEntriesAdapter;
import de.velnerex.crm.module.view.ItemClickSupport;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;

/**
 * The fragment is itself the text watcher, focus listener and list click listener, so one instance
 * is registered on the search EditText and on both RecyclerViews. Click registration is attached
 * in onResumeFragment and cleared in onPauseFragment.
 */
public class CommandSearchLevelFragment extends AbstractLevelFragment implements View.OnFocusChangeListener, TextWatcher, ItemClickSupport.OnItemClickListener {

    /**
     * Set by onTextChanged on every edit and cleared on focus loss or when the timer task fires.
     * handleSearchQuery schedules a search only while it is true.
     */
    private boolean startTimer;
    /**
     * True only while doSearch calls setText. The synchronous afterTextChanged then uses
     * mSearchDelay and keeps the supplied mLuceneQuery instead of building one from the typed
     * text.
     */
    private boolean mStartSearchProgramatically;
    /**
     * Comes from the arguments on first creation and from saved state afterwards. Exactly one
     * entry means a single-entity search.
     */
    public ArrayList<String> mLuceneEntities;
    /**
     * Holds at most one pending search; it is stopped and replaced on each qualifying edit.
     */
    private DelayTimer searchDelayTimer;

    public RecyclerView mCommandListView;
    public RecyclerView mHistoryListView;
    public GridViewSelectableEntriesAdapter mCommandSearchEntitiesAdapter;

    /**
     * Used only for programmatic searches; typed input always passes 2000 to DelayTimer.
     */
    private int mSearchDelay;
    /**
     * Chooses LoadSearchItemsCommand when true and LoadCommandItemsCommand when false. Only
     * doSearch sets it, so it stays false until a doSearch call.
     */
    private boolean mDoLucene;

    /**
     * The last query sent. The timer task rebuilds it for typed input, and onItemClicked stores it
     * in the history record.
     */
    public LuceneQueryParcelable mLuceneQuery;

    public ArrayList<CommandItemParcelable> mCommandResultList;
    public ArrayList<SearchHistoryParcelable> mHistoryResultList;

    /**
     * The last text seen by handleSearchQuery. It pre-fills the field when the field expands and
     * is cleared in dismissView.
     */
    public String mSearchQuery;
    public boolean mSearchResultCardViewVisibility;
    /**
     * Defaults to true so the entity grid shows on first open; the visibility flags mirror card
     * views so they survive onSaveInstanceState.
     */
    public boolean mCommandEntitiesCardViewVisibility = true;
    public boolean mHistoryCardViewVisibility;
    public boolean mCommandSearchViewVisibility;
    /**
     * Assigned in onCreateOptionsMenu, so doSearch and onItemClicked need the menu to exist first.
     */
    public MenuItem mMenuItemCommandSearch;
    public boolean mIsEntitySearch;


    /**
     * Puts the entity list under "luceneEntities"; onActivityCreated reads it back when there is
     * no saved state.
     */
    public static CommandSearchLevelFragment newInstance(ArrayList<String> luceneEntities) {
        Bundle args = new Bundle();
        args.putStringArrayList("luceneEntities", luceneEntities);
        CommandSearchLevelFragment fragment = new CommandSearchLevelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public LevelType getLevelType() {
        return null;
    }

    @Override
    public String getDisplayName(Context context) {
        return null;
    }

    @Override
    public Drawable getLevelIcon(Context context) {
        return null;
    }


    /**
     * setHasOptionsMenu(true) makes onCreateOptionsMenu run, and that method expands the search
     * field.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_level_command_search, container, false);
        Utilities.showKeyBoard(getContext());
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Restores saved state or reads the arguments, then builds both lists and opens the search
     * with the chosen entities.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            this.mSearchQuery = savedInstanceState.getString("searchQuery");
            this.mLuceneQuery = savedInstanceState.getParcelable("luceneQuery");
            this.mSearchResultCardViewVisibility = savedInstanceState.getBoolean("searchResultVisibility");
            this.mCommandEntitiesCardViewVisibility = savedInstanceState.getBoolean("commandEntitiesVisibility");
            this.mHistoryCardViewVisibility = savedInstanceState.getBoolean("historyVisibility");
            this.mCommandSearchViewVisibility = savedInstanceState.getBoolean("commandSearchViewVisibility");

            mHistoryResultList = savedInstanceState.getParcelableArrayList("historyItems");
            mCommandResultList = savedInstanceState.getParcelableArrayList("commandItems");

            mLuceneEntities = savedInstanceState.getStringArrayList("luceneEntities");
        } else {
            // getArguments() must be non-null here, so the fragment must be created through
            // newInstance.
            this.mLuceneEntities = this.getArguments().getStringArrayList("luceneEntities");
        }

        mHistoryListView = getView().findViewById(R.id.result_history_list_view);
        mHistoryListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mHistoryListView.setAdapter(new HistoryResultListAdapter(getView().getContext(), new ArrayList<>()));
        // With no restored history, ResolveSearchHistoryCommand loads it through the command
        // chain. Otherwise the saved items are added directly and the history card's saved
        // visibility is reapplied.
        if (this.mHistoryResultList == null) {
            RetainedFragment retainedFragment = this.getRetainedVO().mRetainedFragment;
            retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, new ResolveSearchHistoryCommand());
        } else {
            ((HistoryResultListAdapter) mHistoryListView.getAdapter()).addItems(this.mHistoryResultList);
            getView().findViewById(R.id.command_history_cardview).setVisibility(this.mHistoryCardViewVisibility ? View.VISIBLE : View.GONE);
        }


        mCommandListView = getView().findViewById(R.id.command_result_list_view);
        mCommandListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCommandListView.setAdapter(new CommandResultListAdapter(getView().getContext(), this, new ArrayList<>()));
        // Restored command results also restore the result title saved under "resultTitle" and the
        // visibility of the result and search views.
        if (mCommandResultList != null) {
            ((TextView) getView().findViewById(R.id.command_result_title)).setText(savedInstanceState.getString("resultTitle"));
            ((CommandResultListAdapter) mCommandListView.getAdapter()).addItems(mCommandResultList);
            getView().findViewById(R.id.search_result_cardview).setVisibility(this.mSearchResultCardViewVisibility ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.command_search_view).setVisibility(this.mCommandSearchViewVisibility ? View.VISIBLE : View.GONE);
        }


        // Example: ["Account"] gives true, while two entities or an empty list give false.
        mIsEntitySearch = this.mLuceneEntities.size() == 1;

        // The persisted entity selection is only used to open the search; the field keeps its entities
        ArrayList<String> searchEntities = this.mLuceneEntities;
        if (!mIsEntitySearch) {
            // This is the comma-joined selection that dismissView writes. For example, "A,B"
            // becomes ["A","B"], and an empty stored value keeps mLuceneEntities.
            String stringEntities = PersistenceLogicController.getString(getContext(), "selectedCommandEntities", "");
            if (!Utilities.isEmpty(stringEntities)) {
                searchEntities = new ArrayList<>(Arrays.asList(stringEntities.split(",")));
            }
        }
        CommandViewController.openSearch(searchEntities, this);
        // Applied after openSearch so the saved or default visibility decides whether the entity
        // grid shows.
        getView().findViewById(R.id.command_entities_cardview).setVisibility(this.mCommandEntitiesCardViewVisibility ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void onResumeFragment() {
        super.onResumeFragment();
        ItemClickSupport.addTo(mHistoryListView).setOnItemClickListener(this);
        ItemClickSupport.addTo(mCommandListView).setOnItemClickListener(this);
    }


    @Override
    protected void onPauseFragment() {
        super.onPauseFragment();
        ItemClickSupport.addTo(mHistoryListView).setOnItemClickListener(null);
        ItemClickSupport.addTo(mCommandListView).setOnItemClickListener(null);
    }

    /**
     * Every key written here, except "searchViewEntities", is read back in onActivityCreated.
     * Reading the title from the view requires the view to still exist.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("searchResultVisibility", this.mSearchResultCardViewVisibility);
        outState.putBoolean("commandEntitiesVisibility", this.mCommandEntitiesCardViewVisibility);
        outState.putBoolean("historyVisibility", this.mHistoryCardViewVisibility);
        outState.putBoolean("commandSearchViewVisibility", this.mCommandSearchViewVisibility);

        outState.putParcelable("luceneQuery", this.mLuceneQuery);
        outState.putParcelableArrayList("historyItems", this.mHistoryResultList);
        outState.putParcelableArrayList("commandItems", this.mCommandResultList);
        outState.putStringArrayList("luceneEntities", this.mLuceneEntities);
        outState.putString("searchQuery", this.mSearchQuery);
        outState.putString("resultTitle", ((TextView) getView().findViewById(R.id.command_result_title)).getText().toString());

        if (this.mCommandSearchEntitiesAdapter != null) {
            outState.putStringArrayList("searchViewEntities", this.mCommandSearchEntitiesAdapter.getSelectedItems());
        }
    }

    /**
     * Hides the inbox and sync items while searching; the collapse listener shows them again.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater onCreateOptionsMenu) {
        super.onCreateOptionsMenu(menu, onCreateOptionsMenu);

        menu.findItem(R.id.menu_open_inbox).setVisible(false);
        menu.findItem(R.id.menu_sync_offline_data).setVisible(false);
        mMenuItemCommandSearch = menu.findItem(R.id.menu_open_command_search);
        mMenuItemCommandSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding

                CustomTextView textSearch = ((CustomTextView) item.getActionView().findViewById(R.id.search_textfield));
                // A single-entity search shows that entity's display name in the placeholder;
                // otherwise the generic input placeholder is used.
                boolean isSingleEntitySearch = CommandSearchLevelFragment.this.mLuceneEntities.size() == 1;
                String entityName = isSingleEntitySearch ? EntityMetaDataLogicController.resolveEntityMetaData(null, CommandSearchLevelFragment.this.mLuceneEntities.get(0)).displayName : "";
                String placeholderText = isSingleEntitySearch ? CommandSearchLevelFragment.this.getString(R.string.COMMANDView_inputEntity_placeholder, entityName) : CommandSearchLevelFragment.this.getString(R.string.COMMANDView_inputField_placeholder);

                item.getActionView().setFocusable(true);
                item.getActionView().requestFocus();

                EditText editCommand = textSearch.getEditText();
                editCommand.setHint(placeholderText);
                editCommand.setText(CommandSearchLevelFragment.this.mSearchQuery != null ? mSearchQuery : "");
                // Consumes every editor action, so the keyboard action key does nothing by
                // default; searches start only through the text watcher timer.
                editCommand.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int l, KeyEvent key) {
                        return true;
                    }
                });
                // Both listeners are removed again in onMenuItemActionCollapse.
                editCommand.addTextChangedListener(CommandSearchLevelFragment.this);
                editCommand.setOnFocusChangeListener(CommandSearchLevelFragment.this);
                View rootView = getRetainedVO().mCursorMainFragment.getView();
                DrawerLayout drawer = rootView.findViewById(R.id.drawer_layout);
                // The drawer stays locked closed while searching; dismissView unlocks it.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                // Collapsing

                item.getActionView().clearFocus();
                EditText editText = ((CustomTextView) item.getActionView().findViewById(R.id.search_textfield)).getEditText();
                Context context = editText.getContext();
                Utilities.hideKeyBoardFrom(context, editText);
                editText.setOnEditorActionListener(null);
                editText.removeTextChangedListener(CommandSearchLevelFragment.this);
                editText.setOnFocusChangeListener(null);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
                // A missing preference falls back to DISABLED, so the sync item shows only when
                // ENABLED is stored. A stored name matching no constant makes valueOf throw
                // IllegalArgumentException.
                SyncOfflineDataOptionType syncOfflineDataOptionType = SyncOfflineDataOptionType.valueOf(sharedPreferences.getString("sync_offline_data_option_type", SyncOfflineDataOptionType.DISABLED.name()));
                menu.findItem(R.id.menu_sync_offline_data).setVisible(syncOfflineDataOptionType == SyncOfflineDataOptionType.ENABLED);
                menu.findItem(R.id.menu_open_inbox).setVisible(true);
                item.setVisible(true);
                CommandSearchLevelFragment.this.dismissView();
                return true;

            }
        });
        // Expanding immediately runs onMenuItemActionExpand, so the screen opens straight into the
        // search field.
        mMenuItemCommandSearch.expandActionView();


    }

    /**
     * Tears the search screen down in this order: it clears the query, unlocks the drawer,
     * collapses the entity grid, detaches clicks and disposes the adapters. Then it hides the
     * bottom sheet, saves the selection and removes this fragment.
     */
    public void dismissView() {

        this.mSearchQuery = null;
        DrawerLayout drawer = this.getRetainedVO().mCursorMainFragment.getView().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);


        CommandViewController.collapseMoreView(getView().findViewById(R.id.command_entities_more), getView().findViewById(R.id.command_entities_grid), CommandViewController.mRowHeight);

        ItemClickSupport.removeFrom(mHistoryListView).setOnItemClickListener(null);
        ItemClickSupport.removeFrom(mCommandListView).setOnItemClickListener(null);
        // Dispose Adapters
        ((HistoryResultListAdapter) mHistoryListView.getAdapter()).dispose();
        ((CommandResultListAdapter) mCommandListView.getAdapter()).dispose();

        this.getRetainedVO().mCursorMainFragment.mBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Only multi-entity searches save the selection, so a single-entity search never
        // overwrites it. This step relies on mCommandSearchEntitiesAdapter having been set.
        if (!mIsEntitySearch) {
            String selectedEntities = TextUtils.join(",", this.mCommandSearchEntitiesAdapter.getSelectedItems());
            PersistenceLogicController.persistString(getContext(), "selectedCommandEntities", selectedEntities);
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // The fragment must have been added under the tag "CommandSearchFragment" for this lookup
        // to find it.
        fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag("CommandSearchFragment")).commit();

    }

    /**
     * setText fires the text watcher synchronously. onTextChanged sets startTimer, and
     * afterTextChanged calls handleSearchQuery while mStartSearchProgramatically is true, so the
     * given delay and query are used. For example, a history tap passes delay 0.
     */
    public void doSearch(final LuceneQueryParcelable luceneQuery, int delay, boolean doLucene) {
        this.mLuceneQuery = luceneQuery;
        this.mSearchDelay = delay;
        this.mDoLucene = doLucene;
        mStartSearchProgramatically = true;
        View menuItemView = this.mMenuItemCommandSearch.getActionView();
        EditText editCommand = ((CustomTextView) menuItemView.findViewById(R.id.search_textfield)).getEditText();
        editCommand.setText(luceneQuery.query);
        mStartSearchProgramatically = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Marks the edit as one that should schedule a search in the following afterTextChanged.
        this.startTimer = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        handleSearchQuery(s.toString());
    }

    /**
     * Losing focus cancels any pending search and blocks scheduling until the next edit.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            startTimer = false;
            stopDelayTimer();
        }
    }


    /**
     * Empty text resets the screen to history and the entity grid. Non-empty text restarts the
     * debounce timer, whose task queues the load command.
     */
    private void handleSearchQuery(String currentSearchQuery) {
        final RetainedFragment retainedFragment = this.getRetainedVO().mCursorMainFragment.mRetainedFragment;
        // Stops any pending search, hides results, shows the entity grid, reloads history and
        // clears the command result list.
        if (Utilities.isEmpty(currentSearchQuery)) {
            stopDelayTimer();
            getView().findViewById(R.id.search_result_cardview).setVisibility(View.GONE);
            this.mSearchResultCardViewVisibility = false;
            getView().findViewById(R.id.command_entities_cardview).setVisibility(View.VISIBLE);
            this.mCommandEntitiesCardViewVisibility = true;
            retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, new ResolveSearchHistoryCommand());
            ((CommandResultListAdapter) mCommandListView.getAdapter()).dispose();
        } else {
            // Runs only after an edit marked by onTextChanged. Restarting the timer means only the
            // last edit within the delay is sent.
            if (startTimer) {
                stopDelayTimer();
                this.searchDelayTimer = new DelayTimer(mStartSearchProgramatically ? mSearchDelay : 2000);
                // Captured because doSearch resets the field to false as soon as setText returns,
                // before the task runs.
                final boolean startSearchProg = mStartSearchProgramatically;
                this.searchDelayTimer.startDelayTimer("SearchDelayTimer", new TimerTask() {
                    @Override
                    public void run() {
                        // For typed input, the query is built from the text and the entities
                        // selected when the timer fires.
                        if (!startSearchProg) {
                            CommandSearchLevelFragment.this.mLuceneQuery = new LuceneQueryParcelable();
                            CommandSearchLevelFragment.this.mLuceneQuery.query = currentSearchQuery;
                            CommandSearchLevelFragment.this.mLuceneQuery.selectedEntities = CommandSearchLevelFragment.this.mCommandSearchEntitiesAdapter.getSelectedItems();
                        }
                        final ArrayList commandChain = new ArrayList();
                        // The command chain holds exactly one command, chosen by mDoLucene.
                        commandChain.add(CommandSearchLevelFragment.this.mDoLucene ? new LoadSearchItemsCommand(CommandSearchLevelFragment.this.mLuceneQuery) : new LoadCommandItemsCommand(CommandSearchLevelFragment.this.mLuceneQuery.query, CommandSearchLevelFragment.this.mLuceneQuery.selectedEntities));

                        retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, commandChain);
                        startTimer = false;


                    }
                });
            }
        }
        // Stored for both empty and non-empty text, so a later expansion pre-fills the latest
        // value.
        this.mSearchQuery = currentSearchQuery;
    }

    /**
     * Safe to call with no timer pending; the field is nulled so a later call does nothing.
     */
    public void stopDelayTimer() {
        if (searchDelayTimer != null) {
            searchDelayTimer.stopDelayClickTimer();
            searchDelayTimer = null;
        }
    }

    @Override
    public void onItemClicked(final RecyclerView parentView, final int position, View view) {


        // Get Item/s
        // If Action is specified execute
        // If query is given populate query field

        CommandSearchController controller = null;
        CommandItemParcelable commandToExecute = null;

        if (parentView.getAdapter() instanceof CommandResultListAdapter) {
            CommandResultListAdapter adapter = (CommandResultListAdapter) parentView.getAdapter();
            CommandItemParcelable commandItem = adapter.getItem(position);
            // An item marked only moreMatches sets commandToExecute but no controller, so the
            // block below does not run for it.
            if (commandItem.selectable || commandItem.moreMatches) {
                commandToExecute = commandItem;
                if (commandItem.selectable) {
                    controller = new CommandSearchController(CommandSearchStrategy.valueOf(commandItem.actionType));
                }
            }
        }
        if (controller != null) {
            AbstractLevelFragment.RetainedVO retainedVO = this.getRetainedVO();
            // The history entry is recorded before the action runs, using the current
            // mLuceneQuery.
            retainedVO.mRetainedFragment.getCommandLogicController().createCommandChain(retainedVO.mRetainedFragment, new CreateSearchHistoryCommand(new SearchHistoryParcelable(commandToExecute.entity, null, mLuceneQuery, false)));
            controller.doAction(commandToExecute, retainedVO);
            // A LUCENE_SEARCH action keeps the field open to show results; any other action
            // collapses it, which calls dismissView.
            if (!CommandSearchStrategy.LUCENE_SEARCH.name().equals(commandToExecute.actionType)) {
                mMenuItemCommandSearch.collapseActionView();
            }
        }

        if (parentView.getAdapter() instanceof HistoryResultListAdapter) {
            SearchHistoryParcelable historyItem = ((HistoryResultListAdapter) parentView.getAdapter()).getItem(position);
            // Replays the stored query with no delay and uses the Lucene load only when the
            // entry's type is LUCENE_SEARCH.
            doSearch(historyItem.data, 0, CommandSearchStrategy.LUCENE_SEARCH.name().equals(historyItem.type));
        }

    }


}
