/*
 * Binds the markers of a circum search result to rows built from the listview_cell_text_image
 * layout, one row per list element and in list order. The adapter keeps the list it was given
 * rather than a copy, so later changes the caller makes to that list appear on the next bind. Each
 * row shows the marker's entity icon, display name and composed address.
 */
package de.velnerex.crm.module.circumSearch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.module.circumSearch.parcelable.CircumSearchMarkerParcelable;
import de.velnerex.crm.util.Utilities;

import java.util.ArrayList;

/**
 * The result list of the circum search in the bottom sheet: entity icon, name and address of each
 * marker, in the order of the marker list.
 */
public class CircumSearchMarkerInfoRecyclerViewAdapter extends RecyclerView.Adapter<CircumSearchMarkerInfoRecyclerViewAdapter.ItemHolder> {

    private final ArrayList<CircumSearchMarkerParcelable> mMarkers;

    public CircumSearchMarkerInfoRecyclerViewAdapter(ArrayList<CircumSearchMarkerParcelable> markers) {
        mMarkers = markers;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_cell_text_image, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // RecyclerView only passes positions below getItemCount, so get stays inside the list; a
        // null list reports zero items, so this is never reached with one.
        CircumSearchMarkerParcelable marker = mMarkers.get(position);
        holder.mDisplayName.setText(marker.displayName);
        holder.mAddress.setText(marker.composedAddress);
        // With no entity name the image is set to null, so a recycled row does not keep the icon
        // of the marker it showed before.
        holder.mImage.setImageDrawable(Utilities.isEmpty(marker.entity) ? null
                : Utilities.resolveDrawable(holder.mImage.getContext(), marker.entity));
    }

    @Override
    public int getItemCount() {
        return mMarkers == null ? 0 : mMarkers.size();
    }

    /**
     * Looks up the three views once when the row is created, so each bind only sets text and
     * image.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        ImageView mImage;
        TextView mDisplayName;
        TextView mAddress;

        public ItemHolder(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.imageView_item);
            mDisplayName = itemView.findViewById(R.id.textView_item);
            mAddress = itemView.findViewById(R.id.textView_appendix_item);
        }
    }
}
