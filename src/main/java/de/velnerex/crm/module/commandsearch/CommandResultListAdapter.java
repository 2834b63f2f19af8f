/*
 * Feeds the command search results into a RecyclerView using two row kinds: items whose divider
 * flag is set become a title row showing one fixed heading, and all others become a text-and-icon
 * row. Binding reads each item by position from the list handed in through the constructor or
 * addItems. For selectable items it asks a CommandSearchController, picked by the item's
 * actionType, for the main, overlay and source icons. addItems replaces the list wholesale and
 * redraws it, and dispose empties it and leaves the adapter with zero rows.
 */
package de.velnerex.crm.module.commandsearch;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.module.bpm.CommandSearchLevelFragment;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * handles the results of the command search
 */
public class CommandResultListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; only ITEM is tested elsewhere, so any other
     * value is handled as a title row.
     */
    private final int ITEM = 0;
    private final int TITLE = 1;

    /**
     * Backing rows, held by reference rather than copied. Null after dispose, which getItemCount
     * and getItem treat as no rows.
     */
    private List<CommandItemParcelable> mCommandItemParcelables;
    private final CommandSearchLevelFragment mCommandSearchLevelFragment;

    public CommandResultListAdapter(Context context,
                                    CommandSearchLevelFragment commandSearchLevelFragment,
                                    ArrayList<CommandItemParcelable> objects) {
        mContext = context;
        mCommandItemParcelables = objects;
        mCommandSearchLevelFragment = commandSearchLevelFragment;
    }

    /**
     * Swaps in the new list by reference and rebinds every visible row, since nothing is diffed.
     */
    public void addItems(List<CommandItemParcelable> items) {
        mCommandItemParcelables = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCommandItemParcelables != null ? mCommandItemParcelables.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when it moves to another position
        // or list.
        return position;
    }

    public CommandItemParcelable getItem(int position) {
        return mCommandItemParcelables != null ? mCommandItemParcelables.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return (mCommandItemParcelables.get(position).divider) ? TITLE : ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        if (viewType != ITEM) {
            View v2 = inflater.inflate(R.layout.listview_cell_text, viewGroup, false);
            viewHolder = new ViewHolderTitle(v2);
        } else {
            View v1 = inflater.inflate(R.layout.listview_cell_text_image, viewGroup, false);
            viewHolder = new ViewHolderItem(v1);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the holder's type, which matches the item at this position because
        // onCreateViewHolder built the holder from getItemViewType.
        if (viewHolder.getItemViewType() != ITEM) {
            ViewHolderTitle vh2 = (ViewHolderTitle) viewHolder;
            configureViewHolder2(vh2);
        } else {
            ViewHolderItem vh1 = (ViewHolderItem) viewHolder;
            configureViewHolder1(vh1, position);
        }
    }

    /**
     * Title rows ignore the item's content and always show the same heading in the primary color.
     */
    private void configureViewHolder2(ViewHolderTitle vh2) {
        vh2.mTextView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        vh2.mTextView.setText(vh2.mTextView.getResources().getString(R.string.luceneResultView_result_title));
    }

    private void configureViewHolder1(ViewHolderItem vh1, int position) {
        CommandItemParcelable commandItemParcelable = getItem(position);

        // Selectable takes precedence, so an item with both selectable and moreMatches set renders
        // as a normal result row.
        if (commandItemParcelable.selectable) {
            vh1.mTextView.setText(Utilities.text2Html(commandItemParcelable.displayName));
            vh1.mTextView.setTypeface(null, Typeface.NORMAL);

            // CommandSearchStrategy.valueOf needs actionType to be exactly the name of one of its
            // constants, otherwise it throws IllegalArgumentException.
            CommandSearchController commandSearchController =
                    new CommandSearchController(CommandSearchStrategy.valueOf(commandItemParcelable.actionType));
            //set the drawable for this item
            vh1.mImageView.setImageDrawable(commandSearchController.getDrawable(mContext, commandItemParcelable));
            // A transparent tint leaves the icon's own colors, undoing the black tint a recycled
            // holder may still carry from a moreMatches row.
            vh1.mImageView.setColorFilter(vh1.mImageView.getContext().getResources().getColor(R.color.transparent));

            vh1.mImageViewOverlay.setImageDrawable(commandSearchController.getOverlayDrawable(mContext, commandItemParcelable));

            //sets the compound drawable of the source link
            vh1.mTextViewGrouping.
                    setCompoundDrawablesRelativeWithIntrinsicBounds(commandSearchController.getSourceDrawable(mContext,commandItemParcelable), null, null, null);
            vh1.mTextViewGrouping.setVisibility(View.VISIBLE);
            vh1.mTextViewGrouping.setBackground(null);

        } else if (commandItemParcelable.moreMatches) {
            Drawable drawable;

            // The more-matches row shows plain text rather than parsed HTML, with a generic list
            // icon tinted black, no overlay, and the source label removed from the layout.
            vh1.mTextView.setText(commandItemParcelable.displayName);

            drawable = ContextCompat.getDrawable(vh1.mTextView.getContext(), R.drawable.ic_listview);
            vh1.mImageView.setImageDrawable(drawable);
            vh1.mImageView.setColorFilter(vh1.mImageView.getContext().getResources().getColor(R.color.black));
            vh1.mImageViewOverlay.setImageDrawable(null);
            vh1.mTextViewGrouping.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the list in place, so the caller's list object is emptied too, then drops the
     * reference so the adapter reports zero rows; a second call does nothing.
     */
    public void dispose() {
        if (mCommandItemParcelables != null) {
            mCommandItemParcelables.clear();
            mCommandItemParcelables = null;

            notifyDataSetChanged();
        }
    }

    private final Context mContext;

    /**
     * Holds the four views of the text-and-image cell, looked up once per holder so binding does
     * not search the view tree again.
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
        public TextView mTextViewGrouping;
        public ImageView mImageViewOverlay;

        public ViewHolderItem(View holder) {
            super(holder);
            mTextView = (TextView) holder.findViewById(R.id.textView_item);
            mImageView = (ImageView) holder.findViewById(R.id.imageView_item);
            mImageViewOverlay = (ImageView) holder.findViewById(R.id.overlay_image_view_item);
            mTextViewGrouping = (TextView) holder.findViewById(R.id.textView_appendix_item);
        }
    }

    /**
     * Holds the single text view of the title cell.
     */
    private static class ViewHolderTitle extends RecyclerView.ViewHolder {
        private TextView mTextView;

        private ViewHolderTitle(View holder) {
            super(holder);
            mTextView = (TextView) holder.findViewById(R.id.textView_item);
        }
    }
}
