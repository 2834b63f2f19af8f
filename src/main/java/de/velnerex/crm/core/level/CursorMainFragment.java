/*
 * Runs the main screen: a view pager of level container tabs whose tab strip sits in a custom
 * action bar view, a navigation drawer menu, a bottom sheet for extra levels and a list of
 * notification messages. Work is not done here directly but queued as command chains on a headless
 * RetainedFragment found by tag, whose target fragment is pointed back at the current instance so
 * commands can reach it after recreation. onCreate sets up that retained fragment, onCreateView
 * builds the views and adapters, and onActivityCreated either restores existing level containers
 * or builds the drawer and queues the opening commands. onResume and onPause attach and detach
 * listeners and observers in pairs. Observer events are routed by matching the event's class name
 * to a CursorMainFragmentEventStrategy constant, and the keys written in onSaveInstanceState are
 * read back in onActivityCreated.
 */
package de.velnerex.crm.core.level;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.ClearLocalContentCommand;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.connectivity.ConnectionChangeReceiverActivity;
import de.velnerex.crm.core.level.command.BackToLoginCommand;
import de.velnerex.crm.core.level.command.CleanUpDataBaseCommand;
import de.velnerex.crm.core.level.command.CloseLevelContainerBuilderCommand;
import de.velnerex.crm.core.level.command.ReloadLevelContainerTabsCommand;
import de.velnerex.crm.core.level.command.SwitchToLevelContainerCommand;
import de.velnerex.crm.core.notification.AbstractNotificationMessage;
import de.velnerex.crm.core.notification.SuccessNotificationMessage;
import de.velnerex.crm.core.notification.command.UpdateDeviceTokenCommand;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.bpm.CommandSearchLevelFragment;
import de.velnerex.crm.module.bpm.TaskListObservable;
import de.velnerex.crm.module.bpm.TaskType;
import de.velnerex.crm.module.bpm.command.QueryTaskListCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.circumSearch.command.OpenCircumSearchLevelContainerCommand;
import de.velnerex.crm.module.cockpit.command.OpenCockpitClassicLevelContainerCommand;
import de.velnerex.crm.module.cockpit.command.OpenCockpitInfoBoardLevelContainerCommand;
import de.velnerex.crm.module.commandsearch.command.AskProcessLinkCommand;
import de.velnerex.crm.module.entity.NotificationMessageListAdapter;
import de.velnerex.crm.module.entity.command.OpenBrowseHistoryLevelContainerCommand;
import de.velnerex.crm.module.entity.command.OpenDraftsLevelContainerCommand;
import de.velnerex.crm.module.entity.command.OpenEntityLevelContainerCommand;
import de.velnerex.crm.module.entity.command.OpenFavoritesLevelContainerCommand;
import de.velnerex.crm.module.entity.command.ReloadOfflineDataCommand;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.DelayTimer;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;
import de.velnerex.crm.module.entity.localCache.FileUploadCacheController;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.entity.localCache.LazyLoadImageObserverHelper;
import de.velnerex.crm.module.fileUpload.FileUploadLogicController;
import de.velnerex.crm.module.fileUpload.UploadDependentFileParcelable;
import de.velnerex.crm.module.fileUpload.command.StartDocumentUploadCommand;
import de.velnerex.crm.module.mycrm.command.OpenMyCrmLevelContainerCommand;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.session.command.LogoutCommand;
import de.velnerex.crm.module.session.command.LogoutConfirmationCommand;
import de.velnerex.crm.module.session.command.ResetAutoLoginCommand;
import de.velnerex.crm.module.session.parcelable.metadata.AppSettingsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SyncOfflineDataOptionType;
import de.velnerex.crm.module.session.parcelable.metadata.UserInfoParcelable;
import de.velnerex.crm.module.settings.GlobalSettingsActivity;
import de.velnerex.crm.module.settings.command.OpenUserSettingsLevelContainerCommand;
import de.velnerex.crm.module.view.LockableBottomSheetBehavior;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.ConnectionSettings;
import de.velnerex.crm.util.LinkHandler;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own tab, drawer item, observer and confirm dialog listener, so every callback below
 * runs on this instance; the listeners are only registered while resumed.
 */
public class CursorMainFragment extends Fragment implements TabLayout.OnTabSelectedListener,
		NavigationView.OnNavigationItemSelectedListener, Observer,
		ConfirmMessageDialogFragment.ConfirmMessageDialogFragmentListener {
	/**
	 * Tag under which the headless command fragment is added to the activity's fragment manager;
	 * both onCreate and onDialogPositiveClick look it up by this tag.
	 */
	public static final String RETAINED_FRAGMENT_MAIN = "RETAINED_FRAGMENT_MAIN";

	private ActionBarDrawerToggle mToggle;
	private DrawerLayout mDrawer;
	public NavigationView mNavigationView;
	public ViewPager mViewPager;
	public TabLayout mTabLayout;
	public RetainedFragment mRetainedFragment;
	public DefaultFragmentPagerAdapter<LevelContainerFragment> mLevelContainerPagerAdapter;
	/**
	 * Saved as "fragmentTag" and read back only when child fragments already exist on recreation.
	 */
	public int mFragmentTagIndex = 0;
	/**
	 * Comes from the "isOfflineModeEnabled" argument on a fresh start, or from the saved byte (1
	 * means true) after recreation; with the flag set, handleNavigationView also opens favorites.
	 */
	public boolean mIsOfflineModeEnabled = false;
	public LockableBottomSheetBehavior<View> mBottomSheet;
	/**
	 * Assigned in onCreateOptionsMenu; onPrepareOptionsMenu dereferences it, so the menu has to be
	 * created first.
	 */
	public MenuItem mMenuItemInbox;
	/**
	 * The drafts success and failure counters survive recreation through the
	 * "draftsSuccessfulCount" and "draftsFailedCount" keys.
	 */
	protected int mDraftsSuccessfulCount;
	protected int mDraftsFailedCount;
	protected Snackbar mSnackBarGoOnline;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment.
	 */
	protected Handler mHandler = new Handler();
	private LazyLoadImageObserverHelper mLazyImageLoading;
	protected DelayTimer mHandleDraftResultDelayTimer;
	protected NotificationMessageListAdapter mNotificationMessageListAdapter;
	/**
	 * Persisted as the "cameraFile" string only when non-null, and parsed back into a Uri on
	 * restore.
	 */
	protected Uri mFileUploadUri;
	protected UploadDependentFileParcelable mDependentUploadFile;
	protected ArrayList<String> mSharedFileUris;
	/**
	 * Clipboard link held while AskProcessLinkCommand asks the user; it is cleared after either
	 * answer to the "EXECUTE_LINK_ACTION" dialog.
	 */
	private String mCrmLink;

	/**
	 * These pieces are joined into "h:mm am|pm" strings for handleWelcomeWidget; SIX and TEN with
	 * "am" or "pm" give the four boundaries 06:00, 10:00, 18:00 and 22:00.
	 */
	private static final String PM = "pm";
	private static final String AM = "am";
	private static final String TEN = "10:00";
	private static final String SIX = "6:00";

	/**
	 * Stores the bundle as arguments; onActivityCreated later reads "isOfflineModeEnabled",
	 * "de.velnerex.crm.task", "actionId", "linkUri" and "sharedFiles" from it.
	 */
	public static CursorMainFragment newInstance(Bundle bundle) {
		CursorMainFragment fragment = new CursorMainFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRetainedFragment = (RetainedFragment) requireActivity()
				.getSupportFragmentManager()
				.findFragmentByTag(RETAINED_FRAGMENT_MAIN);

		// create the retained headless fragment managing the long running
		// logic!
		if (mRetainedFragment != null) {
			// restore the target fragment (CursorMainFragment)
			mRetainedFragment.setTargetFragment(this, 0);
		} else {
			mRetainedFragment = new RetainedFragment();

			mRetainedFragment.setTargetFragment(this, 0);

			// add the headless fragment to the current activity
			requireActivity().getSupportFragmentManager().beginTransaction()
					.add(mRetainedFragment, RETAINED_FRAGMENT_MAIN).commit();

			mRetainedFragment
					.setCommandLogicController(CommandLogicController
							.getINSTANCE());
		}

		// Runs on every creation, recreation included, passing this fragment to
		// StartDocumentUploadCommand.
		CommandLogicController.getINSTANCE().createCommandChain(
				mRetainedFragment, new StartDocumentUploadCommand(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drawer_main, container, false);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

		((CursorMainActivity) requireActivity()).setSupportActionBar(toolbar);

		ActionBar actionBar = ((CursorMainActivity) requireActivity())
				.getSupportActionBar();
		if (actionBar != null) {
			// Setting the options to DISPLAY_SHOW_CUSTOM alone clears the other display flags, so
			// only the inflated tab_bar view is shown in the bar.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(((LayoutInflater) requireActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.tab_bar, null));
			actionBar.setDisplayShowTitleEnabled(false);
		}

		// The cast requires the bottom sheet view's layout behavior to be a
		// LockableBottomSheetBehavior, or a ClassCastException follows.
		mBottomSheet = ((LockableBottomSheetBehavior<View>) BottomSheetBehavior
				.from(view.findViewById(R.id.menu_context_bottom_sheet)));
		mBottomSheet
				.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
					@Override
					public void onStateChanged(@NonNull View bottomSheet,
											   int newState) {
						// Hiding the bottom sheet queues a tab reload, so the tabs are refreshed
						// once a level opened there is dismissed.
						if (newState == BottomSheetBehavior.STATE_HIDDEN) {
							CommandLogicController.getINSTANCE()
									.createCommandChain(mRetainedFragment,
											new ReloadLevelContainerTabsCommand());
						}
					}

					@Override
					public void onSlide(@NonNull View bottomSheet,
										float slideOffset) {
					}
				});
		mDrawer = (DrawerLayout) view.findViewById(R.id.drawer_layout);
		mNavigationView = (NavigationView) view.findViewById(R.id.nav_view);
		mNavigationView.setItemIconTintList(null);
		mViewPager = (ViewPager) view.findViewById(R.id.container);
		// Keeps up to 10 pages on each side of the current one alive, so switching between level
		// containers does not recreate their fragments.
		mViewPager.setOffscreenPageLimit(10);

		// The TabLayout is found inside the custom action bar view inflated above rather than in
		// the fragment layout.
		mTabLayout = actionBar.getCustomView().findViewById(R.id.tabs);
		mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

		// The adapter receives both the pager and the tab strip; restored and newly opened level
		// containers are added to it.
		mLevelContainerPagerAdapter = new LevelContainerPagerAdapter(
				getChildFragmentManager(), mViewPager, mTabLayout);

		mTabLayout.setupWithViewPager(mViewPager);

		mToggle = new ActionBarDrawerToggle(getActivity(), mDrawer,
				toolbar, R.string.openDrawerContentDescRes,
				R.string.closeDrawerContentDescRes) {
			// The header is refreshed on every opening, so the greeting follows the current time
			// and the background follows the stored checksum.
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				mNavigationView = (NavigationView) view
						.findViewById(R.id.nav_view);
				// The user info is parsed from the persisted "UserInformation" JSON each time; an
				// empty value is passed on to handleWelcomeWidget, which only sets text for a
				// non-null result.
				View headerView = mNavigationView.getHeaderView(0);

				handleWelcomeWidget(
						headerView,
						ObjectMapperHelper.INSTANCE
								.getMappedParcelable(
										PersistenceLogicController
												.getString(getContext(),
														"UserInformation", ""),
										UserInfoParcelable.class));

				handleBackgroundImage(headerView);
			}
		};
		mToggle.syncState();

		// setting margin programmatically
		ListView notificationMessageListView = (ListView) view
				.findViewById(R.id.notificationMessageListView);
		// Places the notification list below the toolbar: the top margin is the theme's
		// actionBarSize in pixels plus 48 passed through Utilities.dp2px.
		CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TypedValue tv = new TypedValue();

		requireActivity().getTheme().resolveAttribute(
				android.R.attr.actionBarSize, tv, true);

		// complexToDimensionPixelSize turns the resolved dimension into pixels for the current
		// display metrics.
		int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
				getResources().getDisplayMetrics());

		layoutParams.setMargins(0, actionBarHeight
				+ Utilities.dp2px(requireActivity(), 48), 0, 0);

		notificationMessageListView.setLayoutParams(layoutParams);
		notificationMessageListView.setAdapter(mNotificationMessageListAdapter = new NotificationMessageListAdapter(
				getContext()));
		// A tapped row calls messageSelected on its own message, handing over the adapter so the
		// message can act on the list.
		notificationMessageListView
				.setOnItemClickListener((parent, view1, position, id) -> mNotificationMessageListAdapter
						.getItem(position).messageSelected(
								mNotificationMessageListAdapter));

		// Created here but only subscribed to DefaultObservable while the fragment is resumed.
		mLazyImageLoading = new LazyLoadImageObserverHelper(requireActivity(),
				this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
		// this fragment.
		setHasOptionsMenu(true);

		AppSettingsParcelable appSettingsParcelable = ObjectMapperHelper.INSTANCE
				.getMappedParcelable(PersistenceLogicController.getString(
						getContext(), "AppSettings", ""),
						AppSettingsParcelable.class);

		// Surviving child fragments mean the system restored the level containers, so they are
		// re-registered instead of being opened again.
		if (getChildFragmentManager().getFragments().size() > 0) {
			if (savedInstanceState != null) {
				mFragmentTagIndex = savedInstanceState.getInt("fragmentTag");
			}

			// initNavigationView runs between openTransaction and closeTransaction of the shared
			// DatabaseManager.
			SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();

			initNavigationView(appSettingsParcelable);

			DatabaseManager.getInstance().closeTransaction(db);

			// restore level container fragments
			List<Fragment> levelContainerFragments = getChildFragmentManager()
					.getFragments();

			// getFragments can contain other child fragments, so only LevelContainerFragment
			// instances are handed to the adapter.
			for (Fragment fragment : levelContainerFragments) {
				if (fragment instanceof LevelContainerFragment) {
					LevelContainerFragment levelContainerFragment = (LevelContainerFragment) fragment;
					mLevelContainerPagerAdapter.addItem(
							levelContainerFragment, this);
				}
			}
		} else {
			// Lazy commands stored on the controller run as one chain and are then cleared, so the
			// next fresh start does not run them again.
			if (mRetainedFragment != null) {
				ArrayList<AbstractCommand> lazyCommands = mRetainedFragment
						.getCommandLogicController().resolveLazyCommands();
				if (!lazyCommands.isEmpty()) {
					mRetainedFragment.getCommandLogicController()
							.createCommandChain(mRetainedFragment,
									lazyCommands);
					mRetainedFragment.getCommandLogicController()
							.clearLazyCommands();
				}
			}

			if (savedInstanceState != null) {
				mIsOfflineModeEnabled = savedInstanceState
						.getByte("isOfflineModeEnabled") == 1;
			} else if (getArguments() != null) {
				mIsOfflineModeEnabled = getArguments().getBoolean(
						"isOfflineModeEnabled");
			}

			// The start-page commands come first and the action items derived from the arguments
			// (task, action id, link, shared files) are appended, so both run in one chain in that
			// order.
			ArrayList<AbstractCommand> navigationCommands = handleNavigationView(appSettingsParcelable);

			navigationCommands
					.addAll(CursorMainActivity.handleActionItems((TaskListItemParcelable) requireArguments()
									.getParcelable("de.velnerex.crm.task"),
							requireArguments().getString("actionId"),
							requireArguments().getString("linkUri"),
							requireArguments().getStringArrayList("sharedFiles"),
							this));

			mRetainedFragment.getCommandLogicController()
					.createCommandChain(mRetainedFragment, navigationCommands);
		}

		// Reads the keys written in onSaveInstanceState; this also sets the offline flag again for
		// the restoring path.
		if (savedInstanceState != null) {
			mIsOfflineModeEnabled = savedInstanceState
					.getByte("isOfflineModeEnabled") == 1;
			mDraftsSuccessfulCount = savedInstanceState
					.getInt("draftsSuccessfulCount");
			mDraftsFailedCount = savedInstanceState
					.getInt("draftsFailedCount");

			ArrayList<AbstractNotificationMessage> notifications = savedInstanceState
					.getParcelableArrayList("notifications");
			// A missing list leaves the adapter unchanged; each saved message is re-added in its
			// saved order.
			if (notifications != null) {
				for (AbstractNotificationMessage notification : notifications) {
					mNotificationMessageListAdapter
							.addNotificationMessage(notification);
				}
			}

			mDependentUploadFile = savedInstanceState
					.getParcelable("dependentUploadFile");

			// "cameraFile" is written only when a URI existed, so an absent key leaves
			// mFileUploadUri as it is.
			String uri = savedInstanceState.getString("cameraFile");
			if (!Utilities.isEmpty(uri)) {
				mFileUploadUri = Uri.parse(uri);
			}
		} else if (getArguments() != null) {
			mIsOfflineModeEnabled = getArguments().getBoolean(
					"isOfflineModeEnabled");
		}

		// The status bar is transparent when Utilities.isReachable reports a connection and a
		// translucent red otherwise.
		requireActivity()
				.getWindow()
				.setStatusBarColor(
						ContextCompat.getColor(
								requireContext(),
								Utilities.isReachable(requireActivity()) ? R.color.transparent
										: R.color.color_red_A400_transparent));
	}

	/**
	 * Counts the tasks whose isRead is false and shows the count on the inbox badge, capped at 99:
	 * 120 unread tasks show "99", and zero, or a null list, hides the badge.
	 */
	void resolveNotificationCount(Menu menu, ArrayList<TaskListItemParcelable> tasks) {
		int count = 0;
		if (tasks != null) {
			for (TaskListItemParcelable t : tasks) {
				if(!t.isRead) {
					count++;
				}
			}
		}

		TextView view = (TextView) menu.findItem(R.id.menu_open_inbox).getActionView().findViewById(R.id.cart_badge);
		view.setText(String.valueOf(Math.min(count, 99)));
		view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (!mMenuItemInbox.isActionViewExpanded()) {
			resolveNotificationCount(menu, MetaDataLogicController.resolveArrayList("tasklist", TaskListItemParcelable.class));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_actionbar, menu);

		MenuItem menuItemSearch = menu.findItem(R.id.menu_open_command_search);

		mMenuItemInbox = menu.findItem(R.id.menu_open_inbox);

		AppSettingsParcelable appSettingsParcelable = ObjectMapperHelper.INSTANCE
				.getMappedParcelable(PersistenceLogicController.getString(
						getContext(), "AppSettings", ""),
						AppSettingsParcelable.class);

		MenuItem menuItemSyncOfflineData = menu.findItem(R.id.menu_sync_offline_data);
		// The sync icon is visible only when the "sync_offline_data_option_type" preference names
		// ENABLED; the default is DISABLED, and a stored name that is not a constant makes valueOf
		// throw IllegalArgumentException.
		boolean showSyncOfflineDataIcon = SyncOfflineDataOptionType.valueOf(PreferenceManager
				.getDefaultSharedPreferences(requireContext()).getString("sync_offline_data_option_type", SyncOfflineDataOptionType.DISABLED.name()))
				== SyncOfflineDataOptionType.ENABLED;
		menuItemSyncOfflineData.setVisible(showSyncOfflineDataIcon);
		menuItemSyncOfflineData.getActionView().setOnClickListener(v -> {
			// Offline, the sync is refused with an info notification; online, the action view's
			// progress bar is shown and a ReloadOfflineDataCommand is queued.
			if (!Utilities.isReachable(requireActivity())) {
				ValidVO validVO = new ValidVO();
				validVO.mIsUserChange = true;
				validVO.status = ValidVO.STATUS.INFO;

				NotificationMessageEvent event = new NotificationMessageEvent(
						validVO, new SuccessNotificationMessage(
						getString(
								R.string.reloadOfflineData_offlineNotAvailable_message),
						"SynchronizeOfflineDataNotAllowed"), "", "", true);

				DefaultObservable.getInstance().handleNotificationMessage(
						event);
			} else {
				((ProgressBar) v.findViewById(R.id.progressBar_sync_offline_data))
						.setVisibility(View.VISIBLE);

				CommandLogicController.getINSTANCE().createCommandChain(
						mRetainedFragment, new ReloadOfflineDataCommand());
			}
		});

		// One search fragment is built per menu creation and reused on every expand of the search
		// item.
		final CommandSearchLevelFragment commandView = CommandSearchLevelFragment
				.newInstance(appSettingsParcelable.luceneEntities);

		menuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Only a clip with exactly one item that has text is read, trimmed; anything else
				// leaves the link null and the search opens.
				ClipboardManager clipboard = (ClipboardManager) requireContext()
						.getSystemService(Context.CLIPBOARD_SERVICE);

				ClipData clipData = clipboard != null ? clipboard
						.getPrimaryClip() : null;
				String link = clipData != null && clipData.getItemCount() == 1 && clipData.getItemAt(0).getText() != null
						? clipData.getItemAt(0).getText().toString().trim()
						: null;

				// a CRM link in the clipboard is offered for processing instead of the search
				if (!Utilities.isEmpty(link)
						&& LinkHandler.isCrmLink(link,
						mRetainedFragment.getContext())) {
					// The link is stored for the dialog callbacks, and returning false keeps the
					// search item from expanding while AskProcessLinkCommand asks the user.
					mCrmLink = link;
					CommandLogicController
							.getINSTANCE()
							.createCommandChain(
									mRetainedFragment,
									new AskProcessLinkCommand(
											(CursorMainFragment) mRetainedFragment
													.getTargetFragment()));
					return false;
				} else {
					// Expansion is allowed only if the bottom sheet actually opened, which fails
					// for the search while offline.
					return openLevelInBottomSheet(commandView,
							"CommandSearchFragment");
				}
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return false;
			}
		});

		mMenuItemInbox
				.getActionView()
				.setOnClickListener(
						v -> {
							// The task list is refreshed before it is opened with TaskType.ALL and
							// the app setting for showing CTI calls.
							TaskListObservable
									.getInstance()
									.updateTaskList();
							TaskListObservable
									.getInstance()
									.openTaskList(
											TaskType.ALL
													.name(),
											appSettingsParcelable.showCtiCalls);
						});
	}

	/**
	 * Shows a fragment in the bottom sheet container and expands it, returning true. Only the
	 * command search is refused while offline, with an info notification and a false return; other
	 * fragments open regardless of connectivity. The fragment is added through the activity's
	 * fragment manager, not the child manager.
	 */
	public boolean openLevelInBottomSheet(Fragment fragment, String tag) {
		if (fragment instanceof CommandSearchLevelFragment
				&& !Utilities.isReachable(requireActivity())) {
			ValidVO validVO = new ValidVO();
			validVO.mIsUserChange = true;
			validVO.status = ValidVO.STATUS.INFO;

			NotificationMessageEvent event = new NotificationMessageEvent(
					validVO, new SuccessNotificationMessage(
					getString(R.string.COMMANDView_offlineNotAvailable_message),
					"SearchCommandNotAllowed"), "", "", true);

			DefaultObservable.getInstance().handleNotificationMessage(event);

			return false;
		} else {
			NestedScrollView bottomSheet = requireView().findViewById(
					R.id.menu_context_bottom_sheet);

			FragmentTransaction fragmentTransaction = requireActivity()
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(bottomSheet.getId(), fragment, tag);
			fragmentTransaction.commit();

			mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

			return true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("draftsSuccessfulCount", mDraftsSuccessfulCount);
		savedInstanceState.putInt("draftsFailedCount", mDraftsFailedCount);
		savedInstanceState.putInt("fragmentTag", mFragmentTagIndex);
		// The selected tab position is stored under "fragmentContainerTabPosition".
		savedInstanceState.putInt("fragmentContainerTabPosition", mTabLayout
				.getSelectedTabPosition());
		savedInstanceState.putByte("isOfflineModeEnabled",
				(byte) (mIsOfflineModeEnabled ? 1 : 0));

		savedInstanceState.putParcelableArrayList("notifications",
				mNotificationMessageListAdapter.getItems());

		savedInstanceState.putParcelable("dependentUploadFile",
				mDependentUploadFile);

		if (mFileUploadUri != null) {
			savedInstanceState.putString("cameraFile", mFileUploadUri.toString());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mDrawer != null) {
			mDrawer.removeDrawerListener(mToggle);
		}

		if (mNavigationView != null) {
			mNavigationView.setNavigationItemSelectedListener(null);
		}

		mTabLayout.removeOnTabSelectedListener(this);

		DefaultObservable.getInstance().deleteObserver(this);
		DefaultObservable.getInstance().deleteObserver(
				mLazyImageLoading);
		TaskListObservable.getInstance().deleteObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mDrawer != null) {
			mDrawer.addDrawerListener(mToggle);
		}

		if (mNavigationView != null) {
			mNavigationView.setNavigationItemSelectedListener(this);
		}

		mTabLayout.addOnTabSelectedListener(this);

		DefaultObservable.getInstance().addObserver(this);
		DefaultObservable.getInstance().addObserver(
				mLazyImageLoading);
		TaskListObservable.getInstance().addObserver(this);

		ArrayList<AbstractCommand> commands = new ArrayList<>();

		commands.add(new QueryTaskListCommand(NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()));

		CommandLogicController.getINSTANCE().createCommandChain(
				mRetainedFragment, commands);
	}

	@Override
	public void onDestroy() {
		DefaultObservable.getInstance().deleteObserver(this);
		DefaultObservable.getInstance().deleteObserver(
				mLazyImageLoading);
		TaskListObservable.getInstance().deleteObserver(this);

		super.onDestroy();

		mSnackBarGoOnline = null;

		if (mLevelContainerPagerAdapter != null) {
			mLevelContainerPagerAdapter.dispose();
			mLevelContainerPagerAdapter = null;
		}

		if (mTabLayout != null) {
			mTabLayout.removeOnTabSelectedListener(this);
			mTabLayout = null;
		}

		mViewPager = null;

		if (mDrawer != null) {
			mDrawer.removeDrawerListener(mToggle);
			mDrawer = null;
		}

		if (mNavigationView != null) {
			mNavigationView.setNavigationItemSelectedListener(null);
			mNavigationView = null;
		}

		mToggle = null;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		mRetainedFragment.getCommandLogicController().createCommandChain(
				mRetainedFragment,
				new SwitchToLevelContainerCommand(tab.getPosition()),
				new ReloadLevelContainerTabsCommand());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		DrawerLayout drawerLayoutTemp = requireView().findViewById(R.id.drawer_layout);
		drawerLayoutTemp.closeDrawer(GravityCompat.START);

		CommandLogicController logicController = mRetainedFragment
				.getCommandLogicController();

		int id = item.getItemId();

		if (id == R.id.myCRM) {
			logicController.createCommandChain(mRetainedFragment,
					new OpenMyCrmLevelContainerCommand());
		} else if (id == R.id.favorite) {
			logicController.createCommandChain(mRetainedFragment,
					new OpenFavoritesLevelContainerCommand());
		} else if (id == R.id.browseHistory) {
			logicController.createCommandChain(mRetainedFragment,
					new OpenBrowseHistoryLevelContainerCommand());
		} else if (id == R.id.infoboard) {
			logicController.createCommandChain(mRetainedFragment,
					new OpenCockpitInfoBoardLevelContainerCommand());
		} else if (id == R.id.home) {
			logicController.createCommandChain(mRetainedFragment,
					new OpenCockpitClassicLevelContainerCommand());
		} else if (id == R.id.drafts) {
			logicController.createCommandChain(mRetainedFragment,
					new OpenDraftsLevelContainerCommand());
		} else if (id == R.id.settings) {
			logicController.createCommandChain(mRetainedFragment,
					new OpenUserSettingsLevelContainerCommand());
		} else if (id == R.id.circumsearch) {
			logicController.createCommandChain(mRetainedFragment,
					new OpenCircumSearchLevelContainerCommand());
		} else if (id == R.id.logout) {
			// The logout chain asks for confirmation first, then closes every level container,
			// removes the device token, logs out, resets auto login, cleans the database, clears
			// local content and returns to the login screen.
			List<LevelContainerFragment> fragments = mLevelContainerPagerAdapter
					.mFragments;

			ArrayList<AbstractCommand> commands = new ArrayList<>();

			commands.add(new LogoutConfirmationCommand(requireActivity(), getTag()));

			// Commands are queued from the highest index down, so the last container is closed
			// first; each carries its level count, or 1 when the container has no level pager
			// adapter.
			for (int i = fragments.size() - 1; i >= 0; i--) {
				LevelContainerFragment fragment = fragments.get(i);

				commands.add(new CloseLevelContainerBuilderCommand(
						fragment.mLevelPagerAdapter != null ? fragment.mLevelPagerAdapter
								.getCount() : 1, i));
			}

			commands.add(new UpdateDeviceTokenCommand(
					"REMOVE", false));

			commands.add(new LogoutCommand(getTag()));

			commands.add(new ResetAutoLoginCommand());

			commands.add(new CleanUpDataBaseCommand(false));

			commands.add(new ClearLocalContentCommand(mRetainedFragment));

			commands.add(new BackToLoginCommand());

			logicController.createCommandChain(mRetainedFragment, commands);

			return true;
		} else {
			handleOpenEntityLevelContainer(item.getTitle().toString(), mRetainedFragment);
		}

		return true;
	}

	/**
	 * Finds the entity metadata whose displayName equals the menu title and opens its level
	 * container; only the first match is used, and no match does nothing. Entity menu items are
	 * added with the entity id's hashCode as item id, so the title is the matching key.
	 */
	public static void handleOpenEntityLevelContainer(String title, RetainedFragment fragment) {
		List<EntityMetaDataParcelable> entityMetaDataList = EntityMetaDataLogicController
				.resolveEntityMetaDatas(fragment);

		for (EntityMetaDataParcelable entityMetaData : entityMetaDataList) {
			if (entityMetaData.displayName.equals(title)) {
				fragment.getCommandLogicController().createCommandChain(
						fragment,
						new OpenEntityLevelContainerCommand(entityMetaData,
								title));
				break;
			}
		}
	}

	private MenuItem addMenuTo(Menu menu, int groupId, int id, int order,
							   String title, Drawable icon) {
		return menu.add(groupId, id, order, title).setIcon(icon);
	}

	/**
	 * Picks the morning, evening or default greeting by comparing the current time with the four
	 * parsed boundaries, using strict before and after checks. At 7:05 pm, HOUR 7, MINUTE 5 and PM
	 * give "7:5 pm", which falls between 6:00 pm and 10:00 pm, so the evening text is used. At
	 * exactly 6:00 am no range matches, so the default text follows. Nothing is written when the
	 * user info is null.
	 */
	private void handleWelcomeWidget(View headerView, UserInfoParcelable userInfoParcelable) {
		TextView welcomeWidget = headerView
				.findViewById(R.id.textView_welcome);

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm aa",
				Locale.ENGLISH);

		// Calendar.HOUR is the 12-hour field (0 to 11) and is combined with the AM_PM field to
		// match the "hh:mm aa" pattern.
		int hour = cal.get(Calendar.HOUR);
		int minute = cal.get(Calendar.MINUTE);
		int meridiemIndicator = cal.get(Calendar.AM_PM);

		String meridiemIndicatorString = meridiemIndicator == Calendar.AM ? AM
				: PM;

		Date now = parseDate(hour + ":" + minute + " " + meridiemIndicatorString, parseFormat);
		Date morningStart = parseDate(SIX + " am", parseFormat);
		Date morningEnd = parseDate(TEN + " am", parseFormat);
		Date eveningStart = parseDate(SIX + " pm", parseFormat);
		Date eveningEnd = parseDate(TEN + " pm", parseFormat);

		int stringId;

		if (morningStart.before(now) && morningEnd.after(now)) {
			stringId = R.string.defaultCockpitView_welcome_morning;
		} else if (morningEnd.before(now) && eveningStart.after(now)) {
			stringId = R.string.defaultCockpitView_welcome_default;
		} else if (eveningStart.before(now) && eveningEnd.after(now)) {
			stringId = R.string.defaultCockpitView_welcome_evening;
		} else {
			stringId = R.string.defaultCockpitView_welcome_default;
		}

		if (userInfoParcelable != null) {
			welcomeWidget.setText(getString(stringId,
					userInfoParcelable.fullUserName));
		}
	}

	/**
	 * Uses the cached background image for the stored "background_picture_checksum"; without a
	 * cached image the launcher mipmap is chosen by ConnectionSettings.isHelvisMode().
	 */
	private void handleBackgroundImage(View headerView) {
		String backgroundImageChecksum = PersistenceLogicController
				.getString(
						getContext(),
						"background_picture_checksum", "");

		Drawable backgroundImage = ImageCacheController
				.resolveImage(getContext(),
						"settings",
						"usersettings",
						"backgroundImage",
						backgroundImageChecksum);

		ConstraintLayout navigationBackground = headerView
				.findViewById(R.id.navigationBackground);

		if (backgroundImage != null) {
			navigationBackground.setBackground(backgroundImage);
		} else {
			navigationBackground.setBackground(ContextCompat
					.getDrawable(
							requireContext(),
							ConnectionSettings.isHelvisMode() ? R.mipmap.helvis
									: R.mipmap.cursor));
		}
	}

	/**
	 * Returns null and logs when the text does not fit the format, so callers get either a parsed
	 * Date or null.
	 */
	private Date parseDate(String text, SimpleDateFormat parseFormat) {
		Date date = null;
		try {
			date = parseFormat.parse(text);
		} catch (ParseException e) {
			Log.e(getClass().getName(), "parseDate: ", e);
		}
		return date;
	}

	/**
	 * Rebuilds the drawer menu from the app settings, the entity metadata and the stored user
	 * info, then refreshes the header and republishes the draft and favorite counts. The order
	 * values rise by one per entry: without the infoboard and with two entities, home gets 1,
	 * myCRM 2, favorites 3, history 4, the entity submenu 5, the entities 6 and 7, circum search
	 * 8, drafts 9, settings 10 and logout 11.
	 */
	protected void initNavigationView(AppSettingsParcelable appSettingsParcelable) {
		MenuItem menuItem;

		Menu menu = mNavigationView.getMenu();

		SubMenu smi = menu.addSubMenu(R.id.quick_group,
				R.id.quickstart, Menu.FIRST,
				getString(R.string.mainMenuSection_quickStart));

		// startpage
		int counter = 1;
		// The infoboard entry exists only when the setting enables it, and it is enabled only
		// while the host ConnectionChangeReceiverActivity reports a connection; the cast requires
		// that host type.
		if (appSettingsParcelable.showInfoboardDesktop) {
			MenuItem infoboard = addMenuTo(smi, R.id.quick_group, R.id.infoboard,
					counter, getString(R.string.infoboardCockpitView_title),
					ContextCompat.getDrawable(requireContext(), R.drawable.ic_infoboard_cockpit));
			infoboard.setEnabled(((ConnectionChangeReceiverActivity) requireActivity()).isConnected());

			counter++;
		}

		addMenuTo(smi, R.id.quick_group, R.id.home, counter, getString(R.string.defaultCockpitView_title),
				ContextCompat.getDrawable(requireContext(), R.drawable.ic_cockpit));

		// course menu entries
		String myCrmMenuEntryName = appSettingsParcelable.myCrmTitle.equals("myCRM") && ConnectionSettings.isHelvisMode() ? "myHELVIS" : appSettingsParcelable.myCrmTitle;

		addMenuTo(smi, R.id.quick_group, R.id.myCRM, ++counter,
				myCrmMenuEntryName,
				ContextCompat.getDrawable(requireContext(), R.drawable.ic_mycrm));

		menuItem = addMenuTo(smi, R.id.quick_group, R.id.favorite, ++counter,
				getString(R.string.favoritesCockpitView_title),
				ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite));

		// Favorites and drafts get the text_counter_item action view that holds their counts.
		menuItem.setActionView(R.layout.text_counter_item);

		addMenuTo(smi, R.id.quick_group, R.id.browseHistory,
				++counter, getString(R.string.browseHistory),
				ContextCompat.getDrawable(requireContext(), R.drawable.ic_clock));

		List<EntityMetaDataParcelable> entityMetaDataList = EntityMetaDataLogicController
				.resolveEntityMetaDatas(mRetainedFragment);

		if (entityMetaDataList != null && entityMetaDataList.size() > 0) {
			SubMenu subMenu = menu.addSubMenu(R.id.entity_group,
					R.id.entities, ++counter,
					getString(R.string.mainMenuSection_allAreas));

			counter++;

			// entities in the order given by the app settings
			List<EntityMetaDataParcelable> sortedEntityMetaDataList = new ArrayList<>();

			// The outer loop follows mainMenuEntities, so the menu keeps that order, entities not
			// listed there are left out, and an id listed twice appears twice.
			for (String id : appSettingsParcelable.mainMenuEntities) {
				for (EntityMetaDataParcelable entityMetaData : entityMetaDataList) {
					if (id.equals(entityMetaData.id)) {
						sortedEntityMetaDataList.add(entityMetaData);
					}
				}
			}

			for (EntityMetaDataParcelable entityMetaData : sortedEntityMetaDataList) {
				addMenuTo(subMenu, R.id.entity_group, entityMetaData.id.hashCode(),
						counter, entityMetaData.displayName,
						Utilities.resolveDrawable(requireContext(), entityMetaData.id));

				counter++;
			}
		} else {
			// The counter is advanced even without entities, so circum search gets order 5.
			counter++;
		}

		addMenuTo(menu, R.id.remaining_group, R.id.circumsearch,
				counter, getString(R.string.circumSearchView_title),
				ContextCompat.getDrawable(requireContext(), R.mipmap.ic_circumsearch));

		menuItem = addMenuTo(menu, R.id.remaining_group, R.id.drafts, ++counter,
				getString(R.string.draftsTableView_title),
				ContextCompat.getDrawable(requireContext(), R.drawable.drafts));
		menuItem.setActionView(R.layout.text_counter_item);

		addMenuTo(menu, R.id.remaining_group, R.id.settings, ++counter,
				getString(R.string.mainMenuSection_settings),
				ContextCompat.getDrawable(requireContext(), R.drawable.settings));

		addMenuTo(menu, R.id.remaining_group, R.id.logout, ++counter,
				getString(R.string.logout),
				ContextCompat.getDrawable(requireContext(), R.drawable.ic_logout));

		View headerView = mNavigationView.getHeaderView(0);

		UserInfoParcelable userInfoParcelable = ObjectMapperHelper.INSTANCE
				.getMappedParcelable(PersistenceLogicController.getString(
						getContext(), "UserInformation", ""),
						UserInfoParcelable.class);
		String imageData = userInfoParcelable.userImageData;

		// An empty userImageData falls back to the default app icon; otherwise the Base64 text is
		// decoded, and a null bitmap from undecodable bytes leaves the image view unchanged.
		Bitmap image = Utilities.isEmpty(imageData) ?
				BitmapFactory.decodeResource(getResources(), android.R.drawable.sym_def_app_icon)
				: BitmapFactory.decodeByteArray(Base64.decode(imageData, Base64.DEFAULT),0, Base64.decode(imageData, Base64.DEFAULT).length);

		ImageView userImageView = headerView.findViewById(R.id.imageView_self);
		if (image != null) {
			userImageView.setImageBitmap(Utilities.getCircleBitmap(image));
		}

		// The server version info derived from the app settings is stored under the
		// "serviceRequestMail" preference key.
		PreferenceManager
				.getDefaultSharedPreferences(getContext())
				.edit()
				.putString(
						"serviceRequestMail",
						GlobalSettingsActivity
								.getServerVersionInfo(appSettingsParcelable.versionInfo))
				.apply();

		handleWelcomeWidget(headerView, userInfoParcelable);
		handleBackgroundImage(headerView);

		// update the draft and favorite counters
		WorkSpaceParcelable workSpaceModel = DraftsLogicController.resolveDraftsWorkSpace();
		if (workSpaceModel.elements != null) {
			DefaultObservable.getInstance().handleDraftList(workSpaceModel.elements.size());
		}

		WorkSpaceParcelable favoriteWorkSpaceModel = FavoriteLogicController
				.resolveFavoritesWorkSpace();
		if (favoriteWorkSpaceModel.elements != null) {
			DefaultObservable.getInstance().handleWorkSpaceUpdate(
					favoriteWorkSpaceModel, "");
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data == null) {
			return;
		}

		for (CursorMainFragmentEventStrategy strategy : CursorMainFragmentEventStrategy
				.values()) {
			if (strategy.name().equals(data.getClass().getSimpleName())) {
				new CursorMainFragmentEventLogicController(strategy).handleEvent(this, data);
				return;
			}
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		dialog.dismiss();

		if ("EXECUTE_LINK_ACTION".equals(dialog.getTag()) && !Utilities.isEmpty(mCrmLink)) {
			LinkHandler.openLink(this, mCrmLink);

			mCrmLink = null;
		} else if ("ASK_BIOMETRIC_AUTHENTICATION_ACTION".equals(dialog.getTag())) {
			PersistenceLogicController.persistBoolean(getContext(), "biometric_login_enabled", true);
			PersistenceLogicController.persistBoolean(getContext(), "avoid_biometric_request", true);
		} else {
			RetainedFragment retainedFragment = (RetainedFragment) requireActivity()
					.getSupportFragmentManager()
					.findFragmentByTag(CursorMainFragment.RETAINED_FRAGMENT_MAIN);

			for (CommandChain commandChain : retainedFragment.getCommandLogicController().getCommandChains()) {
				if (commandChain.isSuspended()) {
					commandChain.resume();
				}
			}
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dialog.dismiss();

		if ("EXECUTE_LINK_ACTION".equals(dialog.getTag()) && !Utilities.isEmpty(mCrmLink)) {
			ClipboardManager clipboard = (ClipboardManager) requireContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("", "");
			clipboard.setPrimaryClip(clip);

			mCrmLink = null;

			AppSettingsParcelable appSettingsParcelable = ObjectMapperHelper.INSTANCE
					.getMappedParcelable(PersistenceLogicController.getString(
							getContext(), "AppSettings", ""),
							AppSettingsParcelable.class);

			CommandSearchLevelFragment commandView = CommandSearchLevelFragment
					.newInstance(appSettingsParcelable.luceneEntities);
			openLevelInBottomSheet(commandView, "CommandSearchFragment");
		} else if ("ASK_BIOMETRIC_AUTHENTICATION_ACTION".equals(dialog.getTag())) {
			PersistenceLogicController.persistBoolean(getContext(), "biometric_login_enabled", false);
			PersistenceLogicController.persistBoolean(getContext(), "avoid_biometric_request", true);
		} else {
			CommandLogicController.getINSTANCE().disposeCommandChains();
		}
	}

	@Override
	public void onDialogNeutralClick(DialogFragment dialog) {
		dialog.dismiss();

		CommandLogicController.getINSTANCE().disposeCommandChains();
	}

	/**
	 * Builds the drawer menu and returns the start-page command, infoboard or classic cockpit by
	 * setting. In offline mode, or when no connection is reachable, it also opens favorites and
	 * switches to container index 1.
	 */
	public ArrayList<AbstractCommand> handleNavigationView(AppSettingsParcelable appSettingsParcelable) {
		initNavigationView(appSettingsParcelable);

		ArrayList<AbstractCommand> commands = new ArrayList<>();

		commands.add(appSettingsParcelable.showInfoboardDesktop ? new OpenCockpitInfoBoardLevelContainerCommand()
				: new OpenCockpitClassicLevelContainerCommand());

		if (mIsOfflineModeEnabled || !Utilities.isReachable(requireActivity())) {
			commands.add(new OpenFavoritesLevelContainerCommand());
			commands.add(new SwitchToLevelContainerCommand(1));
		}

		return commands;
	}

	/**
	 * The URI set here is saved under "cameraFile" and restored in onActivityCreated.
	 */
	public void setFileUploadUri(Uri uri) {
		mFileUploadUri = uri;
	}

	public Uri getFileUploadUri() {
		return mFileUploadUri;
	}

	/**
	 * The dependent upload file is saved as a parcelable under "dependentUploadFile" and restored
	 * with the other state.
	 */
	public void setDependentUploadFile(UploadDependentFileParcelable dependentUploadFile) {
		mDependentUploadFile = dependentUploadFile;
	}

	public UploadDependentFileParcelable getDependentUploadFile() {
		return mDependentUploadFile;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			FileUploadLogicController.handleActivityResult(requestCode, data, this);
		}
	}

	public void setSharedFileUris(ArrayList<String> uris) {
		mSharedFileUris = uris;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 89) {
			boolean granted = false;

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& mSharedFileUris != null && mSharedFileUris.size() > 0) {
				granted = true;

				if (FileUploadLogicController.handleFileUpload(mSharedFileUris, this, false)) {
					FileUploadCacheController.getInstance().doUpload(this);
				}
			}

			if (!granted) {
				Toast.makeText(getContext(), getResources().getString(R.string.fileUpload_fileReadPermissonDenied_message), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
