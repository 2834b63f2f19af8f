/*
 * Shows lookup results as a plain list inside a detail view. newInstance stores the result
 * container and the field view's tag, and onCreateView inflates the layout, fills the list and,
 * when the parent is a DetailViewLevelFragment, finds the field view by that tag to wire the click
 * listener. With any other parent, the list is still shown but clicking a row does nothing.
 * updateListResults can be called again later to replace the shown rows.
 */
package de.velnerex.crm.module.lookup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.velnerex.crm.R;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.FieldSplittedLookupView;
import de.velnerex.crm.module.lookup.parcelable.LookupResultContainerParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupSelectItemParcelable;

import java.util.ArrayList;

public class LookupFragment extends Fragment {
    public LookupFragment() {
    }

    public static LookupFragment newInstance(LookupResultContainerParcelable lookupResult, Object tag) {
        Bundle args = new Bundle();
        args.putParcelable("lookupResult", lookupResult);
        // The tag must be a String or null, because the cast throws for any other type.
        args.putString("fieldViewTag", (String) tag);

        final LookupFragment RV = new LookupFragment();
        RV.setArguments(args);
        return RV;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View RV = inflater.inflate(R.layout.edit_lookup_field_layout, container, false);
        final ListView LIST_LAYOUT_VIEW = (ListView) RV.findViewById(R.id.list_layout_view);

        final LookupResultContainerParcelable LOOKUP_RESULT = getArguments().getParcelable("lookupResult");
        updateListResults(LIST_LAYOUT_VIEW, LOOKUP_RESULT);

        if (getParentFragment() instanceof DetailViewLevelFragment) {
            final DetailViewLevelFragment detailViewLevelFragment = (DetailViewLevelFragment) getParentFragment();

            // The parent fragment's view must already exist, because the field view is looked up
            // in it by tag.
            View fieldView = detailViewLevelFragment.getView().findViewWithTag(getArguments().getString("fieldViewTag"));

            // The view found by tag is cast to FieldSplittedLookupView, so the tag must belong to
            // that kind of view.
            LIST_LAYOUT_VIEW.setOnItemClickListener(new DetailViewLevelFragment.LookupResultListClickListener(detailViewLevelFragment, ((FieldSplittedLookupView) fieldView)));
        }
        return RV;
    }

    public void updateListResults(ListView listView, LookupResultContainerParcelable RESULT) {
        // A null result or null item list falls back to an empty list. A new adapter is still set,
        // so any previous rows are cleared.
        ArrayList<LookupSelectItemParcelable> items =
                (RESULT != null && RESULT.items != null) ?
                RESULT.items :
                new ArrayList<LookupSelectItemParcelable>();

        listView.setAdapter(new LookupResultListAdapter(getActivity(), items));
    }
}
