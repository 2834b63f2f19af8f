/*
 * Signs in through MainScreenTestSupport against a server started once for the class, then
 * inspects the CursorMainFragment of the main activity. It checks that the first tab's first level
 * is the default cockpit titled Cockpit. It also checks that the drawer has its fixed entries,
 * that the entity submenu lists five areas in a set order, and that the header greets the
 * signed-in user.
 */
package de.velnerex.crm.core.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import de.velnerex.crm.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** After the sign-in the main screen opens with its drawer and the cockpit as first tab. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CursorMainActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    private ActivityController<CursorMainActivity> mMain;

    @After
    public void tearDown() {
        // The null check covers a test that failed before the sign-in returned an activity;
        // otherwise the activity is driven down to destroyed.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void signInOpensDrawerAndCockpit() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        CursorMainFragment main = MainScreenTestSupport.mainFragment(mMain.get());

        LevelContainerFragment cockpit = main.mLevelContainerPagerAdapter.getItem(0);
        assertEquals(LevelType.DEFAULT_COCKPIT, cockpit.mLevelPagerAdapter.getItem(0).getLevelType());
        // The tab's custom view appears later than the adapter's item, so it is polled for before
        // its title is read.
        MainScreenTestSupport.waitUntil(() -> main.mTabLayout.getTabAt(0).getCustomView() != null);
        assertEquals("Cockpit", ((TextView) main.mTabLayout.getTabAt(0).getCustomView()
                .findViewById(R.id.textView_tab_title)).getText().toString());

        Menu menu = main.mNavigationView.getMenu();
        // Each fixed drawer entry has to exist; findItem returns null for a missing id.
        for (int id : new int[]{R.id.home, R.id.myCRM, R.id.favorite, R.id.browseHistory,
                R.id.circumsearch, R.id.drafts, R.id.settings, R.id.logout}) {
            assertNotNull(menu.findItem(id));
        }
        // the entities follow the app settings' order
        List<String> entities = new ArrayList<>();
        Menu areas = menu.findItem(R.id.entities).getSubMenu();
        // Reads the titles in menu order, so the list comparison checks both the names and their
        // order.
        for (int i = 0; i < areas.size(); i++) {
            entities.add(areas.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Customers", "Contact persons", "Activities", "Documents", "Employees"), entities);

        TextView welcome = main.mNavigationView.getHeaderView(0).findViewById(R.id.textView_welcome);
        assertTrue(welcome.getText().toString().contains("Anna Berger"));
    }
}
