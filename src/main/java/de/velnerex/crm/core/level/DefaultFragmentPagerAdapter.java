/*
 * Base ViewPager adapter that holds fragments and their tags in two parallel lists, where index i
 * of mFragmentTags belongs to index i of mFragments. The constructor attaches the adapter to the
 * pager. Adding, removing and switching each detach the given tab-selected listener around the
 * change, so callbacks raised while the pager updates do not reach it. dispose clears and drops
 * both lists and both views.
 */
package de.velnerex.crm.core.level;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class DefaultFragmentPagerAdapter<T extends Fragment> extends FixedFragmentPagerAdapter {

    protected ViewPager mViewPager;
    protected TabLayout mTabLayout;
    /**
     * mFragments and mFragmentTags must change together, one tag per fragment, in the same order.
     */
    public List<T> mFragments;
    public List<String> mFragmentTags;

    public static final String FRAGMENT_TAG = "fragmentTag";

    public DefaultFragmentPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, TabLayout tabLayout) {
        super(fragmentManager);
        mFragments = new ArrayList<>();
        mFragmentTags = new ArrayList<>();
        mViewPager = viewPager;
        mViewPager.setAdapter(this);
        mTabLayout = tabLayout;
    }

    @Override
    public T getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments != null ? mFragments.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for fragments no longer in the list lets notifyDataSetChanged
        // drop them from the pager.
        return mFragments.contains(object) ? mFragments.indexOf(object) : POSITION_NONE;
    }

    @Override
    public String getTag(int position) {
        return mFragmentTags.get(position);
    }

    public void addItem(T fragment, TabLayout.OnTabSelectedListener tabSelectedListener) {
        // The tag comes from the fragment when it has one, or else from its arguments under
        // FRAGMENT_TAG.
        mFragmentTags.add(fragment.getTag() != null ? fragment.getTag() : fragment.getArguments().getString(FRAGMENT_TAG));
        if (mTabLayout != null) {
            mTabLayout.removeOnTabSelectedListener(tabSelectedListener);
        }
        mFragments.add(fragment);
        notifyDataSetChanged();
        if (mTabLayout != null) {
            mTabLayout.addOnTabSelectedListener(tabSelectedListener);
        }
    }

    public void removeItem(T fragment) {
        if (mTabLayout != null && fragment.getParentFragment() != null) {
            // The fragment's parent fragment is used as the tab-selected listener and is cast to
            // that type.
            mTabLayout.removeOnTabSelectedListener((TabLayout.OnTabSelectedListener) fragment.getParentFragment());
        }
        // The index is looked up before the fragment is removed, so the matching tag can be
        // removed at the same position.
        int index = mFragments.indexOf(fragment);
        mFragmentTags.remove(index);
        mFragments.remove(fragment);
        notifyDataSetChanged();
        if (mTabLayout != null && fragment.getParentFragment() != null) {
            mTabLayout.addOnTabSelectedListener((TabLayout.OnTabSelectedListener) fragment.getParentFragment());
        }
    }

    public T getCurrentFragment() {
        int current = mViewPager.getCurrentItem();
        // A pager position of -1 yields null instead of a list lookup.
        if (current == -1) {
            return null;
        }
        return mFragments.get(current);
    }

    public void switchToLevel(TabLayout.OnTabSelectedListener tabSelectedListener, int position) {
        if (mTabLayout != null) {
            mTabLayout.removeOnTabSelectedListener(tabSelectedListener);
        }
        mViewPager.setCurrentItem(position);
        if (mTabLayout != null) {
            mTabLayout.addOnTabSelectedListener(tabSelectedListener);
        }
    }

    public abstract void setTabCustomView(TabLayout.Tab tab, T fragment, Context context);

    public void dispose() {
        if (mFragments != null) {
            mFragments.clear();
            mFragments = null;
        }
        if (mFragmentTags != null) {
            mFragmentTags.clear();
            mFragmentTags = null;
        }
        mViewPager = null;
        mTabLayout = null;
    }
}
