package de.velnerex.crm.module.lookup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.module.lookup.parcelable.LookupSelectItemParcelable;

import java.util.List;

/**
 * Rows of the lookup suggestion list under a field: the item's label, greyed out when the item
 * cannot be chosen. The list's click listener reads the item back with getItem.
 */
public class LookupResultListAdapter extends ArrayAdapter<LookupSelectItemParcelable> {

    public LookupResultListAdapter(Context context, List<LookupSelectItemParcelable> items) {
        super(context, R.layout.listview_cell_lookup_result, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.listview_cell_lookup_result, parent, false);
        LookupSelectItemParcelable item = getItem(position);
        TextView label = row.findViewById(R.id.textView_lookup_label);
        label.setText(item.getDisplay());
        label.setTextColor(ContextCompat.getColor(getContext(), item.disabled ? R.color.color_grey : R.color.black));
        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).disabled;
    }
}
