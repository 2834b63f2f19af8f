/*
 * Shows one entry in an editable mask next to a child context fragment and a horizontal strip of
 * related-entity counts, reached as a level inside a LevelContainerFragment. Nearly all work is
 * queued as command lists passed to executeCommand or a CommandLogicController; results come back
 * through update(), which sends them on to DetailViewEventLogicController and from there into
 * handleUpdate. State is shared through the retained fragment's cache: the table model sits under
 * fragmentTag_entityName and the workspace under the caller's tag plus _workSpace. onCreateView
 * must resolve both before onActivityCreated builds the mask and loads the entry. Listeners are
 * attached in onResumeFragment and removed in onPauseFragment and onDestroyView, while beforeClose
 * and the three dialog callbacks decide whether suspended command chains are extended, resumed or
 * disposed.
 */
package de.velnerex.crm.module.entity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.appcompat.view.ActionMode;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.SaveStateParcelableCacheAccessor;
import de.velnerex.crm.core.level.AbstractEntryLevelFragment;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.command.CloseDoubletNotificationCommand;
import de.velnerex.crm.core.level.command.MaskDataInitCommand;
import de.velnerex.crm.core.level.command.MaskDisposeCommand;
import de.velnerex.crm.core.level.command.MaskReloadCommand;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;
import de.velnerex.crm.core.level.command.ReloadLevelContainerTabsCommand;
import de.velnerex.crm.core.level.command.RemoveFilesFromCacheCommand;
import de.velnerex.crm.core.level.command.RemoveFromCacheCommand;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.RelationMetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.circumSearch.LocationUtilities;
import de.velnerex.crm.module.entity.command.ChangeInfoCommand;
import de.velnerex.crm.module.entity.command.DeleteNewEntryCommand;
import de.velnerex.crm.module.entity.command.LoadDependentOfflineDataCommand;
import de.velnerex.crm.module.entity.command.LoadDependentWorkSpaceCountCommand;
import de.velnerex.crm.module.entity.command.LoadEntryCommand;
import de.velnerex.crm.module.entity.command.SaveBuilderCommand;
import de.velnerex.crm.module.entity.command.SaveEntriesBuilderCommand;
import de.velnerex.crm.module.entity.command.UpdateDraftLockedStateCommand;
import de.velnerex.crm.module.entity.field.CheckFieldRuleEvent;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.FieldChangeReason;
import de.velnerex.crm.module.entity.field.FieldMarkLocationView;
import de.velnerex.crm.module.entity.field.FieldSplittedLookupView;
import de.velnerex.crm.module.entity.field.IFieldView;
import de.velnerex.crm.module.entity.field.vo.AbstractAttributeValueParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.AttributeValueTimeStampParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.lookup.LookupActionModeCallback;
import de.velnerex.crm.module.lookup.LookupFragment;
import de.velnerex.crm.module.lookup.parcelable.LookupResultContainerParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupSelectItemParcelable;
import de.velnerex.crm.module.masklogic.FieldUtils;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.masklogic.MaskEventLogicProtocol;
import de.velnerex.crm.module.masklogic.MaskLogicObserver;
import de.velnerex.crm.module.masklogic.entity.ActivityMaskLogicController;
import de.velnerex.crm.module.masklogic.entity.ContactPersonMaskLogicController;
import de.velnerex.crm.module.masklogic.entity.CustomerMaskLogicController;
import de.velnerex.crm.module.masklogic.entity.DefaultMaskLogicController;
import de.velnerex.crm.module.resolver.SubViewWorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.DependentSubDataListLevelFragment;
import de.velnerex.crm.module.search.DependentWorkSpaceListLevelFragment;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DependentDataQueryParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.RelationConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;
import de.velnerex.crm.module.view.FabHandler;
import de.velnerex.crm.module.view.HidingViewScrollListener;
import de.velnerex.crm.module.view.ItemClickSupport;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;
import de.velnerex.crm.util.Utilities;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * The fragment is its own listener for observer events, subview clicks, scroll, layout, date and
 * time pickers, touches and confirm dialogs, so every callback reads and writes the same fields
 * below.
 */
public class DetailViewLevelFragment extends AbstractEntryLevelFragment<AttributeContainerParcelable>
        implements Observer, ItemClickSupport.OnItemClickListener, ViewTreeObserver.OnScrollChangedListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, View.OnTouchListener,
            ConfirmMessageDialogFragment.ConfirmMessageDialogFragmentListener {

    /**
     * Also kept in the retained cache under fragmentTag_entityName; getDisplayName and
     * getLevelIcon reload this field from there, because onDestroy sets it to null.
     */
    public WorkSpaceTableModelParcelable mWorkSpaceTableModel;
    /**
     * Taken from the cache entry of the calling list fragment; its mCurrentEntry is the entry the
     * mask shows and that every save, load and draft-lock command works on.
     */
    private WorkSpaceParcelable mDetailViewWorkSpace;
    /**
     * The value returned by MaskBuilder.generateMask for the mask variant built last; every
     * MaskDataInitCommand created here receives it.
     */
    public String mMask;
    /**
     * Tag of the child context fragment in sliding_context_view, drawn from the shared tag counter
     * on first creation and restored from saved state under depFragmentTag.
     */
    public String mDependentFragmentTag;
    /**
     * View tag of the date or time field whose picker is open; onDateSet and onTimeSet find the
     * field with it, and it survives recreation under the key viewId.
     */
    protected String mDateTimeFieldTag;
    /**
     * Written to saved state under lookupFieldName.
     */
    protected String mLookupFieldName;
    /**
     * Relation metadata with dependent counts that feed the subview adapter; saved as
     * dependentWspCount and handed back to the adapter on restore.
     */
    public ArrayList<RelationMetaDataParcelable> mDepCountsParcelable;

    /**
     * Strip of related entities backed by SubViewImageAdapter; a click on one of its items opens
     * the matching dependent list in onItemClicked.
     */
    private HorizontalGridView mSubview;
    private NestedScrollView mScrollView;
    public ActionMode mLookupActionMode;
    /**
     * While true, onTouch consumes every touch on the scroll view, so the mask stays still while
     * the lookup suggestion panel is open.
     */
    private boolean mIsBlockedScrollView;
    protected LookupResultContainerParcelable mLookupResult;
    /**
     * Records which mask variant is built, quick entry or full; createMask compares it with the
     * current entry to decide whether a rebuild is needed.
     */
    public boolean mIsQuickEntryMaskActivated;
    protected String mFocusFieldName;

    private RelativeLayout mFabContainer;

    /**
     * Field waiting for a location permission result; onRequestPermissionsResult uses it once and
     * then clears it.
     */
    private FieldMarkLocationView mMarkLocationField;
    /**
     * Entity-specific mask logic controller, created anew on each resume and registered with
     * MaskLogicObserver only while the fragment is resumed.
     */
    private MaskEventLogicProtocol mMaskEventLogicProtocol;

    /**
     * Set to false in beforeClose so that handleUpdate ignores workspace updates arriving while
     * the level is closing; onDialogPositiveClick also passes it to SaveEntriesBuilderCommand.
     */
    private boolean mUpdateMask=true;
    public boolean mCloseWithoutVerify;
    /**
     * Keyboard state seen in the last global layout pass, so onGlobalLayout reacts only to open
     * and close transitions.
     */
    private boolean mIsKeyPadShown;
    /**
     * Decides whether the next keyboard-open transition scrolls the mask by fab_size; every closed
     * layout pass sets it to true.
     */
    private boolean mNeedVisibleScroll;
    /**
     * Reused by focusOn on each call instead of allocating a new rectangle.
     */
    private final Rect mTmpRect = new Rect();
    private View mDependentContentView;

    /**
     * Besides the table model, stores entity name and fragment tag as plain strings; these two
     * form the cache key fragmentTag_entityName that every later lookup of the table model
     * rebuilds from the arguments.
     */
    public static DetailViewLevelFragment newInstance(WorkSpaceTableModelParcelable workSpaceTableModelParcelable) {

        DetailViewLevelFragment fragment = new DetailViewLevelFragment();
        Bundle args = new Bundle();
        args.putParcelable("wspTableModel", workSpaceTableModelParcelable);
        args.putString("entityName", workSpaceTableModelParcelable.entity);
        args.putString("fragmentTag", workSpaceTableModelParcelable.fragmentTag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs one of two paths. On first creation it registers as observer, caches the table model
     * and attaches the child context fragment. On recreation it reads the model back from the
     * cache and restores field state from the bundle. Both paths then resolve the workspace and
     * set up the hiding scroll listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //inflate the layout for this fragment
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // initialize components
        mScrollView = fragmentView.findViewById(R.id.mask_view_container);
        mDependentContentView = fragmentView.findViewById(R.id.dependent_content_view);
        mFabContainer = fragmentView.findViewById(R.id.fab_container);

        // The swipe layout may be missing from the layout, so it is only styled when found;
        // onScrollChanged and loadDetailEntry also use this field.
        mSwipeRefreshLayout = fragmentView.findViewById(R.id.detail_content_swipe_view);
        if (mSwipeRefreshLayout!=null) {
            mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(),R.color.colorPrimary));
        }

        // A null bundle means first creation. On recreation the child fragment manager restores
        // the context fragment under its saved tag, so no new transaction is made here.
        if (savedInstanceState == null) {

            //register as observer
            DefaultObservable.getInstance().addObserver(this);

            //read table model parcelable
            final String entityName = getArguments().getString("entityName");
            final String fragmentTag = getArguments().getString("fragmentTag");
            mWorkSpaceTableModel = getArguments().getParcelable("wspTableModel");

            //cache table model and drop it from the arguments
            new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment).getCache().put(fragmentTag+"_"+entityName, mWorkSpaceTableModel);
            // After this the cache is the only source of the table model, and the parcelable is no
            // longer kept in the fragment's saved arguments.
            getArguments().remove("wspTableModel");

            // register context fragment
            Bundle args = new Bundle();
            // The context fragment gets the list position and dependent context it needs, and its
            // class is looked up by name in contextFragmentName, so that class must be
            // instantiable through Fragment.instantiate.
            args.putInt("selectedListIndex", mWorkSpaceTableModel.selectedIndex);
            args.putParcelable("dependentContext", mWorkSpaceTableModel.context);
            Fragment newFragment = Fragment.instantiate(getActivity(), mWorkSpaceTableModel.context.contextFragmentName, args);
            // Post-increment: with a counter of 7 this fragment gets tag "7" and the shared
            // counter moves to 8, so the next level or child fragment gets a distinct tag.
            mDependentFragmentTag = String.valueOf(getRetainedVO().mCursorMainFragment.mFragmentTagIndex++);

            // attach context
            getChildFragmentManager().beginTransaction().replace(R.id.sliding_context_view, newFragment, mDependentFragmentTag).commit();
        } else {
            final String entityName = getArguments().getString("entityName");
            final String fragmentTag = getArguments().getString("fragmentTag");
            // The retained cache must still hold this key; the lines below use the result without
            // a null check.
            mWorkSpaceTableModel = (WorkSpaceTableModelParcelable) new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment).getCache().get(fragmentTag+"_"+entityName);
            mDateTimeFieldTag = savedInstanceState.getString("viewId");
            mDependentFragmentTag = savedInstanceState.getString("depFragmentTag");
            mIsBlockedScrollView = savedInstanceState.getBoolean("blockScrolling");
            // Defaults to false when the key is absent, which makes createMask build the full mask
            // unless the entry is a quick entry.
            mIsQuickEntryMaskActivated = savedInstanceState.getBoolean("isQuickMask",false);
        }

        // resolve current workspace
        mDetailViewWorkSpace = (WorkSpaceParcelable) new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment).getCache().get(mWorkSpaceTableModel.context.contextCallerFragmentTag+"_workSpace");
        // The workspace is the one cached by the caller under its tag plus _workSpace and must
        // exist. Its current entry is then replaced by the resolver's entry, so the mask shows the
        // entry chosen in the caller.
        mDetailViewWorkSpace.mCurrentEntry = mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry;

        //compute hiding view list
        HidingViewScrollListener.HidingListenerVO hidingListenerVO = new HidingViewScrollListener.HidingListenerVO();
        // Scrolling the mask hides the dependent content and the FAB container, and collapses the
        // height of the dependent content from WRAP_CONTENT to 0.
        hidingListenerVO.scrollingView = mScrollView;
        hidingListenerVO.hidingDownViews.add(mDependentContentView);
        hidingListenerVO.hidingDownViews.add(fragmentView.findViewById(R.id.fab_container));
        HidingViewScrollListener.DependingSizeView sizeView = new HidingViewScrollListener.DependingSizeView();
        sizeView.dependingView = mDependentContentView;
        sizeView.oldValue = ViewGroup.LayoutParams.WRAP_CONTENT;
        sizeView.newValue = 0; // collapse
        hidingListenerVO.dependentSizingView = sizeView;

        // The folding distance is the grid_height dimension plus 48 dp in pixels; for example 120
        // px plus 144 px gives 264, truncated to int when passed on.
        float bottomFolding = getResources().getDimensionPixelSize(R.dimen.grid_height) + Utilities.dp2px(getActivity(), 48);
        mHidingScrollListener = new HidingViewScrollListener(hidingListenerVO, (int)bottomFolding, Utilities.dp2px(getActivity(), 12));

        return fragmentView;
    }

    /**
     * Builds the mask, attaches the subview adapter and then either loads the entry for the first
     * time or restores the mask, counts and lookup state after recreation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        final View frgView = getView();
        if (frgView==null) {
            return;
        }

        // markDirty true forces a full rebuild whatever variant was recorded, because the view
        // hierarchy is new.
        createMask(frgView, true);

        mSubview = frgView.findViewById(R.id.subview_container);
        // The strip starts with every relation defined for the table model's entity; counts arrive
        // later via LoadDependentWorkSpaceCountCommand or from saved state.
        mSubview.setAdapter(new SubViewImageAdapter(this, RelationMetaDataLogicController.resolveRelationMetaData(mWorkSpaceTableModel.entity)));
        if (savedInstanceState == null) {
            // The current entry is passed as the new entry, so draft locking in loadDetailEntry
            // releases and re-takes the lock on that same entry.
            loadDetailEntry(false, false, mDetailViewWorkSpace.mCurrentEntry);
        } else {
            FieldUtils fields = new FieldUtils(mWorkSpaceTableModel);
            // On recreation the field values are reloaded by field name instead of loading the
            // entry again.
            executeCommand(new MaskReloadCommand(fields.getAllFieldNames(), this));
            initFabActions(frgView);

            // verify dependent context counts
            mDepCountsParcelable = savedInstanceState.getParcelableArrayList("dependentWspCount");
            // Counts are saved only after they have been computed; when absent, the adapter keeps
            // the plain metadata list.
            if ( mDepCountsParcelable != null ) {
                ((SubViewImageAdapter) mSubview.getAdapter()).setItems(mDepCountsParcelable);
            }

            // After recreation mLookupActionMode is null, but mIsBlockedScrollView was restored as
            // true; closing the panel clears the block and shows the hidden FAB and dependent
            // views again.
            if (savedInstanceState.getBoolean("actionModeEnabled", false)) {
                closeLookupSuggestionList();
            }
        }
    }

    /**
     * Rebuilds the mask only when the entry's kind and the recorded variant differ, or when
     * markDirty is true. A quick entry with the flag false builds the quick mask, a normal entry
     * with the flag true builds the full mask, and a matching variant without markDirty leaves the
     * mask alone.
     */
    public void createMask(View fragmentView, boolean markDirty) {
        // A missing view or a mask_layout that is not a ConstraintLayout returns without changes,
        // so mMask keeps its previous value.
        if(fragmentView==null) {
            return;
        }

        final View maskView = fragmentView.findViewById(R.id.mask_layout);

        if(!(maskView instanceof ConstraintLayout)) {
            return;
        }

        final ConstraintLayout entryLayout = (ConstraintLayout)maskView;

        if (AttributeContainerLogicController.isQuickEntry(mDetailViewWorkSpace.mCurrentEntry)) {
            if(!mIsQuickEntryMaskActivated ||markDirty) {
                mIsQuickEntryMaskActivated = true;
                // The layout is emptied and detached from the fragment view before MaskBuilder
                // receives it with the quick flag set to true.
                entryLayout.removeAllViews();
                ((ViewGroup)fragmentView).removeView(entryLayout);
                mMask = MaskBuilder.generateMask(entryLayout, getActivity(),mWorkSpaceTableModel, true);
            }
        } else {
            // Mirror of the quick branch: the full mask is built when the recorded variant was
            // quick or a rebuild is forced.
            if(mIsQuickEntryMaskActivated||markDirty) {
                mIsQuickEntryMaskActivated = false;
                entryLayout.removeAllViews();
                ((ViewGroup)fragmentView).removeView(entryLayout);
                mMask = MaskBuilder.generateMask(entryLayout, getActivity(),mWorkSpaceTableModel, false);
            }
        }
    }

    /**
     * Undoes every registration made in onResumeFragment, so a paused level receives no clicks,
     * mask logic events, observer updates, scroll callbacks or layout callbacks.
     */
    @Override
    protected void onPauseFragment() {
        super.onPauseFragment();

        if (mSubview!=null) {
            ItemClickSupport.addTo(mSubview).setOnItemClickListener(null);
        }

        // Removes the controller registered on resume; the next resume creates and registers a new
        // one.
        MaskLogicObserver.getInstance().deleteObserver(mMaskEventLogicProtocol);
        DefaultObservable.getInstance().deleteObserver(this);

        if (mScrollView!=null) {
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
            mScrollView.setOnTouchListener(null);
        }

        if (getView()!=null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    protected void onResumeFragment() {
        super.onResumeFragment();

        if (mSubview!=null) {
            ItemClickSupport.addTo(mSubview).setOnItemClickListener(this);
        }

        if("Activity".equals(getEntityName())) {
            mMaskEventLogicProtocol = new ActivityMaskLogicController(this);
        } else if("Customer".equals(getEntityName())) {
            mMaskEventLogicProtocol = new CustomerMaskLogicController(this);
        } else if("ContactPerson".equals((getEntityName()))) {
            mMaskEventLogicProtocol = new ContactPersonMaskLogicController(this);
        } else {
            mMaskEventLogicProtocol = new DefaultMaskLogicController(this);
        }

        MaskLogicObserver.getInstance().addObserver(mMaskEventLogicProtocol);

        // proactive renew observe list
        DefaultObservable.getInstance().deleteObserver(this);
        // Deleting first leaves this fragment registered only once, even though onCreateView
        // already registered it on first creation before the first resume.
        DefaultObservable.getInstance().addObserver(this);

        if (mScrollView!=null) {
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
            mScrollView.setOnTouchListener(this);
        }

        if (getView()!=null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Keys written here are read back in onCreateView and onActivityCreated; for the action mode
     * only a flag is stored, because the ActionMode object itself is not kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("dependentWspCount", mDepCountsParcelable);
        outState.putString("viewId", mDateTimeFieldTag);
        outState.putString("lookupFieldName", mLookupFieldName);
        outState.putBoolean("blockScrolling", mIsBlockedScrollView);
        outState.putBoolean("actionModeEnabled", mLookupActionMode!=null);
        outState.putBoolean("isQuickMask",mIsQuickEntryMaskActivated);
        outState.putString("depFragmentTag", mDependentFragmentTag);
    }

    @Override
    public void onDestroyView() {
         // deregister pre-condition listener
        DefaultObservable.getInstance().deleteObserver(this);
        // The workspace and the resolver are deregistered too, so neither keeps receiving
        // DefaultObservable events after the view is gone.
        DefaultObservable.getInstance().deleteObserver(mDetailViewWorkSpace);
        DefaultObservable.getInstance().deleteObserver(mWorkSpaceTableModel.mContextWorkSpaceResolver);

        //deregister layout listener
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // clear adapter/listener
        if (mScrollView !=null) {
            // Cleanup runs before super.onDestroyView, while getView() above still returns the
            // view.
            mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
            mScrollView.setOnTouchListener(null);
            mScrollView = null;
        }

        if (mSubview != null) {
            // The click support is taken off the strip and its listeners cleared, so the strip no
            // longer calls back into this fragment.
            ItemClickSupport itemClickSupport = ItemClickSupport.removeFrom(mSubview);

            if (itemClickSupport!=null) {
                itemClickSupport.setOnItemClickListener(null);
                itemClickSupport.setOnItemLongClickListener(null);
            }

            // Lets the adapter release its own resources before the reference is dropped.
            if (mSubview.getAdapter() instanceof SubViewImageAdapter) {
                ((SubViewImageAdapter)mSubview.getAdapter()).dispose();
            }

            mSubview = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // An open lookup action mode is finished here, since its callback holds this fragment.
        if(mLookupActionMode!=null) {
            mLookupActionMode.finish();
            mLookupActionMode = null;
        }
        mWorkSpaceTableModel = null;
        mDetailViewWorkSpace = null;
        // The lookup result container is disposed before the reference is dropped.
        if(mLookupResult !=null) {
            mLookupResult.dispose();
            mLookupResult = null;
        }
        mDependentContentView = null;
    }

    /**
     * Builds one ordered command list to switch the mask to entry. The draft lock of the previous
     * entry is released, an optional refresh save and tab reload are added, then the entry is
     * either initialised as new or loaded from storage, and finally the new entry is locked if it
     * is a draft. For example, moving from draft D1 to D2 in the drafts workspace unlocks D1 and
     * locks D2.
     */
    public void loadDetailEntry(final boolean isRefresh, final boolean useAutomateCommand, final AttributeContainerParcelable entry) {
        final ArrayList<AbstractCommand> list = new ArrayList<>();

        // release the draft lock of the previous entry
        if(mDetailViewWorkSpace.mCurrentEntry instanceof DraftParcelable&&"Drafts_WorkSpace".equals(mDetailViewWorkSpace.metaData.id)) {
            // This test has to run before mCurrentEntry is replaced below, so it sees the entry
            // being left.
            list.add(new UpdateDraftLockedStateCommand(mDetailViewWorkSpace.mCurrentEntry.pk, false));
        }

        // update display and current entry
        mWorkSpaceTableModel.displayName = entry.getDisplay();
        mDetailViewWorkSpace.mCurrentEntry = entry;
        final RetainedVO levelVO = getRetainedVO();

        if (isRefresh) {
            // A refresh stops the spinner and saves pending changes first under REFRESH_ACTION,
            // the same string onDialogNegativeClick checks to re-init the mask.
            mSwipeRefreshLayout.setRefreshing(false);
            list.add(new SaveBuilderCommand(this, mDetailViewWorkSpace, true, true, "REFRESH_ACTION"));
        }
        if(useAutomateCommand) {
            // The index of this level's container in the pager adapter's fragment list picks which
            // tab is reloaded; it is -1 when the container is not in that list.
            list.add(new ReloadLevelContainerTabsCommand(levelVO.mCursorMainFragment.mLevelContainerPagerAdapter.mFragments.indexOf(levelVO.mLevelContainerFragment)));
        }
        // A new entry has nothing stored to load, so the mask is filled straight from the entry,
        // the subview strip is set to its offline state and the FABs are set up again.
        if(AttributeContainerLogicController.isNewEntry(entry)) {
            list.add(new MaskDataInitCommand(this, mDetailViewWorkSpace.mCurrentEntry, FieldChangeReason.INITIAL_CHANGE, mMask, null));
            resetSubview();
            initFabActions(getView());
        } else {
            // load the stored entry
            list.add(new LoadEntryCommand(mDetailViewWorkSpace, mWorkSpaceTableModel, getTag()));
        }
        if(mDetailViewWorkSpace.mCurrentEntry instanceof DraftParcelable&&"Drafts_WorkSpace".equals(mDetailViewWorkSpace.metaData.id)) {
            // Locks the entry now shown; it runs after the switch, so it tests the new entry.
            list.add(new UpdateDraftLockedStateCommand(mDetailViewWorkSpace.mCurrentEntry.pk, true));
        }
        if (list.size() > 0) {
            executeCommand(list);
        }
    }

    /**
     * Null events are dropped before super.update. Otherwise the event is matched by its class's
     * simple name against the names of the DetailViewEventStrategy constants, and an event without
     * a matching constant is ignored.
     */
    @Override
    public void update(Observable o, Object arg) {

        if (arg==null) {
            return;
        }
        super.update(o, arg);

        DetailViewEventStrategy eventRecoginzer = null;
        for(DetailViewEventStrategy recoginzer : DetailViewEventStrategy.values()) {
            if(recoginzer.name().equals(arg.getClass().getSimpleName())) {
                eventRecoginzer = recoginzer;
                break;
            }
        }
        if(eventRecoginzer !=null) {
            new DetailViewEventLogicController(eventRecoginzer).handleEvent(this, arg);
        }
    }

    /**
     * Same as the three-argument form with isDraft false.
     */
    void handleUpdate(RetainedVO levelVO, WorkSpaceParcelable wsp) {
        handleUpdate(levelVO, wsp, false);
    }

    /**
     * Merges an updated workspace into the shown one and, when the context list is a
     * DependentWorkSpaceListLevelFragment and this is not a draft update, moves the list selection
     * and mask to wsp.mCurrentEntry. A missing current entry in the drafts workspace switches the
     * parent to its second-to-last tab instead.
     */
    void handleUpdate(RetainedVO levelVO, WorkSpaceParcelable wsp, boolean isDraft) {
        // False once beforeClose has started, so late updates cannot rewrite the mask of a closing
        // level.
        if(!mUpdateMask) {
            return;
        }

        //merge entry with local changes
        WorkSpaceLogicController.updateWspMetadata(mDetailViewWorkSpace, wsp);
        // The element list is replaced outright by the incoming one, not merged.
        mDetailViewWorkSpace.elements = wsp.elements;
        if (mDetailViewWorkSpace.elements != null) {

            Fragment dependentContextFragment = getChildFragmentManager().findFragmentByTag(mDependentFragmentTag);

            if (dependentContextFragment  instanceof  DependentWorkSpaceListLevelFragment && !isDraft) {
                // Counts up to the element whose pk matches the current entry; with elements A, B,
                // C and current B the list selects position 1. With no match the selected position
                // stays as it was.
                int selectionIndex = 0;
                for (AttributeContainerParcelable e : wsp.elements) {

                    if (wsp.mCurrentEntry!=null&&e.pk.equals(wsp.mCurrentEntry.pk)) {
                        ((DependentWorkSpaceListLevelFragment) dependentContextFragment).mSelectedPos = selectionIndex;
                        break;
                    }
                    selectionIndex++;
                }
                ((DependentWorkSpaceListLevelFragment) dependentContextFragment).updateListContent(wsp.elements, false);

                ArrayList<AbstractCommand> commands = new ArrayList<>();
                // Current entry, resolver entry and display name are all switched together so that
                // tabs, mask and caller agree on the entry.
                if (wsp.mCurrentEntry!=null) {
                    mDetailViewWorkSpace.mCurrentEntry = wsp.mCurrentEntry;
                    mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry = wsp.mCurrentEntry;
                    commands.add(new MaskDataInitCommand(this, mDetailViewWorkSpace.mCurrentEntry, FieldChangeReason.INITIAL_CHANGE, mMask, null));
                    mWorkSpaceTableModel.displayName = mDetailViewWorkSpace.mCurrentEntry.getDisplay(); // update display
                    commands.add(new ReloadLevelContainerTabsCommand(levelVO.mCursorMainFragment.mLevelContainerPagerAdapter.mFragments.indexOf(levelVO.mLevelContainerFragment)));
                    // markDirty false rebuilds only when the new entry needs the other mask
                    // variant.
                    createMask(getView(), false);

                    // Unsaved entries get no dependent data, so the strip is set offline; stored
                    // entries get offline data and dependent counts loaded.
                    if (AttributeContainerLogicController.isNewEntry(mDetailViewWorkSpace.mCurrentEntry)) {
                        resetSubview();
                    } else {
                        commands.add(new LoadDependentOfflineDataCommand(mDetailViewWorkSpace.mCurrentEntry, getTag()));

                        final ArrayList<RelationConfigParcelable> relations = new ArrayList<>();
                        for (RelationMetaDataParcelable meta : ((SubViewImageAdapter)mSubview.getAdapter()).getItems()) {
                            RelationConfigParcelable relationConfigParcelable = new RelationConfigParcelable();
                            // Asks for one row per relation, which is enough to fill the strip's
                            // counts.
                            relationConfigParcelable.topCount = 1;
                            relationConfigParcelable.relationName = meta.name;
                            // The config is built for the entity on the other side of the
                            // relation: the slave when the current entity is the master, otherwise
                            // the master.
                            relationConfigParcelable.config = AttributeMetaDataLogicController.createConfigForEntity(meta.master.equals(mDetailViewWorkSpace.mCurrentEntry.entity) ? meta.slave : meta.master, false);
                            relations.add(relationConfigParcelable);
                        }

                        DependentDataQueryParcelable data = new DependentDataQueryParcelable();
                        data.relations = relations;

                        commands.add(new LoadDependentWorkSpaceCountCommand(mDetailViewWorkSpace.mCurrentEntry, data, getTag()));
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                } else if("Drafts_WorkSpace".equals(mDetailViewWorkSpace.metaData.id)) {
                    LevelContainerFragment parentFragment = (LevelContainerFragment)getParentFragment();
                    // The tab index is the fragment count minus 2; with 5 level fragments tab 3 is
                    // selected.
                    parentFragment.onTabSelected(parentFragment.mTabLayout.getTabAt(parentFragment.mLevelPagerAdapter.mFragments.size() - 2));
                }
                if (commands.size()>0) {
                    executeCommand(commands);
                }
            }
        }
        // Runs after every accepted update, including when the incoming elements are null.
        initFabActions(getView());
    }

    /**
     * Slides the mask up so the lookup field sits near the top and puts a LookupFragment into
     * edit_mode_container. The field's rectangle is mapped into slidingpane coordinates, and the
     * mask moves by minus its top plus 12 dp; a field 400 px down with 36 px for 12 dp gives -364.
     */
    private void focusOn(FieldSplittedLookupView fieldSplittedLookupView, LookupResultContainerParcelable newItems, boolean panelOpen) {

        final FragmentTransaction transaction;
        final ViewGroup entryView = (ViewGroup)getView().findViewById(R.id.slidingpane);
        fieldSplittedLookupView.getDrawingRect(mTmpRect);
        entryView.offsetDescendantRectToMyCoords(fieldSplittedLookupView, mTmpRect);
        // With panelOpen false the move happens at once, because the duration is 0.
        getView().findViewById(R.id.mask_layout).animate().translationY(-mTmpRect.top + Utilities.dp2px(getContext(), 12)).setDuration(panelOpen?getResources().getInteger(android.R.integer.config_mediumAnimTime):0).setInterpolator(new DecelerateInterpolator(2f)).start();
        transaction = getChildFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.enter,R.anim.exit);
        // The fragment_lookup tag is how focusOff and openLookupSuggestionList find this fragment
        // again.
        transaction.replace(R.id.edit_mode_container, LookupFragment.newInstance(newItems, fieldSplittedLookupView.getAttributeProperties().id), "fragment_lookup").commit();
    }

    /**
     * Reverses focusOn: removes the lookup fragment if one is attached and animates the mask back
     * to a translation of 0; it can be called with nothing open.
     */
    private void focusOff() {
        Fragment lookupFragment = getChildFragmentManager().findFragmentByTag("fragment_lookup");
        if (lookupFragment!=null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.exit, R.anim.exit);
            ft.remove(lookupFragment).commit();
        }
        if(getView()!=null) {
            getView().findViewById(R.id.mask_layout).animate().translationY(0).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }
    }

    /**
     * A non-null mLookupActionMode marks the panel as open. The first call opens the panel, blocks
     * mask scrolling, starts the action mode and hides the dependent content and FAB views; later
     * calls only replace the results in the existing LookupFragment's list.
     */
    void openLookupSuggestionList(FieldSplittedLookupView fieldSplittedLookupView, LookupResultContainerParcelable newItems) {
        if (mLookupActionMode == null) {
            focusOn(fieldSplittedLookupView,newItems,true);
            mIsBlockedScrollView = true;
            mLookupActionMode = ((CursorMainActivity)getActivity()).startSupportActionMode(new LookupActionModeCallback(this, fieldSplittedLookupView));
            FabHandler.onHide(getView().findViewById(R.id.dependent_content_view));
            FabHandler.onHide(getView().findViewById(R.id.fab_container));
        } else {
            Fragment lookupFragment = getChildFragmentManager().findFragmentByTag("fragment_lookup");
            // Only refreshed when the tagged fragment really is a LookupFragment; otherwise the
            // new items are dropped.
            if (lookupFragment instanceof LookupFragment) {
                ListView resultView = getView().findViewById(R.id.list_layout_view);
                ((LookupFragment) lookupFragment).updateListResults(resultView, newItems);
            }
        }
    }

    /**
     * Undoes openLookupSuggestionList in reverse and needs a non-null view; with no panel open,
     * focusOff and the action mode check skip their parts.
     */
    public void closeLookupSuggestionList() {
        focusOff();
        mIsBlockedScrollView = false;
        FabHandler.onShow(getView().findViewById(R.id.fab_container));
        FabHandler.onShow(getView().findViewById(R.id.dependent_content_view));
        if (mLookupActionMode!=null) {
            mLookupActionMode.finish();
            mLookupActionMode = null;
        }
    }

    /**
     * Returning true consumes the touch, so the scroll view does not scroll while the lookup panel
     * is open.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return mIsBlockedScrollView;
    }

    /**
     * Going offline sets the strip to its offline state. Coming online resets the sub FAB offsets,
     * and an unsaved entry still gets an offline strip plus fresh FAB actions.
     */
    @Override
    protected void setOfflineEnabled(boolean isOffline) {
        super.setOfflineEnabled(isOffline);
        if (isOffline) {
            resetSubview();
        } else {
            initSubFabsOffset();
            if(AttributeContainerLogicController.isNewEntry(mDetailViewWorkSpace.mCurrentEntry)) {
                resetSubview();
                initFabActions(getView());
            }
        }
    }

    /**
     * Only ever switches the adapter into offline mode; nothing here switches it back.
     */
    private void resetSubview() {
        if (mSubview !=null) {
            if (mSubview.getAdapter() instanceof  SubViewImageAdapter) {
                ((SubViewImageAdapter)mSubview.getAdapter()).setOfflineStateEnabled(true);
            }
        }
    }

    /**
     * Reloads the same entry with isRefresh true, which saves it under REFRESH_ACTION before
     * loading.
     */
    @Override
    public void onRefreshRunning() {
        loadDetailEntry(true, false, mDetailViewWorkSpace.mCurrentEntry);
    }

    /**
     * Reads the table model back from the cache rather than trusting the field, which onDestroy
     * nulls, and stores it in the field again.
     */
    @Override
    public String getDisplayName(Context context) {
        final String entityName = getArguments().getString("entityName");
        final String fragmentTag = getArguments().getString("fragmentTag");
        mWorkSpaceTableModel = (WorkSpaceTableModelParcelable) new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment).getCache().get(fragmentTag+"_"+entityName);
        return mWorkSpaceTableModel.displayName;
    }

    /**
     * Same cache lookup as getDisplayName; the icon is resolved from the drawableId name.
     */
    @Override
    public Drawable getLevelIcon(Context context) {
        final String entityName = getArguments().getString("entityName");
        final String fragmentTag = getArguments().getString("fragmentTag");
        mWorkSpaceTableModel = (WorkSpaceTableModelParcelable) new SaveStateParcelableCacheAccessor<>(getRetainedVO().mRetainedFragment).getCache().get(fragmentTag+"_"+entityName);
        return Utilities.resolveDrawable(context, mWorkSpaceTableModel.drawableId);
    }

    /**
     * Adds the favorite mark when the current entry is a favorite and returns null otherwise.
     */
    @Override
    public Drawable getExtendedLevelIcon(Context context) {

        if (mDetailViewWorkSpace.mCurrentEntry.favorite) {
            return Utilities.resolveDrawable(context, "favorite_mark");
        }
        return null;
    }

    @Override
    public LevelType getLevelType() {
        return LevelType.ENTITY_COCKPIT;
    }

    /**
     * Opens a list level for the related entity at selectedIndex. It stores the strip's relation
     * items under this fragment's tag plus the DependentSubDataListLevelFragment class name, then
     * queues a save of the current entry under SELECT_DEPVIEW before the command that opens the
     * new level.
     */
    @Override
    public void onItemClicked(RecyclerView rv, int selectedIndex, View v) {
        final Fragment parentFragment = getParentFragment();

        // Does nothing unless the fragment sits in a LevelContainerFragment and a current entry
        // exists.
        if(!(parentFragment instanceof LevelContainerFragment)|| mDetailViewWorkSpace ==null|| mDetailViewWorkSpace.mCurrentEntry ==null) {
            return;
        }
        final RetainedVO levelVO = getRetainedVO();
        final SubViewImageAdapter adapter = (SubViewImageAdapter) mSubview.getAdapter();
        RelationMetaDataParcelable subViewRelation = adapter.getItems().get(selectedIndex);

        final WorkSpaceTableModelParcelable tableModel = new WorkSpaceTableModelParcelable();
        final DependentContextListParcelable dependentContext  = new DependentContextListParcelable();
        dependentContext.contextFragmentName = DependentSubDataListLevelFragment.class.getCanonicalName();
        dependentContext.contextCallerFragmentTag = mWorkSpaceTableModel.fragmentTag;
        AbstractLevelFragment.persistLocalContent(this, mWorkSpaceTableModel.fragmentTag+"_"+DependentSubDataListLevelFragment.class.getCanonicalName(), adapter.getItems());
        tableModel.context = dependentContext;
        tableModel.drawableId = subViewRelation.getEntityName();
        tableModel.displayName = subViewRelation.getDisplay();
        tableModel.selectedIndex = selectedIndex;
        // Takes the next value of the shared tag counter for the new level, as in onCreateView.
        tableModel.fragmentTag = String.valueOf(levelVO.mCursorMainFragment.mFragmentTagIndex++);
        tableModel.entity = subViewRelation.getEntityName();

        SubViewWorkSpaceResolverParcelable resolver = new SubViewWorkSpaceResolverParcelable();
        // The master workspace id is an empty string when no workspace metadata is available.
        resolver.mMasterWorkSpaceId = mDetailViewWorkSpace !=null&& mDetailViewWorkSpace.metaData !=null? mDetailViewWorkSpace.metaData.id : "";
        resolver.mCurrentEntry = mDetailViewWorkSpace.mCurrentEntry;
        resolver.mRelation = subViewRelation;
        tableModel.mContextWorkSpaceResolver = resolver;

        ArrayList<AbstractCommand> list = new ArrayList<>();
        // The save is queued first so the entry is stored before the new level opens;
        // SELECT_DEPVIEW is the string onDialogNegativeClick checks to reload the entry.
        list.add(new SaveBuilderCommand(this, mDetailViewWorkSpace, true, false, "SELECT_DEPVIEW"));
        list.add(new OpenEntityLevelCommand(WorkSpaceListLevelFragment.newInstance(tableModel), levelVO.mLevelContainerFragment));
        executeCommand(list);
    }

    /**
     * Comes from the workspace metadata, so it needs mDetailViewWorkSpace to be set;
     * onResumeFragment depends on this to pick the mask logic controller.
     */
    @Override
    public String getEntityName() {
        return mDetailViewWorkSpace.metaData.entity;
    }

    @Override
    public boolean isClosable() {
        return true;
    }

    @Override
    public WorkSpaceParcelable getWorkSpace() {
        return mDetailViewWorkSpace;
    }

    /**
     * A detail level always reports exactly its current entry as the selection.
     */
    @Override
    public List<AttributeContainerParcelable> getSelectedEntries() {
        ArrayList<AttributeContainerParcelable> entries = new ArrayList<>();
        entries.add(mDetailViewWorkSpace.mCurrentEntry);
        return entries;
    }

    @Override
    public boolean isListLevel() {
        return false;
    }

    /**
     * Pull-to-refresh is enabled only when the mask is scrolled to the very top; anywhere else the
     * gesture just scrolls.
     */
    @Override
    public void onScrollChanged() {
        if (mScrollView!=null) {

            if (mSwipeRefreshLayout!=null) {
                mSwipeRefreshLayout.setEnabled(mScrollView.getScrollY() == 0);
            }
        }
    }

    /**
     * Works out whether the soft keyboard is open from the visible window frame and hides the
     * dependent content and FAB views while it is.
     */
    @Override
    public void onGlobalLayout() {
        if(getView()==null) {
            return;
        }
        Rect r = new Rect();
        View rootView = getView().getRootView();
        getView().getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - r.bottom;

        // Open when more than 15 percent of the root height is covered; with a root 2000 px high,
        // a visible bottom of 1200 gives 800 > 300 and counts as open, while a 100 px navigation
        // bar does not.
        if (keypadHeight > screenHeight * 0.15) {
            // keyboard is opened
            if(!mIsKeyPadShown) {
                // Only on the closed-to-open transition. After any closed pass the flag is true,
                // so the mask scrolls by fab_size and the flag flips to false; an open seen before
                // any closed pass skips the scroll.
                if(mNeedVisibleScroll) {
                    mScrollView.scrollBy(0,(int)getResources().getDimension(R.dimen.fab_size));
                }
                mNeedVisibleScroll = !mNeedVisibleScroll;
            }
            mDependentContentView.setVisibility(View.GONE);
            if(mFabContainer !=null) {
                mFabContainer.setVisibility(View.GONE);
            }
            mIsKeyPadShown = true;
        }
        else {
            // keyboard is closed
            if(mIsKeyPadShown) {
                // Posted so the lookup panel closes after this layout callback returns, not while
                // the hierarchy is being laid out.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        closeLookupSuggestionList();
                    }
                });
            }
            mDependentContentView.setVisibility(View.VISIBLE);
            if(mFabContainer !=null) {
                mFabContainer.setVisibility(View.VISIBLE);
            }
            mIsKeyPadShown = false;
            // Prepares the scroll for the next keyboard-open transition.
            mNeedVisibleScroll = true;
        }
    }

    /**
     * Combines the picked hour and minute with the day of the field's current value, or with today
     * when the field is empty. Picking 14:30 on a field holding day D at 09:00 gives D at 14:30.
     * Seconds and milliseconds are not reset, so they come from the current clock.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);

        // resolve base view
        View dateView = getView().findViewWithTag(mDateTimeFieldTag);
        // The field is found by the tag stored when the picker opened; anything that is not an
        // IFieldView is ignored.
        if (dateView instanceof IFieldView) {
            IFieldView fieldView = ((IFieldView)dateView);
            AbstractAttributeValueParcelable abstractVO = fieldView.getValue();
            if(abstractVO instanceof AttributeValueTimeStampParcelable) {
                AttributeValueTimeStampParcelable valueDatetime = (AttributeValueTimeStampParcelable)abstractVO;
                if (valueDatetime.value!=null) {
                    Calendar realValue = Calendar.getInstance();
                    realValue.setTimeInMillis(valueDatetime.value.getTime());
                    c.set(Calendar.YEAR, realValue.get(Calendar.YEAR));
                    c.set(Calendar.MONTH, realValue.get(Calendar.MONTH));
                    c.set(Calendar.DAY_OF_MONTH, realValue.get(Calendar.DAY_OF_MONTH));
                }
            }
            // copy date+time for view temp. value
            AttributeValueTimeStampParcelable valueDatetime = new AttributeValueTimeStampParcelable();
            valueDatetime.value = new Timestamp(c.getTime().getTime());
            fieldView.setValue(valueDatetime, FieldChangeReason.USER_CHANGE);
            // A field rule check runs only when this field's id is in the field's list of rule
            // fields.
            if (fieldView.getFieldsWithRule().contains(fieldView.getAttributeProperties().id)) {
                MaskEventLogicController.fireFieldRuleCheck(mWorkSpaceTableModel, fieldView.getAttributeProperties().id, CheckFieldRuleEvent.ChangeType.LOOKUP);
            }
        }
    }

    /**
     * Mirror of onTimeSet: the picked year, month and day are combined with the hour and minute of
     * the current value, or of now when the field is empty. DatePicker and Calendar both use
     * zero-based months, so month is passed through unchanged.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // resolve base view
        View dateView = getView().findViewWithTag(mDateTimeFieldTag);
        if((dateView instanceof IFieldView)) {
            IFieldView fieldView = ((IFieldView)dateView);
            AbstractAttributeValueParcelable abstractVO = fieldView.getValue();
            if(abstractVO instanceof AttributeValueTimeStampParcelable) {
                AttributeValueTimeStampParcelable valueDatetime = (AttributeValueTimeStampParcelable) abstractVO;
                if (valueDatetime.value != null) {
                    Calendar realValue = Calendar.getInstance();
                    realValue.setTimeInMillis(valueDatetime.value.getTime());
                    c.set(Calendar.HOUR_OF_DAY, realValue.get(Calendar.HOUR_OF_DAY));
                    c.set(Calendar.MINUTE, realValue.get(Calendar.MINUTE));
                }
            }
            // copy date+time into view temp. value
            AttributeValueTimeStampParcelable valueDatetime = new AttributeValueTimeStampParcelable();
            valueDatetime.value = new Timestamp(c.getTime().getTime());
            fieldView.setValue(valueDatetime, FieldChangeReason.USER_CHANGE);
            if (fieldView.getFieldsWithRule().contains(fieldView.getAttributeProperties().id)) {
                MaskEventLogicController.fireFieldRuleCheck(mWorkSpaceTableModel, fieldView.getAttributeProperties().id, CheckFieldRuleEvent.ChangeType.LOOKUP);
            }
        }
    }

    /**
     * Stops mask updates and appends the closing work to mainCommand: save under CLOSE_ACTION,
     * release the draft lock, doublet cleanup, mask disposal and file cache removal. It then hooks
     * removal of the table model cache entry as the next command after the chain's end command.
     */
    @Override
    public boolean beforeClose(final AbstractCommand mainCommand) {
        ArrayList<AbstractCommand> list = new ArrayList<>();

        mUpdateMask = false;
        list.add(new SaveBuilderCommand(this, mDetailViewWorkSpace, true, true, "CLOSE_ACTION"));

        String keyParentDraftId;
        // The draft id is the entry's own pk when it is a draft; otherwise it comes from a stored
        // DraftParcelable whose AC condition matches the entry's pk, or null when there is none.
        if (mDetailViewWorkSpace.mCurrentEntry instanceof DraftParcelable) {
            keyParentDraftId = mDetailViewWorkSpace.mCurrentEntry.pk;
        } else {
            DraftParcelable currentDraft = DatabaseManager.getInstance().readSingleEntry(DraftParcelable.class, new Predicate(new Condition("AC", mDetailViewWorkSpace.mCurrentEntry.pk)));
            keyParentDraftId = currentDraft != null ? currentDraft.pk : null;
        }

        // The lock is only released when a draft id exists and either this is the drafts workspace
        // or the entry counts as a draft; only the drafts workspace also gets ChangeInfoCommand.
        if (!Utilities.isEmpty(keyParentDraftId) && ("Drafts_WorkSpace".equals(mDetailViewWorkSpace.metaData.id) || AttributeContainerLogicController.isDraft(mDetailViewWorkSpace.mCurrentEntry))) {
            list.add(new UpdateDraftLockedStateCommand(keyParentDraftId, false));
            if ("Drafts_WorkSpace".equals(mDetailViewWorkSpace.metaData.id)) {
                list.add(new ChangeInfoCommand(keyParentDraftId, "Drafts_WorkSpace", getTag(), false));
            }
        }
        list.add(new CloseDoubletNotificationCommand());
        list.add(new MaskDisposeCommand(new FieldUtils(mWorkSpaceTableModel).getAllFieldNames(), getRetainedVO().mRetainedFragment));
        // The cache key combines the resolver entry's pk with this fragment's tag.
        list.add(new RemoveFilesFromCacheCommand(getContext(),mWorkSpaceTableModel.mContextWorkSpaceResolver.mCurrentEntry.pk+"_"+getTag()));
        CommandLogicController.getINSTANCE().appendCommandsTo(mainCommand, list);

        final String entityName = getArguments().getString("entityName");
        final String fragmentTag = getArguments().getString("fragmentTag");
        // Hooked after the append, so the table model leaves the cache only after the closing
        // commands; getDisplayName and getLevelIcon read that entry until then.
        mainCommand.getCommandChain().getEndCommand().nextCommand = new RemoveFromCacheCommand(getRetainedVO().mRetainedFragment,fragmentTag+"_"+entityName);
        return false;
    }

    /**
     * For each suspended chain, unless the dialog tag is DOCUMENT_TOO_LARGE or DELETE_ACTION, it
     * takes the mask values into the entry and appends a save of the resolved draft after the
     * chain's current command; it then resumes the chain. In every case a new chain re-initialises
     * the mask afterwards.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        dialog.dismiss();
        //resume suspended commands after appending a save command of the master workspace
        RetainedVO levelVO = getRetainedVO();
        for(CommandChain chain : levelVO.mRetainedFragment.getCommandLogicController().getCommandChains()) {
            if(chain.isSuspended()) {
                if(!"DOCUMENT_TOO_LARGE".equals(dialog.getTag())&&!"DELETE_ACTION".equals(dialog.getTag())) {
                    // Pulls the mask values into the current entry before the draft is resolved
                    // from it.
                    mDetailViewWorkSpace.updateCurrentEntry(this);
                    DraftParcelable updatedDraft = WorkSpaceLogicController.resolveDraft(mDetailViewWorkSpace.mCurrentEntry);
                    ArrayList<DraftParcelable> drafts = new ArrayList<>();
                    drafts.add(updatedDraft);
                    ArrayList<AbstractCommand> newCommands = new ArrayList<>();
                    // Passes mUpdateMask, so a save during closing runs with mask updates off.
                    newCommands.add(new SaveEntriesBuilderCommand(drafts, mDetailViewWorkSpace, true, mUpdateMask, getTag()));
                    levelVO.mRetainedFragment.getCommandLogicController().appendCommandsTo(chain.getCurrentCommand(), newCommands);
                }
                chain.resume();
            }
        }
        CommandLogicController.getINSTANCE().createCommandChain(levelVO.mRetainedFragment, new MaskDataInitCommand(this, mDetailViewWorkSpace.mCurrentEntry, FieldChangeReason.INITIAL_CHANGE, mMask, null));
    }

    /**
     * For ordinary dialog tags, each suspended chain is resumed after reacting to the discarded
     * changes. An unsaved new entry is deleted after the chain's end and its list position is
     * selected. SELECT_DEPVIEW reloads the entry, and REFRESH_ACTION re-initialises the mask. For
     * DOCUMENT_TOO_LARGE and DELETE_ACTION all chains are disposed instead.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
        RetainedVO levelVO = getRetainedVO();

        //resume suspended commands, deleting a new unsaved entry first
        boolean refeshMask = false;
        // Flags collected over all chains, so the reload and re-init chains are created at most
        // once after the loop.
        boolean reloadDepView = false;
        if(!"DOCUMENT_TOO_LARGE".equals(dialog.getTag())&&!"DELETE_ACTION".equals(dialog.getTag())) {
            for(CommandChain chain : levelVO.mRetainedFragment.getCommandLogicController().getCommandChains()) {
                if(chain.isSuspended()) {
                    if(AttributeContainerLogicController.isNewEntry(mDetailViewWorkSpace.mCurrentEntry)) {
                        final ArrayList<AbstractCommand> list = new ArrayList<>();
                        AttributeContainerParcelable entryToDelete = null;
                        // The entry is looked up by pk in the element list, so its index can be
                        // used as the list selection before it is deleted.
                        for(AttributeContainerParcelable entry : mDetailViewWorkSpace.elements) {
                            if(entry.pk.equals(mDetailViewWorkSpace.mCurrentEntry.pk)) {
                                entryToDelete = entry;
                                break;
                            }
                        }
                        if(entryToDelete!=null) {
                            int selectedListIndex = mDetailViewWorkSpace.elements.indexOf(entryToDelete);
                            Fragment wsp = getChildFragmentManager().findFragmentByTag(mDependentFragmentTag);
                            if(wsp instanceof DependentWorkSpaceListLevelFragment) {
                                ((DependentWorkSpaceListLevelFragment) wsp).mSelectedPos = selectedListIndex;
                            }
                            list.add(new DeleteNewEntryCommand(mDetailViewWorkSpace, entryToDelete));
                            // Appended after the chain's end command, so the deletion runs after
                            // the suspended work resumes.
                            levelVO.mRetainedFragment.getCommandLogicController().appendCommandsTo(chain.getEndCommand(), list);
                        }
                    } else if ("SELECT_DEPVIEW".equals(dialog.getTag())) {
                        reloadDepView = true;
                    } else if ("REFRESH_ACTION".equals(dialog.getTag())) {
                        refeshMask = true;
                    }
                    chain.resume();
                }
            }
            if(reloadDepView) {
                ArrayList command = new ArrayList();
                command.add(new LoadEntryCommand(mDetailViewWorkSpace, mWorkSpaceTableModel, getTag()));
                levelVO.mRetainedFragment.getCommandLogicController().createCommandChain(levelVO.mRetainedFragment, command);
            }
            if(refeshMask) {
                CommandLogicController.getINSTANCE().createCommandChain(levelVO.mRetainedFragment, new MaskDataInitCommand(this, mDetailViewWorkSpace.mCurrentEntry, FieldChangeReason.INITIAL_CHANGE, mMask, null));
            }
        } else {
            // These two dialog tags drop every command chain, not just the suspended ones.
            levelVO.mRetainedFragment.getCommandLogicController().disposeCommandChains();
        }
    }

    /**
     * DOCUMENT_TOO_LARGE disposes every chain. Any other tag disposes only suspended chains, and
     * reloads the level tabs once if at least one was disposed.
     */
    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        dialog.dismiss();
        RetainedVO levelVO = getRetainedVO();

        if("DOCUMENT_TOO_LARGE".equals(dialog.getTag())) {
            levelVO.mRetainedFragment.getCommandLogicController().disposeCommandChains();
            return;
        }
        // Suspended chains are gathered first and disposed in a second loop, so the list being
        // iterated is not changed during iteration.
        List<CommandChain> canditates = levelVO.mRetainedFragment.getCommandLogicController().getCommandChains();
        List<CommandChain> toDelete = new ArrayList<>();
        boolean isResume = false;
        for(CommandChain chain : canditates) {
            if(chain.isSuspended()) {
                toDelete.add(chain);
                isResume = true;
            }
        }
        for(CommandChain del : toDelete) {
            levelVO.mRetainedFragment.getCommandLogicController().disposeCommandChain(del);
        }

        //reload tabs after disposing suspended commands
        if(isResume) {
            ArrayList<AbstractCommand> list = new ArrayList<>();
            list.add(new ReloadLevelContainerTabsCommand());
            levelVO.mRetainedFragment.getCommandLogicController().createCommandChain(levelVO.mRetainedFragment, list);
        }
    }

    /**
     * Click handler for the lookup result list. Items that are not LookupSelectItemParcelable, or
     * that have no lookupValue, are ignored and the panel stays open; any other click sets the
     * field value and closes the panel.
     */
    public static class LookupResultListClickListener implements AdapterView.OnItemClickListener{
        private DetailViewLevelFragment mFragment;
        private FieldSplittedLookupView mFieldView;

        public LookupResultListClickListener (DetailViewLevelFragment fragment, FieldSplittedLookupView fieldSplittedLookupView) {
            mFragment =fragment;
            mFieldView =fieldSplittedLookupView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            final Object selectItemObj = adapterView.getAdapter().getItem(i);

            if(selectItemObj instanceof LookupSelectItemParcelable) {
                LookupSelectItemParcelable selectItem = (LookupSelectItemParcelable)selectItemObj;
                if (selectItem.lookupValue!=null) {

                    // An empty picklistValue means the lookup value is used as is; otherwise a
                    // lookup value is built whose pk and key are both the picklist value.
                    if(Utilities.isEmpty(selectItem.picklistValue)) {
                        mFieldView.setValue(selectItem.lookupValue, FieldChangeReason.USER_CHANGE);
                    }  else {
                        // manage picklist selection
                        AttributeValueLookupVOParcelable picklistLookup = new AttributeValueLookupVOParcelable();
                        LookupVOParcelable picklistOption = new LookupVOParcelable();
                        picklistOption.pk = selectItem.picklistValue;
                        picklistOption.key = selectItem.picklistValue;
                        picklistLookup.value = picklistOption;
                        mFieldView.setValue(picklistLookup, FieldChangeReason.USER_CHANGE);
                    }
                    mFragment.closeLookupSuggestionList();
                }
            }
        }
    }

    /**
     * Remembers the field that gets the device location once permission is granted.
     */
    public void setMarkLocationField(FieldMarkLocationView fieldChild) {
        mMarkLocationField = fieldChild;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only on request code 12 with a first result of granted and a pending field; the
        // field is then cleared, so a repeated result does nothing.
        if(requestCode==12&&grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED&&mMarkLocationField!=null) {
            LocationUtilities.getCurrentLocation(getActivity(), mMarkLocationField, getTag());
            mMarkLocationField = null;
        }
    }

    /**
     * The fragment serves as its own delegate context.
     */
    @Override
    public AbstractLevelFragment getDelegateContext() {
        return this;
    }

    /**
     * The layout must contain the ids looked up in onCreateView and onActivityCreated;
     * subview_container and mask_layout are used without null checks.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_level_detail;
    }
}
