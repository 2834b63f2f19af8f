/*
 * Signs in against the class's shared test server, opens one contact person's record, and checks
 * the fields that hand over to other apps or pages. The board field loads the entity board page
 * and passes it the board's parameters. The location field asks for the location permission, shows
 * a position, opens it in a map and saves it. The phone, mail and address buttons start dial, mail
 * and map intents. DetailJobSupport.installHost registers activities so that those intents
 * resolve. Started intents are read in order from the application's shadow queue. Each test owns
 * mMain, which tearDown destroys.
 */
package de.velnerex.crm.module.entity.field;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.widget.TextView;

import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.DetailJobSupport;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.EntityBoardPageLevelFragment;
import de.velnerex.crm.module.view.ProgressIndicatorObserver;
import de.velnerex.crm.util.Utilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

/** Fields that hand over to other apps or pages: the entity board, the location, contact intents. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FieldJobsTest {

    /**
     * Text of the record's row in the search results, used to pick the row every test opens.
     */
    private static final String JULIA = "Julia Schneider, Velox Maschinenbau GmbH";

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    /**
     * Reads from the application's shadow, which records starts from any context. Each call takes
     * the next intent in the queue, so calls must follow the order of the clicks.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void boardFieldOpensTheEntityBoardPageOfTheRecord() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons", JULIA);

        DetailJobSupport.tapField(DetailJobSupport.field(detail, "Board.ContactPerson"));

        // Waits until the board page is the top level of the main screen.
        EntityBoardPageLevelFragment board = DetailJobSupport.awaitTopLevel(mMain.get(), EntityBoardPageLevelFragment.class);
        ShadowWebView page = shadowOf(board.mWebView);
        waitUntil(() -> page.getLastLoadedUrl() != null);
        String url = page.getLastLoadedUrl();
        // The page comes from the local test server over HTTPS, with a cacheBreaker parameter on
        // the board path.
        assertTrue(url, url.startsWith("https://localhost:") && url.contains("/infoboard/board_v2?cacheBreaker="));

        // as the page starts, the app hands it the board's parameters
        page.getWebViewClient().onPageStarted(board.mWebView, url, null);
        String script = page.getLastLoadedUrl();
        // The payload is the text between the script's first and last double quote. It is
        // Base64-decoded and read as UTF-8.
        String params = new String(Base64.decode(script.substring(script.indexOf('"') + 1, script.lastIndexOf('"')), Base64.DEFAULT),
                StandardCharsets.UTF_8);
        // The parameters must name the board, the record's key P1 and its entity, and must carry
        // the current session token.
        assertTrue(params, params.contains("\"ContactPersonBoard\"") && params.contains("\"P1\"") && params.contains("\"ContactPerson\"")
                && params.contains(RestUtilities.getSessionParams(RuntimeEnvironment.getApplication()).sessionToken));
    }

    @Test
    public void currentPositionIsMarkedShownOnTheMapAndSaved() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailJobSupport.installHost("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        AbstractListLevelFragment<?> list = DetailJobSupport.openSearch(mMain.get(), "Contact persons", "Contact persons");
        DetailJobSupport.tapRow(list, JULIA);
        DetailViewLevelFragment detail = DetailJobSupport.awaitDetail(mMain.get());
        // The location field is found under the latitude attribute's id with a _location suffix.
        FieldMarkLocationView position = DetailJobSupport.field(detail, "Latitude.ContactPerson_location");
        List<Boolean> waiting = new ArrayList<>();
        // Records the visibility of every progress event. The cast assumes this observable sends
        // only ProgressIndicatorEvents.
        Observer progress = (observable, event) -> waiting.add(((ProgressIndicatorObserver.ProgressIndicatorEvent) event).mVisible);
        ProgressIndicatorObserver.getInstance().addObserver(progress);

        position.findViewById(Utilities.generateViewId("fieldMarkImageView1")).performClick();

        // the app asks for the location permission; once the user grants it, it waits for the
        // location provider
        ShadowActivity.PermissionsRequest request = shadowOf(mMain.get()).getLastRequestedPermission();
        // Only fine location is requested.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Robolectric shows no permission dialog, so the test grants the permission in the shadow
        // and delivers the result callback itself.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mMain.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ProgressIndicatorObserver.getInstance().deleteObserver(progress);
        // Exactly one event, with the indicator shown: after the grant, the app waits for a
        // position and has not hidden the indicator yet.
        assertEquals(Collections.singletonList(true), waiting);

        // the provider's answer: the device's position
        position.updateValue(48.775846, 9.182932, 0);
        assertEquals("48.775846, 9.182932", ((TextView) position.findViewWithTag("Latitude.ContactPerson_txt")).getText().toString());
        position.findViewById(Utilities.generateViewId("fieldMapImageView1")).performClick();
        Intent map = nextStarted();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // The shown text is URL-encoded into the geo query: the comma becomes %2C and the space
        // %20.
        assertEquals("geo:0,0?q=48.775846%2C%209.182932", map.getData().toString());

        // saved, the record read again from the server holds the position
        DetailJobSupport.tapMainAction(detail);
        // An empty command chain list means the save has finished, so the record read below comes
        // from the server.
        waitUntil(() -> MainScreenTestSupport.retainedFragment(mMain.get()).getCommandLogicController().getCommandChains().isEmpty());
        mMain.get().onBackPressed();
        waitUntil(() -> DetailJobSupport.topLevel(mMain.get()) == list);
        DetailJobSupport.tapRow(list, JULIA);
        DetailViewLevelFragment again = DetailJobSupport.awaitDetail(mMain.get());
        // A new detail instance is needed. Its decimal value objects are null until the record has
        // loaded, so the test waits on both.
        waitUntil(() -> again != detail && ((FieldDecimalView) DetailJobSupport.field(again, "Longitude.ContactPerson")).getValue() != null
                && ((FieldDecimalView) DetailJobSupport.field(again, "Longitude.ContactPerson")).getValue().value != null);
        // A delta of 0 demands the exact doubles that were fed in, after the round trip through
        // the server.
        assertEquals(48.775846, ((FieldDecimalView) DetailJobSupport.field(again, "Latitude.ContactPerson")).getValue().value, 0);
        assertEquals(9.182932, ((FieldDecimalView) DetailJobSupport.field(again, "Longitude.ContactPerson")).getValue().value, 0);
    }

    @Test
    public void contactFieldsCallMailAndShowTheAddress() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        // These two hosts are registered without a package, unlike the map host.
        DetailJobSupport.installHost(Intent.ACTION_DIAL, "tel");
        DetailJobSupport.installHost(Intent.ACTION_SENDTO, "mailto");
        DetailJobSupport.installHost("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons", JULIA);

        ((FieldButtonView<?>) DetailJobSupport.field(detail, "Phone.ContactPerson")).getButton().performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is put into the tel URI as stored, with its spaces and dash left unencoded.
        assertEquals("tel:+49 711 555-12", dial.getData().toString());

        ((FieldButtonView<?>) DetailJobSupport.field(detail, "Mail.ContactPerson")).getButton().performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address goes into the EXTRA_EMAIL array of the SENDTO intent.
        assertArrayEquals(new String[]{"j.schneider@velox.invalid"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        ((FieldButtonView<?>) DetailJobSupport.field(detail, "Address.ContactPerson")).getButton().performClick();
        Intent map = nextStarted();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // The address text is percent-encoded in UTF-8: ß becomes %C3%9F, spaces %20 and commas
        // %2C.
        assertEquals("geo:0,0?q=Hafenstra%C3%9Fe%2012%2C%2070173%20Stuttgart", map.getData().toString());
    }
}
