/*
 * Test the Customers area, its saved searches, a search's result list and a record's relation
 * strip. setUp signs in against the shared test server, opens Customers from the drawer, and keeps
 * the main fragment, the area level and its search list for the tests. The tests tap searches by
 * position: row 0 opens the command search, row 1 favourites, row 2 active customers, and row 3
 * the costly search of all customers. Some hold the server store's lock to stall the server,
 * change a stored record and restore it in finally, or take internet away.
 */
package de.velnerex.crm.module.search;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static de.velnerex.crm.core.level.NavigationTestSupport.rows;
import static de.velnerex.crm.core.level.NavigationTestSupport.tapDrawerEntity;
import static de.velnerex.crm.core.level.NavigationTestSupport.waitForLevel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.Collections;

import crmserver.CrmServer;

/**
 * An entity's area with its saved searches, a search's result list, and the lists
 * of a record's related data.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WorkSpaceJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;
    private CursorMainFragment mMainFragment;
    private EntitySearchLevelFragment mArea;
    private RecyclerView mSearches;

    /**
     * Every test starts on the Customers area, with mSearches being the area's recycler view.
     */
    @Before
    public void setUp() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
        tapDrawerEntity(mMainFragment, "Customers");
        mArea = waitForLevel(mMainFragment, 1, 1, EntitySearchLevelFragment.class);
        mSearches = mArea.mRecyclerView;
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    @Test
    public void entityAreaListsItsSearchesAndFavourites() {
        assertEquals(mArea.getDisplayName(mArea.requireContext()), ((TextView) mArea.requireView().findViewById(R.id.tv_title_list)).getText().toString());
        // The order of these four rows fixes the positions tapped in every test.
        assertEquals(Arrays.asList("Search Customers", "Customers favourites", "Active customers", "All customers (costly)"), rows(mSearches, 4));

        // anna's favourite customers
        mSearches.getChildAt(1).performClick();
        WorkSpaceListLevelFragment favourites = waitForLevel(mMainFragment, 1, 2, WorkSpaceListLevelFragment.class);
        assertEquals(Collections.singletonList("Velox Maschinenbau GmbH"), rows(favourites.mRecyclerView, 1));

        // the first row searches the entity in the command search
        mMainFragment.mLevelContainerPagerAdapter.getItem(1).mTabLayout.getTabAt(0).select();
        waitForLevel(mMainFragment, 1, 1, EntitySearchLevelFragment.class);
        mSearches.getChildAt(0).performClick();
        // The command search shows as a fragment of the activity's own fragment manager, found by
        // its tag, not as a level.
        waitUntil(() -> mMain.get().getSupportFragmentManager().findFragmentByTag("CommandSearchFragment") != null);
    }

    @Test
    public void searchShowsItsSpinnerWhileLoadingAndAsksBeforeACostlyOne() {
        // Waits for the four search rows so that getChildAt returns a row.
        rows(mSearches, 4);
        WorkSpaceListLevelFragment list;
        // While the store's monitor is held the server cannot answer, so the spinner stays on;
        // leaving the block lets the load finish.
        synchronized (CrmServer.shared().getStore()) {
            // the server is busy: the list shows its spinner
            mSearches.getChildAt(2).performClick();
            list = waitForLevel(mMainFragment, 1, 2, WorkSpaceListLevelFragment.class);
            // An effectively final copy for the lambda, since list is assigned inside the block.
            WorkSpaceListLevelFragment loading = list;
            waitUntil(() -> loading.mSwipeRefreshLayout.isRefreshing());
        }
        assertEquals(Arrays.asList("Velox Maschinenbau GmbH, Stuttgart", "Nordlicht Logistik AG, Hamburg", "Rheinwerk Software GmbH, Köln"),
                rows(list.mRecyclerView, 3));
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());

        // a costly search waits for the user's yes; a no leaves it undone
        mMainFragment.mLevelContainerPagerAdapter.getItem(1).mTabLayout.getTabAt(0).select();
        waitForLevel(mMainFragment, 1, 1, EntitySearchLevelFragment.class);
        mSearches.getChildAt(3).performClick();
        WorkSpaceListLevelFragment declined = waitForLevel(mMainFragment, 1, 2, WorkSpaceListLevelFragment.class);
        // The costly search's confirmation is shown under the list level's own tag; the negative
        // button declines it.
        answer(declined.getTag(), DialogInterface.BUTTON_NEGATIVE);
        // Declined means the spinner is off and no command chain is still suspended waiting for an
        // answer.
        waitUntil(() -> !declined.mSwipeRefreshLayout.isRefreshing()
                && CommandLogicController.getINSTANCE().getCommandChains().stream().noneMatch(CommandChain::isSuspended));
        assertEquals(0, declined.mListContentParcelables.size());

        mMainFragment.mLevelContainerPagerAdapter.getItem(1).mTabLayout.getTabAt(0).select();
        waitForLevel(mMainFragment, 1, 1, EntitySearchLevelFragment.class);
        mSearches.getChildAt(3).performClick();
        WorkSpaceListLevelFragment costly = waitForLevel(mMainFragment, 1, 2, WorkSpaceListLevelFragment.class);
        // After a yes the list also holds the inactive customer, four rows in all.
        answer(costly.getTag(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Velox Maschinenbau GmbH, Stuttgart", "Nordlicht Logistik AG, Hamburg", "Alpen Bio Markt KG, Innsbruck",
                "Rheinwerk Software GmbH, Köln"), rows(costly.mRecyclerView, 4));
    }

    @Test
    public void pullingRefreshesTheListAndOfflineOnlyStoredEntriesStayOpen() {
        rows(mSearches, 4);
        mSearches.getChildAt(2).performClick();
        WorkSpaceListLevelFragment list = waitForLevel(mMainFragment, 1, 2, WorkSpaceListLevelFragment.class);
        rows(list.mRecyclerView, 3);

        // meanwhile a customer was set inactive on the server
        ObjectNode nordlicht = CrmServer.shared().getStore().record("Customer", "C2");
        // The store is shared by every test, so the flag is set back in finally.
        nordlicht.put("Active", false);
        try {
            list.onRefresh();
            // After the refresh the inactive C2 has left the list, leaving two rows.
            assertEquals(Arrays.asList("Velox Maschinenbau GmbH, Stuttgart", "Rheinwerk Software GmbH, Köln"), rows(list.mRecyclerView, 2));
        } finally {
            nordlicht.put("Active", true);
        }

        // a long press selects rows for the list's actions
        list.mRecyclerView.getChildAt(0).performLongClick();
        // Waits until the action mode exists and the recycler has settled, so the next tap reaches
        // a laid-out row.
        waitUntil(() -> list.mLongTouchActionMode != null && !list.mRecyclerView.hasPendingAdapterUpdates() && !list.mRecyclerView.isLayoutRequested());
        list.mRecyclerView.getChildAt(1).performClick();
        // The action mode's custom view shows the number of selected rows: the long-pressed one
        // plus the tapped one gives "2".
        assertEquals("2", ((TextView) list.mLongTouchActionMode.getCustomView()).getText().toString());
        assertTrue(list.mLongTouchActionMode.getMenu().size() > 0);
        list.finishActionMode();

        // without a network a pull turns the app offline: only the favourite stored on the
        // device can still be opened
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Capabilities with a WiFi transport but without the internet capability, so the pull
        // finds a network without internet.
        NetworkCapabilities noInternet = ShadowNetworkCapabilities.newInstance();
        shadowOf(noInternet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), noInternet);
        list.onRefresh();
        waitUntil(() -> mMainFragment.mIsOfflineModeEnabled && !list.mSwipeRefreshLayout.isEnabled());
        // In the active customers list, row 0 (Velox Maschinenbau, the stored favourite) stays
        // enabled and row 1 does not.
        waitUntil(() -> list.mRecyclerView.getChildAt(0).isEnabled() && !list.mRecyclerView.getChildAt(1).isEnabled());
    }

    @Test
    public void aRecordsRelationStripCountsItsRelatedDataAndOpensTheirList() {
        rows(mSearches, 4);
        mSearches.getChildAt(1).performClick();
        WorkSpaceListLevelFragment favourites = waitForLevel(mMainFragment, 1, 2, WorkSpaceListLevelFragment.class);
        rows(favourites.mRecyclerView, 1);
        favourites.mRecyclerView.getChildAt(0).performClick();
        // Opening the favourite puts its detail at the third level.
        DetailViewLevelFragment detail = waitForLevel(mMainFragment, 1, 3, DetailViewLevelFragment.class);

        // the strip shows the customer's relations with the server's counts
        RecyclerView strip = detail.requireView().findViewById(R.id.subview_container);
        // The titles can show before the server's counts arrive, so the test waits for three items
        // and a non-empty count text.
        waitUntil(() -> strip.getAdapter().getItemCount() == 3 && strip.getChildCount() == 3
                && ((TextView) strip.getChildAt(0).findViewById(R.id.textView_subview_count)).getText().length() > 0);
        assertEquals("Contact persons", ((TextView) strip.getChildAt(0).findViewById(R.id.textView_subview_title)).getText().toString());
        assertEquals("2", ((TextView) strip.getChildAt(0).findViewById(R.id.textView_subview_count)).getText().toString());

        // a tap lists the customer's contact persons
        strip.getChildAt(0).performClick();
        // The contact person list opens as the fourth level.
        WorkSpaceListLevelFragment contacts = waitForLevel(mMainFragment, 1, 4, WorkSpaceListLevelFragment.class);
        assertEquals(Arrays.asList("Julia Schneider, Velox Maschinenbau GmbH", "Markus Weber, Velox Maschinenbau GmbH"),
                rows(contacts.mRecyclerView, 2));
    }

    /** Waits for the confirmation shown under the tag and taps its button. */
    private void answer(String tag, int button) {
        // The dialog's fragment can be added before its dialog exists, so both are awaited; the
        // array lets the lambda keep the fragment it found.
        ConfirmMessageDialogFragment[] dialog = new ConfirmMessageDialogFragment[1];
        waitUntil(() -> (dialog[0] = (ConfirmMessageDialogFragment) mMain.get().getSupportFragmentManager().findFragmentByTag(tag)) != null
                && dialog[0].getDialog() != null);
        // Checks that the button exists before clicking it.
        assertNotNull(((AlertDialog) dialog[0].getDialog()).getButton(button));
        ((AlertDialog) dialog[0].getDialog()).getButton(button).performClick();
    }
}
