/*
 * Drives the signed-in main screen against the in-process CRM server to check that a code scanned
 * with the camera fills a document's code field and is saved. The drawer's "Documents" item opens
 * a second level container, and two row taps open a document's detail level. The field's scan
 * button then pushes a scan level, which asks for the camera permission; the test grants it by
 * hand. The bound scanner reports a code, the field takes it, and the save button sends the record
 * to the server's store. The server starts once per class, and tearDown winds the activity down
 * after each test.
 */
package de.velnerex.crm.module.entity;

import static de.velnerex.crm.core.level.MainScreenTestSupport.levelCount;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.EditText;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractFabLevelFragment;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.field.FieldScanView;
import de.velnerex.crm.module.session.qrScan.CodeScanFoundListener;
import de.velnerex.crm.module.session.qrScan.ScannerHost;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import crmserver.CrmServer;
import crmserver.Store;

/** A code scanned with the camera fills a code field of a record. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CodeScanFieldTest {

    /**
     * The activity under test; it stays null if sign-in fails before it is assigned, hence the
     * null check in tearDown.
     */
    private ActivityController<CursorMainActivity> mMain;

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            // Winds the activity down in lifecycle order so its fragments and observers are
            // released before the next test.
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void scannedCodeFillsTheFieldAndIsSaved() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        CursorMainFragment main = MainScreenTestSupport.mainFragment(mMain.get());
        ScannerHost.installBackCamera(mMain.get());
        // Documents in the drawer, the "Documents" search and the second document
        Menu areas = main.mNavigationView.getMenu().findItem(R.id.entities).getSubMenu();
        // The loop has no break, so every drawer item titled "Documents" is selected.
        for (int i = 0; i < areas.size(); i++) {
            if ("Documents".equals(areas.getItem(i).getTitle().toString())) {
                main.onNavigationItemSelected(areas.getItem(i));
            }
        }
        // Two containers are expected, the main one and the new Documents one, and the new one
        // must hold a single level, its search list, before a row can be tapped.
        waitUntil(() -> main.mLevelContainerPagerAdapter.getCount() == 2 && levelCount(main.mLevelContainerPagerAdapter.getItem(1)) == 1);
        LevelContainerFragment container = main.mLevelContainerPagerAdapter.getItem(1);
        // Row indexes count laid-out child views: index 2 here is the third row of the search
        // list, and index 1 on the next level is the second document.
        DetailJobSupport.tapRow((AbstractListLevelFragment<?>) container.mLevelPagerAdapter.getItem(0), 2);
        waitUntil(() -> levelCount(container) == 2);
        DetailJobSupport.tapRow((AbstractListLevelFragment<?>) container.mLevelPagerAdapter.getItem(1), 1);
        waitUntil(() -> levelCount(container) == 3);
        AbstractFabLevelFragment detail = (AbstractFabLevelFragment) container.mLevelPagerAdapter.getItem(2);
        // The detail level's view and its scan field appear later than the level itself, so both
        // are waited for.
        waitUntil(() -> detail.getView() != null && DetailJobSupport.find(detail.getView(), FieldScanView.class) != null);
        FieldScanView code = DetailJobSupport.find(detail.getView(), FieldScanView.class);

        code.getButton().performClick();
        // The tap pushes the scan level above the detail level as the fourth level.
        waitUntil(() -> levelCount(container) == 4);
        assertTrue(container.mLevelPagerAdapter.getItem(3) instanceof CodeScanViewLevelFragment);
        // the user lets the app use the camera
        ShadowActivity.PermissionsRequest request = shadowOf(mMain.get()).getLastRequestedPermission();
        // CAMERA must be the only permission the scan level asked for; it is then granted in the
        // shadow application and the result is delivered to the activity as the system would.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mMain.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // A one-element array lets the lambda keep the scanner it finds; waitUntil repeats the
        // lookup until a scanner is bound to the activity.
        CodeScanFoundListener[] scanner = new CodeScanFoundListener[1];
        waitUntil(() -> (scanner[0] = ScannerHost.boundScanner(mMain.get())) != null);
        scanner[0].onCodeFound("ARCH-2025-0042");

        // the detail view under the scan level takes the code while the scan level is still open
        assertEquals(4, levelCount(container));
        // The field already holds the code while four levels are open, before the scan level has
        // closed.
        assertEquals("ARCH-2025-0042", DetailJobSupport.find(code, EditText.class).getText().toString());
        // the scan level closes and the field keeps the code
        waitUntil(() -> levelCount(container) == 3);
        // After the scan level closes, back at three levels, the field still shows the code.
        assertEquals("ARCH-2025-0042", DetailJobSupport.find(code, EditText.class).getText().toString());
        detail.getView().findViewById(R.id.fab_save).findViewById(R.id.fab_main).performClick();
        // The save is checked on the server side: the wait ends only once record "D2" of
        // "Document" has the scanned code in ArchiveCode.
        Store store = CrmServer.shared().getStore();
        waitUntil(() -> "ARCH-2025-0042".equals(store.records("Document").get("D2").path("ArchiveCode").asText()));
    }
}
