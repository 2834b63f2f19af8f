/*
 * Binds MyCrm items to rows made of an icon, an optional badge and a name. Folder rows always get
 * the folder icon and stay enabled. Any other item is converted to a command item, and its search
 * controller supplies both icons; in offline state these rows are disabled and their icons grayed.
 * The fragment reads mItems and mOfflineState directly to resolve clicks, and
 * setOfflineStateEnabled switches the state and rebinds all rows.
 */
package de.velnerex.crm.module.mycrm;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.module.commandsearch.CommandSearchController;
import de.velnerex.crm.module.commandsearch.CommandSearchStrategy;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.mycrm.parcelable.AbstractMyCrmParcelable;
import de.velnerex.crm.module.mycrm.parcelable.MyCrmFolderParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

public class MyCrmRecyclerViewAdapter extends RecyclerView.Adapter<MyCrmRecyclerViewAdapter.ItemHolder> {

    /**
     * The fragment indexes this list by click position. When it is null, getItemCount returns 0.
     */
    public ArrayList<AbstractMyCrmParcelable> mItems;

    public boolean mOfflineState;

    /**
     * offlineMode is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public MyCrmRecyclerViewAdapter(ArrayList<AbstractMyCrmParcelable> items, Boolean offlineMode) {
        mItems = items;
        mOfflineState = offlineMode;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_cell_text_image, parent, false);

        final ItemHolder vh = new ItemHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final AbstractMyCrmParcelable obj = mItems.get(position);

        holder.mDisplayName.setText(obj.displayName);

        // Both icons start as null. A row whose item converts to no command therefore shows no
        // icons and clears icons left over in a reused holder.
        Drawable valueIcon = null;
        Drawable overlayIcon = null;

        if (obj instanceof MyCrmFolderParcelable) {
            valueIcon = ContextCompat.getDrawable(holder.mImage.getContext(), R.drawable.ic_mycrmfolder);
            // Holders are reused, so a folder row re-enables the text and row that a previous item
            // may have disabled.
            holder.mDisplayName.setEnabled(true);
            holder.itemView.setEnabled(true);
        } else {
            final CommandItemParcelable command = obj.convertTo();
            if (command != null) {
                final CommandSearchController controller = new CommandSearchController(CommandSearchStrategy.valueOf(command.actionType));
                valueIcon = controller.getDrawable(holder.mImage.getContext(), command);
                overlayIcon = controller.getOverlayDrawable(holder.mImage.getContext(), command);
                holder.mDisplayName.setEnabled(!mOfflineState);
                holder.itemView.setEnabled(!mOfflineState);
            }
        }

        // grey out icons when state is offline
        if (mOfflineState && !(obj instanceof MyCrmFolderParcelable)) {
            if(valueIcon != null) {
                valueIcon = Utilities.grayedDrawable(valueIcon);
            }
            if(overlayIcon != null) {
                overlayIcon = Utilities.grayedDrawable(overlayIcon);
            }
        }

        // set value icon
        holder.mImage.setImageDrawable(valueIcon);

        // set overlay icon
        holder.mBadgeImage.setImageDrawable(overlayIcon);

        // The text colour comes from a state list, so the enabled flag set above decides which
        // colour the name shows.
        final ColorStateList colorStateList = ContextCompat.getColorStateList(holder.mDisplayName.getContext(), R.color.offline_state_list_item_color);
        holder.mDisplayName.setTextColor(colorStateList);
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public void setOfflineStateEnabled(boolean offlineMode) {
        mOfflineState = offlineMode;
        // Every row is rebound, because the offline state affects the enabled flags and icons of
        // all non-folder rows.
        notifyDataSetChanged();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public ImageView mImage;
        public ImageView mBadgeImage;

        public TextView mDisplayName;

        public ItemHolder(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.imageView_item);
            mBadgeImage = itemView.findViewById(R.id.overlay_image_view_item);
            mDisplayName = itemView.findViewById(R.id.textView_item);
        }
    }
}
