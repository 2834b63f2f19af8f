/*
 * Exercises the user settings level of the drawer, reached after a real sign-in against the local
 * server. It covers the shown versions, the auto-login, biometric and compact-tab switches, a
 * service request handed to a mail app, cache limits and clearing, and the drawer picture taken
 * from gallery or camera or reset to the bundled one. setUp signs in and opens the main screen for
 * each test, and tearDown destroys it. Each test calls openSettings, which waits for the level and
 * keeps it in mSettings. installApp registers activities with the shadow package manager so the
 * app's implicit intents find a receiver.
 */
package de.velnerex.crm.module.settings;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.module.entity.localCache.DocumentCacheController;
import de.velnerex.crm.module.entity.localCache.ImageCacheController;
import de.velnerex.crm.module.view.dialog.ConfirmMessageDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The user settings level of the drawer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UserSettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test of the class.
        MainScreenTestSupport.startServer();
    }

    /**
     * Main screen controller from setUp; tearDown pauses, stops and destroys it.
     */
    private ActivityController<CursorMainActivity> mMain;
    private CursorMainFragment mMainFragment;
    /**
     * Set by openSettings, so it is null until a test opens the settings.
     */
    private UserSettingsLevelFragment mSettings;
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test signs in anew and gets its own main screen.
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
    }

    @After
    public void tearDown() {
        mMain.pause().stop().destroy();
    }

    private View openSettings() {
        // Selects the settings entry directly on the fragment, as a drawer tap would.
        mMainFragment.onNavigationItemSelected(mMainFragment.mNavigationView.getMenu().findItem(R.id.settings));
        // Settings are ready only when a second level container exists, it holds exactly one
        // level, and that level's first fragment has a view.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2
                && MainScreenTestSupport.levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(1)) == 1
                && mMainFragment.mLevelContainerPagerAdapter.getItem(1).mLevelPagerAdapter.getItem(0).getView() != null);
        mSettings = (UserSettingsLevelFragment) mMainFragment.mLevelContainerPagerAdapter.getItem(1).mLevelPagerAdapter.getItem(0);
        return mSettings.requireView();
    }

    private static String text(View root, int id) {
        // Reads the text of a TextView under root by id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** An app on the device that takes intents of the action (and scheme, if given). */
    private void installApp(String pkg, String action, String scheme) {
        // The activity name is the package plus ".Main"; it only has to exist for the intent
        // filter to attach to.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without a scheme the filter matches only intents that carry no data.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void loginOptionsAndCompactTabsAreKeptAndTheVersionsShown() {
        View settings = openSettings();
        // Both values as the settings show them: the app's version and the server's version
        // string.
        assertEquals("23.1.13", text(settings, R.id.pref_user_settings_app_version));
        assertEquals("CRM 23.1.13", text(settings, R.id.pref_user_settings_server_version));

        Switch autoLogin = settings.findViewById(R.id.pref_user_settings_auto_login_switch);
        // Auto-login starts off after the plain sign-in. One click turns it on and stores true
        // under AutoLogin in the default preferences.
        assertFalse(autoLogin.isChecked());
        autoLogin.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("AutoLogin", false));
        // no biometrics on this device: the switch stays off
        assertFalse(settings.findViewById(R.id.pref_user_settings_biometric_login_switch).isEnabled());

        // compact tabs: only the selected tab keeps its title
        Switch compact = settings.findViewById(R.id.pref_user_settings_compact_tab_switch);
        // The wait checks the custom view for null first, because tabs get custom views only once
        // the compact mode is applied. Tab 0 hides its title while tab 1 still shows its own.
        compact.performClick();
        waitUntil(() -> mMainFragment.mTabLayout.getTabAt(0).getCustomView() != null
                && mMainFragment.mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.textView_tab_title).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, mMainFragment.mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.textView_tab_title).getVisibility());
        // The compact flag goes through PersistenceLogicController, not the default preferences.
        assertTrue(PersistenceLogicController.getBoolean(mApp, "useCompactTabs", false));
        // A second click turns compact mode off, and tab 0 shows its title again.
        compact.performClick();
        waitUntil(() -> mMainFragment.mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.textView_tab_title).getVisibility() == View.VISIBLE);
    }

    @Test
    public void serviceRequestIsHandedToTheMailAppWithItsAttachment() throws Exception {
        // a mail app (the device picks it through the intent's mailto selector)
        installApp("org.example.mail", Intent.ACTION_SENDTO, "mailto");
        // Same package, also registered for ACTION_SEND without a scheme, because the mail intent
        // is a SEND whose selector carries the mailto data.
        installApp("org.example.mail", Intent.ACTION_SEND, null);
        View settings = openSettings();

        settings.findViewById(R.id.pref_user_settings_send_service_request).performClick();
        // The dialog fragment is found by its tag, then the wait continues until its dialog exists
        // and is showing.
        waitUntil(() -> mMain.get().getSupportFragmentManager().findFragmentByTag("sendServiceRequest") != null);
        DialogFragment dialog = (DialogFragment) mMain.get().getSupportFragmentManager().findFragmentByTag("sendServiceRequest");
        waitUntil(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        // Root view of the dialog window, which holds the form's fields.
        View form = dialog.getDialog().findViewById(R.id.send_service_request).getRootView();
        // Sending stays disabled while the description and frequency are empty, and is enabled
        // once both are filled.
        assertFalse(form.findViewById(R.id.send_service_request).isEnabled());
        ((EditText) form.findViewById(R.id.service_request_description)).setText("Map shows no markers");
        ((EditText) form.findViewById(R.id.service_request_frequency)).setText("always");
        assertTrue(form.findViewById(R.id.send_service_request).isEnabled());
        form.findViewById(R.id.send_service_request).performClick();

        // The mail intent is taken straight from the started activities; its action is SEND and
        // its selector data is "mailto:".
        Intent mail = shadowOf((Application) mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mailto:", mail.getSelector().getData().toString());
        // The first EXTRA_EMAIL recipient is the service address; the typed description ends up in
        // the HTML body.
        assertEquals("service@crm-stand-in.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Map shows no markers"));
        // The attachment is a content URI under the app's FileProvider authority, not a file path.
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.velnerex.crm.fileprovider", attachment.getAuthority());
        // The attachment is written to crmDocs/serviceRequestTmp, and exactly one file must be
        // there. The assertion message is the JSON itself, so a failure shows what was written.
        File folder = new File(mApp.getFilesDir(), "crmDocs/serviceRequestTmp");
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        String json = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"severity\" : \"Normal [P4]\"") && json.contains("in-memory"));

        // back from the mail app, the temporary file is gone
        mMain.pause().resume();
        assertEquals(0, folder.listFiles().length);
    }

    /** Leaves the field, as a tap elsewhere does. */
    private static void leave(EditText field, String text) {
        // setText alone does not call the focus listener, so the test calls it with hasFocus
        // false, as losing focus does.
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    private ConfirmMessageDialogFragment awaitConfirm(String tag) {
        // The fragment is awaited first, then its dialog, because the dialog is created after the
        // fragment is added.
        waitUntil(() -> mMain.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        ConfirmMessageDialogFragment dialog = (ConfirmMessageDialogFragment) mMain.get().getSupportFragmentManager().findFragmentByTag(tag);
        waitUntil(() -> dialog.getDialog() != null);
        return dialog;
    }

    @Test
    public void cacheLimitsRefuseLessThanTheUseAndTheCachesClear() {
        // A 3 MiB document and a 1 MiB image give the caches a known use before the settings open.
        File document = DocumentCacheController.getInstance().saveFile(mApp, DocumentCacheController.CACHE_ID, "offer.txt", new byte[3 * 1024 * 1024]);
        ImageCacheController.getInstance().writeToImageCache(mApp, "Customer", "C1", "Logo", "0a1b", new byte[1024 * 1024]);
        View settings = openSettings();
        // The usage label is built with two decimals: 3 MiB gives String.format("%.2f", 3.0), so
        // the expected text is built the same way and in the same locale.
        assertEquals(mApp.getString(R.string.cacheSettings_usage, String.format("%.2f", 3.0)), text(settings, R.id.user_settings_document_cache_current_size));

        EditText documentMax = settings.findViewById(R.id.user_settings_document_cache_max_size);
        // A limit of 2, below the 3 MiB in use, is not kept; the field shows 50 afterwards.
        leave(documentMax, "2");
        assertEquals("50", documentMax.getText().toString());
        // 80 is above the use, so it is stored and read back as the document cache size.
        leave(documentMax, "80");
        assertEquals(80, DocumentCacheController.getInstance().getCacheSizeInMB(mApp));
        EditText imageMax = settings.findViewById(R.id.user_settings_image_cache_max_size);
        // 20 for the image cache is above its 1 MiB in use and is stored.
        leave(imageMax, "20");
        assertEquals(20, ImageCacheController.getInstance().getCacheSizeInMB(mApp));

        // Clearing asks for confirmation first, in a dialog tagged with the cache's CACHE_ID; the
        // positive button starts the deletion.
        settings.findViewById(R.id.user_settings_document_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) awaitConfirm(DocumentCacheController.CACHE_ID).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion may finish later, hence the wait for the file to vanish before the label is
        // read as 0.00.
        waitUntil(() -> !document.exists());
        assertEquals(mApp.getString(R.string.cacheSettings_usage, String.format("%.2f", 0.0)), text(settings, R.id.user_settings_document_cache_current_size));
        assertEquals(0.0, DocumentCacheController.getInstance().getUsedCacheSizeInMB(mApp), 0.0);

        settings.findViewById(R.id.user_settings_image_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) awaitConfirm(ImageCacheController.CACHE_ID).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The image cache is awaited empty, and the cached logo can no longer be resolved.
        waitUntil(() -> ImageCacheController.getInstance().getUsedCacheSizeInMB(mApp) == 0.0);
        assertNull(ImageCacheController.resolveImageFile(mApp, "Customer", "C1", "Logo", "0a1b"));
    }

    /** Taps the settings picture and the popup's item with the title. */
    private void pictureMenu(View settings, int title) {
        // The popup holding the menu is the latest PopupWindow the shadow application recorded.
        settings.findViewById(R.id.pref_user_settings_imageView).performClick();
        PopupWindow popup = shadowOf((Application) mApp).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their text against the resource string; the first match is
            // clicked and the method returns.
            if (items.getAdapter().getItem(i).toString().equals(mApp.getString(title))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        // Reached only when no item has that title.
        throw new AssertionError("no item " + mApp.getString(title));
    }

    /**
     * Depth-first search that returns the first ListView under view, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check in the loop condition makes a non-group view end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The drawer header's picture resource when it shows a bundled one, else -1. */
    private int drawerPicture() {
        // Opens the drawer without animation and idles the main looper so the header is in place,
        // then reads its background and closes the drawer again.
        DrawerLayout drawer = mMainFragment.requireView().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View background = mMainFragment.mNavigationView.getHeaderView(0).findViewById(R.id.navigationBackground);
        drawer.closeDrawer(GravityCompat.START, false);
        // getCreatedFromResId gives the resource id the drawable was loaded from, or -1 when it
        // came from elsewhere, such as a bitmap.
        return shadowOf(background.getBackground()).getCreatedFromResId();
    }

    @Test
    public void drawerPictureComesFromGalleryOrCameraAndIsReset() throws Exception {
        // Registers a receiver for ACTION_IMAGE_CAPTURE so the camera menu item has an app to
        // start.
        installApp("org.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        View settings = openSettings();
        // A positive id shows that the drawer starts with a bundled picture.
        int bundled = drawerPicture();
        assertTrue(bundled > 0);

        // the gallery hands back a picture
        pictureMenu(settings, R.string.brandingSettings_menuImage_photos);
        // The gallery item starts ACTION_PICK for a result.
        ShadowActivity.IntentForResult pick = shadowOf(mMain.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // An 800 x 600 red PNG is registered at a content URI, so the app can open the picked
        // picture through its ContentResolver.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(mApp.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(mMain.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // The picture is stored in the image cache under settings, usersettings, backgroundImage,
        // keyed by the checksum kept in background_picture_checksum.
        String galleryChecksum = PersistenceLogicController.getString(mApp, "background_picture_checksum", "");
        assertFalse(galleryChecksum.isEmpty());
        assertNotNull(ImageCacheController.resolveImageFile(mApp, "settings", "usersettings", "backgroundImage", galleryChecksum));
        // After the pick, the drawer no longer shows the bundled resource.
        assertNotEquals(bundled, drawerPicture());

        // the camera, once allowed, hands back its thumbnail
        pictureMenu(settings, R.string.brandingSettings_menuImage_camera);
        // The camera item first asks for the camera permission; the test grants it and delivers
        // the result with request code 10.
        assertEquals(Manifest.permission.CAMERA, shadowOf(mMain.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) mApp).grantPermissions(Manifest.permission.CAMERA);
        mMain.get().onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the grant is the capture intent started for a result.
        ShadowActivity.IntentForResult capture = shadowOf(mMain.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The thumbnail comes back in the "data" extra as a 320 x 240 bitmap of zero pixels; its
        // checksum must differ from the gallery picture's.
        shadowOf(mMain.get()).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(new int[320 * 240], 320, 240, Bitmap.Config.ARGB_8888)));
        assertNotEquals(galleryChecksum, PersistenceLogicController.getString(mApp, "background_picture_checksum", ""));

        // reset: the bundled picture again
        String cameraChecksum = PersistenceLogicController.getString(mApp, "background_picture_checksum", "");
        // Reset empties the checksum, removes the cached camera picture and brings back the
        // bundled drawer picture.
        pictureMenu(settings, R.string.brandingSettings_menuImage_reset);
        assertEquals("", PersistenceLogicController.getString(mApp, "background_picture_checksum", ""));
        assertNull(ImageCacheController.resolveImageFile(mApp, "settings", "usersettings", "backgroundImage", cameraChecksum));
        assertEquals(bundled, drawerPicture());
    }
}
