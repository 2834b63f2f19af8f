/*
 * Robolectric tests for the map level that finds records near the device, run against a test
 * server and with location and map replaced by the shadows and proxies of LocationAndMapHost.
 * setUp signs in and places the device; openMapAndAllowLocation then opens the level, grants fine
 * location, waits for the app's location callback and hands over a map. The tests read what the
 * app did from the host's static MARKERS and CIRCLES lists and from the result list's laid-out
 * rows. Host state lives in static fields, so setUp resets it for each test.
 */
package de.velnerex.crm.module.circumSearch;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Nearby records on the map and the actions of a marker. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {LocationAndMapHost.ShadowPlayServices.class, LocationAndMapHost.ShadowLocationServices.class})
public class CircumSearchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before all tests of the class; each setUp signs in against it.
        MainScreenTestSupport.startServer();
    }

    // Kept so tearDown can take the activity through pause, stop and destroy.
    private ActivityController<CursorMainActivity> mMain;
    private CursorMainFragment mMainFragment;
    // Set only by openMapAndAllowLocation; both tests call it before touching the level.
    private CircumSearchLevelFragment mLevel;

    @Before
    public void setUp() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
        // the device stands in Stuttgart, 3 km from the Velox customer
        LocationAndMapHost.sLocation = LocationAndMapHost.location(48.80, 9.20);
        // The static callback would otherwise survive from an earlier test, and the waitUntil in
        // openMapAndAllowLocation would pass before this activity has registered its own.
        LocationAndMapHost.sUpdates = null;
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    /** Opens the map from the drawer and allows the location; the map shows once it is ready. */
    private void openMapAndAllowLocation() {
        // The drawer item opens the map as a second container, so the wait needs two containers
        // with exactly one level in the second.
        mMainFragment.onNavigationItemSelected(mMainFragment.mNavigationView.getMenu().findItem(R.id.circumsearch));
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2
                && MainScreenTestSupport.levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(1)) == 1);
        mLevel = (CircumSearchLevelFragment) mMainFragment.mLevelContainerPagerAdapter.getItem(1).mLevelPagerAdapter.getItem(0);

        // The level must already have asked for fine location. The grant on the shadow
        // application, then the result delivered with the level's own request code, plays the
        // user's answer back as the system would.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(mMain.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mMain.get().onRequestPermissionsResult(CircumSearchLevelFragment.PERMISSION_ACCESS_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A non-null sUpdates shows the app registered a LocationCallback with the shadowed
        // provider. The map is handed over only after that, so moveTo later has a callback to
        // report to.
        waitUntil(() -> LocationAndMapHost.sUpdates != null);
        mapReady();
    }

    /** The renderer hands the map to the app; the app searches around the location. */
    private void mapReady() {
        // Each call gives the level a new GoogleMap backed by a recording proxy. The tests call it
        // again after changing the radius or the location so the level draws and searches once
        // more.
        mLevel.onMapReady(LocationAndMapHost.map());
    }

    private RecyclerView resultList() {
        // Looked up again on every call; it can be null before the level's view holds the list,
        // which is why the first wait checks for null.
        return mLevel.requireView().findViewById(R.id.markerInfos);
    }

    private static List<String> rows(RecyclerView list) {
        // A fixed width of 1080 and an unbounded height make the list lay out every item. Without
        // this, findViewHolderForAdapterPosition returns null for rows that were never bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Each row becomes "title | appendix", so a customer row reads as its name, " | ",
            // then its address.
            texts.add(((TextView) row.findViewById(R.id.textView_item)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textView_appendix_item)).getText());
        }
        return texts;
    }

    @Test
    public void nearbyRecordsShowAsMarkersAndAListAndFollowRadiusAndLocation() {
        openMapAndAllowLocation();

        // The search answers asynchronously, so the test waits for exactly one hit before reading
        // it.
        waitUntil(() -> resultList() != null && resultList().getAdapter().getItemCount() == 1);
        assertEquals("[Velox Maschinenbau GmbH | Hafenstraße 12, 70173 Stuttgart]", rows(resultList()).toString());
        assertEquals(1, LocationAndMapHost.MARKERS.size());
        assertEquals(48.7758, LocationAndMapHost.MARKERS.get(0).getPosition().latitude, 1e-6);
        // Before the slider is touched the circle has a radius of 50000 m, the 50 km the level
        // starts with.
        assertEquals(50000, LocationAndMapHost.CIRCLES.get(0).getRadius(), 0.1);

        // a radius of 2 km leaves the customer 3 km away out
        SeekBar slider = mLevel.requireView().findViewById(R.id.native_circum_search_radius_slider);
        // Progress is in kilometres: progress 2 gives the label "2km" and a circle of 2000 m. The
        // end-of-drag callback is called by hand because the level reacts to the user releasing
        // the slider.
        slider.setProgress(2);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals("2km", ((TextView) mLevel.requireView().findViewById(R.id.native_circum_search_current_text_view)).getText().toString());
        // A new map makes the level draw again around the same location. CIRCLES.get(0) can only
        // be the 2000 m circle if the map was cleared before the new circle was added.
        mapReady();
        waitUntil(() -> resultList().getAdapter().getItemCount() == 0);
        assertEquals(2000, LocationAndMapHost.CIRCLES.get(0).getRadius(), 0.1);

        // the device travels to Cologne: the customer there is found within 100 km
        slider.setProgress(100);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // moveTo sets sLocation and reports it through the registered callback; the mapReady that
        // follows lets the level search around the new place with the 100 km radius.
        LocationAndMapHost.moveTo(LocationAndMapHost.location(50.94, 6.96));
        mapReady();
        waitUntil(() -> resultList().getAdapter().getItemCount() == 1);
        assertEquals("[Rheinwerk Software GmbH | Domplatz 1, 50667 Köln]", rows(resultList()).toString());
    }

    /** The apps on the device that the marker's buttons hand over to. */
    private static void installApp(String pkg, String action, String scheme) {
        // Each app gets one activity named pkg + ".Main" with a filter for the action, the DEFAULT
        // category and the scheme. The package manager can then resolve an intent such as
        // ACTION_DIAL with a tel: URI to it.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(pm).addIntentFilterForActivity(app, filter);
    }

    private Intent started() {
        // Takes the oldest started activity not yet read from the shadow application, or null once
        // all have been read.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aTappedMarkerOffersRouteCallMailWebAndTheRecord() {
        // Together the four apps cover every intent the sheet sends: view a geo URI, dial tel,
        // send to mailto and view https.
        installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        installApp("org.example.dialer", Intent.ACTION_DIAL, "tel");
        installApp("org.example.mail", Intent.ACTION_SENDTO, "mailto");
        installApp("org.example.browser", Intent.ACTION_VIEW, "https");
        openMapAndAllowLocation();
        waitUntil(() -> resultList() != null && resultList().getAdapter().getItemCount() == 1);
        // Called only for its layout, so that row 0 has a view holder that can be clicked.
        rows(resultList());
        // Clicking the row fills the bottom sheet inside the level's view with that record.
        resultList().findViewHolderForAdapterPosition(0).itemView.performClick();

        View sheet = mLevel.requireView();
        assertEquals("Velox Maschinenbau GmbH", ((TextView) sheet.findViewById(R.id.textView_header_bottomsheet)).getText().toString());
        assertEquals("Hafenstraße 12, 70173 Stuttgart", ((TextView) sheet.findViewById(R.id.textView_marker_address)).getText().toString());
        // Reading out every earlier start means each later started() returns exactly the intent of
        // the button just tapped.
        while (started() != null) {
            // earlier starts (the permission request) are passed over
        }

        sheet.findViewById(R.id.imageView_circum_marker).performClick();
        // The route button sends the address, percent-encoded, as the query of a geo URI at 0,0.
        assertEquals("geo:0,0?q=Hafenstra%C3%9Fe%2012%2C%2070173%20Stuttgart", started().getData().toString());

        // the phone, mail and web buttons in the order of the fields
        ViewGroup buttons = (ViewGroup) ((ViewGroup) sheet.findViewById(R.id.layout_bottom_sheet_buttons)).getChildAt(1);
        assertEquals(3, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        // The phone number goes into the tel URI exactly as stored, with its spaces and dash left
        // unencoded.
        assertEquals("tel:+49 711 555-0", started().getData().toString());
        buttons.getChildAt(1).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail address goes into the EXTRA_EMAIL array, not into the intent's data.
        assertEquals("info@velox.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        buttons.getChildAt(2).performClick();
        assertEquals("https://velox.invalid", started().getData().toString());

        // the header opens the record in a new container
        sheet.findViewById(R.id.textView_header_bottomsheet).performClick();
        // Opening the record adds a third container holding two levels, with the detail view on
        // top at index 1.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 3
                && MainScreenTestSupport.levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(2)) == 2);
        AbstractLevelFragment detail = mMainFragment.mLevelContainerPagerAdapter.getItem(2).mLevelPagerAdapter.getItem(1);
        assertTrue(detail instanceof DetailViewLevelFragment);
        assertEquals("Velox Maschinenbau GmbH", detail.getDisplayName(mMain.get()));
    }
}
