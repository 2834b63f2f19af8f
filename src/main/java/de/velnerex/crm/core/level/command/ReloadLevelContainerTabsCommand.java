/*
 * Re-renders the custom tab views of the level containers held by the target CursorMainFragment,
 * then those of the level tabs inside each container. The target comes from the inherited
 * mRetainedFragment and is cast unchecked. A position of -1 walks every container; any other value
 * refreshes only that one.
 */
package de.velnerex.crm.core.level.command;

import android.view.View;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.module.entity.AbstractWebViewLevelFragment;

public class ReloadLevelContainerTabsCommand extends AbstractCommand {
    /**
     * Index of the container tab to refresh, or -1 for all of them; the no-argument constructor
     * picks -1.
     */
    private final int mPosition;


    public ReloadLevelContainerTabsCommand() {
        this(-1);
    }

    public ReloadLevelContainerTabsCommand(int position) {
        mPosition = position;
    }

    @Override
    protected boolean handleResultInUI() {
        int i = 0;
        CursorMainFragment fragment = (CursorMainFragment) mRetainedFragment.getTargetFragment();
        if (mPosition == -1) {
            // Adapter list order is taken to match TabLayout positions, so the running index i
            // names each fragment's tab; for example, the third fragment refreshes tab 2.
            for (LevelContainerFragment tabFragment : fragment.mLevelContainerPagerAdapter.mFragments) {
                reloadCustomView(fragment, tabFragment, i);
                i++;
            }
        } else {
            // An index outside the adapter list throws IndexOutOfBoundsException here.
            LevelContainerFragment tabFragment = fragment.mLevelContainerPagerAdapter.mFragments.get(mPosition);
            reloadCustomView(fragment, tabFragment, mPosition);
        }
        return super.handleResultInUI();
    }

    private void reloadCustomView(CursorMainFragment fragment, LevelContainerFragment tabFragment, int position) {
        fragment.mTabLayout.fullScroll(View.FOCUS_RIGHT);
        TabLayout.Tab tab = fragment.mTabLayout.getTabAt(position);

        fragment.mLevelContainerPagerAdapter.setTabCustomView(tab, tabFragment, mRetainedFragment.getTargetFragment().getActivity());

        if (tab != null && tab.getCustomView() != null) {
            View additionalView = tab.getCustomView().findViewById(R.id.close_item);
            // Only the selected tab shows its close icon; INVISIBLE rather than GONE keeps the
            // icon's space in the layout.
            if (additionalView instanceof ImageView) {
                additionalView.setVisibility(position == fragment.mTabLayout.getSelectedTabPosition() ? View.VISIBLE : View.INVISIBLE);
            }
        }

        int i = 0;
        for (AbstractLevelFragment abstractLevelFragment : tabFragment.mLevelPagerAdapter.mFragments) {

            tabFragment.mLevelPagerAdapter.setTabCustomView(tabFragment.mTabLayout.getTabAt( i), abstractLevelFragment, mContext);
            i++;
            // Each web view level gets a script that posts a BOARD_VISIBILITY_CHANGED message with
            // visible set to true to its parent window; the callback ignores the returned value.
            if (abstractLevelFragment instanceof AbstractWebViewLevelFragment) {
                ((AbstractWebViewLevelFragment) abstractLevelFragment).mWebView.evaluateJavascript("window.parent.postMessage({_crmMessage : 'BOARD_VISIBILITY_CHANGED', visible: true})", value -> {});
            }

        }
    }
}
