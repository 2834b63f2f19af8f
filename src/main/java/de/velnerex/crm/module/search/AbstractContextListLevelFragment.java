/*
 * Base list fragment for a dependent context level. It turns on row selection and dependent-level
 * mode, disables pull-to-refresh, and on a fresh start fills the list from content stored under a
 * key built from the dependentContext argument. It uses the dependent-list layout and reports
 * itself as a non-closable context level without entity, display name, level type or icon.
 */
package de.velnerex.crm.module.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.module.entity.parcelable.DependentContextListParcelable;
import de.velnerex.crm.module.view.DependentContextListViewItem;

public abstract class AbstractContextListLevelFragment<T extends DependentContextListViewItem> extends AbstractListLevelFragment<T> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned ahead of super.onCreateView, so the parent builds the view with both values
        // already set.
        mUseRowSelection = true;
        mIsDependentLevel = true;

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // On restore the saved bundle gets doSortList set to 0 before the parent sees it, and no
        // list content is loaded here; only a fresh start pulls the stored content.
        if (savedInstanceState != null) {
            savedInstanceState.putByte("doSortList", (byte) 0);
            super.onActivityCreated(savedInstanceState);
        } else {
            super.onActivityCreated(savedInstanceState);
            updateListContent(getListContent(getListContentId()), false);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_level_list_dependent;
    }

    @Override
    protected int getListContainerId() {
        return R.id.sliding_content_dependent_view_list;
    }

    @Override
    public boolean isContextLevel() {
        return true;
    }

    @Override
    public String getListContentId() {
        // Requires a dependentContext parcelable in the arguments. The key is
        // callerTag_contextFragmentName, the same key
        // AbstractWorkSpaceLevelFragment.openWorkSpaceAt persists the elements under. For example,
        // caller tag "7" gives "7_" followed by the fragment's canonical class name.
        DependentContextListParcelable dependentContextList = getArguments().getParcelable("dependentContext");
        return dependentContextList.contextCallerFragmentTag + "_" + dependentContextList.contextFragmentName;
    }

    @Override
    public String getEntityName() {
        return null;
    }

    @Override
    public String getDisplayName(Context context) {
        return null;
    }

    @Override
    public LevelType getLevelType() {
        return null;
    }

    @Override
    public Drawable getLevelIcon(Context context) {
        return null;
    }

    @Override
    public boolean isClosable() {
        return false;
    }
}
