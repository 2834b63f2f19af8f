/*
 * Drives the main screen's level containers through command chains created on the retained
 * fragment's CommandLogicController, then waits on the pager adapters and view pagers until the
 * expected container count, level count and current item show. Each test signs in afresh through
 * MainScreenTestSupport, clears the static TestLevelFragment.CLOSE_LOG and destroys the activity
 * afterwards. openContainer adds a container whose single level is a TestLevelFragment and waits
 * for it to be shown. openLevel adds further entity levels to a given container without waiting,
 * so each caller waits for its own outcome.
 */
package de.velnerex.crm.core.level;

import static de.velnerex.crm.core.level.MainScreenTestSupport.levelCount;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.command.AbstractOpenLevelContainerCommand;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

/** Level containers and levels open, switch, close and go back, up to ten levels. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LevelNavigationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class, before any sign-in, so that the app's HTTPS calls can reach the
        // server from the first test on.
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;
    private CursorMainFragment mMainFragment;
    private RetainedFragment mRetained;

    /** Opens a container whose first level is a test level of the given type. */
    public static class OpenTestContainerCommand extends AbstractOpenLevelContainerCommand<TestLevelFragment> {
        /**
         * The type handed to each level this command creates; mVetoClose is passed on to that
         * level, and the closing test sets it to make a level ask to stay open.
         */
        private final LevelType mType;
        private final boolean mVetoClose;

        OpenTestContainerCommand(LevelType type, boolean vetoClose) {
            mType = type;
            mVetoClose = vetoClose;
        }

        @Override
        protected TestLevelFragment getLevelFragment(CursorMainFragment cursorMainFragment) {
            // The post-increment on the main fragment's counter gives each new level the next
            // index, so two levels created in a row do not get the same one.
            return TestLevelFragment.newInstance(cursorMainFragment.mFragmentTagIndex++, mType, mVetoClose);
        }
    }

    @Before
    public void setUp() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
        mRetained = MainScreenTestSupport.retainedFragment(mMain.get());
        // The log is static and outlives a test, so without clearing it the closing test's size
        // check would also count entries from earlier tests.
        TestLevelFragment.CLOSE_LOG.clear();
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    private LevelContainerFragment openContainer(LevelType type, boolean vetoClose) {
        // The new container is expected at index before: with only the cockpit open, before is 1
        // and the wait looks for two containers with index 1 current and holding one level.
        int before = mMainFragment.mLevelContainerPagerAdapter.getCount();
        // The chain runs asynchronously; only the wait below ties the return value to the finished
        // opening.
        mRetained.getCommandLogicController().createCommandChain(mRetained, new OpenTestContainerCommand(type, vetoClose));
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == before + 1
                && levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(before)) == 1
                && mMainFragment.mViewPager.getCurrentItem() == before);
        return mMainFragment.mLevelContainerPagerAdapter.getItem(before);
    }

    private void openLevel(LevelContainerFragment container, boolean vetoClose) {
        // No wait here, because the call past the limit is expected to be refused instead of
        // adding a level.
        mRetained.getCommandLogicController().createCommandChain(mRetained, new OpenEntityLevelCommand(
                TestLevelFragment.newInstance(mMainFragment.mFragmentTagIndex++, LevelType.ENTITY, vetoClose), container));
    }

    @Test
    public void levelsOpenUpToTenSwitchCloseAndGoBack() {
        LevelContainerFragment container = openContainer(LevelType.ENTITY, false);

        // Starts at 2 because openContainer already made the first level; each pass expects the
        // new level to become current at index count - 1, for example the tenth at index 9.
        for (int count = 2; count <= OpenEntityLevelCommand.MAX_LEVEL_COUNT; count++) {
            openLevel(container, false);
            final int expected = count;
            waitUntil(() -> levelCount(container) == expected && container.mViewPager.getCurrentItem() == expected - 1);
        }
        // an eleventh level is refused with the dialog
        openLevel(container, false);
        // The refusal shows up as a dialog fragment tagged maxLevelReachedTag in the container's
        // child fragment manager, while the count stays at ten.
        waitUntil(() -> container.getChildFragmentManager().findFragmentByTag("maxLevelReachedTag") != null);
        assertEquals(10, levelCount(container));

        // selecting the third level tab closes the levels to its right
        container.mTabLayout.getTabAt(2).select();
        waitUntil(() -> levelCount(container) == 3 && container.mViewPager.getCurrentItem() == 2);

        // back closes the top level, and with one level left the container
        mMain.get().onBackPressed();
        waitUntil(() -> levelCount(container) == 2);
        mMain.get().onBackPressed();
        waitUntil(() -> levelCount(container) == 1);
        mMain.get().onBackPressed();
        // With one level left, back closes the whole container and the main pager falls back to
        // the cockpit at index 0.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 1 && mMainFragment.mViewPager.getCurrentItem() == 0);
        assertEquals(LevelType.DEFAULT_COCKPIT, mMainFragment.mLevelContainerPagerAdapter.getItem(0).mLevelPagerAdapter.getItem(0).getLevelType());
    }

    @Test
    public void singletonContainerIsShownAgainAndCloseIconClosesIt() {
        LevelContainerFragment favourites = openContainer(LevelType.SINGLETON_FAVORITES, false);
        mRetained.getCommandLogicController().createCommandChain(mRetained, new OpenTestContainerCommand(LevelType.ENTITY, false));
        // Three containers now: the cockpit, the favourites container and the new entity
        // container, the last one current at index 2.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 3 && mMainFragment.mViewPager.getCurrentItem() == 2);
        // the tabs of the containers opened before are not left blank
        assertNotNull(mMainFragment.mTabLayout.getTabAt(0).getCustomView());
        assertNotNull(mMainFragment.mTabLayout.getTabAt(1).getCustomView());

        mRetained.getCommandLogicController().createCommandChain(mRetained, new OpenTestContainerCommand(LevelType.SINGLETON_FAVORITES, false));
        // Opening the singleton type again selects the existing container at index 1 instead of
        // adding one, so the count stays at three.
        waitUntil(() -> mMainFragment.mViewPager.getCurrentItem() == 1);
        assertEquals(3, mMainFragment.mLevelContainerPagerAdapter.getCount());

        // The tab's custom view and its close icon can appear only after a later layout pass, so
        // the test waits for both before clicking.
        waitUntil(() -> mMainFragment.mTabLayout.getTabAt(1).getCustomView() != null
                && mMainFragment.mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.close_item) != null);
        mMainFragment.mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.close_item).performClick();
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2);
        assertTrue(!mMainFragment.mLevelContainerPagerAdapter.mFragments.contains(favourites));
        // the cockpit of this user cannot be closed
        assertNull(mMainFragment.mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.close_item));
    }

    @Test
    public void levelThatAsksToStayClosesAfterItsCommands() {
        LevelContainerFragment container = openContainer(LevelType.ENTITY, false);
        openLevel(container, true);
        waitUntil(() -> levelCount(container) == 2);
        // The tag is taken while the level still exists, because the log line names the closed
        // level by this tag.
        String vetoTag = container.mLevelPagerAdapter.getItem(1).getTag();

        container.mTabLayout.getTabAt(0).select();
        waitUntil(() -> levelCount(container) == 1);
        assertEquals(1, TestLevelFragment.CLOSE_LOG.size());
        // The level was cleaned up exactly once, and its log line reports that it was still open
        // when that happened.
        assertEquals("cleaned " + vetoTag + ", still open: true", TestLevelFragment.CLOSE_LOG.get(0));
        assertNotNull(container.mLevelPagerAdapter.getItem(0));
    }
}
