/*
 * Sign in against the shared test server, open MyCRM from the drawer, and walk its tree. One test
 * follows a folder to a bookmarked record, runs a saved search and opens a mask, returning to the
 * root each time through the drawer and the container's first tab. The other stores the tree
 * online, then removes internet access and checks which rows still open. Levels are awaited with
 * waitForLevel, and the root list view is reused once loaded() has seen the reload finish.
 */
package de.velnerex.crm.module.mycrm;

import static de.velnerex.crm.core.level.NavigationTestSupport.rows;
import static de.velnerex.crm.core.level.NavigationTestSupport.tapDrawerItem;
import static de.velnerex.crm.core.level.NavigationTestSupport.waitForLevel;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;

/** The user's MyCRM folders, bookmarks, searches and masks from the drawer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyCrmJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;

    /**
     * Shuts the activity down after each test in lifecycle order.
     */
    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    @Test
    public void folderTreeOpensBookmarksSearchesAndMasks() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        CursorMainFragment main = MainScreenTestSupport.mainFragment(mMain.get());

        tapDrawerItem(main, R.id.myCRM);
        MyCrmLevelFragment root = waitForLevel(main, 1, 1, MyCrmLevelFragment.class);
        assertEquals("MyCRM", root.getDisplayName(root.requireContext()));
        RecyclerView rootList = root.requireView().findViewById(R.id.mycrmlist);
        // The root's four rows, in the order the later taps rely on: folder, folder, search, mask.
        assertEquals(Arrays.asList("Key accounts", "My activities", "Active customers", "New activity"), rows(rootList, 4));

        // a folder opens as the next level, a bookmark in it opens the record
        rootList.getChildAt(0).performClick();
        MyCrmLevelFragment folder = waitForLevel(main, 1, 2, MyCrmLevelFragment.class);
        RecyclerView folderList = folder.requireView().findViewById(R.id.mycrmlist);
        assertEquals(Arrays.asList("Velox Maschinenbau GmbH", "Julia Schneider"), rows(folderList, 2));
        // Row 1 of the folder is the bookmark of contact person P1, which opens as a detail.
        folderList.getChildAt(1).performClick();
        DetailViewLevelFragment bookmark = waitForLevel(main, 2, 2, DetailViewLevelFragment.class);
        assertEquals("P1", bookmark.getWorkSpace().mCurrentEntry.pk);

        // the search runs in a result list, the mask opens a new entry
        tapDrawerItem(main, R.id.myCRM);
        waitForLevel(main, 1, 2, MyCrmLevelFragment.class);
        main.mLevelContainerPagerAdapter.getItem(1).mTabLayout.getTabAt(0).select();
        waitForLevel(main, 1, 1, MyCrmLevelFragment.class);
        // Row 2, "Active customers", is a search; loaded() makes sure the position is taken from
        // the rebuilt rows.
        loaded(rootList).getChildAt(2).performClick();
        WorkSpaceListLevelFragment search = waitForLevel(main, 3, 1, WorkSpaceListLevelFragment.class);
        assertEquals(Arrays.asList("Velox Maschinenbau GmbH, Stuttgart", "Nordlicht Logistik AG, Hamburg", "Rheinwerk Software GmbH, Köln"),
                rows(search.mRecyclerView, 3));

        tapDrawerItem(main, R.id.myCRM);
        waitForLevel(main, 1, 1, MyCrmLevelFragment.class);
        // Row 3, "New activity", is a mask that opens a new Activity entry whose subject has no
        // value.
        loaded(rootList).getChildAt(3).performClick();
        DetailViewLevelFragment mask = waitForLevel(main, 4, 2, DetailViewLevelFragment.class);
        assertEquals("Activity", mask.getWorkSpace().mCurrentEntry.entity);
        assertEquals(null, mask.getWorkSpace().mCurrentEntry.values.get("Subject.Activity").value);
    }

    /** The root's list once the load that opening MyCRM starts has rebuilt it. */
    private static RecyclerView loaded(RecyclerView rootList) {
        // Waits until no request is running, then reads four rows again before the caller clicks
        // by position.
        waitUntil(MainScreenTestSupport::noRequestRunning);
        rows(rootList, 4);
        return rootList;
    }

    @Test
    public void offlineTheStoredTreeShowsAndOnlyFoldersOpen() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        CursorMainFragment main = MainScreenTestSupport.mainFragment(mMain.get());
        // the start's own commands (with the load that stores the tree) have ended
        waitUntil(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Capabilities with a WiFi transport but without the internet capability, so the device
        // still has a network but no internet.
        NetworkCapabilities noInternet = ShadowNetworkCapabilities.newInstance();
        shadowOf(noInternet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), noInternet);

        tapDrawerItem(main, R.id.myCRM);
        MyCrmLevelFragment root = waitForLevel(main, 1, 1, MyCrmLevelFragment.class);
        RecyclerView rootList = root.requireView().findViewById(R.id.mycrmlist);
        assertEquals(Arrays.asList("Key accounts", "My activities", "Active customers", "New activity"), rows(rootList, 4));

        // Offline, the tap on the search in row 1 is expected to open nothing, while the folder in
        // row 0 opens.
        rootList.getChildAt(1).performClick();
        rootList.getChildAt(0).performClick();
        waitForLevel(main, 1, 2, MyCrmLevelFragment.class);
        // Still two containers: the search tap added none.
        assertEquals(2, main.mLevelContainerPagerAdapter.getCount());
    }
}
