/*
 * Robolectric tests for the cockpit that fills the main screen's first container: the classic
 * list, or an infoboard web page when the server's appSettings field showInfoboardDesktop is true.
 * Each test sets that field on the shared CrmServer store before it signs in, and tearDown puts it
 * back to false so the next test starts with the classic cockpit. The tests find levels with
 * NavigationTestSupport's waitForLevel, using a container index and a level count, and move about
 * with its drawer taps. The infoboard test also decodes the script the WebView receives to check
 * the session it hands to the page.
 */
package de.velnerex.crm.module.cockpit;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static de.velnerex.crm.core.level.NavigationTestSupport.rows;
import static de.velnerex.crm.core.level.NavigationTestSupport.tapDrawerItem;
import static de.velnerex.crm.core.level.NavigationTestSupport.waitForLevel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Base64;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.util.Version;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import crmserver.CrmServer;

/** The two cockpits the main screen starts with, as the server's app settings choose. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CockpitJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before all tests of the class; each test signs in against it.
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;

    @After
    public void tearDown() {
        ((ObjectNode) CrmServer.shared().getStore().data.path("appSettings")).put("showInfoboardDesktop", false);
        // The setting is reset before the activity ends, so the server never keeps the infoboard
        // choice for a later test.
        mMain.pause().stop().destroy();
    }

    @Test
    public void classicCockpitListsTheDefaultSearchAndOpensARow() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        CursorMainFragment main = MainScreenTestSupport.mainFragment(mMain.get());
        // With the setting off, the classic cockpit is the only level of container 0.
        CockpitClassicLevelFragment cockpit = waitForLevel(main, 0, 1, CockpitClassicLevelFragment.class);

        assertEquals("My activities", ((TextView) cockpit.requireView().findViewById(R.id.tv_title_list)).getText().toString());
        // anna's open activities
        RecyclerView list = cockpit.mRecyclerView;
        // rows(list, 2) reads the texts of the first two rows, the signed-in user's open
        // activities in their listed order.
        assertEquals(Arrays.asList("Visit: new production line, 10.03.2025 10:00", "Call about delivery dates, 11.03.2025 14:00"), rows(list, 2));

        // a row opens in a new container: the result list and the entry in its detail view
        list.getChildAt(1).performClick();
        // The second row opens container 1 with two levels: the result list at index 0 and the
        // entry's detail view on top.
        DetailViewLevelFragment detail = waitForLevel(main, 1, 2, DetailViewLevelFragment.class);
        assertEquals("Call about delivery dates, 11.03.2025 14:00", detail.getDisplayName(detail.requireContext()));
        assertTrue(main.mLevelContainerPagerAdapter.getItem(1).mLevelPagerAdapter.getItem(0) instanceof WorkSpaceListLevelFragment);

        // the drawer's home shows the cockpit again rather than a second one
        tapDrawerItem(main, R.id.home);
        waitUntil(() -> main.mViewPager.getCurrentItem() == 0);
        // Going home switches the pager back to page 0 and the container count stays at 2, so no
        // second cockpit was added.
        assertEquals(2, main.mLevelContainerPagerAdapter.getCount());
    }

    @Test
    public void infoboardCockpitLoadsTheServersBoardWithTheSession() throws Exception {
        ((ObjectNode) CrmServer.shared().getStore().data.path("appSettings")).put("showInfoboardDesktop", true);
        // Signing in now reads the changed setting, so container 0 holds the infoboard.
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        CursorMainFragment main = MainScreenTestSupport.mainFragment(mMain.get());
        CockpitInfoboardLevelFragment board = waitForLevel(main, 0, 1, CockpitInfoboardLevelFragment.class);

        ShadowWebView web = shadowOf(board.mWebView);
        // The expected URL combines the port from CrmServer.startForApp with the app's version
        // string as cacheBreaker.
        String boardUrl = "https://localhost:" + CrmServer.startForApp() + "/infoboard/board_v2?cacheBreaker="
                + new Version().getVersionString();
        assertEquals(boardUrl, web.getLastLoadedUrl());
        // The page talks back to the app through the JavaScript interface registered as
        // "InfoboardMessage".
        assertNotNull(web.getJavascriptInterface("InfoboardMessage"));
        assertTrue(main.mNavigationView.getMenu().findItem(R.id.infoboard).isEnabled());

        // as the page starts, the WebView hands it the board parameters with the session
        web.getWebViewClient().onPageStarted(board.mWebView, boardUrl, null);
        // onPageStarted makes the client load a script URL, so the last loaded URL is now that
        // script. Its Base64 payload sits between the first and the last double quote.
        String script = web.getLastLoadedUrl();
        String params = script.substring(script.indexOf('"') + 1, script.lastIndexOf('"'));
        // Decoded as Base64 DEFAULT, read as UTF-8 text and parsed as JSON.
        JsonNode boardParams = new ObjectMapper().readTree(new String(Base64.decode(params, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("DESKTOP_BOARD", boardParams.path("boardType").asText());
        assertEquals(RestUtilities.getSessionParams(board.requireContext()).sessionToken, boardParams.path("sessionParams").path("sessionToken").asText());
        // The token is also a session the server knows, not only the one stored in the app.
        assertTrue(CrmServer.shared().getStore().sessions.containsKey(boardParams.path("sessionParams").path("sessionToken").asText()));

        // home opens the classic cockpit beside it; the drawer's infoboard item shows it again
        tapDrawerItem(main, R.id.home);
        // With the board in container 0, home opens the classic cockpit as container 1 beside it.
        CockpitClassicLevelFragment classic = waitForLevel(main, 1, 1, CockpitClassicLevelFragment.class);
        tapDrawerItem(main, R.id.infoboard);
        waitUntil(() -> main.mViewPager.getCurrentItem() == 0);
        // The board belongs to the main screen and cannot be closed like other levels.
        assertFalse(board.isClosable());

        // without a network a pull on the classic cockpit turns the app offline: the board shows
        // its offline page and can no longer be chosen
        ConnectivityManager connectivity = board.requireContext().getSystemService(ConnectivityManager.class);
        // The capabilities carry a Wi-Fi transport but no internet capability, so the active
        // network counts as having no connection.
        NetworkCapabilities noInternet = ShadowNetworkCapabilities.newInstance();
        shadowOf(noInternet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), noInternet);
        tapDrawerItem(main, R.id.home);
        waitUntil(() -> main.mViewPager.getCurrentItem() == 1);
        // The refresh called by hand stands for the pull on the classic cockpit that finds no
        // network.
        classic.onRefresh();
        // Offline, the board stops loading its URL and loads local HTML through
        // loadDataWithBaseURL, which holds the not-available text.
        waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains(board.getString(R.string.infoboardCockpit_notAvailable)));
        assertFalse(main.mNavigationView.getMenu().findItem(R.id.infoboard).isEnabled());
        tapDrawerItem(main, R.id.infoboard);
        // After the tap on the disabled infoboard item, the pager is expected to stay on page 1.
        waitUntil(() -> true);
        assertEquals(1, main.mViewPager.getCurrentItem());
    }
}
