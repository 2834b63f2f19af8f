package de.velnerex.crm.module.entity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.view.DefaultSelectableListAdapter;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

/**
 * Rows of the drafts list: the entity icon, the draft's name and when it was saved. A draft whose
 * last upload failed shows the error icon, a draft open in a detail view the lock; selected rows
 * show the check mark while the list is in its action mode.
 */
public class DraftsListAdapter extends DefaultSelectableListAdapter<AttributeContainerParcelable, DraftsListAdapter.ViewHolder> {

    public DraftsListAdapter(ArrayList<AttributeContainerParcelable> items) {
        super(items, true);
    }

    @Override
    protected int getLayoutListResId() {
        return R.layout.listview_cell_draft;
    }

    @Override
    protected ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AttributeContainerParcelable entry = getItem(position);
        holder.mTextView.setText(entry.getDisplay());

        String savedAt = entry instanceof DraftParcelable ? ((DraftParcelable) entry).draftDate : null;
        holder.mTextViewAppendix.setText(savedAt);
        holder.mTextViewAppendix.setVisibility(Utilities.isEmpty(savedAt) ? View.GONE : View.VISIBLE);

        Drawable icon = Utilities.isEmpty(entry.entity) ? null : Utilities.resolveDrawable(holder.itemView.getContext(), entry.entity);
        holder.mImageView.setImageDrawable(icon);

        int statusIcon = 0;
        if (entry instanceof DraftParcelable) {
            DraftParcelable draft = (DraftParcelable) entry;
            if (!Utilities.isEmpty(draft.failureDate)) {
                statusIcon = R.drawable.ic_error;
            } else if (draft.isLocked) {
                statusIcon = R.drawable.ic_lock;
            }
        }
        holder.mImageViewStatus.setImageDrawable(statusIcon != 0 ? ContextCompat.getDrawable(holder.itemView.getContext(), statusIcon) : null);

        boolean isSelected = mSelectedItems.get(position, false);
        holder.mImageViewSelected.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_ok));
        holder.mImageViewSelected.setVisibility(mShowCheckMarks && isSelected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(isSelected);
        holder.itemView.setSelected(mSelectedPos == position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;
        final TextView mTextViewAppendix;
        final ImageView mImageView;
        final ImageView mImageViewStatus;
        final ImageView mImageViewSelected;

        ViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.textView_item);
            mTextViewAppendix = view.findViewById(R.id.textView_appendix_item);
            mImageView = view.findViewById(R.id.imageView_item);
            mImageViewStatus = view.findViewById(R.id.imageView_draft_status);
            mImageViewSelected = view.findViewById(R.id.overlay_image_view_item);
        }
    }
}
