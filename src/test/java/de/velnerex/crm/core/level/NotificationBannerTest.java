/*
 * Robolectric tests that drive the banner list on the main screen by posting notification events
 * straight to the shared DefaultObservable and then reading the ListView's adapter. Each test gets
 * a fresh signed-in main screen whose banner list is looked up in setUp, and the activity is torn
 * down afterwards. Rows are read by asking the adapter to build them, so no layout pass is needed.
 * The first test covers closing a banner by a tap and by time. The second covers a banner replaced
 * by one with the same id and removed by a later status.
 */
package de.velnerex.crm.core.level;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.notification.InfoNotificationMessage;
import de.velnerex.crm.core.notification.SuccessNotificationMessage;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.entity.field.NotificationMessageEvent;
import de.velnerex.crm.module.entity.field.ValidVO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Notification banners show under the toolbar and close on a tap or after their time. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NotificationBannerTest {

    /**
     * The server starts once for the whole class, before any test signs in.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;
    private ListView mBanners;

    @Before
    public void setUp() throws Exception {
        // The banner list belongs to this test's activity, so it is looked up again for each test.
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mBanners = MainScreenTestSupport.mainFragment(mMain.get()).requireView().findViewById(R.id.notificationMessageListView);
    }

    @After
    public void tearDown() {
        // The activity runs through pause, stop and destroy in lifecycle order, so it does not
        // outlive its test.
        mMain.pause().stop().destroy();
    }

    /**
     * Builds a ValidVO with the user-change flag and status, wraps the text and id as an info or a
     * success message, and hands the event to the shared observable.
     */
    private static void post(boolean userChange, ValidVO.STATUS status, String text, String id, boolean info) {
        ValidVO validVO = new ValidVO();
        validVO.mIsUserChange = userChange;
        validVO.status = status;
        DefaultObservable.getInstance().handleNotificationMessage(new NotificationMessageEvent(validVO,
                info ? new InfoNotificationMessage(text, id) : new SuccessNotificationMessage(text, id), "", "", true));
    }

    private String bannerText(int position) {
        // A null convertView makes the adapter build a fresh row, so its text is readable without
        // the list being laid out.
        View row = mBanners.getAdapter().getView(position, null, mBanners);
        return ((TextView) row.findViewById(R.id.textView_notification_message)).getText().toString();
    }

    @Test
    public void bannerShowsAndClosesOnTapOrAfterItsTime() {
        post(true, ValidVO.STATUS.INFO, "Saved as draft", "draftSaved", false);
        assertEquals(1, mBanners.getAdapter().getCount());
        assertEquals("Saved as draft", bannerText(0));

        // A click on position 0 stands for a tap on the first banner.
        mBanners.performItemClick(null, 0, 0);
        assertEquals(0, mBanners.getAdapter().getCount());

        post(true, ValidVO.STATUS.INFO, "Upload finished", "upload", true);
        // idleFor moves the main looper's clock on and runs what falls due: the banner is still
        // there after 4000 ms and gone after 5500 ms in all, so the test expects its time to end
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(1, mBanners.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, mBanners.getAdapter().getCount());
    }

    @Test
    public void sameIdUpdatesItsBannerAndAFixedStatusRemovesIt() {
        // Both posts share the id "name", so the second replaces the first rather than adding a
        // row.
        post(false, ValidVO.STATUS.INVALID, "Name is missing", "name", true);
        post(false, ValidVO.STATUS.INVALID, "Name is too short", "name", true);
        assertEquals(1, mBanners.getAdapter().getCount());
        assertEquals("Name is too short", bannerText(0));

        // The same id with the INFO status and empty text should remove the banner; the test waits
        // for this rather than asserting at once.
        post(false, ValidVO.STATUS.INFO, "", "name", true);
        waitUntil(() -> mBanners.getAdapter().getCount() == 0);
    }
}
