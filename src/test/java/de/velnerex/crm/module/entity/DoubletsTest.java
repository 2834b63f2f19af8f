/*
 * A Robolectric test that starts a new contact person, types a last name that is already stored
 * and takes the stored record over through the duplicate banner. Typing drives the server's
 * duplicate check: a matching name adds one banner and a name with no match clears it. Tapping the
 * banner opens the doublets level, where a long tap on the stored person starts an action mode
 * whose take-over action fills the form. The server is started once for the class, and its data is
 * not reset before the test.
 */
package de.velnerex.crm.module.entity;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.widget.ListView;
import android.widget.TextView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.field.FieldTextView;
import de.velnerex.crm.module.search.DoubletsLevelFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

/** Typing a new contact person finds the stored one of the same name, which is taken over. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DoubletsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    /**
     * Assigned inside the test, so tearDown checks for null, as a failed sign-in leaves it unset.
     */
    private ActivityController<CursorMainActivity> mMain;

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    /**
     * Reads the text from the EditText inside a text field view of the form.
     */
    private static String text(DetailViewLevelFragment detail, String attributeId) {
        return ((FieldTextView<?>) DetailJobSupport.field(detail, attributeId)).mEditText.getText().toString();
    }

    @Test
    public void newContactPersonFindsItsDoubletAndTakesItOver() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        AbstractListLevelFragment<?> list = DetailJobSupport.openSearch(mMain.get(), "Contact persons", "Contact persons");
        DetailJobSupport.tapMainAction(list);
        DetailViewLevelFragment detail = DetailJobSupport.awaitDetail(mMain.get());

        FieldTextView<?> lastName = DetailJobSupport.field(detail, "LastName.ContactPerson");
        // Appending edits the field's Editable in place, as typing would, and starts the duplicate
        // check.
        lastName.mEditText.getText().append("weber");

        ListView banners = MainScreenTestSupport.mainFragment(mMain.get()).requireView().findViewById(R.id.notificationMessageListView);
        waitUntil(() -> banners.getAdapter().getCount() == 1);
        // a name no one has closes the banner, the stored name brings it back
        lastName.mEditText.getText().append("x");
        waitUntil(() -> banners.getAdapter().getCount() == 0);
        Editable typed = lastName.mEditText.getText();
        typed.delete(typed.length() - 1, typed.length());
        waitUntil(() -> banners.getAdapter().getCount() == 1);
        TextView banner = banners.getAdapter().getView(0, null, banners).findViewById(R.id.textView_notification_message);
        assertEquals("1 possible duplicate found", banner.getText().toString());
        // Tapping banner 0 opens the doublets level for the typed name.
        banners.performItemClick(null, 0, 0);

        DoubletsLevelFragment doublets = DetailJobSupport.awaitTopLevel(mMain.get(), DoubletsLevelFragment.class);
        DetailJobSupport.longTapRow(doublets, "Markus Weber, Velox Maschinenbau GmbH");
        waitUntil(() -> doublets.mLongTouchActionMode != null);
        // The take-over action is the action-mode menu item with id R.drawable.doublets, and its
        // action view's title is what must be tapped.
        doublets.mLongTouchActionMode.getMenu().findItem(R.drawable.doublets).getActionView().findViewById(R.id.view_title_cab).performClick();

        // the doublets level closes and the form edits the stored contact person
        waitUntil(() -> DetailJobSupport.topLevel(mMain.get()) == detail && "Markus".equals(text(detail, "FirstName.ContactPerson")));
        assertEquals("Weber", text(detail, "LastName.ContactPerson"));
        assertEquals("Managing director", text(detail, "Function.ContactPerson"));
        assertEquals(0, banners.getAdapter().getCount());
    }
}
