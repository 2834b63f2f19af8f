/*
 * Drives the app's task inbox end to end under Robolectric, against a local CRM server whose store
 * is reset before each test. setUp signs in, opens the main screen and keeps the activity
 * controller and main fragment for the helpers. The helpers open the inbox through the action-bar
 * icon, read rows from the RecyclerView adapter, find dialogs by fragment tag and read the task
 * list the app stored after its last query. Tests change the server store directly, then pause and
 * resume the activity so the app queries again, and poll with waitUntil until the UI or stored
 * list matches. The server is started once per class, before any HTTPS call.
 */
package de.velnerex.crm.module.bpm;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.module.bpm.command.GetTaskDataCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.view.CustomTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import crmserver.CrmServer;

/**
 * The task inbox of anna (a reminder, a notification, a process task of hers, a candidate
 * process task, a missed call, a report job and an export job that the server marks unavailable),
 * worked through the inbox as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TaskInboxJobsTest {

    /**
     * Created in setUp and torn down in tearDown; comeBackToANewNotification also pauses and
     * resumes the activity through it to make the app query the tasks again.
     */
    private ActivityController<CursorMainActivity> mMain;
    /**
     * Holds the inbox menu item and the tab pager adapter that the tests inspect.
     */
    private CursorMainFragment mMainFragment;

    @BeforeClass
    public static void trustServer() throws Exception {
        // before the application's first HTTPS call, which fixes the trusted certificates
        MainScreenTestSupport.startServer();
    }

    @Before
    public void setUp() throws Exception {
        // every test starts from the data file's tasks and processes
        CrmServer.startFreshForApp();
        // Sign-in runs after the store reset, so the app's first task query already sees the fresh
        // data.
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
    }

    @After
    public void tearDown() {
        // Takes the activity down through its lifecycle so nothing from it carries into the next
        // test.
        mMain.pause().stop().destroy();
    }

    private TextView badge() {
        // The badge sits inside the inbox icon's action view, so callers first wait until
        // mMenuItemInbox is non-null before calling this.
        return mMainFragment.mMenuItemInbox.getActionView().findViewById(R.id.cart_badge);
    }

    /** Taps the inbox icon of the action bar and waits for the inbox rows. */
    private TaskListLevelFragment openInbox(int rows) {
        // The icon is clicked only once the badge is visible, that is, after the first task query
        // has filled it.
        waitUntil(() -> mMainFragment.mMenuItemInbox != null && badge().getVisibility() == View.VISIBLE);
        mMainFragment.mMenuItemInbox.getActionView().performClick();
        // Waits for both the expected item count and at least one laid-out child, because the
        // adapter can hold the rows before any view is bound. For example, openInbox(7) returns
        // only when all seven tasks are in the adapter and shown.
        waitUntil(() -> inbox() != null && inbox().mRecyclerView != null
                && inbox().mRecyclerView.getAdapter().getItemCount() == rows && inbox().mRecyclerView.getChildCount() > 0);
        return inbox();
    }

    private TaskListLevelFragment inbox() {
        // Looked up by tag on each call rather than cached, so it turns null once the inbox
        // fragment is removed; tests use that to see the inbox close.
        return (TaskListLevelFragment) mMain.get().getSupportFragmentManager().findFragmentByTag("TaskListFragment");
    }

    /** The titles of the rows the inbox shows, in order. */
    private static List<String> titles(TaskListLevelFragment inbox) {
        // Reads the adapter's items, not the laid-out views, so rows that are scrolled off screen
        // are included.
        TaskListAdapter adapter = (TaskListAdapter) inbox.mRecyclerView.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Scrolls to the row with the title and returns it. */
    private static View row(TaskListLevelFragment inbox, String title) {
        // Index in adapter order; a missing title fails with the full title list in the message.
        int index = titles(inbox).indexOf(title);
        assertTrue(title + " in " + titles(inbox), index >= 0);
        inbox.mRecyclerView.scrollToPosition(index);
        // Runs the main looper briefly so the scroll is laid out; findViewHolderForAdapterPosition
        // returns null for positions not yet bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View row = inbox.mRecyclerView.findViewHolderForAdapterPosition(index).itemView;
        // Checks that the bound view really shows the title found at that index.
        assertEquals(title, ((TextView) row.findViewById(R.id.textView_item)).getText().toString());
        return row;
    }

    /** The stored inbox as the app holds it after its last query. */
    private static TaskListItemParcelable stored(String id) {
        // Reads the list the app keeps under "tasklist". A null result means the last query no
        // longer held that id, which tests use to detect a task leaving the server.
        for (TaskListItemParcelable task : MetaDataLogicController.resolveArrayList("tasklist", TaskListItemParcelable.class)) {
            if (task.id.equals(id)) {
                return task;
            }
        }
        return null;
    }

    private AlertDialog bpmnDialog() {
        DialogFragment dialog = (DialogFragment) mMain.get().getSupportFragmentManager().findFragmentByTag(GetTaskDataCommand.BPMN_MESSAGE_DIALOG);
        // Returns null unless the tagged fragment exists and its dialog exists and is showing, so
        // waiting for a non-null result waits for a visible dialog. Once the dialog is replaced,
        // the newer one is returned.
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : (AlertDialog) dialog.getDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The texts of the dialog's stepper rows, in order. */
    private static List<String> stepTexts(View root, List<String> out) {
        // Walks the tree depth-first in child order, so the texts come out in layout order and
        // index 0 is the first step.
        if (root instanceof TextView && root.getId() == R.id.stepper_text) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                stepTexts(((android.view.ViewGroup) root).getChildAt(i), out);
            }
        }
        return out;
    }

    private static Button optionButton(AlertDialog dialog, String label) {
        // The search stays inside the command view because FIND_VIEWS_WITH_TEXT matches substrings
        // ignoring case, and other text in the dialog could contain the label. Exactly one match
        // is required.
        View command = dialog.findViewById(R.id.stepper_command_view);
        ArrayList<View> found = new ArrayList<>();
        command.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        return (Button) found.get(0);
    }

    @Test
    public void inboxIconOpensTheTasksAndTheTypeGridFiltersThem() {
        // The query at the start fills the badge: three of the seven tasks are unread
        waitUntil(() -> mMainFragment.mMenuItemInbox != null && "3".equals(badge().getText().toString()));
        // Seven rows, one for each task in the fresh server data.
        TaskListLevelFragment inbox = openInbox(7);
        assertTrue(titles(inbox).contains("Approve offer for spare parts"));
        assertTrue(titles(inbox).contains("Missed call"));
        // each row shows its type's icon; the export that the server marks unavailable is greyed
        for (TaskListItemParcelable task : ((TaskListAdapter) inbox.mRecyclerView.getAdapter()).getItems()) {
            View row = row(inbox, task.title);
            Drawable icon = ((ImageView) row.findViewById(R.id.imageView_item)).getDrawable();
            // The expected icon comes from the naming rule "ic_" plus the lower-cased type name,
            // so NOTIFICATION looks up drawable ic_notification. getIdentifier returns 0 when no
            // such drawable exists, and the assertion then fails.
            int iconId = mMain.get().getResources().getIdentifier("ic_" + task.taskType.name().toLowerCase(), "drawable", mMain.get().getPackageName());
            assertTrue(task.title, iconId != 0 && icon != null && shadowOf(icon).getCreatedFromResId() == iconId);
            // Only the export row may be greyed. Greyed means both a colour filter on the icon and
            // the disabled grey text colour, and every other row must have neither.
            boolean greyed = task.title.equals("Excel export: customers");
            assertEquals(task.title, greyed, icon.getColorFilter() != null);
            assertEquals(task.title, greyed, ((TextView) row.findViewById(R.id.textView_item)).getCurrentTextColor()
                    == mMain.get().getColor(R.color.color_grey_disabled));
        }

        // the type grid: BPMN keeps the two process tasks
        androidx.leanback.widget.HorizontalGridView grid = inbox.getView().findViewById(R.id.grid_view_tasklist_filter);
        // The grid's children are laid out after the inbox opens, so wait before looking up a
        // cell.
        waitUntil(() -> grid.getChildCount() > 0);
        View bpmn = gridCell(grid, "BPMN");
        // the cell counts the type's unread tasks
        assertEquals(mMain.get().getString(R.string.taskList_BPMN) + " (1)",
                ((TextView) bpmn.findViewById(R.id.textView_item)).getText().toString());
        // Selecting BPMN narrows the list to the process tasks, which here are one user task and
        // one candidate task.
        bpmn.performClick();
        waitUntil(() -> inbox.mRecyclerView.getAdapter().getItemCount() == 2);
        assertEquals(2, titles(inbox).size());
        assertTrue(titles(inbox).contains("Check credit limit"));

        // the search field of the action bar narrows the rows
        gridCell(grid, "ALL").performClick();
        // ALL clears the type filter back to seven rows before the search is tried, so the search
        // runs over every task.
        waitUntil(() -> inbox.mRecyclerView.getAdapter().getItemCount() == 7);
        EditText search = ((CustomTextView) mMainFragment.mMenuItemInbox.getActionView().findViewById(R.id.search_textfield)).getEditText();
        // No wait follows, so the filtering is expected to happen during setText. Both titles that
        // contain "offer" remain, in the current date order.
        search.setText("offer");
        assertEquals(List.of("Approve offer for spare parts", "Report: open offers"), titles(inbox));
        // Clearing the search brings back all rows, which the order check below relies on.
        search.setText("");

        // the FAB turns the date order round: newest first, then oldest first
        List<String> newestFirst = titles(inbox);
        // In the default newest-first order the missed call is the newest task.
        assertEquals("Missed call", newestFirst.get(0));
        // After the FAB click the rows must equal the previous list in exact reverse.
        inbox.getView().findViewById(R.id.fab_main).performClick();
        List<String> oldestFirst = new ArrayList<>(newestFirst);
        java.util.Collections.reverse(oldestFirst);
        assertEquals(oldestFirst, titles(inbox));

        // a job gets a note instead of opening
        row(inbox, "Report: open offers").performClick();
        // A report job does not open. Its note appears in a dialog, found by scanning the dialog
        // fragments.
        waitUntil(() -> confirmDialogText() != null);
        assertEquals(mMain.get().getString(R.string.taskList_entryNotAvailable), confirmDialogText());
    }

    private static View gridCell(androidx.leanback.widget.HorizontalGridView grid, String type) {
        // The grid position is taken as the tag's index in getStringValues(false), so "ALL" is
        // position 0. This holds only while the grid lists the types in that order.
        int index = TaskType.getStringValues(false).indexOf(type);
        grid.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return grid.findViewHolderForAdapterPosition(index).itemView;
    }

    private String confirmDialogText() {
        // Returns the message of the first dialog fragment that has a view with
        // android.R.id.message, or null while no such dialog is shown.
        for (androidx.fragment.app.Fragment fragment : mMain.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                TextView message = ((DialogFragment) fragment).getDialog().findViewById(android.R.id.message);
                if (message != null) {
                    return message.getText().toString();
                }
            }
        }
        return null;
    }

    /** A read notification T9 of anna's about Velox, without a date. */
    private static com.fasterxml.jackson.databind.node.ObjectNode veloxNotification(String title) {
        // Builds the task object as the server store keeps it. metaInfo marks the task available
        // and points it at customer record C1, the record an auto-opening notification opens. No
        // date is set, so callers add one or leave it out.
        com.fasterxml.jackson.databind.node.ObjectNode task = crmserver.Store.object();
        task.put("taskType", "NOTIFICATION").put("id", "T9").put("title", title)
                .put("description", "Velox Maschinenbau GmbH").put("isRead", true);
        task.putObject("metaInfo").put("isAvailable", true).put("isValidStartUnit", true)
                .put("targetEntity", "Customer").put("targetPk", "C1");
        return task;
    }

    /** The server gets the task for anna; the user comes back to the app, which queries the tasks again. */
    private void comeBackToANewNotification(com.fasterxml.jackson.databind.node.ObjectNode task) {
        crmserver.Store store = CrmServer.shared().getStore();
        // The store is shared with the server's request handling, so the task and the user's
        // taskVersion counter are changed together under its lock.
        synchronized (store) {
            store.users.get("anna").tasks.add(task);
            store.users.get("anna").taskVersion++;
        }
        // Pausing and resuming the activity is what makes the app query the tasks again.
        mMain.pause().resume();
    }

    @Test
    public void newTaskThatOpensByItselfShowsItsRecord() throws Exception {
        // The inbox is open first so the test can check that the auto-opening task closes it.
        TaskListLevelFragment inbox = openInbox(7);
        // the server gets a notification that opens by itself
        comeBackToANewNotification(veloxNotification("Call back Velox now")
                .put("date", "2025-03-12T10:00:00+0100").put("autoOpen", true));

        // A second tab appears with two levels, the opened customer record on top.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2
                && MainScreenTestSupport.levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(1)) == 2);
        assertEquals("Velox Maschinenbau GmbH", mMainFragment.mLevelContainerPagerAdapter.getItem(1)
                .mLevelPagerAdapter.getItem(1).getDisplayName(mMain.get()));
        waitUntil(() -> inbox() == null);
    }

    @Test
    public void taskWithoutADateIsListedLast() {
        comeBackToANewNotification(veloxNotification("Undated note"));
        // Waits until the new query has stored the task, so the inbox opens with eight rows.
        waitUntil(() -> stored("T9") != null);

        TaskListLevelFragment inbox = openInbox(8);
        // A task without a date is listed last, at index 7 of eight rows in the default order.
        assertEquals("Undated note", titles(inbox).get(7));
        // row() asserts that the undated row can be scrolled to and is bound with its title.
        row(inbox, "Undated note");
    }

    @Test
    public void reminderOpensItsActivityAndIsReadOnTheServer() {
        TaskListLevelFragment inbox = openInbox(7);
        row(inbox, "Visit: new production line").performClick();

        // the inbox closes and the activity opens in a new tab
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2
                && MainScreenTestSupport.levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(1)) == 2);
        waitUntil(() -> inbox() == null);
        // In the new tab, level 0 is the activity list and level 1 the activity itself.
        LevelContainerFragment container = mMainFragment.mLevelContainerPagerAdapter.getItem(1);
        assertEquals("Activities", container.mLevelPagerAdapter.getItem(0).getDisplayName(mMain.get()));
        assertEquals("Visit: new production line", container.mLevelPagerAdapter.getItem(1).getDisplayName(mMain.get()));
        // the server now holds the reminder as read: the refreshed badge counts two
        waitUntil(() -> stored("T1") != null && stored("T1").isRead);
        waitUntil(() -> "2".equals(badge().getText().toString()));
    }

    @Test
    public void processTaskIsCompletedAndTheNextStepOpensByItself() {
        TaskListLevelFragment inbox = openInbox(7);
        row(inbox, "Approve offer for spare parts").performClick();
        waitUntil(() -> bpmnDialog() != null);
        AlertDialog dialog = bpmnDialog();
        // Step texts are collected from the whole dialog window.
        List<String> steps = stepTexts(dialog.getWindow().getDecorView(), new ArrayList<>());
        assertEquals("Draft offer", steps.get(0));
        assertTrue(steps.toString(), steps.contains("Approve offer for spare parts"));
        assertTrue(text(dialog, R.id.stepper_edit_message).contains("offer for spare parts?"));

        // Answering the step completes the task on the server.
        optionButton(dialog, "Approve").performClick();
        // The next step is a new task of anna's that opens by itself
        waitUntil(() -> bpmnDialog() != null && stepTexts(bpmnDialog().getWindow().getDecorView(), new ArrayList<>())
                .contains("Send offer for spare parts"));
        // The completed task T3 drops out of the stored list and the follow-up task T7 appears.
        waitUntil(() -> stored("T3") == null && stored("T7") != null);

        // cancelling the process takes its task out of the inbox
        bpmnDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling the process removes its remaining task T7 from the stored list.
        waitUntil(() -> stored("T7") == null);
    }

    @Test
    public void candidateTaskIsClaimedThenAnsweredFromTheList() {
        TaskListLevelFragment inbox = openInbox(7);
        row(inbox, "Check credit limit").performClick();
        waitUntil(() -> bpmnDialog() != null);
        AlertDialog candidate = bpmnDialog();
        // a candidate may not answer before claiming
        assertFalse(optionButton(candidate, mMain.get().getString(R.string.ok)).isEnabled());
        // On a candidate's dialog the neutral button cancels the process.
        assertEquals(mMain.get().getString(R.string.taskList_cancel_process), candidate.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // The positive button claims the task. A new dialog replaces the old one, told apart by
        // object identity and by its enabled OK option.
        candidate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> bpmnDialog() != null && bpmnDialog() != candidate
                && optionButton(bpmnDialog(), mMain.get().getString(R.string.ok)).isEnabled());
        AlertDialog own = bpmnDialog();
        NumberPicker picker = findPicker(own.getWindow().getDecorView());
        // Picker position 1 shows the 50,000 EUR value, and that position is then selected.
        assertEquals("50,000 EUR", picker.getDisplayedValues()[1]);
        picker.setValue(1);
        optionButton(own, mMain.get().getString(R.string.ok)).performClick();
        // Answering completes the task: T4 leaves the stored list and the dialog closes.
        waitUntil(() -> stored("T4") == null);
        assertNull(bpmnDialog());
    }

    /**
     * Depth-first search that returns the first NumberPicker found, or null if the tree has none.
     */
    private static NumberPicker findPicker(View root) {
        if (root instanceof NumberPicker) {
            return (NumberPicker) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                NumberPicker picker = findPicker(((android.view.ViewGroup) root).getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }

    /** Long-taps the first row, taps the others into the selection and taps the CAB action with the label. */
    private void cabAction(TaskListLevelFragment inbox, int label, String... titles) {
        // The long click starts the action mode with the first row selected. While that mode is
        // active, plain clicks add the other rows to the selection.
        row(inbox, titles[0]).performLongClick();
        waitUntil(() -> inbox.mLongTouchActionMode != null);
        for (int i = 1; i < titles.length; i++) {
            row(inbox, titles[i]).performClick();
        }
        Menu menu = inbox.mLongTouchActionMode.getMenu();
        String text = mMain.get().getString(label);
        // The menu item is matched by its title, and the click goes to the title view inside the
        // item's own action view. If no item matches, the method throws AssertionError.
        for (int i = 0; i < menu.size(); i++) {
            if (text.contentEquals(menu.getItem(i).getTitle())) {
                menu.getItem(i).getActionView().findViewById(R.id.view_title_cab).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in the CAB");
    }

    @Test
    public void housekeepingMarksReadPostponesAndRemoves() {
        TaskListLevelFragment inbox = openInbox(7);
        // Kept so the test can detect when the postponed date changes.
        String dateBefore = stored("T1").date;

        // two tasks at once: the unread reminder becomes read, the read notification unread
        cabAction(inbox, R.string.taskList_action_markReadUnread, "Visit: new production line", "New document for Nordlicht");
        // Mark read/unread flips each selected task: the unread T1 becomes read and the read T2
        // becomes unread.
        waitUntil(() -> stored("T1").isRead && !stored("T2").isRead);

        cabAction(inbox, R.string.taskList_action_remindLater, "Visit: new production line");
        // Postponing must change the stored date, move it to the expected day and make the
        // reminder unread again.
        waitUntil(() -> !dateBefore.equals(stored("T1").date));
        assertTrue(stored("T1").date, stored("T1").date.startsWith("2025-03-11T"));
        assertFalse(stored("T1").isRead);
        androidx.leanback.widget.HorizontalGridView grid = inbox.getView().findViewById(R.id.grid_view_tasklist_filter);
        // The ALL cell counts unread tasks, four after these steps.
        waitUntil(() -> (mMain.get().getString(R.string.taskList_ALL) + " (4)").equals(
                ((TextView) gridCell(grid, "ALL").findViewById(R.id.textView_item)).getText().toString()));

        cabAction(inbox, R.string.taskList_action_remove, "Missed call");
        // Removing the missed call takes it off the server and leaves six rows.
        waitUntil(() -> stored("T5") == null && inbox.mRecyclerView.getAdapter().getItemCount() == 6);

        cabAction(inbox, R.string.taskList_action_done, "New document for Nordlicht");
        // Marking the notification done also removes it, leaving five rows.
        waitUntil(() -> stored("T2") == null && inbox.mRecyclerView.getAdapter().getItemCount() == 5);
    }

    @Test
    public void missedCallOpensTheDialerWithTheNumber() {
        // the device has a dialer
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager has no dialer by default. Registering an activity with a
        // default-category ACTION_DIAL filter for the tel scheme lets the app's dial intent
        // resolve.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);

        TaskListLevelFragment inbox = openInbox(7);
        // Clears activities started earlier, so the next started activity is the one from this
        // click.
        shadowOf(app).clearNextStartedActivities();
        row(inbox, "Missed call").performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The number is taken from the missed-call task's data.
        assertEquals("tel:+49 711 555-0", call.getDataString());
    }
}
