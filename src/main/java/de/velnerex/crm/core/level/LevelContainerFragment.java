/*
 * Hosts one navigation tab's stack of levels: a ViewPager with a LevelPagerAdapter and its own
 * TabLayout, nested inside a CursorMainFragment. On first creation it opens the root level through
 * an OpenEntityLevelCommand, run by the command controller of the retained fragment tagged
 * RETAINED_FRAGMENT_MAIN. After recreation it re-adds the restored child level fragments to the
 * adapter instead. Selecting or reselecting a tab runs a chain that closes the levels to its
 * right, switches to it and reloads the tabs, and the click handler closes the whole container.
 * The tab listener is attached only between onResume and onPause.
 */
package de.velnerex.crm.core.level;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.AbstractCommand;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.command.CloseLevelCommand;
import de.velnerex.crm.core.level.command.CloseLevelContainerBuilderCommand;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;
import de.velnerex.crm.core.level.command.ReloadLevelContainerTabsCommand;
import de.velnerex.crm.core.level.command.SwitchToLevelCommand;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * This fragment functions as a template for all displays in the navigation tabs.
 * It contains the actual {@link ViewPager} with an individual {@link LevelPagerAdapter}.
 * This fragment also is the container for all further {@link AbstractLevelFragment}s that are opened.
 * This fragment also handles the closing of {@link AbstractLevelFragment}s.
 */
public class LevelContainerFragment extends Fragment implements View.OnClickListener,
        TabLayout.OnTabSelectedListener, ConfirmMessageDialogFragment.ConfirmMessageDialogFragmentListener
{
    public TabLayout mTabLayout;
    public ViewPager mViewPager;
    public DefaultFragmentPagerAdapter<AbstractLevelFragment> mLevelPagerAdapter;
    public AbstractLevelFragment mRootLevel;

    /**
     * The tag goes into the arguments as a string under "fragmentTag". The root level is held only
     * in a field, and onActivityCreated uses it only when it finds no child fragments.
     */
    public static LevelContainerFragment newInstance(AbstractLevelFragment rootFragment, int tag)
    {
        LevelContainerFragment containerFragment = new LevelContainerFragment();

        Bundle args = new Bundle();
        args.putString("fragmentTag", String.valueOf(tag));
        containerFragment.setArguments(args);
        containerFragment.setRootLevel(rootFragment);

        return containerFragment;
    }

    @Override
    @SuppressWarnings({"PMD.AvoidAccessibilityAlteration"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_level_container, container, false);

        mViewPager = rootView.findViewById(R.id.viewPager_fragment);
        // Keeps up to ten levels on each side of the visible one attached, so switching between
        // open levels does not rebuild their views.
        mViewPager.setOffscreenPageLimit(10);

        mTabLayout = rootView.findViewById(R.id.tabs_fragment);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_START);

        // The adapter is bound to both the pager and this fragment's tab layout. It works on the
        // child fragment manager, which onActivityCreated later checks for restored levels.
        mLevelPagerAdapter = new LevelPagerAdapter(getChildFragmentManager(), mViewPager, mTabLayout);
        mTabLayout.setupWithViewPager(mViewPager);
        // remove the tab selection listener that setupWithViewPager registered
        try {
            // The listener that setupWithViewPager adds would move the pager directly on a tab
            // click. With it removed, a tab click switches levels only through the command chain
            // built in handleCloseLevels. If the private field cannot be resolved, the error is
            // only logged and that listener stays active.
            Field field = mTabLayout.getClass().getDeclaredField("currentVpSelectedListener");
            field.setAccessible(true);
            TabLayout.OnTabSelectedListener viewPagerSetupListener =
                    (TabLayout.OnTabSelectedListener) field.get(mTabLayout);
            mTabLayout.removeOnTabSelectedListener(viewPagerSetupListener);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(getClass().getName(), "Error while trying to resolve field currentVpSelectedListener with use of reflection!", e);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        CursorMainFragment mainFragment = ((CursorMainFragment) getParentFragment());

        // The retained fragment is found on the activity's fragment manager by its fixed tag, and
        // its command controller runs the commands this class builds.
        final RetainedFragment retainedFragment = (RetainedFragment) getParentFragment().getActivity()
                .getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");

        // An empty child fragment manager means a fresh container, so the root level is opened.
        // Otherwise the framework has restored the level fragments and they only need registering
        // with the new adapter.
        if ((getChildFragmentManager().getFragments() == null)
                || (getChildFragmentManager().getFragments().size() == 0))
        {
            mainFragment.mFragmentTagIndex++;
            AbstractCommand openLevel = new OpenEntityLevelCommand(mRootLevel, this);
            retainedFragment.getCommandLogicController().createCommandChain(retainedFragment, openLevel);
        } else
        {
            for (Fragment fragment : getChildFragmentManager().getFragments())
            {
                // Only level fragments are re-added, in the order the child fragment manager
                // returns them.
                if (fragment instanceof AbstractLevelFragment)
                {
                    mLevelPagerAdapter.addItem((AbstractLevelFragment) fragment, this);
                }
            }
        }

        // After a restore, the parent's tab for this container needs its custom view set again.
        // The tab index is this container's position in the parent adapter's fragment list.
        if (savedInstanceState != null)
        {
            int tabIndex = mainFragment.mLevelContainerPagerAdapter.mFragments.indexOf(this);
            mainFragment.mLevelContainerPagerAdapter.setTabCustomView(
                    mainFragment.mTabLayout.getTabAt(tabIndex), this, getContext());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mTabLayout != null)
        {
            mTabLayout.removeOnTabSelectedListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mTabLayout != null)
        {
            // Registered on resume and removed on pause, so tab changes made while this container
            // is not in the foreground queue no close commands.
            mTabLayout.addOnTabSelectedListener(this);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mLevelPagerAdapter != null)
        {
            // The adapter is disposed before its reference is dropped, and the view references are
            // cleared with it.
            mLevelPagerAdapter.dispose();
            mLevelPagerAdapter = null;
        }

        if (mTabLayout != null)
        {
            mTabLayout.removeOnTabSelectedListener(this);
            mTabLayout = null;
        }

        mViewPager = null;
        mRootLevel = null;
    }

    /**
     * Closes this level container with all of its {@link AbstractLevelFragment}s.
     * @param v the clicked {@link View}
     */
    @Override
    public void onClick(View v)
    {
        final RetainedFragment retainedFragment = (RetainedFragment) getParentFragment().getActivity()
                .getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");

        // Falls back to one level when the adapter is already gone. The builder command receives
        // the level count and the position of this container's tab in the parent's tab layout.
        int pagersize = 1;
        if (mLevelPagerAdapter != null)
        {
            pagersize = mLevelPagerAdapter.getCount();
        }

        retainedFragment.getCommandLogicController().createCommandChain(
                retainedFragment, new CloseLevelContainerBuilderCommand(pagersize,
                        ((CursorMainFragment) getParentFragment()).mTabLayout.getSelectedTabPosition()
                ));
    }

    private void setRootLevel(AbstractLevelFragment level)
    {
        mRootLevel = level;
    }

    /**
     * Method is called when a {@link TabLayout.Tab} is selected.
     * Closes all levels to the right of the selected tab.
     * @param tab the selected item of the TabLayout
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        handleCloseLevels(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {
        handleCloseLevels(tab);
    }

    private void handleCloseLevels(TabLayout.Tab tab)
    {
        final RetainedFragment retainedFragment = (RetainedFragment) getParentFragment().getActivity()
                .getSupportFragmentManager().findFragmentByTag("RETAINED_FRAGMENT_MAIN");

        // The list is passed as an array so the whole sequence is queued as one chain.
        List<AbstractCommand> closeLevels = resolveCloseLevelCommands(tab.getPosition());
        retainedFragment.getCommandLogicController().createCommandChain(retainedFragment,
                closeLevels.toArray(new AbstractCommand[0]));
    }

    /**
     * Creates all {@link AbstractCommand}s that are needed to close all levels that
     * position has to the far right.
     * @param position the position of the selected tab
     * @return {@link List} of the {@link AbstractCommand}s
     */
    public ArrayList<AbstractCommand> resolveCloseLevelCommands(int position)
    {
        // Example: with four tabs and position 1, the list is CloseLevelCommand for 3, then for 2,
        // then SwitchToLevelCommand(1) and ReloadLevelContainerTabsCommand. Levels are closed from
        // the rightmost inward, and switch and reload are appended after them. With a single tab,
        // or when position is the last tab, only switch and reload are added.
        ArrayList<AbstractCommand> commands = new ArrayList<>();

        // More than just one tab -> close all tabs to the far right of position
        if (mTabLayout.getTabCount() > 1)
        {
            for (int l = mTabLayout.getTabCount() - 1; l > position; l--)
            {
                commands.add(new CloseLevelCommand(l, this));
            }
        }

        // Switch to position
        commands.add(commands.size(), new SwitchToLevelCommand(position));

        // Reload tabs
        commands.add(commands.size(), new ReloadLevelContainerTabsCommand());

        return commands;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog)
    {
        // Each button callback dismisses the dialog that reported it.
        dialog.dismiss();
        "LEVEL_MAX_COUNT".equals(dialog.getTag());
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog)
    {
        dialog.dismiss();
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog)
    {
        dialog.dismiss();
    }
}
