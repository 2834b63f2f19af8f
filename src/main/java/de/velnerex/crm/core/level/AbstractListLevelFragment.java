package de.velnerex.crm.core.level;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.SaveListStateParcelableCacheAccessor;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.view.DefaultActionModeCallback;
import de.velnerex.crm.module.view.DefaultSelectableListAdapter;
import de.velnerex.crm.module.view.DependentContextListViewItem;
import de.velnerex.crm.module.view.ItemClickSupport;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A level that shows its content as a selectable, filterable list.
 * <p>
 * The layout of getLayoutResourceId() (default fragment_level_search) holds, inside the view getListContainerId(): the
 * RecyclerView getListViewId() (default listView_list) and optionally the filter bar of
 * list_filter_bar (listView_filter_container with listView_filter_input, the EditText
 * listView_filter and the count textView_list_count). A SwipeRefreshLayout anywhere in the layout
 * becomes mSwipeRefreshLayout.
 * <p>
 * mListContentParcelables is the list shown; the adapter shares it, so a sort of the adapter also
 * orders this list and the list the caller handed in. A row tap reaches handleItemClicked, which
 * returns the row's index in mListContentParcelables. A long tap starts the multi-selection
 * action mode where isMultiActionSupported() and an action strategy exist.
 */
public abstract class AbstractListLevelFragment<T extends DependentContextListViewItem> extends AbstractEntryLevelFragment<T> implements TextWatcher {

    public RecyclerView mRecyclerView;
    protected View mListContainerView;
    protected TextView mRecyclerViewFilterCount;
    public ArrayList<T> mListContentParcelables = new ArrayList<>();
    /**
     * Index of the selected row in mListContentParcelables.
     */
    public int mSelectedPos = RecyclerView.NO_POSITION;
    /**
     * Marks the row at mSelectedPos as selected (the context lists beside a detail view).
     */
    protected boolean mUseRowSelection = false;
    protected boolean mIsDependentLevel = false;
    public ActionMode mLongTouchActionMode;
    private boolean mDoSortList = false;
    /**
     * The text by which onTextChanged filtered the list last. A subclass whose onTextChanged skips
     * this class's filtering gets its new content unfiltered.
     */
    private String mFilterText = "";

    protected abstract @IdRes int getListContainerId();

    /**
     * The search list layout, with the list beside a context panel.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_level_search;
    }

    protected @IdRes int getListViewId() {
        return R.id.listView_list;
    }

    /**
     * The adapter of a new list; it starts empty, updateListContent fills it.
     */
    protected RecyclerView.Adapter createListAdapter() {
        return new EntryListAdapter<T>(new ArrayList<T>());
    }

    /**
     * The text field whose text filters the list.
     */
    protected View getListFilterView() {
        return mListContainerView != null ? mListContainerView.findViewById(R.id.listView_filter) : null;
    }

    protected boolean isMultiActionSupported() {
        return false;
    }

    protected boolean isSingleSelectionEnabled() {
        return false;
    }

    /**
     * Whether the action mode ends when its last selected row is deselected.
     */
    protected boolean shouldCloseActionMode() {
        return true;
    }

    /**
     * Key of the list content that a context level reads with getListContent.
     */
    public String getListContentId() {
        return null;
    }

    @Override
    public boolean isListLevel() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("selectedListIndex")) {
            mSelectedPos = getArguments().getInt("selectedListIndex");
        }
        if (savedInstanceState != null) {
            mSelectedPos = savedInstanceState.getInt("selectedPos", mSelectedPos);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mListContainerView = view.findViewById(getListContainerId());
        if (mListContainerView == null) {
            mListContainerView = view;
        }
        mRecyclerView = mListContainerView.findViewById(getListViewId());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(createListAdapter());
        mRecyclerViewFilterCount = mListContainerView.findViewById(R.id.textView_list_count);
        mSwipeRefreshLayout = findSwipeRefreshLayout(view);

        ItemClickSupport.addTo(mRecyclerView)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        if (mLongTouchActionMode != null) {
                            toggleSelection(position);
                        } else {
                            handleItemClicked(recyclerView, position, v);
                        }
                    }
                })
                .setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                        return startActionMode(position);
                    }
                });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            ArrayList<T> content = savedInstanceState.getParcelableArrayList("listContent");
            if (content != null) {
                updateListContent(content, false, savedInstanceState.getByte("doSortList") == 1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("listContent", mListContentParcelables);
        outState.putInt("selectedPos", mSelectedPos);
        outState.putByte("doSortList", (byte) (mDoSortList ? 1 : 0));
    }

    @Override
    protected void onResumeFragment() {
        super.onResumeFragment();
        View filterView = getListFilterView();
        if (filterView instanceof TextView) {
            ((TextView) filterView).removeTextChangedListener(this);
            ((TextView) filterView).addTextChangedListener(this);
        }
    }

    /**
     * A level that the user leaves ends its multi-selection mode, while the main screen that the
     * mode's callback restores is still there.
     */
    @Override
    protected void onPauseFragment() {
        super.onPauseFragment();
        finishActionMode();
        View filterView = getListFilterView();
        if (filterView instanceof TextView) {
            ((TextView) filterView).removeTextChangedListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            ItemClickSupport support = ItemClickSupport.removeFrom(mRecyclerView);
            if (support != null) {
                support.setOnItemClickListener(null);
                support.setOnItemLongClickListener(null);
            }
        }
        super.onDestroyView();
    }

    public void updateListContent(ArrayList<T> content, boolean needsDecorationService) {
        updateListContent(content, needsDecorationService, false);
    }

    /**
     * Shows content in the list, sorted by display name when doSortList. The text of the last
     * filtering (mFilterText) applies to the new content too. needsDecorationService is accepted
     * for the callers that pass it; this list draws its rows the same either way.
     */
    public void updateListContent(ArrayList<T> content, boolean needsDecorationService, boolean doSortList) {
        mListContentParcelables = content != null ? content : new ArrayList<T>();
        mDoSortList = doSortList;

        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() instanceof DefaultSelectableListAdapter) {
            @SuppressWarnings("unchecked")
            DefaultSelectableListAdapter<T, ?> adapter = (DefaultSelectableListAdapter<T, ?>) mRecyclerView.getAdapter();
            adapter.setItems(mListContentParcelables);
            adapter.clearSelections();
            if (doSortList) {
                adapter.sortItems(adapter.mAscSorting);
            }
            if (mUseRowSelection && mSelectedPos >= 0 && mSelectedPos < mListContentParcelables.size()) {
                adapter.mSelectedPos = adapter.getViewIndex(mSelectedPos);
            }
            adapter.setOfflineStateEnabled(mOfflineEnabled);

            if (mFilterText.length() > 0) {
                applyFilter(mFilterText);
            }
        } else if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
        updateFilterCount();
    }

    /**
     * The list stored under contentId by AbstractLevelFragment.persistLocalContent.
     */
    protected ArrayList<T> getListContent(String contentId) {
        return new SaveListStateParcelableCacheAccessor<T>(getRetainedVO().mRetainedFragment).getCache().get(contentId);
    }

    /**
     * Called for a row tap outside the action mode. Returns the row's index in
     * mListContentParcelables; subclasses open what the row stands for.
     */
    protected int handleItemClicked(RecyclerView parent, int position, View view) {
        if (parent.getAdapter() instanceof DefaultSelectableListAdapter) {
            return ((DefaultSelectableListAdapter) parent.getAdapter()).getModelIndex(position);
        }
        return position;
    }

    /**
     * Marks the row at the adapter position as the selected one.
     */
    protected void markListRowSelected(int position) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() instanceof DefaultSelectableListAdapter) {
            DefaultSelectableListAdapter adapter = (DefaultSelectableListAdapter) mRecyclerView.getAdapter();
            adapter.mSelectedPos = position;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public AbstractLevelFragment getDelegateContext() {
        return this;
    }

    /**
     * The rows checked in the action mode.
     */
    @Override
    public List<T> getSelectedEntries() {
        List<T> selected = new ArrayList<>();
        if (mRecyclerView != null && mRecyclerView.getAdapter() instanceof DefaultSelectableListAdapter) {
            DefaultSelectableListAdapter adapter = (DefaultSelectableListAdapter) mRecyclerView.getAdapter();
            for (Object position : adapter.getSelectedItems()) {
                selected.add(mListContentParcelables.get(adapter.getModelIndex((Integer) position)));
            }
        }
        return selected;
    }

    @Override
    public WorkSpaceParcelable getWorkSpace() {
        return null;
    }

    @Override
    protected void setOfflineEnabled(boolean offlineEnabled) {
        super.setOfflineEnabled(offlineEnabled);
        if (mRecyclerView != null && mRecyclerView.getAdapter() instanceof DefaultSelectableListAdapter) {
            ((DefaultSelectableListAdapter) mRecyclerView.getAdapter()).setOfflineStateEnabled(offlineEnabled);
        }
    }

    /**
     * Starts the multi-selection mode with the row at position selected.
     */
    protected boolean startActionMode(int position) {
        if (mLongTouchActionMode != null || !isMultiActionSupported() || !isLongTouchAvailable()
                || !(mRecyclerView.getAdapter() instanceof DefaultSelectableListAdapter)
                || !(getActivity() instanceof AppCompatActivity)) {
            return false;
        }
        mLongTouchActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(
                new DefaultActionModeCallback(this, (DefaultSelectableListAdapter) mRecyclerView.getAdapter()));
        toggleSelection(position);
        return true;
    }

    protected void toggleSelection(int position) {
        DefaultSelectableListAdapter adapter = (DefaultSelectableListAdapter) mRecyclerView.getAdapter();
        if (isSingleSelectionEnabled() && !adapter.getSelectedItems().contains(position)) {
            adapter.clearSelections();
        }
        adapter.toggleSelection(position);

        if (mLongTouchActionMode != null) {
            int count = adapter.getSelectedItemCount();
            if (count == 0 && shouldCloseActionMode()) {
                finishActionMode();
            } else {
                if (mLongTouchActionMode.getCustomView() instanceof TextView) {
                    ((TextView) mLongTouchActionMode.getCustomView()).setText(String.valueOf(count));
                }
                mLongTouchActionMode.invalidate();
            }
        }
    }

    public void finishActionMode() {
        if (mLongTouchActionMode != null) {
            mLongTouchActionMode.finish();
            mLongTouchActionMode = null;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mFilterText = s.toString();
        applyFilter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Shows the rows of the adapter's filter base whose display name contains the text, ignoring
     * case; an empty text shows them all.
     */
    @SuppressWarnings("unchecked")
    protected void applyFilter(CharSequence text) {
        if (mRecyclerView == null || !(mRecyclerView.getAdapter() instanceof DefaultSelectableListAdapter)) {
            return;
        }
        DefaultSelectableListAdapter<T, ?> adapter = (DefaultSelectableListAdapter<T, ?>) mRecyclerView.getAdapter();
        String query = text == null ? "" : text.toString().trim().toLowerCase(Locale.getDefault());
        ArrayList<T> base = adapter.getFilteredItemContainerList() != null ? adapter.getFilteredItemContainerList() : adapter.getItems();
        ArrayList<T> filtered = new ArrayList<>();
        if (base != null) {
            for (T item : base) {
                if (query.isEmpty() || (item.getDisplay() != null && item.getDisplay().toLowerCase(Locale.getDefault()).contains(query))) {
                    filtered.add(item);
                }
            }
        }
        adapter.setFilter(filtered);
        updateFilterCount();
    }

    protected void updateFilterCount() {
        if (mRecyclerViewFilterCount == null || !(mRecyclerView.getAdapter() instanceof DefaultSelectableListAdapter)) {
            return;
        }
        DefaultSelectableListAdapter adapter = (DefaultSelectableListAdapter) mRecyclerView.getAdapter();
        int shown = adapter.getItemCount();
        int total = adapter.getItems() != null ? adapter.getItems().size() : 0;
        mRecyclerViewFilterCount.setText(shown == total
                ? getResources().getQuantityString(R.plurals.workSpaceTableView_unfiltered, total, total)
                : getString(R.string.workSpaceTableView_filtered, shown, total));
    }

    private static SwipeRefreshLayout findSwipeRefreshLayout(View view) {
        if (view instanceof SwipeRefreshLayout) {
            return (SwipeRefreshLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SwipeRefreshLayout found = findSwipeRefreshLayout(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The list adapter of levels that bring none of their own: entity icon, display name and
     * appendix per row, a check mark while selected in the action mode.
     */
    public static class EntryListAdapter<T extends DependentContextListViewItem> extends DefaultSelectableListAdapter<T, EntryListAdapter.ViewHolder> {

        public EntryListAdapter(ArrayList<T> items) {
            super(items, true);
        }

        @Override
        protected int getLayoutListResId() {
            return R.layout.listview_cell_level_entry;
        }

        @Override
        protected ViewHolder getViewHolder(View view) {
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            T item = getItem(position);
            boolean enabled = !mIsOfflineEnabled || item.isAvailableOffline();

            holder.mTextView.setText(item.getDisplay());
            holder.mTextView.setEnabled(enabled);
            holder.mTextViewAppendix.setText(item.getDisplayAppendix());
            holder.mTextViewAppendix.setVisibility(Utilities.isEmpty(item.getDisplayAppendix()) ? View.GONE : View.VISIBLE);

            Drawable icon = Utilities.isEmpty(item.getEntityName()) ? null
                    : Utilities.resolveDrawable(holder.itemView.getContext(), item.getEntityName());
            if (icon != null && !enabled) {
                icon = Utilities.grayedDrawable(icon);
            }
            holder.mImageView.setImageDrawable(icon);

            boolean isSelected = mSelectedItems.get(position, false);
            holder.mImageViewSelected.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_ok));
            holder.mImageViewSelected.setVisibility(mShowCheckMarks && isSelected ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setEnabled(enabled);
            holder.itemView.setSelected(mSelectedPos == position);
            holder.itemView.setActivated(isSelected);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mTextView;
            final TextView mTextViewAppendix;
            final ImageView mImageView;
            final ImageView mImageViewSelected;

            ViewHolder(View view) {
                super(view);
                mTextView = view.findViewById(R.id.textView_item);
                mTextViewAppendix = view.findViewById(R.id.textView_appendix_item);
                mImageView = view.findViewById(R.id.imageView_item);
                mImageViewSelected = view.findViewById(R.id.overlay_image_view_item);
            }
        }
    }
}
