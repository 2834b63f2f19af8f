/*
 * Drives the signed-in main screen under Robolectric against the class's shared test server, and
 * checks a customer record's image field in three cases. In the first, the stored logo loads and
 * shows. In the second, it still shows when the server's mask gives the field a null type. In the
 * third, a picture picked through a gallery intent replaces the logo and is uploaded on save. Each
 * test reaches the record through openCustomer, which selects the drawer area, then a search row,
 * then a result row, so that three levels stack in one level container. The server's store is
 * shared by all tests and all test classes using the server, so a test that edits it must put the
 * value back.
 */
package de.velnerex.crm.module.entity;

import static de.velnerex.crm.core.level.MainScreenTestSupport.levelCount;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractFabLevelFragment;
import de.velnerex.crm.core.level.AbstractListLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.field.FieldImageView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import crmserver.CrmServer;
import crmserver.Store;

/** The image fields of a record. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ImageFieldTest {

    /**
     * Controller of the signed-in main screen. openCustomer sets it, and tearDown destroys it
     * after each test. It stays null if a test fails before signing in.
     */
    private ActivityController<CursorMainActivity> mMain;
    /**
     * Main fragment of the current activity. It holds the navigation drawer and the pager of level
     * containers, and the gallery test reads that pager again after openCustomer.
     */
    private CursorMainFragment mMainFragment;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class, so all tests here share one server and its store.
        MainScreenTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // The null check keeps a failure that happened before sign-in from being hidden by a
        // NullPointerException here.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    /**
     * Searches only the rows the RecyclerView has laid out as children, so a row scrolled out of
     * view is not found and ends in the AssertionError below. Only the first matching row is
     * clicked.
     */
    private static void tapRow(AbstractListLevelFragment<?> list, String text) {
        waitUntil(() -> list.mRecyclerView.getChildCount() > 0);
        // Lets 50 ms of posted main-looper work run, so the child rows are bound to their text
        // before they are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < list.mRecyclerView.getChildCount(); i++) {
            if (contains(list.mRecyclerView.getChildAt(i), text)) {
                list.mRecyclerView.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search for any TextView whose text contains the given text as a substring. A
     * leaf that is neither a TextView nor a ViewGroup gives false.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Customers in the drawer, "Active customers" and the customer's row: its detail view. */
    private AbstractFabLevelFragment openCustomer(String name) throws Exception {
        // Signs in afresh on each call and replaces mMain, so a test can call this only once or it
        // leaks the earlier activity.
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
        Menu areas = mMainFragment.mNavigationView.getMenu().findItem(R.id.entities).getSubMenu();
        // Every drawer item titled "Customers" is selected. If there is none, the wait below times
        // out instead of failing here.
        for (int i = 0; i < areas.size(); i++) {
            if ("Customers".equals(areas.getItem(i).getTitle().toString())) {
                mMainFragment.onNavigationItemSelected(areas.getItem(i));
            }
        }
        // Waits for two pages in the container pager, where the second page holds one level: the
        // customer searches.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2
                && levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(1)) == 1);
        LevelContainerFragment container = mMainFragment.mLevelContainerPagerAdapter.getItem(1);
        tapRow((AbstractListLevelFragment<?>) container.mLevelPagerAdapter.getItem(0), "Active customers");
        // Tapping the search row pushes a second level with its result list. Tapping the customer
        // row then pushes a third level, the record's detail.
        waitUntil(() -> levelCount(container) == 2);
        tapRow((AbstractListLevelFragment<?>) container.mLevelPagerAdapter.getItem(1), name);
        waitUntil(() -> levelCount(container) == 3);
        AbstractFabLevelFragment detail = (AbstractFabLevelFragment) container.mLevelPagerAdapter.getItem(2);
        // The detail fragment exists before its mask is built, so the test waits for both the view
        // and an image field inside it.
        waitUntil(() -> detail.getView() != null && DetailJobSupport.find(detail.getView(), FieldImageView.class) != null);
        return detail;
    }

    /**
     * Takes the first ImageView inside the field. Before loading, its drawable may be null or not
     * a bitmap, so callers wait for a BitmapDrawable.
     */
    private static Drawable imageOf(FieldImageView field) {
        return DetailJobSupport.find(field, ImageView.class).getDrawable();
    }

    @Test
    public void imageOfAnOpenedRecordIsLoadedAndShown() throws Exception {
        AbstractFabLevelFragment detail = openCustomer("Velox");
        FieldImageView logo = DetailJobSupport.find(detail.getView(), FieldImageView.class);

        waitUntil(() -> imageOf(logo) instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) imageOf(logo)).getBitmap();
        // The logo stored on the test server arrives as a 64 by 64 bitmap.
        assertEquals(64, shown.getWidth());
        assertEquals(64, shown.getHeight());
    }

    @Test
    public void imageFieldWhoseMaskGivesANullTypeIsShown() throws Exception {
        Store store = CrmServer.shared().getStore();
        // JSON pointer into the server's mask: first tab, fourth group, first column, third field.
        // The assertion below checks that the path still hits the logo field, so a reordered mask
        // fails here and not later with a confusing result.
        ObjectNode logoField = (ObjectNode) store.data.at("/masks/Customer/tabs/0/groups/3/columns/0/fields/2");
        assertEquals("Logo.Customer", logoField.path("attributeName").asText());
        try {
            // The mask node is changed inside a lock on the store, so the change does not
            // interleave with other code that synchronizes on it.
            synchronized (store) {
                logoField.putNull("type");
            }
            AbstractFabLevelFragment detail = openCustomer("Velox");
            FieldImageView logo = DetailJobSupport.find(detail.getView(), FieldImageView.class);
            waitUntil(() -> imageOf(logo) instanceof BitmapDrawable);
            assertEquals(64, ((BitmapDrawable) imageOf(logo)).getBitmap().getWidth());
        } finally {
            synchronized (store) {
                logoField.put("type", "DEFAULT");
            }
        }
    }

    /** A finger touches the field's image and lifts without moving. */
    private static void tap(FieldImageView field) {
        // Computes the image's centre in the field's own coordinates. For example, an image at
        // window position (120, 300) inside a field at (100, 280), sized 64 by 64, gives x = 20 +
        // 32 = 52 and y = 20 + 32 = 52.
        int[] fieldAt = new int[2];
        int[] imageAt = new int[2];
        ImageView image = DetailJobSupport.find(field, ImageView.class);
        field.getLocationInWindow(fieldAt);
        image.getLocationInWindow(imageAt);
        float x = imageAt[0] - fieldAt[0] + image.getWidth() / 2f;
        float y = imageAt[1] - fieldAt[1] + image.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // Down and up go to the field at the same point 50 ms apart, with no move events in
        // between, so the field's touch handling sees a tap rather than a drag.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void imagePickedFromTheGalleryReplacesTheFieldsImageAndIsSaved() throws Exception {
        AbstractFabLevelFragment detail = openCustomer("Rheinwerk");
        LevelContainerFragment container = mMainFragment.mLevelContainerPagerAdapter.getItem(1);
        // a gallery app is installed
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        // Registers an activity with a GET_CONTENT filter for images, so the app's image-pick
        // intent resolves to an activity.
        shadowOf(mMain.get().getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(mMain.get().getPackageManager()).addIntentFilterForActivity(gallery, filter);

        tap(DetailJobSupport.find(detail.getView(), FieldImageView.class));
        // Tapping the image pushes a fourth level, the image level, onto the detail's container.
        waitUntil(() -> levelCount(container) == 4);
        AbstractFabLevelFragment imageLevel = (AbstractFabLevelFragment) container.mLevelPagerAdapter.getItem(3);
        assertTrue(imageLevel instanceof ImageViewLevelFragment);
        // Waits until the image level's fab container has more than one child, meaning its actions
        // have been added, before looking for "Photos".
        waitUntil(() -> imageLevel.getView() != null && ((ViewGroup) imageLevel.getView().findViewById(R.id.fab_container)).getChildCount() > 1);
        DetailJobSupport.tapAction(imageLevel, "Photos");

        // The action starts an activity for a result. The test checks that the request asks for
        // content of any image type.
        Intent pick = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picture = new File(mMain.get().getExternalCacheDir(), "logo.png");
        // Writes a 40 by 30 RGB PNG into the external cache and returns its file URI as the
        // result, the way a gallery would.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(mMain.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // the cropped picture is applied and the image level closes
        waitUntil(() -> levelCount(container) == 3);
        FieldImageView logo = DetailJobSupport.find(detail.getView(), FieldImageView.class);
        // the field shows the picked picture (4:3), as the app scaled it
        waitUntil(() -> imageOf(logo) instanceof BitmapDrawable
                && 4 * ((BitmapDrawable) imageOf(logo)).getBitmap().getHeight() == 3 * ((BitmapDrawable) imageOf(logo)).getBitmap().getWidth());
        Bitmap shown = ((BitmapDrawable) imageOf(logo)).getBitmap();
        // The save button is the main fab inside the fab_save container.
        detail.getView().findViewById(R.id.fab_save).findViewById(R.id.fab_main).performClick();
        Store store = CrmServer.shared().getStore();
        // Server images are keyed by entity, primary key and attribute. Saving this record must
        // upload its logo under that key.
        waitUntil(() -> store.images.containsKey("Customer/C4/Logo"));
        BufferedImage saved = ImageIO.read(new ByteArrayInputStream(store.images.get("Customer/C4/Logo")));
        // The uploaded PNG has the dimensions of the bitmap on screen, so what is saved matches
        // what was shown.
        assertEquals(shown.getWidth(), saved.getWidth());
        assertEquals(shown.getHeight(), saved.getHeight());
    }
}

