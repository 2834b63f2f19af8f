/*
 * Robolectric tests that drive the signed-in main screen against an in-process test server and
 * check how a record's detail level behaves across editing, saving, closing, creating, deleting,
 * observing, sharing, conflicts and offline use. Loading, saving and server checks run as command
 * chains that finish later, so every step that acts on the screen is followed by waitUntil, looper
 * idling or awaitCommands before anything is asserted. The fields mMain and mMainFragment are set
 * in setUp and read by all helpers. Container 0 of the main pager holds the cockpit, and each
 * opened record adds a container with the search list at level 0 and the record at level 1.
 * Helpers that touch the cockpit reselect tab 0 first, so tests switch back to a record's tab
 * before tapping its FABs.
 */
package de.velnerex.crm.module.entity;

import static de.velnerex.crm.core.level.MainScreenTestSupport.levelCount;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;

import crmserver.CrmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A record of the cockpit opens in the detail view, where the user edits,
 * saves, creates, deletes, observes and shares records, meets an update conflict and reads a
 * record while offline. Each test starts from the server's start data.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DetailViewJobsTest {

    /**
     * Controller of the main activity, signed in anew for each test and taken through pause, stop
     * and destroy in tearDown.
     */
    private ActivityController<CursorMainActivity> mMain;
    /**
     * Holds the container pager and the top tab layout that the helpers use to find cockpit,
     * record containers and levels.
     */
    private CursorMainFragment mMainFragment;

    /**
     * The server is started once for the class, and setUp only resets its data.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    @Before
    public void setUp() throws Exception {
        // Resetting before sign-in means the app's first loads and each test's assertions see the
        // same start data, including the cockpit's two rows.
        CrmServer.startFreshForApp();
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
    }

    @After
    public void tearDown() {
        // Taking the activity through its whole lifecycle stops it from living on into the next
        // test with the old server data.
        mMain.pause().stop().destroy();
    }

    /**
     * The cast assumes level 0 of container 0 is a list level; the cockpit helpers fail with a
     * ClassCastException otherwise.
     */
    private AbstractListLevelFragment<?> cockpit() {
        return (AbstractListLevelFragment<?>) mMainFragment.mLevelContainerPagerAdapter.getItem(0).mLevelPagerAdapter.getItem(0);
    }

    /** The texts of the rows a list level shows. */
    private static List<String> rows(AbstractListLevelFragment<?> list) {
        // Idling lets pending layout and binding run first; only children the RecyclerView has
        // laid out are read, not every adapter item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.mRecyclerView.getChildCount(); i++) {
            rows.add(((TextView) list.mRecyclerView.getChildAt(i).findViewById(R.id.textView_item)).getText().toString());
        }
        return rows;
    }

    /** The cockpit's rows as the server now finds them (pull to refresh). */
    private List<String> cockpitRowsFromServer(int count) {
        // After a record opens, the pager shows another container, so tab 0 is selected and the
        // switch awaited before the cockpit is touched.
        mMainFragment.mTabLayout.getTabAt(0).select();
        waitUntil(() -> mMainFragment.mViewPager.getCurrentItem() == 0);
        // Turning the spinner on before onRefresh copies a pull gesture, and the spinner turning
        // off again is what marks the refresh as ended.
        cockpit().mSwipeRefreshLayout.setRefreshing(true);
        cockpit().onRefresh();
        waitUntil(() -> !cockpit().mSwipeRefreshLayout.isRefreshing() && cockpit().mRecyclerView.getChildCount() == count);
        return rows(cockpit());
    }

    /** Taps a cockpit row; the record opens in a new container above the list of the search. */
    private DetailViewLevelFragment openCockpitRow(int row) {
        // The count is taken before the tap, so the new container is at index containers; with
        // only the cockpit open that is index 1, which is why tests read tabTitle(1, 1).
        int containers = mMainFragment.mLevelContainerPagerAdapter.getCount();
        // The wait for two rows assumes the start data, so this helper only works while the
        // cockpit still shows both records.
        waitUntil(() -> cockpit().mRecyclerView.getChildCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        cockpit().mRecyclerView.getChildAt(row).performClick();
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == containers + 1);
        // With the record already open, detailOf still waits until the form's own load has ended.
        return detailOf(mMainFragment.mLevelContainerPagerAdapter.getItem(containers));
    }

    /** The record's level, once the commands that load and set up its form have ended. */
    private DetailViewLevelFragment detailOf(LevelContainerFragment container) {
        // The record is level 1 of its container, and its main FAB existing is taken as the sign
        // that the form view is built.
        waitUntil(() -> levelCount(container) == 2 && container.mLevelPagerAdapter.getItem(1).getView() != null
                && container.mLevelPagerAdapter.getItem(1).getView().findViewById(R.id.fab_main) != null);
        awaitCommands();
        return (DetailViewLevelFragment) container.mLevelPagerAdapter.getItem(1);
    }

    /** Lets the command chains run to their end, with those that their results start. */
    private void awaitCommands() {
        // Each pending chain is held by the retained fragment's controller, so this list must
        // become empty before results can be read.
        List<CommandChain> chains = MainScreenTestSupport.retainedFragment(mMain.get()).getCommandLogicController().getCommandChains();
        // The first wait, the idle and the second wait cover chains that are started by posted
        // results of earlier chains, which a single wait could miss in the gap.
        waitUntil(chains::isEmpty);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitUntil(chains::isEmpty);
    }

    private static EditText textField(DetailViewLevelFragment detail, String attribute) {
        // Field views carry tags of the form "textField" plus the attribute id, for example
        // "textFieldSubject.Activity".
        return detail.getView().findViewWithTag("textField" + attribute);
    }

    /**
     * Typing replaces the field's text the way the keyboard edits it, once the form has set the
     * field up for editing.
     */
    private static void type(EditText field, String text) {
        // Waiting for IME_ACTION_NEXT keeps text from being typed before the form has prepared the
        // field.
        waitUntil(() -> field.getImeOptions() == EditorInfo.IME_ACTION_NEXT);
        field.requestFocus();
        // Replacing the whole range in the EditText's Editable fires its TextWatchers as a
        // keyboard edit would, and an empty string clears the field.
        field.getText().replace(0, field.getText().length(), text);
    }

    private static void save(DetailViewLevelFragment detail) {
        // The save button is the main FAB inside the fab_save container, not one of the FABs
        // behind "more".
        detail.getView().findViewById(R.id.fab_save).findViewById(R.id.fab_main).performClick();
    }

    /** The labels of the FABs behind the "more" button. */
    private static List<String> fabLabels(DetailViewLevelFragment detail) {
        List<String> labels = new ArrayList<>();
        ViewGroup fabs = detail.getView().findViewById(R.id.fab_container);
        for (int i = 0; i < fabs.getChildCount(); i++) {
            TextView label = fabs.getChildAt(i).findViewById(R.id.fab_sub_tv);
            if (label != null) {
                labels.add(label.getText().toString());
            }
        }
        return labels;
    }

    /** Opens the FAB menu and taps the action of the label. */
    private static void fab(DetailViewLevelFragment detail, String label) {
        // The "more" button is tapped first to open the menu, then the first child whose label
        // matches is tapped.
        detail.getView().findViewById(R.id.fab_more).performClick();
        ViewGroup fabs = detail.getView().findViewById(R.id.fab_container);
        for (int i = 0; i < fabs.getChildCount(); i++) {
            TextView text = fabs.getChildAt(i).findViewById(R.id.fab_sub_tv);
            if (text != null && label.equals(text.getText().toString())) {
                fabs.getChildAt(i).performClick();
                return;
            }
        }
        // When no label matches, the error lists the labels found, which shows which actions the
        // record's state offered.
        throw new AssertionError("no FAB " + label + " in " + fabLabels(detail));
    }

    /**
     * A dialog shows as a DialogFragment under the given tag in the activity's fragment manager,
     * and the AlertDialog is taken from it once that fragment exists.
     */
    private AlertDialog dialog(String tag) {
        waitUntil(() -> mMain.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) mMain.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private List<String> banners() {
        // Rows are built through the adapter with no convertView, so every banner text is read
        // whether or not the ListView has laid it out.
        ListView banners = mMainFragment.requireView().findViewById(R.id.notificationMessageListView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < banners.getAdapter().getCount(); i++) {
            View row = banners.getAdapter().getView(i, null, banners);
            texts.add(((TextView) row.findViewById(R.id.textView_notification_message)).getText().toString());
        }
        return texts;
    }

    /**
     * Reads the title of a level's custom tab view inside the given container, where level 1 is a
     * record opened from a list.
     */
    private String tabTitle(int container, int level) {
        LevelContainerFragment levels = mMainFragment.mLevelContainerPagerAdapter.getItem(container);
        return ((TextView) levels.mTabLayout.getTabAt(level).getCustomView().findViewById(R.id.textView_tab_title)).getText().toString();
    }

    @Test
    public void tappingACockpitRowShowsTheRecordWithItsActions() {
        DetailViewLevelFragment detail = openCockpitRow(0);

        // The subject, duration, lookup key and notes are checked as the form shows them after the
        // load, not as stored values.
        assertEquals("Visit: new production line", textField(detail, "Subject.Activity").getText().toString());
        assertEquals("90 min", textField(detail, "Duration.Activity").getText().toString());
        // lookups show their key and the description of the linked record
        assertEquals("10001", textField(detail, "Customer.Activity").getText().toString());
        // A lookup field's view holds several TextViews, and the linked record's description is
        // one of them.
        assertTrue(texts(detail.getView().findViewWithTag("Customer.Activity")).contains("Velox Maschinenbau GmbH"));
        assertEquals("Bring the 2025 price list.", textField(detail, "Notes.Activity").getText().toString());
        // The tab title is set after the form loads, so it is waited for rather than asserted at
        // once.
        waitUntil(() -> tabTitle(1, 1).startsWith("Visit: new production line"));

        assertNotNull(detail.getView().findViewById(R.id.fab_save).findViewById(R.id.fab_main));
        // This order is also the order of the FAB container's children, because fabLabels walks
        // them in order.
        assertEquals(Arrays.asList("New", "Delete", "Add to favourites", "Observe", "Send link"), fabLabels(detail));
        // the list of the search stays beside the record
        assertEquals(Arrays.asList("Visit: new production line, 10.03.2025 10:00", "Call about delivery dates, 11.03.2025 14:00"),
                rows((AbstractListLevelFragment<?>) detail.getChildFragmentManager().findFragmentByTag(detail.mDependentFragmentTag)));

        // the form is taller than the screen: scrolled down a little, the relation strip folds
        // away; scrolled back, it shows again
        NestedScrollView form = detail.getView().findViewById(R.id.mask_view_container);
        // The strip folds away by having its layout height set to 0 and shows again with
        // WRAP_CONTENT, as the assertions below read it.
        View strip = detail.getView().findViewById(R.id.dependent_content_view);
        assertTrue(form.canScrollVertically(1));
        // Each direction is scrolled in two calls, and the strip's height is checked only after
        // the second call of each direction.
        form.scrollBy(0, 100);
        form.scrollBy(0, 10);
        assertEquals(0, strip.getLayoutParams().height);
        form.scrollBy(0, -50);
        form.scrollBy(0, -10);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, strip.getLayoutParams().height);
    }

    /**
     * Collects the texts of all TextViews under a view, depth first; an EditText counts as a
     * TextView, and subclasses of TextView are not searched further.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void theTimePickerMovesTheActivityAndARequiredFieldLeftEmptyStopsTheSave() {
        DetailViewLevelFragment detail = openCockpitRow(0);

        // Start 10:00 → 14:00 through the picker: the end keeps the length of 90 minutes
        pickTime(detail, "StartDate.Activity", 14, 0);
        // Index 2 of the date field's texts is its time part, the same view pickTime taps to open
        // the picker.
        assertEquals(time(14, 0), texts(detail.getView().findViewWithTag("StartDate.Activity")).get(2));
        // The end follows the start, which was moved from 10:00 to 14:00 with the 90 minute length
        // kept, so it goes from 11:30 to 15:30; the waitUntil is needed because this update
        // arrives later.
        waitUntil(() -> time(15, 30).equals(texts(detail.getView().findViewWithTag("EndDate.Activity")).get(2)));
        assertEquals("90 min", textField(detail, "Duration.Activity").getText().toString());
        // an end picked before the start is reset to the start, and the field shows it
        pickTime(detail, "EndDate.Activity", 13, 0);
        assertEquals(time(14, 0), texts(detail.getView().findViewWithTag("EndDate.Activity")).get(2));
        assertEquals("0 min", textField(detail, "Duration.Activity").getText().toString());

        // the subject is required: emptied, it shows a banner at once, and the save stops, so the
        // server keeps the record as it was
        type(textField(detail, "Subject.Activity"), "");
        assertEquals(Arrays.asList("Fill in the required fields."), banners());
        save(detail);
        // The server's rows still show the old subject, which shows that the refused save sent
        // nothing.
        assertEquals(Arrays.asList("Visit: new production line, 10.03.2025 10:00", "Call about delivery dates, 11.03.2025 14:00"),
                cockpitRowsFromServer(2));

        // a customer's staff takes a typed number; one out of its range is answered at once
        DetailViewLevelFragment customer = DetailJobSupport.openRecord(mMain.get(), "Customers", "Active customers", "Velox Maschinenbau GmbH");
        // Each value is typed into an emptied field, so the range check sees only the new number.
        type(textField(customer, "Staff.Customer"), "");
        type(textField(customer, "Staff.Customer"), "2000000");
        // 2000000 is out of the field's range, and the banner comes while typing; 250 then stays
        // in the field.
        waitUntil(() -> banners().contains("Value too large: Staff"));
        type(textField(customer, "Staff.Customer"), "");
        type(textField(customer, "Staff.Customer"), "250");
        assertEquals("250", textField(customer, "Staff.Customer").getText().toString());
    }

    /** Picks the time of a date field's time part in the time picker. */
    private static void pickTime(DetailViewLevelFragment detail, String attribute, int hour, int minute) {
        View field = detail.getView().findViewWithTag(attribute);
        // The view that shows the time text is tapped, which opens the time picker as a
        // DialogFragment under the detail's parent fragment manager.
        DetailJobSupport.viewWithText(field, texts(field).get(2)).performClick();
        waitUntil(() -> detail.getParentFragmentManager().findFragmentByTag("TimeDialogFragment") != null);
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) detail.getParentFragmentManager().findFragmentByTag("TimeDialogFragment")).getDialog();
        // updateTime then the positive button sets the time as a user would, and the long idle
        // lets the picked time reach the form.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Builds the expected time text with the device's time format, so the assertions hold in 12
     * and 24 hour locales alike; the fixed day does not matter because only the time is formatted.
     */
    private String time(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2025, Calendar.MARCH, 10, hour, minute, 0);
        return DateFormat.getTimeFormat(mMain.get()).format(calendar.getTime());
    }

    @Test
    public void saveWritesTheChangeToTheServer() {
        DetailViewLevelFragment detail = openCockpitRow(0);
        // a save refused for the emptied required subject leaves the next save to go through
        type(textField(detail, "Subject.Activity"), "");
        save(detail);
        waitUntil(() -> banners().contains("Fill in the required fields."));
        awaitCommands();
        type(textField(detail, "Subject.Activity"), "Visit: second production line");
        save(detail);

        // An entry that is no longer a DraftParcelable, together with the new tab title, marks the
        // save as stored by the server.
        waitUntil(() -> !(detail.getWorkSpace().mCurrentEntry instanceof DraftParcelable)
                && tabTitle(1, 1).startsWith("Visit: second production line"));
        assertEquals("Visit: second production line", textField(detail, "Subject.Activity").getText().toString());
        awaitCommands();
        // The cockpit rows read from the server carry the new subject, which shows that the change
        // reached it.
        assertEquals(Arrays.asList("Visit: second production line, 10.03.2025 10:00", "Call about delivery dates, 11.03.2025 14:00"),
                cockpitRowsFromServer(2));
    }

    @Test
    public void closingWithChangesAsksAndCancelKeepsThemWhileNoDropsThem() {
        DetailViewLevelFragment detail = openCockpitRow(0);
        LevelContainerFragment container = mMainFragment.mLevelContainerPagerAdapter.getItem(1);
        type(textField(detail, "Subject.Activity"), "Visit: changed");

        // Back with unsaved changes shows the CLOSE_ACTION prompt instead of closing the level.
        mMain.get().onBackPressed();
        AlertDialog prompt = dialog("CLOSE_ACTION");
        // The neutral button cancels: the container keeps both levels and the typed text stays.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, levelCount(container));
        assertEquals("Visit: changed", textField(detail, "Subject.Activity").getText().toString());

        mMain.get().onBackPressed();
        // The second prompt is waited for as a new dialog instance, because the first one can
        // still be found under the same tag.
        waitUntil(() -> mMain.get().getSupportFragmentManager().findFragmentByTag("CLOSE_ACTION") != null
                && dialog("CLOSE_ACTION") != prompt);
        // The negative button drops the changes and closes the record level, and the server keeps
        // the old subject.
        dialog("CLOSE_ACTION").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> levelCount(container) == 1);
        assertEquals(Arrays.asList("Visit: new production line, 10.03.2025 10:00", "Call about delivery dates, 11.03.2025 14:00"),
                cockpitRowsFromServer(2));
    }

    @Test
    public void yesSavesTheChangesBeforeTheLevelCloses() {
        DetailViewLevelFragment detail = openCockpitRow(0);
        LevelContainerFragment container = mMainFragment.mLevelContainerPagerAdapter.getItem(1);
        type(textField(detail, "Subject.Activity"), "Visit: changed");

        mMain.get().onBackPressed();
        // The positive button saves first; the cockpit rows from the server show the changed
        // subject once the level has closed.
        dialog("CLOSE_ACTION").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> levelCount(container) == 1);
        assertEquals(Arrays.asList("Visit: changed, 10.03.2025 10:00", "Call about delivery dates, 11.03.2025 14:00"),
                cockpitRowsFromServer(2));
    }

    @Test
    public void aNewCustomerIsFilledInItsQuickMaskAndSaved() {
        NavigationView navigation = mMain.get().findViewById(R.id.nav_view);
        // The entity areas are a submenu of the navigation drawer, and item 0 must be Customers
        // for this test to open the right list.
        Menu areas = navigation.getMenu().findItem(R.id.entities).getSubMenu();
        assertEquals("Customers", areas.getItem(0).getTitle().toString());
        mMainFragment.onNavigationItemSelected(areas.getItem(0));
        // Choosing an area opens a new container, index 1, whose level 0 is the customers list.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2);
        LevelContainerFragment container = mMainFragment.mLevelContainerPagerAdapter.getItem(1);
        waitUntil(() -> levelCount(container) == 1 && container.mLevelPagerAdapter.getItem(0).getView() != null
                && container.mLevelPagerAdapter.getItem(0).getView().findViewById(R.id.fab_main) != null);

        // The list's main FAB starts a new record, which opens as level 2 of the container; the
        // wait also needs the city field, since the form is only usable once that field exists.
        container.mLevelPagerAdapter.getItem(0).getView().findViewById(R.id.fab_main).performClick();
        waitUntil(() -> levelCount(container) == 3 && container.mLevelPagerAdapter.getItem(2).getView() != null
                && container.mLevelPagerAdapter.getItem(2).getView().findViewWithTag("textFieldCity.Customer") != null);
        DetailViewLevelFragment detail = (DetailViewLevelFragment) container.mLevelPagerAdapter.getItem(2);
        // the quick mask: name, customer number and city only
        assertEquals(Arrays.asList("Name.Customer", "CustNo.Customer", "City.Customer"), fieldTags(detail));

        type(textField(detail, "Name.Customer"), "Seeblick Hotel GmbH");
        // the customer number must be unique: the server's check answers while the user types
        type(textField(detail, "CustNo.Customer"), "10001");
        waitUntil(() -> banners().contains("Customer no. 10001 already exists."));
        type(textField(detail, "CustNo.Customer"), "10099");
        type(textField(detail, "City.Customer"), "Konstanz");
        save(detail);
        // the server gives the new customer its key
        waitUntil(() -> !(detail.getWorkSpace().mCurrentEntry instanceof DraftParcelable) && detail.getWorkSpace().mCurrentEntry.pk != null);
        waitUntil(() -> tabTitle(1, 2).startsWith("Seeblick Hotel GmbH"));
        // The stored values are read from the workspace entry, not from the fields, to show what
        // the save kept.
        assertEquals("Seeblick Hotel GmbH", detail.getWorkSpace().mCurrentEntry.values.get("Name.Customer").value);
        assertEquals("Konstanz", detail.getWorkSpace().mCurrentEntry.values.get("City.Customer").value);
        assertEquals("10099", detail.getWorkSpace().mCurrentEntry.values.get("CustNo.Customer").value);
    }

    private static List<String> fieldTags(DetailViewLevelFragment detail) {
        List<String> tags = new ArrayList<>();
        collectFieldTags(detail.getView().findViewById(R.id.mask_layout), tags);
        return tags;
    }

    /**
     * Walks the views depth first and records the tag of each IFieldView without searching inside
     * it, so the list follows the mask's field order.
     */
    private static void collectFieldTags(View view, List<String> tags) {
        if (view instanceof de.velnerex.crm.module.entity.field.IFieldView) {
            tags.add((String) view.getTag());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFieldTags(((ViewGroup) view).getChildAt(i), tags);
            }
        }
    }

    @Test
    public void deleteAsksThenRemovesTheRecordAndShowsTheNextOne() {
        // Row 1 is the second cockpit record, so after its deletion the next record shown is A1.
        DetailViewLevelFragment detail = openCockpitRow(1);
        fab(detail, "Delete");
        AlertDialog confirm = dialog("DELETE_ACTION");
        assertEquals("Delete this entry?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // no keeps the record
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, cockpitRowsFromServer(2).size());

        // cockpitRowsFromServer left the cockpit tab selected, so the record's tab is selected
        // again before its FAB menu is used.
        mMainFragment.mTabLayout.getTabAt(1).select();
        waitUntil(() -> mMainFragment.mViewPager.getCurrentItem() == 1);
        fab(detail, "Delete");
        // A new dialog instance is awaited, because the first prompt may still be found under
        // DELETE_ACTION.
        waitUntil(() -> dialog("DELETE_ACTION") != confirm);
        dialog("DELETE_ACTION").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the delete the record level shows the remaining record, A1, with its subject.
        waitUntil(() -> "A1".equals(detail.getWorkSpace().mCurrentEntry.pk)
                && "Visit: new production line".equals(textField(detail, "Subject.Activity").getText().toString()));
        // the list of the search under the record drops it too
        AbstractListLevelFragment<?> list = (AbstractListLevelFragment<?>) mMainFragment.mLevelContainerPagerAdapter.getItem(1).mLevelPagerAdapter.getItem(0);
        waitUntil(() -> rows(list).equals(Arrays.asList("Visit: new production line, 10.03.2025 10:00")));
        assertEquals(Arrays.asList("Visit: new production line, 10.03.2025 10:00"), cockpitRowsFromServer(1));
    }

    @Test
    public void pullingARecordDeletedOnTheServerKeepsItShownAndStopsTheSpinner() {
        DetailViewLevelFragment detail = openCockpitRow(0);
        crmserver.Store store = CrmServer.shared().getStore();
        // The record is removed straight from the server's store while holding the store's
        // monitor, so the app's copy is now stale.
        synchronized (store) {
            store.records("Activity").remove("A1");
        }

        // The refresh cannot find the record: the spinner must still stop, and the form keeps A1
        // and stays editable.
        detail.mSwipeRefreshLayout.setRefreshing(true);
        detail.onRefresh();
        awaitCommands();
        assertFalse(detail.mSwipeRefreshLayout.isRefreshing());
        assertEquals("A1", detail.getWorkSpace().mCurrentEntry.pk);
        assertEquals("Visit: new production line", textField(detail, "Subject.Activity").getText().toString());
        type(textField(detail, "Subject.Activity"), "Visit: moved");
        assertEquals("Visit: moved", textField(detail, "Subject.Activity").getText().toString());
    }

    @Test
    public void observeAndStopObservingToggleTheRecordOnTheServer() {
        DetailViewLevelFragment detail = openCockpitRow(0);
        assertFalse(detail.getWorkSpace().mCurrentEntry.observed);

        // Observing reloads the record, so the wait is for the label to change, after which the
        // entry's observed flag is checked.
        fab(detail, "Observe");
        // the record is loaded again from the server, which now marks it observed
        waitUntil(() -> fabLabels(detail).contains("Stop observing"));
        assertTrue(detail.getWorkSpace().mCurrentEntry.observed);

        fab(detail, "Stop observing");
        waitUntil(() -> fabLabels(detail).contains("Observe"));
        assertFalse(detail.getWorkSpace().mCurrentEntry.observed);
    }

    @Test
    public void sendLinkHandsTheServersLinksToTheMailApp() throws Exception {
        // a mail app on the device
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(mMain.get().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mMain.get().getPackageManager()).addIntentFilterForActivity(mail, filter);

        DetailViewLevelFragment detail = openCockpitRow(0);
        fab(detail, "Send link");
        // A one-element array lets the lambda store the started intent, because a lambda cannot
        // assign a local variable.
        Intent[] sent = new Intent[1];
        waitUntil(() -> (sent[0] = shadowOf(mMain.get().getApplication()).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_SENDTO, sent[0].getAction());
        assertEquals("mailto:", sent[0].getDataString());
        String html = sent[0].getStringExtra(Intent.EXTRA_HTML_TEXT);
        // The HTML text must hold both the web link with the record's list text and the desktop
        // link with the record's key.
        assertTrue(html, html.contains("/webclient/link/Activity/A1\">Visit: new production line, 10.03.2025 10:00</a>"));
        assertTrue(html, html.contains("Desktop link: <a href=\"inhouse://ENTITY?Activity&pk=A1\">"));
    }

    @Test
    public void aSaveOverAnotherSaveShowsTheConflictAndOpensTheOriginal() {
        // The first copy opens in container 1; opening the same row again from the cockpit puts
        // the second copy in container 2.
        DetailViewLevelFragment first = openCockpitRow(0);
        // the same record in a second container, changed and saved there
        mMainFragment.mTabLayout.getTabAt(0).select();
        waitUntil(() -> mMainFragment.mViewPager.getCurrentItem() == 0);
        DetailViewLevelFragment second = openCockpitRow(0);
        type(textField(second, "Subject.Activity"), "Visit: second");
        save(second);
        waitUntil(() -> tabTitle(2, 1).startsWith("Visit: second"));

        mMainFragment.mTabLayout.getTabAt(1).select();
        waitUntil(() -> mMainFragment.mViewPager.getCurrentItem() == 1);
        type(textField(first, "Subject.Activity"), "Visit: first");
        // The first copy still holds the state it loaded before the second copy's save, so its
        // save conflicts.
        save(first);

        waitUntil(() -> banners().contains("The record was changed by someone else meanwhile; reload it."));
        // the draft keeps the user's text and offers only to open the original
        assertEquals("Visit: first", textField(first, "Subject.Activity").getText().toString());
        // In the conflict state the save container is empty and the FAB container holds only one
        // action, which opens the original.
        assertEquals(0, ((ViewGroup) first.getView().findViewById(R.id.fab_save)).getChildCount());
        assertEquals(1, ((ViewGroup) first.getView().findViewById(R.id.fab_container)).getChildCount());

        first.getView().findViewById(R.id.fab_container).findViewById(R.id.fab_main).performClick();
        // The original opens in a fourth container, index 3, and shows the subject saved from the
        // second copy.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 4);
        DetailViewLevelFragment original = detailOf(mMainFragment.mLevelContainerPagerAdapter.getItem(3));
        waitUntil(() -> "Visit: second".equals(textField(original, "Subject.Activity").getText().toString()));
    }

    @Test
    public void aRecordReadBeforeOpensFromTheDeviceWhileOffline() {
        DetailViewLevelFragment detail = openCockpitRow(0);
        AbstractListLevelFragment<?> side = (AbstractListLevelFragment<?>) detail.getChildFragmentManager().findFragmentByTag(detail.mDependentFragmentTag);
        // the second record of the list is read too, then the device loses its network
        side.mRecyclerView.getChildAt(1).performClick();
        waitUntil(() -> "Call about delivery dates".equals(textField(detail, "Subject.Activity").getText().toString()));
        // the commands that opening started (history, favourites) end before the network goes
        awaitCommands();
        // a list that holds a favourite stored at the sign-in (the list's copy has no values)
        AbstractListLevelFragment<?> customers = DetailJobSupport.openSearch(mMain.get(), "Customers", "Active customers");
        // The customers search opens in its own container, index 2, and must list all three
        // customers before the network goes.
        waitUntil(() -> customers.mRecyclerView.getChildCount() == 3);
        awaitCommands();
        mMainFragment.mTabLayout.getTabAt(1).select();
        ConnectivityManager connectivity = mMain.get().getSystemService(ConnectivityManager.class);
        // Empty network capabilities plus onLost on every registered callback make the app see the
        // device as offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // the first record comes from the device's store; its row stays enabled
        assertTrue(side.mRecyclerView.getChildAt(0).isEnabled());
        side.mRecyclerView.getChildAt(0).performClick();
        waitUntil(() -> "Visit: new production line".equals(textField(detail, "Subject.Activity").getText().toString()));
        assertEquals("Bring the 2025 price list.", textField(detail, "Notes.Activity").getText().toString());
        // The last text in the lookup field is the linked record's description, which is checked
        // as read from the device.
        assertEquals("Velox Maschinenbau GmbH", texts(detail.getView().findViewWithTag("Customer.Activity")).get(texts(detail.getView().findViewWithTag("Customer.Activity")).size() - 1));
        // only the actions that work offline are offered: save (as a draft) and new
        ViewGroup save = detail.getView().findViewById(R.id.fab_save);
        ViewGroup more = detail.getView().findViewById(R.id.fab_container);
        // Offline each FAB container holds a single child, and none of them carries a sub label.
        waitUntil(() -> save.getChildCount() == 1 && more.getChildCount() == 1);
        assertTrue(fabLabels(detail).isEmpty());

        // a change saved offline is kept as a draft on the device
        type(textField(detail, "Subject.Activity"), "Visit: offline notes");
        // Saving offline keeps the change as a DraftParcelable on the device and says so in a
        // banner.
        save(detail);
        waitUntil(() -> banners().contains("Saved as a draft."));
        assertTrue(detail.getWorkSpace().mCurrentEntry instanceof DraftParcelable);

        // the favourite opens from the device with its fields
        mMainFragment.mTabLayout.getTabAt(2).select();
        DetailJobSupport.tapRow(customers, "Velox Maschinenbau GmbH");
        DetailViewLevelFragment velox = DetailJobSupport.awaitDetail(mMain.get());
        waitUntil(() -> "Stuttgart".equals(textField(velox, "City.Customer").getText().toString()));
    }
}
