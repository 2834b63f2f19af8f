/*
 * Drives the signed-in main screen under Robolectric against a test server that is started once
 * for the class and shared through CrmServer.shared(). Each test signs in, waits until the startup
 * command chains are done, and then brings files in one of four ways: the documents' create
 * chooser with "Files", a share intent through LoginActivity, the same chooser while offline, or
 * the camera. Each test then checks the file's bytes in the server store and the notification
 * banner. In two tests the app's uploadFiles directory is also expected to be empty after the
 * upload.
 */
package de.velnerex.crm.module.fileUpload;

import static de.velnerex.crm.core.level.MainScreenTestSupport.levelCount;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.module.session.LoginActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import crmserver.CrmServer;
import crmserver.Store;

/** Documents chosen in the app or shared into it go to the server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DocumentUploadTest {

    /**
     * Stays null when a test fails before signIn, which is why tearDown checks for it.
     */
    private ActivityController<CursorMainActivity> mMain;
    private CursorMainFragment mMainFragment;

    @BeforeClass
    public static void startServer() throws Exception {
        MainScreenTestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            // Ends the activity's full lifecycle, so the next test opens a new main screen.
            mMain.pause().stop().destroy();
        }
    }

    private void signIn() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        mMainFragment = MainScreenTestSupport.mainFragment(mMain.get());
        // the start's own commands (with the upload it starts on the connection) have ended
        waitUntil(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
    }

    /** A file that another app (the picker, the sender) hands over. */
    private Uri hostFile(String name, String content) throws Exception {
        // Writes the file into the external cache dir and returns a file: Uri, the form the picker
        // result and the share clip hand over.
        File file = new File(mMain.get().getExternalCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Opens the entity's level from the drawer and taps its create button. */
    private AbstractLevelFragment tapCreateOnDocuments() {
        // Areas are matched by their title text; any entry titled "Documents" is selected.
        Menu areas = mMainFragment.mNavigationView.getMenu().findItem(R.id.entities).getSubMenu();
        for (int i = 0; i < areas.size(); i++) {
            if ("Documents".equals(areas.getItem(i).getTitle().toString())) {
                mMainFragment.onNavigationItemSelected(areas.getItem(i));
            }
        }
        // Waits for a second level container, at index 1 after the start one, holding exactly one
        // level.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 2
                && levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(1)) == 1);
        AbstractLevelFragment level = mMainFragment.mLevelContainerPagerAdapter.getItem(1).mLevelPagerAdapter.getItem(0);
        // The create button exists only once the level's view is inflated, so the test waits for
        // it before clicking.
        waitUntil(() -> level.getView() != null && level.getView().findViewById(R.id.fab_main) != null);
        level.getView().findViewById(R.id.fab_main).performClick();
        // The chooser dialog is looked up under the level's own tag in the parent fragment
        // manager.
        waitUntil(() -> level.getParentFragmentManager().findFragmentByTag(level.getTag()) instanceof FileChooserDialog);
        return level;
    }

    /** Chooses "Files" in the documents' chooser and hands back the host file as the picked one. */
    private void pickFromFiles(String name, String content) throws Exception {
        AbstractLevelFragment level = tapCreateOnDocuments();
        AlertDialog chooser = (AlertDialog) ((FileChooserDialog) level.getParentFragmentManager()
                .findFragmentByTag(level.getTag())).getDialog();
        // Item 2 is "Files", as the first test asserts.
        shadowOf(chooser.getListView()).performItemClick(2);
        Intent picker = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        // Feeds the host file's Uri back as the picker's RESULT_OK data for the intent the app
        // started for a result.
        shadowOf(mMain.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(hostFile(name, content)));
    }

    private ListView banners() {
        return mMain.get().findViewById(R.id.notificationMessageListView);
    }

    @Test
    public void fileChosenInThePickerIsUploadedAndTheBannerOpensIt() throws Exception {
        signIn();
        AbstractLevelFragment level = tapCreateOnDocuments();
        AlertDialog chooser = (AlertDialog) ((FileChooserDialog) level.getParentFragmentManager()
                .findFragmentByTag(level.getTag())).getDialog();
        // The chooser lists "Files" at position 2.
        assertEquals("Files", chooser.getListView().getAdapter().getItem(2));
        shadowOf(chooser.getListView()).performItemClick(2);

        Intent picker = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        // The picker asks for content and allows several files at once.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(mMain.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(hostFile("offer.pdf", "%PDF-1.4 offer")));

        // Waits for both the adapter count and the laid-out child, because the banner view itself
        // is clicked below.
        waitUntil(() -> banners().getAdapter().getCount() == 1 && banners().getChildCount() == 1);
        View banner = banners().getChildAt(0);
        assertEquals("Upload", ((TextView) banner.findViewById(R.id.textView_notification_message)).getText().toString());
        // The server store is searched by file name; get() fails the test if no file has that
        // name.
        Store.StoredFile stored = CrmServer.shared().getStore().documents.values().stream()
                .filter(file -> file.name.equals("offer.pdf")).findFirst().get();
        assertArrayEquals("%PDF-1.4 offer".getBytes(StandardCharsets.UTF_8), stored.content);

        // the banner opens the new document
        banners().performItemClick(banner, 0, 0);
        // Clicking the banner opens a third container holding two levels, and the second level
        // shows the uploaded document.
        waitUntil(() -> mMainFragment.mLevelContainerPagerAdapter.getCount() == 3
                && levelCount(mMainFragment.mLevelContainerPagerAdapter.getItem(2)) == 2);
        LevelContainerFragment uploaded = mMainFragment.mLevelContainerPagerAdapter.getItem(2);
        assertEquals("offer.pdf", uploaded.mLevelPagerAdapter.getItem(1).getDisplayName(mMain.get()));
        // Opening the document also clears its banner.
        assertEquals(0, banners().getAdapter().getCount());
    }

    @Test
    public void fileWhoseNameHoldsConfigIsUploadedToo() throws Exception {
        signIn();
        pickFromFiles("my_config_notes.pdf", "%PDF-1.4 notes");

        waitUntil(() -> banners().getAdapter().getCount() == 1);
        assertArrayEquals("%PDF-1.4 notes".getBytes(StandardCharsets.UTF_8), storedFile(CrmServer.shared().getStore(), "my_config_notes.pdf").content);
        // A name containing "config" still uploads, and no copy stays in uploadFiles.
        assertEquals(0, new File(mMain.get().getFilesDir(), "uploadFiles").list().length);
    }

    @Test
    public void filesSharedFromAnotherAppAreUploadedOnceReadingIsAllowed() throws Exception {
        signIn();
        Uri first = hostFile("report.txt", "quarterly report");
        Uri second = hostFile("minutes.txt", "minutes");
        // Both files travel in the ClipData of one ACTION_SEND_MULTIPLE intent; the first item is
        // added with an empty label.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain");
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        share.setClipData(clip);

        // the share reaches the app's entry activity, which hands it to the running main screen
        Robolectric.buildActivity(LoginActivity.class, share).setup();
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CursorMainActivity.class.getName(), forwarded.getComponent().getClassName());
        // The forwarded intent goes to the main screen that is already running instead of starting
        // a second one.
        mMain.newIntent(forwarded);

        // the app asks to read the files; the user allows it
        ShadowActivity.PermissionsRequest request = shadowOf(mMain.get()).getLastRequestedPermission();
        // Reading the shared files needs only READ_EXTERNAL_STORAGE.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission is granted in the shadow application before the result callback, so a
        // permission check made inside the callback passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mMain.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Both shared files lead to a single banner.
        waitUntil(() -> banners().getAdapter().getCount() == 1);
        Store store = CrmServer.shared().getStore();
        assertArrayEquals("quarterly report".getBytes(StandardCharsets.UTF_8), storedFile(store, "report.txt").content);
        assertArrayEquals("minutes".getBytes(StandardCharsets.UTF_8), storedFile(store, "minutes.txt").content);
    }

    @Test
    public void fileChosenOfflineIsUploadedWhenTheConnectionReturns() throws Exception {
        signIn();
        // Saves the current capabilities so the connection can be restored later.
        ConnectivityManager connectivity = mMain.get().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities online = connectivity.getNetworkCapabilities(network);
        // Empty capabilities plus onLost on every registered callback make the app see the device
        // as offline.
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        pickFromFiles("visit.txt", "visit report");
        // Picking a file while offline only shows this toast.
        assertEquals("Uploads need a connection.", ShadowToast.getTextOfLatestToast());

        // Restoring the saved capabilities and reporting them to every callback brings the
        // connection back, and the pending file is uploaded then.
        shadowOf(connectivity).setNetworkCapabilities(network, online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, online);
        }
        waitUntil(() -> banners().getAdapter().getCount() == 1);
        assertArrayEquals("visit report".getBytes(StandardCharsets.UTF_8), storedFile(CrmServer.shared().getStore(), "visit.txt").content);
    }

    @Test
    public void photoTakenWithTheCameraIsUploadedAsJpegWithinTheSizeLimit() throws Exception {
        signIn();
        // a camera app is installed
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the capture intent resolves.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(mMain.get().getPackageManager()).addResolveInfoForIntent(capture, camera);

        AbstractLevelFragment level = tapCreateOnDocuments();
        AlertDialog chooser = (AlertDialog) ((FileChooserDialog) level.getParentFragmentManager()
                .findFragmentByTag(level.getTag())).getDialog();
        // Item 0 in the chooser is the camera.
        shadowOf(chooser.getListView()).performItemClick(0);
        ShadowActivity.PermissionsRequest request = shadowOf(mMain.get()).getLastRequestedPermission();
        // The camera permission is asked for before the camera is started.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mMain.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // the camera writes its photo where the app asks
        Intent started = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        // The app supplies the Uri in EXTRA_OUTPUT, and the test writes the photo there as the
        // camera would.
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // a photo over maxImageSize (1024 KB): noise, which JPEG can't shrink much
        BufferedImage photo = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        // The fixed seed 1 makes the noise, and so the JPEG size, the same on every run.
        Random noise = new Random(1);
        for (int pixel = 0; pixel < 1600 * 1200; pixel++) {
            // The pixel index maps to x = pixel % 1600 and y = pixel / 1600; for example, pixel
            // 1601 is (1, 1). Each pixel gets a random 24-bit RGB value.
            photo.setRGB(pixel % 1600, pixel / 1600, noise.nextInt(0x1000000));
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(photo, "jpg", jpeg);
        // Checks the precondition that the raw JPEG is above 1 MiB, so the size reduction is
        // really exercised.
        assertTrue(jpeg.size() > 1024 * 1024);
        try (OutputStream out = mMain.get().getContentResolver().openOutputStream(output)) {
            jpeg.writeTo(out);
        }
        // No result data is passed, since the photo already lies at the output Uri.
        shadowOf(mMain.get()).receiveResult(started, Activity.RESULT_OK, null);

        waitUntil(() -> banners().getAdapter().getCount() == 1);
        // Camera uploads are found by the IMG_ prefix and the .jpg suffix.
        Store.StoredFile stored = CrmServer.shared().getStore().documents.values().stream()
                .filter(file -> file.name.startsWith("IMG_") && file.name.endsWith(".jpg")).findFirst().get();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the stored file is still a JPEG.
        assertEquals(0xFF, stored.content[0] & 0xFF);
        assertEquals(0xD8, stored.content[1] & 0xFF);
        // it arrives reduced to the limit, and nothing is left for the next upload
        assertTrue(stored.content.length <= 1024 * 1024);
        assertEquals(0, new File(mMain.get().getFilesDir(), "uploadFiles").list().length);
    }

    /**
     * Returns the first stored document with exactly this name; get() throws and fails the test if
     * there is none.
     */
    private static Store.StoredFile storedFile(Store store, String name) {
        return store.documents.values().stream().filter(file -> file.name.equals(name)).findFirst().get();
    }
}
