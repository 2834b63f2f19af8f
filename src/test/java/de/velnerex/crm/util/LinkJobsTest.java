/*
 * Robolectric tests that feed CRM links into the app and check which level the main screen's pager
 * then shows. Before each test a signed-in main screen is built, and after each test it is
 * destroyed. Links from other apps take the real route: LoginActivity receives the VIEW intent and
 * must start CursorMainActivity. That forwarded intent is then handed to the running main
 * activity. Clipboard links go through a confirm dialog tagged EXECUTE_LINK_ACTION. Web links go
 * through the web view client of an HTML level. A last case cuts the network off and checks the
 * offline path.
 */
package de.velnerex.crm.util;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static de.velnerex.crm.core.level.NavigationTestSupport.rows;
import static de.velnerex.crm.core.level.NavigationTestSupport.waitForLevel;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.core.level.command.OpenEntityLevelCommand;
import de.velnerex.crm.core.persistence.controller.AttributeMetaDataLogicController;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.HtmlViewLevelFragment;
import de.velnerex.crm.module.search.WorkSpaceListLevelFragment;
import de.velnerex.crm.module.session.LoginActivity;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import crmserver.CrmServer;

/** CRM links from other apps, the clipboard and web pages open their record or search. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LinkJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<CursorMainActivity> mMain;
    private CursorMainFragment mMainFragment;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a new signed-in main screen; mMainFragment is its pager host, read
        // by every level check.
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
    }

    @After
    public void tearDown() {
        // Runs the activity to destroyed, so the next test's setUp builds its own screen without
        // this one still running.
        mMain.pause().stop().destroy();
    }

    /** Another app opens the link: the system starts the sign-in screen, which hands it on. */
    private void openFromOtherApp(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() drives LoginActivity through create, start and resume, during which it must
        // forward the link.
        Robolectric.buildActivity(LoginActivity.class, view).setup();
        // The shadow application records started activities instead of launching them, so the
        // forwarded intent is read from there.
        Intent forwarded = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CursorMainActivity.class.getName(), forwarded.getComponent().getClassName());
        // Delivers the intent to the main activity that already exists rather than building a
        // second one.
        mMain.newIntent(forwarded);
    }

    @Test
    public void linksFromOtherAppsOpenTheRecordOrTheSearch() {
        openFromOtherApp("inhouse://ENTITY?Customer&pk=C3");
        DetailViewLevelFragment record = waitForLevel(mMainFragment, 1, 2, DetailViewLevelFragment.class);
        // The pk comes from the link's pk= parameter.
        assertEquals("C3", record.getWorkSpace().mCurrentEntry.pk);
        assertEquals("Alpen Bio Markt KG", record.getDisplayName(record.requireContext()));

        // A SEARCH link names the entity and, after pk=, the search to run.
        openFromOtherApp("inhouse://SEARCH?CU&pk=CustomersActive");
        WorkSpaceListLevelFragment search = waitForLevel(mMainFragment, 2, 1, WorkSpaceListLevelFragment.class);
        assertEquals(Arrays.asList("Velox Maschinenbau GmbH, Stuttgart", "Nordlicht Logistik AG, Hamburg", "Rheinwerk Software GmbH, Köln"),
                rows(search.mRecyclerView, 3));

        // a link without a record is refused
        openFromOtherApp("inhouse://ENTITY?Customer");
        // The toast appears asynchronously, so the test waits for one before reading its text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.linkHandling_invalid_message), ShadowToast.getTextOfLatestToast());
        // Three pages remain: the start page, the record and the search, so the refused link added
        // none.
        assertEquals(3, mMainFragment.mLevelContainerPagerAdapter.getCount());
    }

    @Test
    public void clipboardLinkIsOfferedWhenTheSearchOpens() {
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        // The spaces around the link must not keep it from being recognised.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", " inhouse://ENTITY?ContactPerson&pk=P2 "));
        Toolbar toolbar = mMainFragment.requireView().findViewById(R.id.toolbar);
        // The menu item appears only after the toolbar is set up, so the test waits for it.
        waitUntil(() -> toolbar.getMenu().findItem(R.id.menu_open_command_search) != null);

        // Expanding the command search is what asks about the clipboard link.
        toolbar.getMenu().findItem(R.id.menu_open_command_search).expandActionView();
        answer(DialogInterface.BUTTON_POSITIVE);
        DetailViewLevelFragment record = waitForLevel(mMainFragment, 1, 2, DetailViewLevelFragment.class);
        assertEquals("P2", record.getWorkSpace().mCurrentEntry.pk);

        // declined, the link leaves the clipboard and the command search opens instead
        toolbar.getMenu().findItem(R.id.menu_open_command_search).expandActionView();
        answer(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> mMain.get().getSupportFragmentManager().findFragmentByTag("CommandSearchFragment") != null);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Still two pages, so declining opened no record.
        assertEquals(2, mMainFragment.mLevelContainerPagerAdapter.getCount());
    }

    @Test
    public void linkInAWebPageOpensTheRecordAndOfflineTheStoredOne() {
        // an HTML text shown as a level, as the detail view opens it
        HtmlViewLevelFragment page = HtmlViewLevelFragment.newInstance(AttributeMetaDataLogicController.resolveAttributeMetaData("Notes.Customer"),
                "file:///android_asset/notes.html", false, mMainFragment.mFragmentTagIndex++, "0");
        // The page is opened through the command chain on top of pager item 0, as a real opening
        // would; the tag index was taken with a post-increment above, so later levels get new
        // tags.
        MainScreenTestSupport.retainedFragment(mMain.get()).getCommandLogicController().createCommandChain(
                MainScreenTestSupport.retainedFragment(mMain.get()),
                new OpenEntityLevelCommand(page, mMainFragment.mLevelContainerPagerAdapter.getItem(0)));
        waitForLevel(mMainFragment, 0, 2, HtmlViewLevelFragment.class);

        WebView web = page.mWebView;
        // Calls the client's URL hook directly, as a tap on the link in the page would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "inhouse://ENTITY?Customer&pk=C4");
        DetailViewLevelFragment record = waitForLevel(mMainFragment, 1, 2, DetailViewLevelFragment.class);
        assertEquals("C4", record.getWorkSpace().mCurrentEntry.pk);

        // offline, a link opens the record as stored on the device (a favourite)
        ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
        // Capabilities with a Wi-Fi transport but no internet capability.
        NetworkCapabilities noInternet = ShadowNetworkCapabilities.newInstance();
        shadowOf(noInternet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), noInternet);
        // Each registered callback is told of the change so the activity updates its connection
        // state.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), noInternet);
        }
        // Opening the link before the app sees itself as offline would test the online path
        // instead.
        waitUntil(() -> !mMain.get().isConnected());
        DetailViewLevelFragment stored;
        // Holding the server store's monitor means the level can only appear if it is built
        // without the server.
        synchronized (CrmServer.shared().getStore()) {
            // (a request to the server would wait here)
            openFromOtherApp("inhouse://ENTITY?Customer&pk=C1");
            stored = waitForLevel(mMainFragment, 2, 2, DetailViewLevelFragment.class);
        }
        // The display name comes from the copy stored on the device.
        assertEquals("Velox Maschinenbau GmbH", stored.getWorkSpace().mCurrentEntry.getDisplay());
    }

    /** Waits for the link question and taps its button. */
    private void answer(int button) {
        // A one-element array lets the lambda hand back the dialog it found, since a lambda may
        // only capture effectively final locals.
        ConfirmMessageDialogFragment[] dialog = new ConfirmMessageDialogFragment[1];
        // Both the fragment and a showing dialog are required, so getButton has a button to
        // return.
        waitUntil(() -> (dialog[0] = (ConfirmMessageDialogFragment) mMain.get().getSupportFragmentManager().findFragmentByTag("EXECUTE_LINK_ACTION")) != null
                && dialog[0].getDialog() != null && dialog[0].getDialog().isShowing());
        ((AlertDialog) dialog[0].getDialog()).getButton(button).performClick();
        // Waits until the fragment is removed, so the next question, or the next check, sees the
        // answer already handled.
        waitUntil(() -> mMain.get().getSupportFragmentManager().findFragmentByTag("EXECUTE_LINK_ACTION") == null);
    }
}
