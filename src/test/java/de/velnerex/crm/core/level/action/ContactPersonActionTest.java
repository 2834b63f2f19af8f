/*
 * Robolectric tests of a contact person's own actions, run against a test server after signing in
 * and opening the record's detail view through DetailJobSupport. One test taps the groupware
 * action and waits for the add and remove actions to swap each time. It also checks that the
 * relation graph is not offered on a phone-sized screen. The other test runs on an extra-large
 * screen and checks that the relation graph action starts a view intent. The URL of that intent
 * must carry the record, the entity, the user's shortcut and the live session token.
 */
package de.velnerex.crm.core.level.action;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import de.velnerex.crm.core.command.rest.RestUtilities;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.DetailJobSupport;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

/** The contact person's own actions: groupware sync, relation graph (tablets). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactPersonActionTest {

    /**
     * The server starts once for the whole class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;

    /**
     * Each test signs in on its own, so the guard covers a test that failed before mMain was set.
     */
    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void contactPersonIsAddedToGroupwareAndRemovedAgain() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons",
                "Markus Weber, Velox Maschinenbau GmbH");
        // phones have no relation graph
        assertFalse(DetailJobSupport.hasAction(detail, "Relation graph"));

        // the server now holds him in the groupware: the reloaded entry offers the removal
        DetailJobSupport.tapAction(detail, "Add to groupware");
        // Waiting for both the new action to appear and the old one to go keeps a half-refreshed
        // action list from passing.
        waitUntil(() -> DetailJobSupport.hasAction(detail, "Remove from groupware") && !DetailJobSupport.hasAction(detail, "Add to groupware"));

        DetailJobSupport.tapAction(detail, "Remove from groupware");
        waitUntil(() -> DetailJobSupport.hasAction(detail, "Add to groupware") && !DetailJobSupport.hasAction(detail, "Remove from groupware"));
    }

    /**
     * The xlarge qualifier runs this test with an extra-large screen configuration, where the
     * relation graph is expected to be offered, unlike on the phone of the first test.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void relationGraphOfTheContactPersonOpensInTheBrowser() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        // This is set up with the view action and the https scheme before the record is opened and
        // the action tapped.
        DetailJobSupport.installHost(Intent.ACTION_VIEW, "https");
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons",
                "Julia Schneider, Velox Maschinenbau GmbH");

        DetailJobSupport.tapAction(detail, "Relation graph");

        // getNextStartedActivity returns the next intent Robolectric recorded as started; if none
        // was started it is null and the next line fails.
        Intent browser = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // localhost is the test server; the path and query values below are those the test expects
        // for this record and the signed-in user.
        assertEquals("localhost", page.getHost());
        assertEquals("/relationgraph/", page.getPath());
        assertEquals("INTERACTIVE_CHART", page.getQueryParameter("type"));
        assertEquals("ContactPerson", page.getQueryParameter("entity"));
        assertEquals("P1", page.getQueryParameter("pk"));
        assertEquals("anna", page.getQueryParameter("shortCut"));
        // the page is opened with the live session
        assertEquals(RestUtilities.getSessionParams(RuntimeEnvironment.getApplication()).sessionToken, page.getQueryParameter("token"));
    }
}
