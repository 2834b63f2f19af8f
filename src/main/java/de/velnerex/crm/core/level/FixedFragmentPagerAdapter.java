package de.velnerex.crm.core.level;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.PagerAdapter;

/**
 * A pager adapter of fragments whose pages can be removed from any position. Each page's fragment
 * is added under getTag(position), a tag that stays with the fragment, so a page found again after
 * a removal to its left is still the same fragment. A page whose fragment has left the adapter
 * (POSITION_NONE) is removed from the FragmentManager; other pages are only detached. The current
 * page is RESUMED; the others are held at getOffscreenMaxLifecycle().
 */
public abstract class FixedFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;

    public FixedFragmentPagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    /**
     * The state that the pages beside the current one are held at.
     */
    protected Lifecycle.State getOffscreenMaxLifecycle() {
        return Lifecycle.State.STARTED;
    }

    /**
     * The tag under which the page's fragment is added.
     */
    public abstract String getTag(int position);

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        String name = getTag(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            mCurTransaction.setMaxLifecycle(fragment, getOffscreenMaxLifecycle());
        }
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        if (getItemPosition(fragment) == POSITION_NONE) {
            mCurTransaction.remove(fragment);
        } else {
            mCurTransaction.detach(fragment);
        }
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            if (mCurrentPrimaryItem != null && mCurrentPrimaryItem.isAdded()) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurTransaction.setMaxLifecycle(mCurrentPrimaryItem, getOffscreenMaxLifecycle());
            }
            fragment.setMenuVisibility(true);
            mCurTransaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (mCurTransaction != null) {
            FragmentTransaction transaction = mCurTransaction;
            mCurTransaction = null;
            if (!mFragmentManager.isDestroyed()) {
                transaction.commitNowAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
