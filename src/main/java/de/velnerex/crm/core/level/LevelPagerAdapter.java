package de.velnerex.crm.core.level;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The levels of one {@link LevelContainerFragment}, one tab each. A level tab shows the level's
 * icons and title and has no close icon: levels close by selecting a tab to their left.
 */
public class LevelPagerAdapter extends DefaultFragmentPagerAdapter<AbstractLevelFragment> {

    public LevelPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, TabLayout tabLayout) {
        super(fragmentManager, viewPager, tabLayout);
    }

    /**
     * The levels under the shown one stay RESUMED, so they go on observing while a level above
     * them is open (a detail view takes the value that a level opened over it hands back).
     */
    @Override
    protected Lifecycle.State getOffscreenMaxLifecycle() {
        return Lifecycle.State.RESUMED;
    }

    @Override
    public void setTabCustomView(TabLayout.Tab tab, AbstractLevelFragment fragment, Context context) {
        if (tab == null || fragment == null || context == null) {
            return;
        }
        tab.setCustomView(LevelContainerPagerAdapter.createTabView(context, fragment, null,
                mViewPager != null && tab.getPosition() == mViewPager.getCurrentItem()));
    }
}
