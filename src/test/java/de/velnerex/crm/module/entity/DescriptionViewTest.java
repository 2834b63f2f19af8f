/*
 * Tests the Remarks field of a contact person's detail level against the in-process CRM server,
 * with records opened through DetailJobSupport as a user would. A description that has a URL opens
 * in an HTML level, where a typed comment is added on back after a confirm dialog and then saved.
 * An empty description opens in a memo level instead. A certificate error in the HTML level's
 * WebView stops the page even when the user taps continue. Levels push above the detail level and
 * close on back. The tests poll with waitUntil rather than assert at once, since each step is
 * finished only after the main screen updates.
 */
package de.velnerex.crm.module.entity;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.field.FieldHtmlView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The description of a record opens in its own level, where a comment is added; a page whose
 * certificate fails is not shown.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DescriptionViewTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for all tests of the class; each test signs in again and opens its own main
        // screen.
        MainScreenTestSupport.startServer();
    }

    /**
     * The full display text of a row; DetailJobSupport matches a row showing exactly this text, or
     * this text followed by a comma.
     */
    private static final String JULIA = "Julia Schneider, Velox Maschinenbau GmbH";

    private ActivityController<CursorMainActivity> mMain;

    @After
    public void tearDown() {
        if (mMain != null) {
            // Destroys the activity after each test so the next test's sign-in starts a new main
            // screen.
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void commentLeftInTheHtmlViewIsAddedWhenItClosesAndSaved() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        AbstractListLevelFragment<?> list = DetailJobSupport.openSearch(mMain.get(), "Contact persons", "Contact persons");
        DetailJobSupport.tapRow(list, JULIA);
        DetailViewLevelFragment detail = DetailJobSupport.awaitDetail(mMain.get());
        FieldHtmlView remarks = DetailJobSupport.field(detail, "Remarks.ContactPerson");
        // The tap waits until the field has loaded a URL, so that the field opens the HTML level
        // rather than the memo level used for an empty description.
        waitUntil(() -> remarks.getUrl() != null);
        // The field watches the gesture in onInterceptTouchEvent, so a plain performClick would
        // not open the level.
        DetailJobSupport.tapField(remarks);

        HtmlViewLevelFragment html = DetailJobSupport.awaitTopLevel(mMain.get(), HtmlViewLevelFragment.class);
        ((EditText) html.getView().findViewById(R.id.webview_editView)).setText("Call back on Monday");
        // With a comment typed, back does not close the level at once; it shows a dialog, and the
        // positive answer adds the comment.
        mMain.get().onBackPressed();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        DetailJobSupport.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // the level closes and the field holds the comment, with its author, above the old text
        waitUntil(() -> DetailJobSupport.topLevel(mMain.get()) == detail && remarks.getValue().value.contains("Call back on Monday"));
        String value = remarks.getValue().value;
        // The field must read new comment, then the author line starting with "Anna Berger, ",
        // then the old text. The value is the assertion message, so a failure prints it.
        assertTrue(value, value.indexOf("Call back on Monday") < value.indexOf("Anna Berger, ")
                && value.indexOf("Anna Berger, ") < value.indexOf("Prefers calls in the morning."));

        // saved, the record read again from the server holds it
        DetailJobSupport.tapMainAction(detail);
        // No command chains left in the retained fragment's controller means the save's commands
        // have finished before the test leaves the record.
        waitUntil(() -> MainScreenTestSupport.retainedFragment(mMain.get()).getCommandLogicController().getCommandChains().isEmpty());
        mMain.get().onBackPressed();
        waitUntil(() -> DetailJobSupport.topLevel(mMain.get()) == list);
        DetailJobSupport.tapRow(list, JULIA);
        DetailViewLevelFragment again = DetailJobSupport.awaitDetail(mMain.get());
        // again != detail makes sure a new detail level was opened and its value loaded, so the
        // check reads the record as the server returned it.
        waitUntil(() -> again != detail && ((FieldHtmlView) DetailJobSupport.field(again, "Remarks.ContactPerson")).getValue() != null);
        String stored = ((FieldHtmlView) DetailJobSupport.field(again, "Remarks.ContactPerson")).getValue().value;
        assertTrue(stored, stored.contains("Call back on Monday") && stored.contains("Prefers calls in the morning."));
    }

    @Test
    public void emptyDescriptionIsWrittenInTheMemoView() throws Exception {
        // Markus Weber's description is empty, so the tap opens the memo level rather than the
        // HTML level.
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons",
                "Markus Weber, Velox Maschinenbau GmbH");
        FieldHtmlView remarks = DetailJobSupport.field(detail, "Remarks.ContactPerson");
        DetailJobSupport.tapField(remarks);

        MemoViewLevelFragment memo = DetailJobSupport.awaitTopLevel(mMain.get(), MemoViewLevelFragment.class);
        ((EditText) memo.getView().findViewById(R.id.memo_edit_text)).setText("Met him at the fair");
        // Unlike the HTML level, back here closes the level without a dialog, and the text goes
        // straight into the field.
        mMain.get().onBackPressed();

        waitUntil(() -> DetailJobSupport.topLevel(mMain.get()) == detail);
        assertTrue(remarks.getValue().value, remarks.getValue().value.contains("Met him at the fair"));
        // The field counts as changed from its base value, so the detail level holds an edit not
        // yet saved.
        assertTrue(remarks.isChangedFromBaseValue());
    }

    /** The WebView reports a certificate it cannot verify; the user taps continue in the warning. */
    @Test
    public void pageWithAnUntrustedCertificateIsNotLoadedOnContinue() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons", JULIA);
        FieldHtmlView remarks = DetailJobSupport.field(detail, "Remarks.ContactPerson");
        waitUntil(() -> remarks.getUrl() != null);
        DetailJobSupport.tapField(remarks);
        WebView page = DetailJobSupport.awaitTopLevel(mMain.get(), HtmlViewLevelFragment.class).mWebView;
        List<String> answers = new ArrayList<>();
        // Records which of proceed or cancel the app calls on the handler, and how often.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };

        // The error is handed straight to the WebView's client with SSL_UNTRUSTED, no certificate
        // and the field's own URL.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, remarks.getUrl()));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The positive button is the warning's continue.
        DetailJobSupport.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Runs the work queued on the main looper so the dialog's answer reaches the handler
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one call, cancel: the page is not loaded even though the user chose to continue.
        assertEquals(Collections.singletonList("cancel"), answers);
    }
}
