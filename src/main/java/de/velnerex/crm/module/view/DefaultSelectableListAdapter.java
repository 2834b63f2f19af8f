/*
 * Base RecyclerView adapter for selectable, sortable, filterable lists of items that expose a
 * display string. It keeps three list references that start as one list: mItems is what is shown,
 * mOriginalItems the full model, and mFilteredItemContainerList a list held for callers. setFilter
 * swaps mItems for a sorted copy, and getModelIndex and getViewIndex translate positions between
 * the shown and full lists through indexOf. Selection is a sparse set of shown positions, while
 * subclasses supply the row layout and view holder.
 */
package de.velnerex.crm.module.view;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DefaultSelectableListAdapter<T extends DependentContextListViewItem, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {

    protected ArrayList<T> mItems;
    protected ArrayList<T> mOriginalItems;
    private ArrayList<T> mFilteredItemContainerList;

    /**
     * Keys are positions in the shown list, each mapped to true while selected.
     */
    protected SparseBooleanArray mSelectedItems;

    protected boolean mShowCheckMarks;
    protected boolean mIsOfflineEnabled;
    public boolean mAscSorting = true;

    public int mSelectedPos = RecyclerView.NO_POSITION;

    /**
     * All three references point at the caller's list, so sorting before any setFilter reorders
     * that list and mOriginalItems as well.
     */
    public DefaultSelectableListAdapter(ArrayList<T> pDisplayDataList, boolean pOnlineStatus){
        mItems = pDisplayDataList;
        mOriginalItems = pDisplayDataList;
        mFilteredItemContainerList = pDisplayDataList;
        // Offline mode is the inverse of the online flag passed in.
        mIsOfflineEnabled = !pOnlineStatus;
        mSelectedItems = new SparseBooleanArray();
    }

    public void sortItems(boolean pAsc){
        mAscSorting = pAsc;
        handleSorting();
        notifyDataSetChanged();
    }

    protected  void handleSorting(){
        // Sorts mItems in place, ignoring case on getDisplay; descending simply swaps the
        // operands. Example: "banana", "Apple" ascending gives Apple, banana.
        Collections.sort(mItems, new Comparator<T>() {

            @Override
            public int compare(T one, T two) {
                if(mAscSorting){
                    return one.getDisplay().compareToIgnoreCase(two.getDisplay());
                }else{
                    return two.getDisplay().compareToIgnoreCase(one.getDisplay());
                }

            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public V onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutListResId(), parent, false);
        return getViewHolder(view);

    }

    protected abstract int getLayoutListResId();

    protected abstract V getViewHolder(View pView);


    @Override
    public int getItemCount() {
        if (mItems != null) {
            return mItems.size();
        } else {
            return 0;
        }
    }

    public T getItem(int pPos) {

        return mItems.get(pPos);
    }

    public ArrayList<T> getItems() {
        // Returns the full model list, not the filtered and sorted one being shown.
        return mOriginalItems;
    }

    public void setFilter(List<T> pFilteredItemList){

        // A fresh copy, so filtering never reorders mOriginalItems; it is then sorted in the
        // current direction and redrawn. An empty list yields zero rows.
        mItems = new ArrayList<>();
        mItems.addAll(pFilteredItemList);
        sortItems(mAscSorting);
    }

    public void setCheckMarks(boolean pValue){
        mShowCheckMarks = pValue;
        notifyDataSetChanged();
    }

    public void toggleSelection(int pPos) {
       if(mSelectedItems.get(pPos, false)) {
           mSelectedItems.delete(pPos);
       } else {
           mSelectedItems.put(pPos, true);
       }
        // Only the toggled row is redrawn, not the whole list.
        notifyItemChanged(pPos);
    }

    public void clearSelections() {

        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys ascending, so toggling 5 and then 2 yields [2, 5].
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(mSelectedItems.size());
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }

    public void setOfflineStateEnabled(boolean pIsOfflineEnabled) {
        mIsOfflineEnabled = pIsOfflineEnabled;
        notifyDataSetChanged();
    }

    public int getModelIndex(int viewIndex) {
        // A negative index such as NO_POSITION (-1) is clamped to the first shown item; an empty
        // mItems throws. The result is -1 when the item is not in the full list.
        if(viewIndex < 0) {
            viewIndex = 0;
        }
        DependentContextListViewItem item = mItems.get(viewIndex);
        return mOriginalItems.indexOf(item);
    }

    public int getViewIndex(int modelIndex) {
        DependentContextListViewItem item = mOriginalItems.get(modelIndex);
        // Returns -1 when the model item is filtered out of the shown list.
        return mItems.indexOf(item);
    }

    /**
     * Matches by equal display strings. The first match is replaced at the same index, and with no
     * match nothing changes and no redraw happens.
     */
    public void updateItem(T pDependentObject) {
        int index = -1;
                for (DependentContextListViewItem dependentItem : mItems) {
                    if (dependentItem.getDisplay().equals(pDependentObject.getDisplay())) {
                        index = mItems.indexOf(dependentItem);
                        mItems.remove(dependentItem);
                        // The break right after remove ends the loop before the iterator advances
                        // again, avoiding ConcurrentModificationException.
                        break;
                    }
                }

                if(index != -1){
                    mItems.add(index, pDependentObject);
                    notifyDataSetChanged();
                }
    }

    /**
     * This does not notify the view, so the caller must trigger a redraw.
     */
    public void setItems(ArrayList<T> pList) {
          mItems = pList;
          mOriginalItems = pList;
          mFilteredItemContainerList = pList;
    }

    public void setFilteredItemContainerList(ArrayList<T> pFilterList){
        mFilteredItemContainerList = pFilterList;
    }

    public ArrayList<T> getFilteredItemContainerList(){
        return mFilteredItemContainerList;
    }
}
