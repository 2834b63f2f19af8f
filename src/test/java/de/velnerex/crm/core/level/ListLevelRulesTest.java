/*
 * Signs in, takes the cockpit's first level as a list and waits until its adapter holds two rows,
 * then works that list's views directly. The filter assertions read the adapter and the count text
 * right after setText without waiting, so the filtering follows the text change within the same
 * call. The selection test opens the action mode with a long tap, toggles rows with taps and
 * checks both the selected entries and whether the mode is still set.
 */
package de.velnerex.crm.core.level;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import de.velnerex.crm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

/**
 * The list levels (here the cockpit's result list): the filter text and its count, and the
 * selection of the multi-selection mode.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ListLevelRulesTest {

    private ActivityController<CursorMainActivity> mMain;
    private AbstractListLevelFragment<?> mList;

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    @Before
    public void setUp() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mList = (AbstractListLevelFragment<?>) MainScreenTestSupport.mainFragment(mMain.get())
                .mLevelContainerPagerAdapter.getItem(0).mLevelPagerAdapter.getItem(0);
        // the cockpit search finds the user's two open activities
        waitUntil(() -> mList.mRecyclerView.getAdapter().getItemCount() == 2);
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    @Test
    public void filterTextNarrowsTheRowsAndCountsThem() {
        EditText filter = mList.getView().findViewById(R.id.listView_filter);
        TextView count = mList.getView().findViewById(R.id.textView_list_count);

        // The filter is written in upper case yet matches one of the two rows, so matching ignores
        // case; the count then reads matched of total, here 1 of 2.
        filter.setText("DELIVERY");
        assertEquals(1, mList.mRecyclerView.getAdapter().getItemCount());
        assertEquals("1 of 2", count.getText().toString());

        // An empty filter brings back every row, and the count switches to the plain form, here 2
        // entries.
        filter.setText("");
        assertEquals(2, mList.mRecyclerView.getAdapter().getItemCount());
        assertEquals("2 entries", count.getText().toString());
    }

    /** A tap on a row once the list has been laid out again. */
    private void tap(int row) {
        // Idling the main looper for 50 ms lets the RecyclerView lay out again after the previous
        // click, so getChildAt returns the row's current view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        mList.mRecyclerView.getChildAt(row).performClick();
    }

    @Test
    public void longTapSelectsRowsAndTheLastDeselectionEndsTheMode() {
        waitUntil(() -> mList.mRecyclerView.getChildCount() == 2);
        // The long tap opens the action mode and selects row 0; the following tap on row 1 adds
        // it, giving two selected entries.
        mList.mRecyclerView.getChildAt(0).performLongClick();
        assertNotNull(mList.mLongTouchActionMode);
        tap(1);
        assertEquals(2, mList.getSelectedEntries().size());

        // Tapping both rows again deselects them; removing the last selection ends the action
        // mode, which clears mLongTouchActionMode and leaves no entries selected.
        tap(0);
        tap(1);
        assertNull(mList.mLongTouchActionMode);
        assertEquals(0, mList.getSelectedEntries().size());
    }
}
