/*
 * Robolectric tests for the command search that opens from the main screen's toolbar. openSearch
 * expands the toolbar's search item and waits for the fragment tagged "CommandSearchFragment", its
 * menu item set and expanded; tests then type into the field in that item's action view. rows and
 * tapRow lay a RecyclerView out so every row is bound before they read or click it. Tapping a
 * record closes the panel, unlocks the drawer and opens a new container with the search's list and
 * the detail view on top; a full-text row or a history row keeps the panel open and replaces its
 * list.
 */
package de.velnerex.crm.module.commandsearch;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.bpm.CommandSearchLevelFragment;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.view.CustomTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The command search in the bottom sheet, its results and its history. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommandSearchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before all tests of the class; each setUp signs in against it.
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;
    private CursorMainFragment mMainFragment;

    @Before
    public void setUp() throws Exception {
        // Each test signs in again and gets a new activity, ended in tearDown.
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    /** Taps the toolbar's search icon; returns the panel once it shows. */
    private CommandSearchLevelFragment openSearch() {
        Toolbar toolbar = mMainFragment.requireView().findViewById(R.id.toolbar);
        // Expanding the action view runs the item's expand handling, just as a tap on the icon
        // would.
        toolbar.getMenu().findItem(R.id.menu_open_command_search).expandActionView();
        // A one-element array lets the lambda store the fragment it found, since a lambda may not
        // assign a local variable.
        CommandSearchLevelFragment[] panel = new CommandSearchLevelFragment[1];
        // All three conditions are needed: the fragment can exist before its menu item is set, and
        // the item before it is expanded.
        waitUntil(() -> (panel[0] = (CommandSearchLevelFragment) mMain.get().getSupportFragmentManager()
                .findFragmentByTag("CommandSearchFragment")) != null && panel[0].mMenuItemCommandSearch != null
                && panel[0].mMenuItemCommandSearch.isActionViewExpanded());
        return panel[0];
    }

    private static EditText searchField(CommandSearchLevelFragment panel) {
        // The field lives inside the CustomTextView of the menu item's action view, not in the
        // panel's own layout.
        return ((CustomTextView) panel.mMenuItemCommandSearch.getActionView().findViewById(R.id.search_textfield)).getEditText();
    }

    /** The texts of the list's rows as the user sees them. */
    private static List<String> rows(RecyclerView list) {
        // A fixed width and an unbounded height make every item laid out, so each position has a
        // view holder to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textView_item)).getText().toString());
        }
        return texts;
    }

    private static void tapRow(RecyclerView list, String text) {
        List<String> texts = rows(list);
        // If the text is missing, the message lists every row; otherwise the first matching row is
        // clicked.
        assertTrue(text + " in " + texts, texts.contains(text));
        list.findViewHolderForAdapterPosition(texts.indexOf(text)).itemView.performClick();
    }

    private DrawerLayout drawer() {
        return mMainFragment.requireView().findViewById(R.id.drawer_layout);
    }

    @Test
    public void searchPanelOpensWithTheEntitiesAndLocksTheDrawer() {
        CommandSearchLevelFragment panel = openSearch();

        GridView entities = panel.requireView().findViewById(R.id.command_entities_grid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entities.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each grid cell anew, so each name is read
            // from a fresh view.
            names.add(((TextView) entities.getAdapter().getView(i, null, entities).findViewById(R.id.textView_grid_entry)).getText().toString());
        }
        // Sorting makes the check independent of the grid's order.
        names.sort(null);
        assertEquals(Arrays.asList("Activities", "Contact persons", "Customers", "Documents", "Employees"), names);
        // While the panel is open, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer().getDrawerLockMode(GravityCompat.START));
        assertEquals(View.VISIBLE, panel.requireView().findViewById(R.id.command_entities_cardview).getVisibility());
    }

    @Test
    public void withoutConnectionTheSearchStaysClosedWithANote() {
        // the device loses its network
        ConnectivityManager connectivity = mMain.get().getSystemService(ConnectivityManager.class);
        // Capabilities with nothing added mean neither a transport nor internet.
        // handleNetworkConnection(false) also tells the activity directly, so the toolbar tap
        // meets an offline app.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        mMain.get().handleNetworkConnection(false);
        Toolbar toolbar = mMainFragment.requireView().findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.menu_open_command_search).expandActionView();

        ListView banners = mMainFragment.requireView().findViewById(R.id.notificationMessageListView);
        // Instead of opening, the search posts exactly one banner with the offline message.
        waitUntil(() -> banners.getAdapter().getCount() == 1);
        assertEquals(mMain.get().getString(R.string.COMMANDView_offlineNotAvailable_message), ((TextView) banners.getAdapter()
                .getView(0, null, banners).findViewById(R.id.textView_notification_message)).getText().toString());
        // No panel fragment was added.
        assertNull(mMain.get().getSupportFragmentManager().findFragmentByTag("CommandSearchFragment"));
    }

    @Test
    public void typedTextFindsCommandsAndRecordsAndATapOpensTheRecord() {
        CommandSearchLevelFragment panel = openSearch();

        // Setting the text counts as typing into the field.
        searchField(panel).setText("velox");
        // nothing is asked before the 2 s pause after the last key
        RecyclerView results = panel.requireView().findViewById(R.id.command_result_list_view);
        // Read before any wait, so zero shows that no answer has come yet.
        assertEquals(0, results.getAdapter().getItemCount());
        // The wait has to outlast the pause before the search is sent.
        waitUntil(() -> results.getAdapter().getItemCount() > 0);

        List<String> texts = rows(results);
        assertEquals("Result", ((TextView) panel.requireView().findViewById(R.id.command_result_title)).getText().toString());
        // The list mixes full-text rows, "<text> in <entity>", with record rows, "<name>, <city>"
        // for a customer and "<person>, <company>" for a contact person.
        assertTrue(texts.toString(), texts.contains("velox in Customers"));
        assertTrue(texts.toString(), texts.contains("Velox Maschinenbau GmbH, Stuttgart"));
        assertTrue(texts.toString(), texts.contains("Julia Schneider, Velox Maschinenbau GmbH"));

        tapRow(results, "Velox Maschinenbau GmbH, Stuttgart");
        // a new container opens with the search's list and, on top, the record's detail view
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2
                && MainScreenTestSupport.levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(1)) == 2);
        // Opening the record removed the panel and unlocked the drawer again.
        assertNull(mMain.get().getSupportFragmentManager().findFragmentByTag("CommandSearchFragment"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer().getDrawerLockMode(GravityCompat.START));
        // In the new container the search's list is level 0 and the detail view is level 1.
        AbstractLevelFragment detail = mMainFragment.mLevelContainerPagerAdapter.getItem(1).mLevelPagerAdapter.getItem(1);
        assertTrue(detail instanceof DetailViewLevelFragment);
        assertEquals("Velox Maschinenbau GmbH", detail.getDisplayName(mMain.get()));
    }

    @Test
    public void aFullTextSearchRowListsAllHitsOfItsEntityInThePanel() {
        CommandSearchLevelFragment panel = openSearch();
        searchField(panel).setText("velox");
        RecyclerView results = panel.requireView().findViewById(R.id.command_result_list_view);
        waitUntil(() -> results.getAdapter().getItemCount() > 0);

        // A full-text row does not leave the panel: its list is replaced by every hit of that
        // entity, and the title turns from "Result" into "Results".
        tapRow(results, "velox in Contact persons");
        waitUntil(() -> rows(results).equals(Arrays.asList("Julia Schneider, Velox Maschinenbau GmbH", "Markus Weber, Velox Maschinenbau GmbH")));
        assertEquals("Results", ((TextView) panel.requireView().findViewById(R.id.command_result_title)).getText().toString());
        assertTrue(panel.mMenuItemCommandSearch.isActionViewExpanded());
    }

    @Test
    public void aTappedHistoryRowRunsItsSearchAgain() {
        CommandSearchLevelFragment panel = openSearch();
        searchField(panel).setText("nordlicht");
        RecyclerView results = panel.requireView().findViewById(R.id.command_result_list_view);
        waitUntil(() -> results.getAdapter().getItemCount() > 0);
        tapRow(results, "Nordlicht Logistik AG, Hamburg");
        // The test waits for the panel to close and the container to open before it reopens, so
        // openSearch cannot pick up the old fragment.
        waitUntil(() -> mMain.get().getSupportFragmentManager().findFragmentByTag("CommandSearchFragment") == null
                && mMainFragment.mLevelContainerPagerAdapter.getCount() == 2
                && MainScreenTestSupport.levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(1)) == 2);

        CommandSearchLevelFragment again = openSearch();
        // Reopening the panel shows the history card with the earlier search.
        RecyclerView history = again.requireView().findViewById(R.id.result_history_list_view);
        waitUntil(() -> history.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, again.requireView().findViewById(R.id.command_history_cardview).getVisibility());
        // the newest search first
        assertEquals("nordlicht", rows(history).get(0));
        // Tapping the history row puts its text back into the field and runs the search again.
        tapRow(history, "nordlicht");

        // The result list is looked up again in the reopened panel's view.
        RecyclerView rerun = again.requireView().findViewById(R.id.command_result_list_view);
        waitUntil(() -> rerun.getAdapter().getItemCount() > 0);
        assertEquals("nordlicht", searchField(again).getText().toString());
        assertTrue(rows(rerun).contains("Nordlicht Logistik AG, Hamburg"));
    }
}
