/*
 * Sign in against a test server that is started once per class, open records, and drive lookup
 * fields the way a user would. The tests type into a field's edit text, tap suggestion rows or the
 * browser button, click a linked name, or cut the network. Each test keeps its activity controller
 * in mMain so that tearDown can shut it down. Every asynchronous load is bridged by polling with
 * waitUntil. Two tests change shared state: one replaces the device's network capabilities and
 * fires onLost by hand, the other nulls a field in the server's store and restores it in a finally
 * block.
 */
package de.velnerex.crm.module.lookup;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.DetailJobSupport;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.entity.field.FieldSplittedLookupView;
import de.velnerex.crm.module.entity.field.FieldTextView;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.lookup.parcelable.LookupSelectItemParcelable;

import de.velnerex.crm.util.Utilities;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import crmserver.CrmServer;

/** Lookups: suggestions while typing, the lookup browser, a linked lookup record, preloaded key ranges and symbols. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LookupJobsTest {

    /**
     * Row text of the contact person that two of the tests open through openRecord.
     */
    private static final String MARKUS = "Markus Weber, Velox Maschinenbau GmbH";

    /**
     * Runs once for the whole class, so every test talks to the same server store, and a test that
     * edits the store must put the value back.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    /**
     * Assigned at the start of each test; the null check in tearDown covers a test that throws
     * before sign-in has returned a controller.
     */
    private ActivityController<CursorMainActivity> mMain;

    @After
    public void tearDown() {
        if (mMain != null) {
            // Walks the activity through pause, stop and destroy in lifecycle order so that one
            // test's activity does not outlive it.
            mMain.pause().stop().destroy();
        }
    }

    /**
     * Replaces the whole current text in one Editable.replace call rather than appending, so
     * typing "nordlicht" over "10004" leaves only "nordlicht" in the field.
     */
    private static void type(FieldSplittedLookupView field, String text) {
        Editable editable = field.getFieldTextView().mEditText.getText();
        editable.replace(0, editable.length(), text);
    }

    /**
     * Assumes the field's value wraps a LookupVOParcelable; a null inner value would throw on
     * reading pk.
     */
    private static String pk(FieldSplittedLookupView field) {
        return ((LookupVOParcelable) field.getValue().value).pk;
    }

    @Test
    public void typedTextIsLookedUpAndChosenFromTheSuggestions() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons", MARKUS);
        FieldSplittedLookupView customer = DetailJobSupport.field(detail, "Customer.ContactPerson");

        // several customers match: they are offered under the field
        type(customer, "gmbh");
        // Waits for both the tagged lookup fragment and its list view, since the fragment can be
        // attached before its view exists.
        waitUntil(() -> detail.getChildFragmentManager().findFragmentByTag("fragment_lookup") != null
                && detail.getView().findViewById(R.id.list_layout_view) != null);
        ListView suggestions = detail.getView().findViewById(R.id.list_layout_view);
        // "gmbh" matches two customers, so the suggestion list holds exactly two items.
        assertEquals(2, suggestions.getAdapter().getCount());
        // The adapter's order is not relied on: position 0 is used if its pk is C4, otherwise
        // position 1.
        int rheinwerk = ((LookupSelectItemParcelable) suggestions.getAdapter().getItem(0)).lookupValue.getPk().equals("C4") ? 0 : 1;
        suggestions.performItemClick(null, rheinwerk, 0);
        assertEquals("C4", pk(customer));
        // After the choice the field shows the customer's number, 10004, not its name.
        assertEquals("10004", customer.getFieldTextView().mEditText.getText().toString());
        // Picking a suggestion removes the lookup fragment; waiting for that keeps the next typing
        // from reaching the old list.
        waitUntil(() -> detail.getChildFragmentManager().findFragmentByTag("fragment_lookup") == null);

        // a single match is taken at once
        type(customer, "nordlicht");
        // With only one match no list appears and the value is set directly, so the test polls
        // until the pk becomes C2.
        waitUntil(() -> "C2".equals(pk(customer)));
        assertEquals("10002", customer.getFieldTextView().mEditText.getText().toString());
        // No lookup action mode is left open after the automatic choice.
        assertNull(detail.mLookupActionMode);
    }

    @Test
    public void valueIsPickedInTheLookupBrowser() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons", MARKUS);
        FieldSplittedLookupView customer = DetailJobSupport.field(detail, "Customer.ContactPerson");

        // The field's button opens the lookup browser as a new top level instead of a suggestion
        // list.
        customer.getButton().performClick();
        LookupBrowserLevelFragment browser = DetailJobSupport.awaitTopLevel(mMain.get(), LookupBrowserLevelFragment.class);
        // first the user's favourite and recently visited customers
        waitUntil(() -> browser.mListContentParcelables.size() == 2);

        // The browser's filter field is looked up by id and "rhein" is appended to narrow the two
        // initial rows before tapping the row with number 10004.
        Editable filter = ((android.widget.EditText) browser.getView().findViewById(R.id.listView_filter)).getText();
        filter.append("rhein");
        DetailJobSupport.tapRow(browser, "10004");

        // Picking in the browser closes it, so the test waits for the detail to be top again and
        // for the customer's pk to be C4.
        waitUntil(() -> DetailJobSupport.topLevel(mMain.get()) == detail && "C4".equals(pk(customer)));
        assertEquals("10004", customer.getFieldTextView().mEditText.getText().toString());
    }

    @Test
    public void linkedCustomerOfTheContactPersonOpensInItsOwnTab() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons",
                "Julia Schneider, Velox Maschinenbau GmbH");
        FieldSplittedLookupView customer = DetailJobSupport.field(detail, "Customer.ContactPerson");
        // A one-element array lets the lambda keep the view it found, since a lambda cannot assign
        // a local variable.
        View[] link = new View[1];
        // the customer's name becomes a link once the record's related data is known
        waitUntil(() -> (link[0] = DetailJobSupport.viewWithText(customer, "Velox Maschinenbau GmbH")) != null && link[0].hasOnClickListeners());
        // The number of level containers before the click, used to prove that the click adds
        // exactly one.
        int containers = MainScreenTestSupport.mainFragment(mMain.get()).mLevelContainerPagerAdapter.getCount();

        link[0].performClick();

        // Both conditions are needed: one more container, and a top level that is a detail other
        // than the contact person's own.
        waitUntil(() -> MainScreenTestSupport.mainFragment(mMain.get()).mLevelContainerPagerAdapter.getCount() == containers + 1
                && DetailJobSupport.topLevel(mMain.get()) instanceof DetailViewLevelFragment && DetailJobSupport.topLevel(mMain.get()) != detail);
        DetailViewLevelFragment velox = DetailJobSupport.awaitDetail(mMain.get());
        waitUntil(() -> "Velox Maschinenbau GmbH".equals(((FieldTextView<?>) DetailJobSupport.field(velox, "Name.Customer")).mEditText.getText().toString()));
        // The opened record is customer C1.
        assertEquals("C1", velox.getWorkSpace().mCurrentEntry.pk);
    }

    @Test
    public void preloadedKeyRangesAndSymbolsServeTheLookupOffline() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        // Right after sign-in the top level is a list, and the visit is opened by tapping its row.
        AbstractListLevelFragment<?> cockpit = (AbstractListLevelFragment<?>) DetailJobSupport.topLevel(mMain.get());
        DetailJobSupport.tapRow(cockpit, "Visit: new production line");
        DetailViewLevelFragment visit = DetailJobSupport.awaitDetail(mMain.get());
        FieldSplittedLookupView type = DetailJobSupport.field(visit, "ActTypeKey.Activity");
        // Waits until the type shows "B" and no command chain is left, so no online request is
        // still running when the network is cut.
        waitUntil(() -> "B".equals(type.getFieldTextView().mEditText.getText().toString())
                && MainScreenTestSupport.retainedFragment(mMain.get()).getCommandLogicController().getCommandChains().isEmpty());

        // the network goes away; the type is looked up in the key range loaded at sign-in
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Empty capabilities leave neither transport nor internet; each registered callback then
        // gets onLost by hand so the app's listeners learn of the loss.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        type(type, "pho");

        // "pho" is resolved against the key range loaded at sign-in, giving the key S_ACTTYPE-T
        // with the short text "T".
        waitUntil(() -> "S_ACTTYPE-T".equals(pk(type)));
        assertEquals("T", type.getFieldTextView().mEditText.getText().toString());
        assertEquals("Phone call", ((LookupVOParcelable) type.getValue().value).description);
        // with the symbol loaded at sign-in, not the plain circle
        ImageView symbol = type.findViewById(Utilities.generateViewId("ActTypeKey.Activity" + "symbol_image"));
        Bitmap shown = ((BitmapDrawable) symbol.getDrawable()).getBitmap();
        // The bitmap compared against is the plain circle drawable; a different bitmap means the
        // symbol loaded at sign-in is shown.
        assertFalse(shown.sameAs(Utilities.getBitmap(app, R.drawable.circle_symbol)));
    }

    @Test
    public void typeClearedOnTheServerShowsThePlainCircleAfterARefresh() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailJobSupport.tapRow((AbstractListLevelFragment<?>) DetailJobSupport.topLevel(mMain.get()), "Visit: new production line");
        DetailViewLevelFragment visit = DetailJobSupport.awaitDetail(mMain.get());
        FieldSplittedLookupView type = DetailJobSupport.field(visit, "ActTypeKey.Activity");
        waitUntil(() -> "B".equals(type.getFieldTextView().mEditText.getText().toString())
                && MainScreenTestSupport.retainedFragment(mMain.get()).getCommandLogicController().getCommandChains().isEmpty());
        // The visit's original ActTypeKey node is kept so the finally block can put it back into
        // the shared store.
        crmserver.Store store = CrmServer.shared().getStore();
        ObjectNode record = store.record("Activity", "A1");
        JsonNode stored = record.get("ActTypeKey");
        try {
            // another user clears the visit's type; the refreshed form has no symbol for it
            synchronized (store) {
                record.putNull("ActTypeKey");
            }
            // Reloads the record from the server, which now sends no type.
            visit.onRefresh();
            waitUntil(() -> type.getFieldTextView().mEditText.getText().length() == 0
                    && MainScreenTestSupport.retainedFragment(mMain.get()).getCommandLogicController().getCommandChains().isEmpty());
            ImageView symbol = type.findViewById(Utilities.generateViewId("ActTypeKey.Activity" + "symbol_image"));
            // With an empty type the symbol falls back to the plain circle bitmap.
            assertTrue(((BitmapDrawable) symbol.getDrawable()).getBitmap().sameAs(Utilities.getBitmap(mMain.get(), R.drawable.circle_symbol)));
        } finally {
            synchronized (store) {
                // Restores the original value even on failure, so later tests still see type "B"
                // on this visit.
                record.set("ActTypeKey", stored);
            }
        }
    }
}
