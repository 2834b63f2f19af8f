package de.velnerex.crm.core.level;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.banners;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.drawerCount;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.openFromDrawer;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.openRecord;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.rows;
import static de.velnerex.crm.core.level.OfflineDataTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.module.entity.DetailJobSupport;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.FieldImageView;
import de.velnerex.crm.module.search.FavoritesLevelFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import crmserver.CrmServer;

/**
 * The favourites and the browse history, kept on the server per user and stored on the
 * device for offline use.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FavoritesAndHistoryJobsTest {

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

    /** The tests change favourites and history: the next one starts from the data file again. */
    @After
    public void tearDown() throws Exception {
        mMain.pause().stop();
        CrmServer.startFreshForApp();
    }

    private AbstractListLevelFragment<?> cockpit() {
        AbstractListLevelFragment<?> cockpit = (AbstractListLevelFragment<?>) mMainFragment.mLevelContainerPagerAdapter.getItem(0).mLevelPagerAdapter.getItem(0);
        waitUntil(() -> cockpit.mRecyclerView.getChildCount() == 2);
        return cockpit;
    }

    /** Long-taps a row and taps the action of the contextual bar that has the icon. */
    private static void runListAction(AbstractListLevelFragment<?> list, int row, int actionIcon, String title) {
        // the user acts once the start's requests have ended (a late count would overwrite the badge)
        waitUntil(MainScreenTestSupport::noRequestRunning);
        list.mRecyclerView.getChildAt(row).performLongClick();
        Menu menu = list.mLongTouchActionMode.getMenu();
        assertEquals(title, menu.findItem(actionIcon).getTitle().toString());
        menu.findItem(actionIcon).getActionView().findViewById(R.id.view_title_cab).performClick();
    }

    /** Another device of the same user sends a PUT to the server (with the JSON body, if any). */
    private static void putOnAnotherDevice(String path, String body) throws Exception {
        String base = "https://localhost:" + CrmServer.startForApp() + "/rest/api/private/";
        HttpsURLConnection signIn = (HttpsURLConnection) new URL(base + "session/v1/session?loginType=MOBILE").openConnection();
        signIn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("anna:anna-crm-1".getBytes()));
        String token = new ObjectMapper().readTree(signIn.getInputStream()).path("sessionToken").asText();
        HttpsURLConnection put = (HttpsURLConnection) new URL(base + path).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((token + ":" + token).getBytes()));
        if (body != null) {
            put.setRequestProperty("Content-Type", "application/json");
            put.setDoOutput(true);
            put.getOutputStream().write(body.getBytes());
        }
        assertEquals(200, put.getResponseCode());
    }

    @Test
    public void favouritesListShowsTheFavouritesAndOpensOne() {
        AbstractListLevelFragment<?> favourites = openFromDrawer(mMainFragment, R.id.favorite);
        assertTrue(favourites instanceof FavoritesLevelFragment);
        // grouped by menu entity, in the order of the entities' names
        waitUntil(() -> rows(favourites).equals(Arrays.asList("Julia Schneider", "Velox Maschinenbau GmbH")));
        assertEquals("2", OfflineDataTestSupport.text(favourites.getView(), R.id.textView_static_count));
        assertEquals("2", drawerCount(mMainFragment, R.id.favorite));

        DetailViewLevelFragment customer = openRecord(mMainFragment, favourites, 1, "textFieldName.Customer");
        assertEquals("Velox Maschinenbau GmbH", text(customer.getView(), "textFieldName.Customer"));
    }

    /**
     * Reloading the favourites removes their cached images; they load again, and an image
     * loaded for one record leaves another record's form alone.
     */
    @Test
    public void favouriteImageRemovedByTheFavouritesCleanupIsLoadedAgain() throws Exception {
        File veloxImages = new File(mMain.get().getFilesDir(), "crmImages/Customer/C1");
        // the sign-in has cached the favourite Velox's logo
        waitUntil(() -> veloxImages.exists() && CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        DetailViewLevelFragment rheinwerk = DetailJobSupport.openRecord(mMain.get(), "Customers", "Active customers", "Rheinwerk Software GmbH");
        DetailJobSupport.tapAction(rheinwerk, "Add to favourites");
        // the favourites' reload removes Velox's logo; it loads while Rheinwerk is shown
        waitUntil(() -> "3".equals(drawerCount(mMainFragment, R.id.favorite))
                && veloxImages.exists() && CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        assertFalse(DetailJobSupport.<FieldImageView>field(rheinwerk, "Logo.Customer").isChangedFromBaseValue());

        AbstractListLevelFragment<?> favourites = openFromDrawer(mMainFragment, R.id.favorite);
        waitUntil(() -> rows(favourites).size() == 3);
        DetailViewLevelFragment customer = openRecord(mMainFragment, favourites, rows(favourites).indexOf("Velox Maschinenbau GmbH"), "textFieldName.Customer");
        ImageView logo = DetailJobSupport.find(DetailJobSupport.find(customer.getView(), FieldImageView.class), ImageView.class);
        // Velox's 64 px logo, not the field's placeholder
        waitUntil(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 64);
        // the next tests start on the server's data file, where Rheinwerk is neither visited nor a
        // favourite; the device's database, kept from test to test, must not hold it as both
        DatabaseTestSupport.freshDatabase(mMain.get().getApplicationContext());
    }

    @Test
    public void offlineSignInStartsOnTheStoredFavourites() {
        mMain.pause().stop();
        // with auto-login the password stays for an offline sign-in
        OfflineDataTestSupport.signIn("anna", "anna-crm-1", true).pause().stop();
        OfflineDataTestSupport.setOnline(false);
        mMain = OfflineDataTestSupport.signIn("anna", "anna-crm-1", false);
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());

        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2 && mMainFragment.mViewPager.getCurrentItem() == 1
                && MainScreenTestSupport.levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(1)) == 1);
        AbstractListLevelFragment<?> favourites = (AbstractListLevelFragment<?>) mMainFragment.mLevelContainerPagerAdapter.getItem(1).mLevelPagerAdapter.getItem(0);
        assertTrue(favourites instanceof FavoritesLevelFragment);
        waitUntil(() -> rows(favourites).equals(Arrays.asList("Julia Schneider", "Velox Maschinenbau GmbH")));
    }

    @Test
    public void aFavouriteIsAddedAndRemovedFromTheList() {
        runListAction(cockpit(), 1, R.drawable.ic_favorite, "Add to favourites");
        waitUntil(() -> "3".equals(drawerCount(mMainFragment, R.id.favorite)));
        AbstractListLevelFragment<?> favourites = openFromDrawer(mMainFragment, R.id.favorite);
        waitUntil(() -> rows(favourites).equals(Arrays.asList("Call about delivery dates", "Julia Schneider", "Velox Maschinenbau GmbH")));

        mMainFragment.mTabLayout.getTabAt(0).select();
        runListAction(cockpit(), 1, R.drawable.ic_favorite, "Remove from favourites");
        waitUntil(() -> "2".equals(drawerCount(mMainFragment, R.id.favorite)));
    }

    /** The last of an entity's favourites is deleted on the server while the list shows it. */
    @Test
    public void favouriteDeletedOnTheServerOpensTheEntitysOtherFavourites() throws Exception {
        runListAction(cockpit(), 0, R.drawable.ic_favorite, "Add to favourites");
        waitUntil(() -> "3".equals(drawerCount(mMainFragment, R.id.favorite)));
        AbstractListLevelFragment<?> favourites = openFromDrawer(mMainFragment, R.id.favorite);
        mMainFragment.mTabLayout.getTabAt(0).select();
        runListAction(cockpit(), 1, R.drawable.ic_favorite, "Add to favourites");
        waitUntil(() -> "4".equals(drawerCount(mMainFragment, R.id.favorite)));
        assertSame(favourites, openFromDrawer(mMainFragment, R.id.favorite));
        waitUntil(() -> rows(favourites).size() == 4);
        crmserver.Store store = CrmServer.shared().getStore();
        synchronized (store) {
            store.records("Activity").remove("A2");
        }

        DetailViewLevelFragment activity = openRecord(mMainFragment, favourites, rows(favourites).indexOf("Call about delivery dates"), "textFieldSubject.Activity");
        assertEquals("Visit: new production line", text(activity.getView(), "textFieldSubject.Activity"));
        // the next tests start on the server's data file, where neither activity is a favourite
        DatabaseTestSupport.freshDatabase(mMain.get().getApplicationContext());
    }

    @Test
    public void historyListShowsTheVisitedRecordsAndOpensOne() {
        AbstractListLevelFragment<?> history = openFromDrawer(mMainFragment, R.id.browseHistory);
        waitUntil(() -> rows(history).equals(Arrays.asList("Nordlicht Logistik AG", "Visit: new production line")));

        DetailViewLevelFragment customer = openRecord(mMainFragment, history, 0, "textFieldName.Customer");
        assertEquals("Nordlicht Logistik AG", text(customer.getView(), "textFieldName.Customer"));

        // shown again after another visit, the list has the visit on top
        mMainFragment.mTabLayout.getTabAt(0).select();
        openRecord(mMainFragment, cockpit(), 1, "textFieldSubject.Activity");
        assertSame(history, openFromDrawer(mMainFragment, R.id.browseHistory));
        waitUntil(() -> rows(history).equals(Arrays.asList("Call about delivery dates", "Nordlicht Logistik AG", "Visit: new production line")));
    }

    @Test
    public void openingARecordPutsItOnTopOfTheHistory() {
        openRecord(mMainFragment, cockpit(), 1, "textFieldSubject.Activity");
        // the list comes from the server's history
        AbstractListLevelFragment<?> history = openFromDrawer(mMainFragment, R.id.browseHistory);
        waitUntil(() -> rows(history).equals(Arrays.asList("Call about delivery dates", "Nordlicht Logistik AG", "Visit: new production line")));
    }

    @Test
    public void syncIconReloadsTheOfflineData() throws Exception {
        // the history list is open behind the cockpit
        AbstractListLevelFragment<?> history = openFromDrawer(mMainFragment, R.id.browseHistory);
        waitUntil(() -> rows(history).size() == 2);
        mMainFragment.mTabLayout.getTabAt(0).select();
        View sync = mMain.get().findViewById(R.id.menu_sync_offline_data);
        assertEquals(View.VISIBLE, sync.getVisibility());
        waitUntil(() -> "2".equals(drawerCount(mMainFragment, R.id.favorite)));
        // another device toggles a favourite and visits a contact person
        putOnAnotherDevice("favorite/v1/favorites/Customer?pk=C4", null);
        putOnAnotherDevice("browsehistory/v1/history", "{\"pk\":\"P4\",\"entity\":\"ContactPerson\",\"displayName\":\"Thomas Becker\"}");

        sync.performClick();
        assertEquals(View.VISIBLE, sync.findViewById(R.id.progressBar_sync_offline_data).getVisibility());
        waitUntil(() -> banners(mMainFragment).contains("The offline data has been loaded again."));
        assertEquals(View.GONE, sync.findViewById(R.id.progressBar_sync_offline_data).getVisibility());
        waitUntil(() -> "3".equals(drawerCount(mMainFragment, R.id.favorite)));

        OfflineDataTestSupport.setOnline(false);
        sync.performClick();
        waitUntil(() -> banners(mMainFragment).contains("Offline data is not available."));
        // shown again offline, it has the history that was loaded
        assertSame(history, openFromDrawer(mMainFragment, R.id.browseHistory));
        waitUntil(() -> rows(history).equals(Arrays.asList("Thomas Becker", "Nordlicht Logistik AG", "Visit: new production line")));
    }
}
