/*
 * Shows the stored search history in a RecyclerView: each row has the query text, the entry's own
 * toString as a second line and a fixed clock icon. The adapter keeps the list it is given without
 * copying it. addItems swaps in another list and dispose sets it to null, and both make the
 * RecyclerView rebind. While the list is null it counts as empty, so no row is bound.
 */
package de.velnerex.crm.module.commandsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryParcelable;

import java.util.ArrayList;

/**
 * Lists the recent searches of the command search: the query text and the entities it ran on.
 */
public class HistoryResultListAdapter extends RecyclerView.Adapter<HistoryResultListAdapter.ViewHolder> {

    /**
     * Used only to load the clock drawable in onBindViewHolder.
     */
    private final Context mContext;
    /**
     * Shared with the caller. Changes made through the caller's reference are not announced to the
     * RecyclerView; only addItems and dispose notify it.
     */
    private ArrayList<SearchHistoryParcelable> mHistoryItems;

    public HistoryResultListAdapter(Context context, ArrayList<SearchHistoryParcelable> items) {
        mContext = context;
        mHistoryItems = items;
    }

    /**
     * Replaces the list rather than appending, and keeps the caller's list by reference.
     */
    public void addItems(ArrayList<SearchHistoryParcelable> items) {
        mHistoryItems = items;
        notifyDataSetChanged();
    }

    public SearchHistoryParcelable getItem(int position) {
        // Returns null while disposed. onBindViewHolder is not reached then, because getItemCount
        // reports 0.
        return mHistoryItems != null ? mHistoryItems.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mHistoryItems != null ? mHistoryItems.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_cell_text_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SearchHistoryParcelable item = getItem(position);

        // An entry without data gets empty text, so a recycled holder does not keep the previous
        // row's query.
        holder.mTextView.setText(item.data != null ? item.data.query : "");
        holder.mTextViewAppendix.setText(item.toString());
        holder.mImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_clock));
        // The shared cell layout has an overlay image that this list never fills. Clearing it
        // keeps a recycled holder from showing an old overlay.
        holder.mImageViewOverlay.setImageDrawable(null);
    }

    /**
     * Drops the list; calling it again does nothing.
     */
    public void dispose() {
        if (mHistoryItems != null) {
            mHistoryItems = null;
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        TextView mTextViewAppendix;
        ImageView mImageView;
        ImageView mImageViewOverlay;

        public ViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.textView_item);
            mTextViewAppendix = view.findViewById(R.id.textView_appendix_item);
            mImageView = view.findViewById(R.id.imageView_item);
            mImageViewOverlay = view.findViewById(R.id.overlay_image_view_item);
        }
    }
}
