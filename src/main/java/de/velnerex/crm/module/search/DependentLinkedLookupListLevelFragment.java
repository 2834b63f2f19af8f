/*
 * A context list of lookup select items that hides the filter UI and shows a caption instead. The
 * caption comes from the DependentContextListParcelable stored in the arguments under
 * "dependentContext".
 */
package de.velnerex.crm.module.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupSelectItemParcelable;

public class DependentLinkedLookupListLevelFragment extends AbstractContextListLevelFragment<LookupSelectItemParcelable>
{
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        //hide the filter container
        final View filterContainer = view.findViewById(R.id.listView_filter_container);
        if(filterContainer != null)
        {
            final RecyclerView listView = (RecyclerView) view.findViewById(getListViewId());
            // The padding is removed only when the layout has a filter container, so the list
            // fills the space the hidden filter leaves.
            listView.setPadding(0, 0, 0, 0);
            filterContainer.setVisibility(View.GONE);
        }

        //a context TV visible now
        final TextView contextTitle = (TextView) view.findViewById(R.id.tv_title_list);
        contextTitle.setVisibility(View.VISIBLE);
        // The "dependentContext" argument must be present. Without it the cast yields null and
        // reading contextTitle throws.
        contextTitle.setText(((DependentContextListParcelable) getArguments().getParcelable("dependentContext")).contextTitle);

        return view;
    }
}
