package de.velnerex.crm.core.level;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.velnerex.crm.R;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;

/**
 * The level containers of the main screen, one top tab each. A container tab shows the icons and
 * title of the container's first level and, when that level isClosable(), the close icon
 * close_item, whose tap closes the container; the close icon shows on the selected tab only.
 */
public class LevelContainerPagerAdapter extends DefaultFragmentPagerAdapter<LevelContainerFragment> {

    public LevelContainerPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, TabLayout tabLayout) {
        super(fragmentManager, viewPager, tabLayout);
    }

    /**
     * Nothing is shown until the container holds its first level.
     */
    @Override
    public void setTabCustomView(TabLayout.Tab tab, LevelContainerFragment fragment, Context context) {
        if (tab == null || fragment == null || context == null || fragment.mLevelPagerAdapter == null
                || fragment.mLevelPagerAdapter.getCount() == 0) {
            return;
        }
        tab.setCustomView(createTabView(context, fragment.mLevelPagerAdapter.getItem(0), fragment,
                mViewPager != null && tab.getPosition() == mViewPager.getCurrentItem()));
    }

    /**
     * The TabLayout makes its tabs anew, without their views, whenever the containers change; the
     * views are set again, so the other containers' tabs do not show blank.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (int i = 0; mTabLayout != null && i < getCount(); i++) {
            setTabCustomView(mTabLayout.getTabAt(i), getItem(i), mTabLayout.getContext());
        }
    }

    /**
     * The view of a tab for level. With the setting "useCompactTabs" only the selected tab shows
     * its title. closeListener null, or a level that is not closable, leaves out the close icon.
     */
    static View createTabView(Context context, AbstractLevelFragment level, View.OnClickListener closeListener, boolean selected) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_item_level, null);

        ((ImageView) view.findViewById(R.id.imageView_tab_icon)).setImageDrawable(level.getLevelIcon(context));

        ImageView extendedIcon = view.findViewById(R.id.imageView_tab_extended_icon);
        Drawable extended = level.getExtendedLevelIcon(context);
        extendedIcon.setImageDrawable(extended);
        extendedIcon.setVisibility(extended != null ? View.VISIBLE : View.GONE);

        TextView title = view.findViewById(R.id.textView_tab_title);
        title.setText(level.getDisplayName(context));
        boolean compact = PersistenceLogicController.getBoolean(context, "useCompactTabs", false);
        title.setVisibility(compact && !selected ? View.GONE : View.VISIBLE);

        View close = view.findViewById(R.id.close_item);
        if (closeListener != null && level.isClosable()) {
            close.setOnClickListener(closeListener);
            close.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        } else {
            ((ViewGroup) close.getParent()).removeView(close);
        }
        return view;
    }
}
