/*
 * Runs the offline draft flow against a CrmServer restarted from its data file before the class
 * and after each test. setUp signs in as anna. Most tests then open a record, turn the simulated
 * network off with setOnline, and save, which creates a draft counted in the drawer. The tests
 * cover the drafts list, deleting a draft, and uploading on going back online or at the next
 * sign-in. They also cover refusal by the server and whether a draft survives another user's
 * sign-in. The last test makes an EDGE cellular network count as offline once the phone-state
 * permission is granted.
 */
package de.velnerex.crm.core.level;

import static de.velnerex.crm.core.level.MainScreenTestSupport.levelCount;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.banners;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.drawerCount;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.openFromDrawer;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.openRecord;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.rows;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.setOnline;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.snackbars;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.tapSave;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.text;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.search.DraftsLevelFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;

import crmserver.CrmServer;

/**
 * A record saved while the server can't be reached becomes a draft, which the
 * drafts list shows; the app goes offline and back online, and the drafts are uploaded when it
 * goes online and at the next sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DraftJobsTest {

    private ActivityController<CursorMainActivity> mMain;
    private CursorMainFragment mMainFragment;

    @BeforeClass
    public static void startServer() throws Exception {
        CrmServer.startFreshForApp();
    }

    @Before
    public void setUp() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
    }

    /** The tests change records: the next one starts from the data file again. */
    @After
    public void tearDown() throws Exception {
        // The activity is paused and stopped but not destroyed. The server is reset so that
        // records changed by this test don't reach the next one.
        mMain.pause().stop();
        CrmServer.startFreshForApp();
    }

    private AbstractListLevelFragment<?> cockpit() {
        AbstractListLevelFragment<?> cockpit = (AbstractListLevelFragment<?>) mMainFragment.mLevelContainerPagerAdapter.getItem(0).mLevelPagerAdapter.getItem(0);
        // Waits for the cockpit list to show its two rows, so callers can open row 0 or 1 without
        // racing the load.
        waitUntil(() -> cockpit.mRecyclerView.getChildCount() == 2);
        return cockpit;
    }

    /** Opens the first activity of the cockpit, where the device then loses its network. */
    private DetailViewLevelFragment openActivityAndGoOffline() {
        DetailViewLevelFragment detail = openRecord(mMainFragment, cockpit(), 0, "textFieldSubject.Activity");
        // The network goes off only after the record has loaded, so the detail view holds server
        // data to edit.
        setOnline(false);
        return detail;
    }

    /** Saves a new subject without a connection: it becomes a draft. */
    private void saveSubjectOffline(DetailViewLevelFragment detail, String subject) {
        type(detail.getView(), "textFieldSubject.Activity", subject);
        tapSave(detail);
        // Waits for both the banner and a drafts count of 1 in the drawer, so the draft is stored
        // before the test goes on.
        waitUntil(() -> banners(mMainFragment).contains("Saved as a draft.") && "1".equals(drawerCount(mMainFragment, R.id.drafts)));
    }

    /** Reloads the list that the record was opened from, after closing the record. */
    private void assertServerSubject(String subject) {
        mMain.get().onBackPressed();
        // After back closes the record, the list it came from sits in the pager's second
        // container.
        LevelContainerFragment container = mMainFragment.mLevelContainerPagerAdapter.getItem(1);
        waitUntil(() -> levelCount(container) == 1);
        AbstractListLevelFragment<?> list = (AbstractListLevelFragment<?>) container.mLevelPagerAdapter.getItem(0);
        ((AbstractFabLevelFragment) list).onRefresh();
        // The first activity is unchanged, and the second row's subject must be the one that was
        // saved.
        waitUntil(() -> rows(list).equals(Arrays.asList("Visit: new production line, 10.03.2025 10:00", subject + ", 11.03.2025 14:00")));
    }

    @Test
    public void draftsListShowsTheDraftAndOpensIt() {
        saveSubjectOffline(openActivityAndGoOffline(), "Visit: line 2");

        AbstractListLevelFragment<?> drafts = openFromDrawer(mMainFragment, R.id.drafts);
        assertTrue(drafts instanceof DraftsLevelFragment);
        // The draft's row still shows the server's subject; the edited subject appears only inside
        // the opened draft.
        waitUntil(() -> rows(drafts).equals(Arrays.asList("Visit: new production line, 10.03.2025 10:00")));
        assertEquals("1", text(drafts.getView(), R.id.textView_static_count));

        DetailViewLevelFragment draft = openRecord(mMainFragment, drafts, 0, "textFieldSubject.Activity");
        assertEquals("Visit: line 2", text(draft.getView(), "textFieldSubject.Activity"));
    }

    @Test
    public void goingOfflineAndBackOnlineUploadsTheDraft() {
        // the second activity: its draft is not the first entry of the list
        DetailViewLevelFragment detail = openRecord(mMainFragment, cockpit(), 1, "textFieldSubject.Activity");
        setOnline(false);
        // pulling to refresh without a connection switches to offline mode
        detail.onRefresh();
        waitUntil(() -> mMainFragment.mIsOfflineModeEnabled);
        waitUntil(() -> snackbars(mMain.get()).contains("No connection: offline mode"));
        // Offline mode disables swipe-to-refresh; going back online enables it again, as checked
        // below.
        assertFalse(detail.mSwipeRefreshLayout.isEnabled());
        saveSubjectOffline(detail, "Call about prices");

        setOnline(true);
        // Going online only offers a snackbar; the upload starts when its action is clicked.
        waitUntil(() -> mMainFragment.mSnackBarGoOnline != null);
        waitUntil(() -> snackbars(mMain.get()).contains("The connection is back."));
        mMainFragment.mSnackBarGoOnline.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> banners(mMainFragment).contains("1 draft saved."));
        // An empty drawer count, not 0, means that no drafts are left.
        assertEquals("", drawerCount(mMainFragment, R.id.drafts));
        assertTrue(!mMainFragment.mIsOfflineModeEnabled && detail.mSwipeRefreshLayout.isEnabled());
        // the open record becomes the saved entry
        waitUntil(() -> "A2".equals(detail.getWorkSpace().mCurrentEntry.pk));
        assertEquals("Call about prices", text(detail.getView(), "textFieldSubject.Activity"));
        assertServerSubject("Call about prices");
    }

    @Test
    public void aDeletedDraftLeavesTheListAndIsNotUploaded() {
        saveSubjectOffline(openActivityAndGoOffline(), "Visit: line 2");
        AbstractListLevelFragment<?> drafts = openFromDrawer(mMainFragment, R.id.drafts);
        waitUntil(() -> rows(drafts).size() == 1);

        // A long click starts the action mode. Its delete item carries a custom action view, so
        // the click goes to that view's title.
        drafts.mRecyclerView.getChildAt(0).performLongClick();
        android.view.Menu menu = drafts.mLongTouchActionMode.getMenu();
        assertEquals("Delete draft", menu.findItem(R.drawable.ic_delete).getTitle().toString());
        menu.findItem(R.drawable.ic_delete).getActionView().findViewById(R.id.view_title_cab).performClick();
        OfflineDataTestSupport.confirmDialog();
        // Both the list and the drawer count have to empty; the static count then reads 0.
        waitUntil(() -> rows(drafts).isEmpty() && "".equals(drawerCount(mMainFragment, R.id.drafts)));
        assertEquals("0", text(drafts.getView(), R.id.textView_static_count));

        // the next sign-in has nothing to upload
        mMain.pause().stop();
        setOnline(true);
        mMain = OfflineDataTestSupport.signIn("anna", "anna-crm-1", false);
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
        // the cockpit's search shows the server's records
        assertEquals("Visit: new production line, 10.03.2025 10:00", rows(cockpit()).get(0));
    }

    @Test
    public void theNextSignInUploadsTheDraft() {
        saveSubjectOffline(openActivityAndGoOffline(), "Visit: line 2");
        mMain.pause().stop();

        setOnline(true);
        mMain = OfflineDataTestSupport.signIn("anna", "anna-crm-1", false);
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
        assertEquals("", drawerCount(mMainFragment, R.id.drafts));
        // the cockpit's search shows the server's records
        assertEquals("Visit: line 2, 10.03.2025 10:00", rows(cockpit()).get(0));
    }

    @Test
    public void aDraftTheServerRefusesIsReportedAndKept() {
        AbstractListLevelFragment<?> favourites = openFromDrawer(mMainFragment, R.id.favorite);
        waitUntil(() -> rows(favourites).size() == 2);
        // Row 1 of the favourites is the customer whose number gets changed.
        DetailViewLevelFragment customer = openRecord(mMainFragment, favourites, 1, "textFieldCustNo.Customer");
        setOnline(false);
        customer.onRefresh();
        waitUntil(() -> mMainFragment.mIsOfflineModeEnabled);
        // offline the app can't check that the number is unique; another customer has it
        type(customer.getView(), "textFieldCustNo.Customer", "10002");
        tapSave(customer);
        waitUntil(() -> "1".equals(drawerCount(mMainFragment, R.id.drafts)));

        setOnline(true);
        waitUntil(() -> mMainFragment.mSnackBarGoOnline != null);
        mMainFragment.mSnackBarGoOnline.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> banners(mMainFragment).contains("1 draft could not be saved."));
        // After the failure banner, the drawer count is still 1: the refused draft is kept.
        assertEquals("1", drawerCount(mMainFragment, R.id.drafts));
    }

    @Test
    public void anotherUserSigningInNeitherGetsNorSendsTheDraft() {
        saveSubjectOffline(openActivityAndGoOffline(), "Visit: line 2");
        mMain.pause().stop();

        setOnline(true);
        ActivityController<CursorMainActivity> clara = OfflineDataTestSupport.signIn("clara", "clara-crm-3", false);
        // clara's drawer shows no draft count, so the draft saved by anna is not offered to her.
        assertEquals("", drawerCount(MainScreenTestSupport.mainFragment(clara.get()), R.id.drafts));
        clara.pause().stop();

        mMain = OfflineDataTestSupport.signIn("anna", "anna-crm-1", false);
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
        // Back as anna, the cockpit still shows the server's original subject, so neither sign-in
        // uploaded the draft.
        assertEquals("Visit: new production line, 10.03.2025 10:00", rows(cockpit()).get(0));
    }

    @Test
    public void onTheOfflineOptionEdgeASlowCellularNetworkCountsAsOffline() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow telephony manager reports EDGE as the cellular network type.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        View sync = mMain.get().findViewById(R.id.menu_sync_offline_data);

        // the app asks for the phone state first; until then the network counts as it is
        OfflineDataTestSupport.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, true);
        // Setting a cellular network made the activity ask for READ_PHONE_STATE; without the grant
        // the sync still loads offline data.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(mMain.get()).getLastRequestedPermission().requestedPermissions[0]);
        sync.performClick();
        waitUntil(() -> banners(mMainFragment).contains("The offline data has been loaded again."));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Grants the permission and delivers its result, then sets the network again so the type
        // is checked once more with the permission held.
        mMain.get().onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        OfflineDataTestSupport.setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The status bar turns the red transparent colour once EDGE counts as offline.
        assertEquals(ContextCompat.getColor(app, R.color.color_red_A400_transparent), mMain.get().getWindow().getStatusBarColor());
        sync.performClick();
        // With the connection counted as offline, the sync reports that offline data is not
        // available.
        waitUntil(() -> banners(mMainFragment).contains("Offline data is not available."));
    }
}
