/*
 * Tests how the app acts on messages from the infoboard page. Before each test,
 * showInfoboardDesktop is switched on in the shared server's app settings, the user signs in, and
 * the infoboard level's WebView and the URL it loaded are kept. pageSends reports a page start at
 * a given URL and then calls the "InfoboardMessage" JavaScript bridge from a separate thread. The
 * tests check which levels, entries and intents each message produces, and that a page at a
 * foreign URL changes nothing.
 */
package de.velnerex.crm.module.infoboard;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static de.velnerex.crm.core.level.NavigationTestSupport.rows;
import static de.velnerex.crm.core.level.NavigationTestSupport.waitForLevel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.cockpit.CockpitInfoboardLevelFragment;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

import crmserver.CrmServer;

/**
 * The infoboard page's messages to the app, as its scripts send them through the bridge that
 * the WebView offers them (on a thread of its own).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfoboardActionsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;
    private CursorMainFragment mMainFragment;
    private WebView mWebView;
    private String mBoardUrl;

    @Before
    public void setUp() throws Exception {
        ((ObjectNode) CrmServer.shared().getStore().data.path("appSettings")).put("showInfoboardDesktop", true);
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
        mWebView = waitForLevel(mMainFragment, 0, 1, CockpitInfoboardLevelFragment.class).mWebView;
        // The URL the app itself loaded stands for the server's own page in the messages below.
        mBoardUrl = shadowOf(mWebView).getLastLoadedUrl();
    }

    @After
    public void tearDown() {
        ((ObjectNode) CrmServer.shared().getStore().data.path("appSettings")).put("showInfoboardDesktop", false);
        mMain.pause().stop().destroy();
    }

    /** The WebView starts the page at the url and its script sends the message. */
    private void pageSends(String url, String message) throws InterruptedException {
        // The page start is reported first, so the URL in effect is the one the next message comes
        // from; the last step of the first test depends on this.
        shadowOf(mWebView).getWebViewClient().onPageStarted(mWebView, url, null);
        InfoboardUtils.InfoboardCallback bridge = (InfoboardUtils.InfoboardCallback) shadowOf(mWebView).getJavascriptInterface("InfoboardMessage");
        // The bridge is called off the main thread, as a WebView's scripts call it, and join()
        // makes sure the message was delivered before the test waits for its effect.
        Thread script = new Thread(() -> bridge.infoboardClientCallback(message));
        script.start();
        script.join();
    }

    @Test
    public void boardOpensEntriesByTheirKeysAndRunsSearches() throws Exception {
        pageSends(mBoardUrl, "{\"_crmMessage\":\"CLIENT_UPDATE\",\"clientUpdate\":{\"_type\":\"OPEN_ENTITY\",\"entity\":\"Customer\",\"pks\":[\"C2\"]}}");
        // A single pk opens that entry's detail view.
        DetailViewLevelFragment detail = waitForLevel(mMainFragment, 1, 2, DetailViewLevelFragment.class);
        assertEquals("Nordlicht Logistik AG", detail.getDisplayName(detail.requireContext()));

        pageSends(mBoardUrl, "{\"_crmMessage\":\"CLIENT_UPDATE\",\"clientUpdate\":{\"_type\":\"EXECUTE_SEARCH\",\"plainkey\":\"CustomersActive\"}}");
        // EXECUTE_SEARCH with a plainkey opens the search's result list in a new container.
        WorkSpaceListLevelFragment list = waitForLevel(mMainFragment, 2, 1, WorkSpaceListLevelFragment.class);
        assertEquals("Active customers", list.getDisplayName(list.requireContext()));
        assertEquals(Arrays.asList("Velox Maschinenbau GmbH", "Nordlicht Logistik AG", "Rheinwerk Software GmbH"),
                rows(list.mRecyclerView, 3));

        // several records open as their list, in the board's order
        pageSends(mBoardUrl, "{\"_crmMessage\":\"CLIENT_UPDATE\",\"clientUpdate\":{\"_type\":\"OPEN_ENTITY\",\"entity\":\"Customer\",\"pks\":[\"C4\",\"C1\"]}}");
        WorkSpaceListLevelFragment records = waitForLevel(mMainFragment, 3, 1, WorkSpaceListLevelFragment.class);
        assertEquals(Arrays.asList("Rheinwerk Software GmbH", "Velox Maschinenbau GmbH"), rows(records.mRecyclerView, 2));
        // Child 1 is C1, because the list keeps the board's order C4, C1.
        records.mRecyclerView.getChildAt(1).performClick();
        assertEquals("C1", waitForLevel(mMainFragment, 3, 2, DetailViewLevelFragment.class).getWorkSpace().mCurrentEntry.pk);

        // a page that is not the server's is not listened to
        pageSends("https://elsewhere.invalid/board", "{\"_crmMessage\":\"CLIENT_UPDATE\",\"clientUpdate\":{\"_type\":\"OPEN_ENTITY\",\"entity\":\"Customer\",\"pks\":[\"C1\"]}}");
        waitUntil(() -> true);
        // Still 4 containers, the start one plus the three opened above, so the foreign page's
        // message opened nothing.
        assertEquals(4, mMainFragment.mLevelContainerPagerAdapter.getCount());
    }

    @Test
    public void boardAsksForAMeetingAndAMail() throws Exception {
        pageSends(mBoardUrl, "{\"_crmMessage\":\"OPEN_MEETING_REQUEST_DIALOG\",\"requestType\":\"MEETING\"}");
        DetailViewLevelFragment meeting = waitForLevel(mMainFragment, 1, 2, DetailViewLevelFragment.class);
        AttributeValueLookupVOParcelable type = (AttributeValueLookupVOParcelable) meeting.getWorkSpace().mCurrentEntry.values.get("ActTypeKey.Activity");
        // A MEETING request opens a new activity with its type preset and its subject left empty.
        assertEquals("S_ACTTYPE-ME", type.value.pk);
        assertNull(meeting.getWorkSpace().mCurrentEntry.values.get("Subject.Activity").value);

        // the mail app installed on the device is asked to write the mail
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Registers a mail app with a SENDTO filter for the mailto scheme, so the mail intent
        // resolves to an activity.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mailApp, sendTo);
        pageSends(mBoardUrl, "{\"_crmMessage\":\"OPEN_MAIL_DIALOG\",\"mail\":{\"subject\":\"Offer\",\"body\":\"Dear Julia\","
                + "\"recipients\":[\"julia@velox.invalid\"],\"cc\":[\"anna@crm.invalid\"],\"sendHtml\":false}}");
        // A one-element array lets the lambda keep the intent it found.
        Intent[] mail = new Intent[1];
        waitUntil(() -> (mail[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SENDTO, mail[0].getAction());
        // The data is a bare "mailto:"; recipients, cc, subject and body travel in the extras.
        assertEquals("mailto:", mail[0].getDataString());
        assertArrayEquals(new String[] {"julia@velox.invalid"}, mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"anna@crm.invalid"}, mail[0].getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Offer", mail[0].getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Dear Julia", mail[0].getStringExtra(Intent.EXTRA_TEXT));
    }
}
