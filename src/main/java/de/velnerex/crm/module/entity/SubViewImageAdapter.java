/*
 * Renders a list of relation metadata as cells, dimmed according to an offline flag.
 * onBindViewHolder builds each cell from two pieces of shared state: mItems and mIsOfflineEnabled.
 * setItems, updateRelation and setOfflineStateEnabled each change that state and then call
 * notifyDataSetChanged, so every visible cell is bound again. No cell is updated on its own.
 */
package de.velnerex.crm.module.entity;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.module.search.parcelable.CountResultParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

/**
 * The relation strip of a detail view: one cell per relation of the entity, with the related
 * entity's icon, the relation's name and, once counted, the number of related records. While
 * offline (or for a new entry) the cells are greyed out and show no count.
 */
public class SubViewImageAdapter extends RecyclerView.Adapter<SubViewImageAdapter.ViewHolder> {

    /**
     * Cleared by dispose so the adapter stops holding the fragment; nothing else shown here reads
     * it.
     */
    private DetailViewLevelFragment mFragment;
    /**
     * Never null: the constructor and setItems both put an empty list in place of null. This lets
     * getItemCount and onBindViewHolder use it without checks.
     */
    private ArrayList<RelationMetaDataParcelable> mItems;
    /**
     * Starts false. setOfflineStateEnabled sets it, and updateRelation resets it to false.
     */
    private boolean mIsOfflineEnabled;

    public SubViewImageAdapter(DetailViewLevelFragment fragment, ArrayList<RelationMetaDataParcelable> items) {
        mFragment = fragment;
        mItems = items != null ? items : new ArrayList<RelationMetaDataParcelable>();
    }

    /**
     * Returns the live list rather than a copy. Changes made through it appear only after one of
     * the notifying setters runs.
     */
    public ArrayList<RelationMetaDataParcelable> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<RelationMetaDataParcelable> items) {
        mItems = items != null ? items : new ArrayList<RelationMetaDataParcelable>();
        notifyDataSetChanged();
    }

    /**
     * Puts the count on the relation it was counted for. A count also ends the offline state.
     */
    public void updateRelation(CountResultParcelable countResult) {
        // countResult must not be null. Every item whose non-null name equals countResult.relation
        // gets the count. If no item matches, nothing is stored, but the cells are still rebound.
        mIsOfflineEnabled = false;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).name != null && mItems.get(i).name.equals(countResult.relation)) {
                mItems.get(i).depCountParcelable = countResult;
            }
        }
        notifyDataSetChanged();
    }

    public void setOfflineStateEnabled(boolean isOfflineEnabled) {
        mIsOfflineEnabled = isOfflineEnabled;
        notifyDataSetChanged();
    }

    public void dispose() {
        mFragment = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_cell_subview, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RelationMetaDataParcelable relation = mItems.get(position);
        // An empty entity name yields a null icon. Passing null to setImageDrawable also clears an
        // image left over in a recycled holder.
        Drawable icon = Utilities.isEmpty(relation.getEntityName()) ? null
                : Utilities.resolveDrawable(holder.itemView.getContext(), relation.getEntityName());
        if (icon != null && mIsOfflineEnabled) {
            icon = Utilities.grayedDrawable(icon);
        }
        holder.mImageView.setImageDrawable(icon);
        holder.mTitle.setText(relation.getDisplay());
        holder.mTitle.setEnabled(!mIsOfflineEnabled);
        // The count shows only when online and after a count has arrived. For example, a stored
        // count of 5 while offline gives blank, invisible text; once online it shows "5".
        // INVISIBLE keeps the text's space, so the cell layout doesn't shift.
        boolean hasCount = !mIsOfflineEnabled && relation.depCountParcelable != null;
        holder.mCount.setText(hasCount ? String.valueOf(relation.depCountParcelable.count) : "");
        holder.mCount.setVisibility(hasCount ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the three child views once per inflated cell, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImageView;
        final TextView mTitle;
        final TextView mCount;

        ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.imageView_subview);
            mTitle = view.findViewById(R.id.textView_subview_title);
            mCount = view.findViewById(R.id.textView_subview_count);
        }
    }
}
