/*
 * Shows the task list as a level fragment. It loads the stored tasks, narrows them by the
 * task-type filters picked in a horizontal grid and by the toolbar search text, and answers a tap
 * with a notice dialog or by running the task type's first action. onCreateView, the grid click
 * handler and the Observer callback each rebuild the adapter's filtered list from
 * mListContentParcelables. The search text watcher and the TaskListObservable registration are
 * added in onResumeFragment and removed in onPauseFragment; onDestroy removes the observer again.
 * Context actions for the selection and a sort button come from the nested action strategy.
 */
package de.velnerex.crm.module.bpm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.AbstractEntryAction;
import de.velnerex.crm.core.level.action.IButtonAction;
import de.velnerex.crm.core.level.action.SortTaskListAction;
import de.velnerex.crm.core.level.action.strategy.AbstractEntryActionStrategy;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.module.bpm.action.TaskListAction;
import de.velnerex.crm.module.bpm.action.TaskListActionLogicController;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SyncOfflineDataOptionType;
import de.velnerex.crm.module.view.CustomTextView;
import de.velnerex.crm.module.view.DefaultSelectableListAdapter;
import de.velnerex.crm.module.view.TaskFilterSelectableAdapter;
import de.velnerex.crm.module.view.command.HandlePopupCommand;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TaskListLevelFragment extends AbstractListLevelFragment<TaskListItemParcelable>
		implements Observer {

	private EditText mSearchTextView;

	/**
	 * Stores the filter name and the flag as arguments; onCreateView reads both back and calls
	 * equals on the filter name, so it must not be null.
	 */
	public static TaskListLevelFragment newInstance(String selectedTaskListFilter,
	                                                boolean showCtiCalls) {
		Bundle args = new Bundle();
		args.putString("taskListType", selectedTaskListFilter);
		args.putBoolean("showCtiCalls", showCtiCalls);

		TaskListLevelFragment newInstance = new TaskListLevelFragment();
		newInstance.setArguments(args);

		return newInstance;
	}

	@Override
	protected RecyclerView.Adapter createListAdapter() {
		return new TaskListAdapter(new ArrayList<>());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setHasOptionsMenu(true);

		if (view == null) {
			return null;
		}

		if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setEnabled(false);

		// Content is loaded from the stored "tasklist" array first, because the type filter and
		// the grid below both read mListContentParcelables.
		updateListContent(MetaDataLogicController.resolveArrayList("tasklist",
				TaskListItemParcelable.class), true);

		String selectedTaskListFilter = getArguments().getString("taskListType");

		ArrayList<TaskListItemParcelable> tasks = TaskType.resolveFilteredTasks(
				selectedTaskListFilter,
				mListContentParcelables);

		TaskListAdapter adapter = (TaskListAdapter) mRecyclerView.getAdapter();

		// The filtered list is used unless it is empty under the ALL filter, in which case every
		// task is shown; under any other filter an empty result stays empty. Example: ALL with 0
		// matches shows all loaded tasks, a named type with 0 matches shows none.
		adapter.setFilteredItemContainerList(
				tasks.size() > 0 || !selectedTaskListFilter.equals(TaskType.ALL.name())
						? tasks : mListContentParcelables);

		adapter.setFilter(
				tasks.size() > 0 || !selectedTaskListFilter.equals(TaskType.ALL.name())
						? tasks : mListContentParcelables);

		// With no match the label uses the unfiltered plural for the item count; otherwise it
		// shows the adapter's count next to the size of getItems().
		if (mRecyclerViewFilterCount != null) {
			if (tasks.size() == 0) {
				mRecyclerViewFilterCount.setText(String
						.format(getResources()
										.getQuantityString(R.plurals.workSpaceTableView_unfiltered,
												adapter.getItemCount()),
								adapter.getItemCount()));
			} else {
				mRecyclerViewFilterCount.setText(getString(R.string.workSpaceTableView_filtered,
						adapter.getItemCount(),
						adapter.getItems().size()));
			}
		}

		// The generic filter container is hidden; the task-type grid below takes its place.
		view.findViewById(R.id.listView_filter_container).setVisibility(View.GONE);
		view.findViewById(R.id.listView_list).setPadding(0, 0, 0, 0);

		boolean showCtiCalls = getArguments().getBoolean("showCtiCalls");

		final HorizontalGridView horizontalGridView =
				view.findViewById(R.id.grid_view_tasklist_filter);

		horizontalGridView.setAdapter(
				new TaskFilterSelectableAdapter(TaskType.getStringValues(showCtiCalls), selectedTaskListFilter,
						TaskType.getDisplayNames(getContext(), showCtiCalls),
						TaskType.getDrawables(showCtiCalls), mListContentParcelables,
						view.getContext()) {

					// Tasks for every selected tag are concatenated in tag order, and with no tag
					// selected the full list is shown. Action mode is closed before the adapter
					// receives the new list.
					@Override
					protected void handleGridEntryClicked(List<String> tags) {
						ArrayList<TaskListItemParcelable> tasks = new ArrayList<>();

						for (String selectedTaskListFilter : tags) {
							tasks.addAll(
									TaskType.resolveFilteredTasks(selectedTaskListFilter,
											mListContentParcelables));
						}

						finishActionMode();
						adapter.setFilteredItemContainerList(
								tags.size() > 0 ? tasks : mListContentParcelables);
						adapter.setFilter(tags.size() > 0 ? tasks : mListContentParcelables);

						// The toolbar search text is applied to the new list; re-setting the text
						// instead would move the cursor to the start of the field.
						if (mSearchTextView != null) {
							applyFilter(mSearchTextView.getText());
						}

						// The grid highlights the selected index, or the first entry when nothing
						// is selected.
						horizontalGridView.setSelectedPosition(
								getSelectedItems().size() > 0 ? getSelectedIndex() : 0);
					}
				});

		initFabActions(view);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The inbox item becomes an always-shown search field and is expanded at once, so the
		// search is open while this list shows.
		final MenuItem searchItem = menu.findItem(R.id.menu_open_inbox);
		searchItem.setActionView(R.layout.searchview);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		searchItem.expandActionView();
		mSearchTextView =
				((CustomTextView) searchItem.getActionView().findViewById(R.id.search_textfield))
						.getEditText();
		mSearchTextView.setHint(getString(R.string.COMMANDView_inputEntity_placeholder,
				getString(R.string.taskListView_title)));

		// Removing before adding keeps the fragment registered only once as text watcher when the
		// menu is created again.
		mSearchTextView.removeTextChangedListener(this);
		mSearchTextView.addTextChangedListener(this);

		DrawerLayout drawerLayout = getRetainedVO().mCursorMainFragment.getView().findViewById(
				R.id.drawer_layout);

		// While the list is open the drawer is locked closed and the command search and sync items
		// are hidden; the collapse listener undoes all three.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		menu.findItem(R.id.menu_open_command_search).setVisible(false);
		menu.findItem(R.id.menu_sync_offline_data).setVisible(false);

		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			// Collapsing the search closes the task list: the fragment tagged "TaskListFragment"
			// is removed, the bottom sheet hidden and the inbox action view restored.
			public boolean onMenuItemActionCollapse(MenuItem item) {
				FragmentTransaction transaction =
						getActivity().getSupportFragmentManager().beginTransaction();

				transaction.remove(getActivity().getSupportFragmentManager()
						.findFragmentByTag("TaskListFragment")).commit();

				getRetainedVO().mCursorMainFragment.mBottomSheet.setState(BottomSheetBehavior
						.STATE_HIDDEN);

				item.setActionView(R.layout.menu_inbox);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.expandActionView();

				SharedPreferences sharedPref =
						PreferenceManager.getDefaultSharedPreferences(requireContext());

				// The sync item returns only when the stored option is ENABLED; a missing
				// preference defaults to DISABLED, and stored text that is no constant name of the
				// enum makes valueOf throw.
				SyncOfflineDataOptionType
						syncOfflineDataOptionType =
						SyncOfflineDataOptionType
								.valueOf(sharedPref
										.getString("sync_offline_data_option_type",
												SyncOfflineDataOptionType.DISABLED.name()));

				menu.findItem(R.id.menu_sync_offline_data)
						.setVisible(
								syncOfflineDataOptionType == SyncOfflineDataOptionType.ENABLED);

				menu.findItem(R.id.menu_open_command_search).setVisible(true);

				DrawerLayout drawerLayout =
						getRetainedVO().mCursorMainFragment.getView().findViewById(R.id
								.drawer_layout);

				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

				return true;
			}

			public boolean onMenuItemActionExpand(MenuItem item) {
				return true; // Return true to expand action view
			}
		});
	}

	/**
	 * A missing meta entry counts as true for both flags, so only an explicit false blocks the
	 * tap.
	 */
	@Override
	protected int handleItemClicked(RecyclerView parent, int position, View view) {

		TaskListAdapter adapter = (TaskListAdapter) parent.getAdapter();

		TaskListItemParcelable submittedItem = adapter.getItem(position);

		boolean isNotInProgress =
				!submittedItem.metaInfo.containsKey("isAvailable") ||
						(boolean) submittedItem.metaInfo.get("isAvailable");

		boolean isValidTaskUnit =
				!submittedItem.metaInfo.containsKey("isValidStartUnit")
						|| (boolean) submittedItem.metaInfo.get("isValidStartUnit");

		// Jobs-type tasks and tasks flagged unavailable get only a notice dialog, an invalid start
		// unit gets its own dialog, and only the remaining tasks run an action.
		if (!isNotInProgress || submittedItem.taskType.isJobs()) {
			DialogConfigurationVO configurationVO = new DialogConfigurationVO();
			configurationVO.mDialogTagForListener = getTag();
			configurationVO.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;
			configurationVO.mMessage = getString(R.string.taskList_entryNotAvailable);
			configurationVO.mTitle = getString(R.string.note);
			configurationVO.mPositiveButtonText = getString(R.string.ok);

			CommandLogicController.getINSTANCE().createCommandChain(getRetainedVO().mRetainedFragment,
					new HandlePopupCommand(configurationVO));
		} else {
			if (!isValidTaskUnit) {
				DialogConfigurationVO configurationVO = new DialogConfigurationVO();
				configurationVO.mDialogTagForListener = getTag();
				configurationVO.mDialogCallerId = DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT;
				configurationVO.mMessage = getString(R.string.invalidTaskUnit_message);
				configurationVO.mTitle = getString(R.string.invalidTaskUnit_title);
				configurationVO.mPositiveButtonText = getString(R.string.ok);

				CommandLogicController.getINSTANCE().createCommandChain(getRetainedVO().mRetainedFragment,
						new HandlePopupCommand(configurationVO));
			} else {
				TaskListActionLogicController actionLogicController =
						new TaskListActionLogicController(submittedItem.taskType);
				// The first resolved action must be a TaskListAction, since it is cast to receive
				// the entries.
				List<AbstractEntryAction> resolveActions = actionLogicController.resolveActions(this);
				ArrayList<TaskListItemParcelable> taskListItemParcelables = new ArrayList<>();
				taskListItemParcelables.add(submittedItem);

				// The tapped task is the one the action runs on, whatever is selected.
				((TaskListAction) resolveActions.get(0)).setSelectedEntries(taskListItemParcelables);
				resolveActions.get(0).execute(getRetainedVO().mRetainedFragment);
			}
		}

		return position;
	}

	/**
	 * A TaskListEvent replaces the list content; the filter is then rebuilt from the grid's
	 * current selection (union of the selected types, or all tasks when none is selected), and the
	 * grid gets the new tasks and is redrawn. Other data only reaches the superclass.
	 */
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		if (data instanceof TaskListEvent) {
			TaskListEvent taskListEvent = (TaskListEvent) data;
			updateListContent(taskListEvent.getTasks(), false);
			HorizontalGridView horizontalGridView = getView().findViewById(R.id
					.grid_view_tasklist_filter);
			TaskFilterSelectableAdapter taskTypeGridAdapter =
					(TaskFilterSelectableAdapter) horizontalGridView.getAdapter();

			DefaultSelectableListAdapter adapter =
					(DefaultSelectableListAdapter) mRecyclerView.getAdapter();

			ArrayList<TaskListItemParcelable> tasks = new ArrayList<>();

			for (String selectedTaskListFilter : taskTypeGridAdapter.getSelectedItems()) {
				tasks.addAll(
						TaskType.resolveFilteredTasks(selectedTaskListFilter,
								mListContentParcelables));
			}

			adapter.setFilter(
					taskTypeGridAdapter.getSelectedItems().size() > 0 ? tasks :
							mListContentParcelables);

			horizontalGridView.setSelectedPosition(
					taskTypeGridAdapter.getSelectedItems().size() > 0 ?
							taskTypeGridAdapter.getSelectedIndex() : 0);

			taskTypeGridAdapter.setTasks(mListContentParcelables);
			taskTypeGridAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected View getListFilterView() {
		return mSearchTextView;
	}

	/**
	 * No strategy is created when the layout has no FAB container, which leaves
	 * actionResolverStrategy as it was.
	 */
	@Override
	protected void resolveActionStrategy(View view) {
		RelativeLayout fabContainer = view.findViewById(R.id.fab_container);

		if (fabContainer != null) {
			actionResolverStrategy = new TaskListEntryActionStrategy(this,
					(TaskListAdapter) mRecyclerView.getAdapter(), fabContainer);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_level_tasklist;
	}

	@Override
	protected int getListContainerId() {
		return R.id.sliding_content_view_list;
	}

	@Override
	protected boolean isMultiActionSupported() {
		return true;
	}

	@Override
	protected boolean shouldCloseActionMode() {
		return false;
	}

	/**
	 * Supplies the context actions for the current selection and one sort button for the list.
	 */
	private static class TaskListEntryActionStrategy
			extends AbstractEntryActionStrategy {

		private TaskListLevelFragment mLevel;
		private TaskListAdapter mAdapter;
		private RelativeLayout mFabContainer;

		public TaskListEntryActionStrategy(TaskListLevelFragment level,
		                                   TaskListAdapter adapter,
		                                   RelativeLayout fabContainer) {
			super();
			mLevel = level;
			mAdapter = adapter;
			mFabContainer = fabContainer;
		}

		@Override
		protected List<AbstractEntryAction> resolveListViewCABs(boolean alert) {

			// isSingleSelection ends up true when all selected entries share one task type, not
			// when one entry is selected, since each entry is compared with its predecessor.
			// Example: types [A, A, B] fail at the third entry and give false, [A, A] gives true.
			// Actions always come from the first entry's type.
			boolean isSingleSelection = true;
			List<TaskListItemParcelable> selectedEntries = mLevel.getSelectedEntries();

			// No selection yields no context actions.
			if (selectedEntries == null || selectedEntries.size() == 0) {
				return new ArrayList<>();
			}

			for (int i = 0, size = selectedEntries.size(); i < size; i++) {
				if (i > 0 && selectedEntries.get(i).taskType != selectedEntries.get(i - 1).taskType)
				{
					isSingleSelection = false;
					break;
				}
			}

			return new TaskListActionLogicController(selectedEntries.get(0).taskType).resolveActions(mLevel, isSingleSelection);
		}

		@Override
		protected List<IButtonAction> resolveListLevelFragmentFABs(boolean isPhysicalDiary) {
			List<IButtonAction> fabs = new ArrayList<>();
			fabs.add(new SortTaskListAction(mLevel, mAdapter, mFabContainer));

			return fabs;
		}
	}

	/**
	 * Adapter positions are mapped through getModelIndex to indexes in mListContentParcelables,
	 * because the adapter shows a filtered view of that list; for any other adapter type the
	 * result stays empty.
	 */
	@Override
	public List<TaskListItemParcelable> getSelectedEntries() {
		List<TaskListItemParcelable> selectedEntries = new ArrayList<>();

		if (mRecyclerView.getAdapter() instanceof TaskListAdapter) {
			TaskListAdapter adapter = (TaskListAdapter) mRecyclerView.getAdapter();

			for (int selectedIndex : adapter.getSelectedItems()) {
				selectedEntries.add(mListContentParcelables.get(
						adapter.getModelIndex(selectedIndex)));
			}
		}
		return selectedEntries;
	}

	/**
	 * Paired with onResumeFragment: while paused, neither search input nor task events reach this
	 * fragment.
	 */
	@Override
	protected void onPauseFragment() {
		super.onPauseFragment();
		if (mSearchTextView != null) {
			mSearchTextView.removeTextChangedListener(this);
		}
		TaskListObservable.getInstance().deleteObserver(this);
	}

	@Override
	protected void onResumeFragment() {
		super.onResumeFragment();
		if (mSearchTextView != null) {
			mSearchTextView.addTextChangedListener(this);
		}
		TaskListObservable.getInstance().addObserver(this);
	}

	@Override
	public void onDestroy() {
		// The observer is removed again here; java.util.Observable.deleteObserver has no effect
		// when it was already removed on pause.
		TaskListObservable.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public String getDisplayName(Context context) {
		return context.getString(R.string.taskListView_title);
	}

	@Override
	public LevelType getLevelType() {
		return LevelType.SINGLETON_TASKLIST;
	}

	@Override
	public Drawable getLevelIcon(Context context) {
		return ContextCompat.getDrawable(context, R.drawable.ic_inbox_color);
	}

	@Override
	public String getEntityName() {
		return null;
	}
}
