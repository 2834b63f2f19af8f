/*
 * Shows search choices in a spinner by their displayName. ArrayAdapter inflates or reuses each
 * row. The adapter then overwrites the text view given by textViewResourceId, both in the closed
 * spinner and in its dropdown, in place of the toString text ArrayAdapter would put there.
 */
package de.velnerex.crm.module.circumSearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;

import java.util.List;

/**
 * The circum search choices of the dropdown, shown by their display names.
 */
public class SpinnerAdapter extends ArrayAdapter<SearchParcelable> {

    /**
     * Kept because ArrayAdapter does not expose the text view id; bindDisplayName needs it to find
     * the label again.
     */
    private final int mTextViewResourceId;

    public SpinnerAdapter(Context context, int resource, int textViewResourceId, List<SearchParcelable> searches) {
        super(context, resource, textViewResourceId, searches);
        mTextViewResourceId = textViewResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return bindDisplayName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return bindDisplayName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The row layout must contain the view with mTextViewResourceId, and the item at position must
     * not be null; otherwise this throws a NullPointerException.
     */
    private View bindDisplayName(View view, int position) {
        ((TextView) view.findViewById(mTextViewResourceId)).setText(getItem(position).displayName);
        return view;
    }
}
