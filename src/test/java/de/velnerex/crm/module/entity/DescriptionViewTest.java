package de.velnerex.crm.module.entity;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import de.velnerex.crm.R;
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

/** D13: the description of a record opens in its own level, where a comment is added. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DescriptionViewTest {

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

    @Test
    public void commentLeftInTheHtmlViewIsAddedWhenItCloses() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        DetailViewLevelFragment detail = DetailJobSupport.openRecord(mMain.get(), "Contact persons", "Contact persons",
                "Julia Schneider, Velox Maschinenbau GmbH");
        FieldHtmlView remarks = DetailJobSupport.field(detail, "Remarks.ContactPerson");
        waitUntil(() -> remarks.getUrl() != null);
        DetailJobSupport.tapField(remarks);

        HtmlViewLevelFragment html = DetailJobSupport.awaitTopLevel(mMain.get(), HtmlViewLevelFragment.class);
        ((EditText) html.getView().findViewById(R.id.webview_editView)).setText("Call back on Monday");
        mMain.get().onBackPressed();
        waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        DetailJobSupport.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // the level closes and the field holds the comment above the old text
        waitUntil(() -> DetailJobSupport.topLevel(mMain.get()) == detail);
        waitUntil(() -> remarks.getValue().value.contains("Call back on Monday"));
        String value = remarks.getValue().value;
        assertTrue(value, value.indexOf("Call back on Monday") < value.indexOf("Prefers calls in the morning."));
        assertTrue(value, value.contains("Anna Berger, "));
    }
}
