/*
 * Drives the push path end to end against an in-process CrmServer and Robolectric. Tests sign in
 * through MainScreenTestSupport, or skip sign-in. They then hand PushNotificationService a token
 * or a data message the way FCM would. Finally they read the outcome in three places: the user's
 * entry in the server store, the NotificationManager shadow and the inbox badge. The server store
 * and the process-wide CommandLogicController are shared by the app and the test. Because the
 * app's work runs asynchronously, almost every check after an action polls through waitUntil
 * instead of asserting at once.
 */
package de.velnerex.crm.core.notification;

import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandChain;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.core.command.RetainedFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.core.connectivity.TaskNotificationReceiver;
import de.velnerex.crm.core.notification.command.UpdateDeviceTokenCommand;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.module.bpm.command.QueryTaskListCommand;
import de.velnerex.crm.module.bpm.parcelable.TaskListItemParcelable;
import de.velnerex.crm.module.session.LoginActivity;
import de.velnerex.crm.util.Utilities;
import de.velnerex.crm.util.vo.DialogConfigurationVO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import crmserver.CrmServer;
import crmserver.Store;

/**
 * The push registration up to the FCM token, a push message as FCM hands it to the app's
 * messaging service, the buttons of the notification it posts, and the notification permission.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushNotificationJobsTest {

    /**
     * Set only by tests that open the main screen, and null in the push-only test, which is why
     * tearDown checks it before driving the lifecycle.
     */
    private ActivityController<CursorMainActivity> mMain;
    /**
     * Taken again in setUp because Robolectric gives each test its own application object.
     */
    private Application mApp;

    @BeforeClass
    public static void trustServer() throws Exception {
        // before the application's first HTTPS call, which fixes the trusted certificates
        MainScreenTestSupport.startServer();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test. The assertions depend on the server's seeded state: a user with
        // no registered devices and three inbox tasks, which the badge shows as "3".
        CrmServer.startFreshForApp();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Drives pause, stop and destroy in the order Android would, so the main screen does not
        // keep running into the next test.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    /**
     * Looked up anew on every call, so a waitUntil condition that calls it reads the store's
     * current entry each time it polls.
     */
    private static Store.User anna() {
        return CrmServer.shared().getStore().users.get("anna");
    }

    /**
     * Scans the task list the app persisted under the "tasklist" metadata key and returns the
     * first task with that id, or null. Tests can therefore wait both for a task to appear and for
     * it to disappear.
     */
    private static TaskListItemParcelable stored(String id) {
        for (TaskListItemParcelable task : MetaDataLogicController.resolveArrayList("tasklist", TaskListItemParcelable.class)) {
            if (task.id.equals(id)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Dereferences mMenuItemInbox directly, so callers must already know the menu exists; the
     * permission test checks it for null first.
     */
    private TextView badge() {
        return MainScreenTestSupport.mainFragment(mMain.get()).mMenuItemInbox.getActionView().findViewById(R.id.cart_badge);
    }

    /**
     * Checks that no token is sent while there is none, that a token handed over by FCM is stored,
     * that the registration command delivers it to the server, and that logging out removes the
     * device.
     */
    @Test
    public void tokenFromFcmIsRegisteredAtTheServerAndLogoutRemovesIt() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        // The sign-in asked FCM for the token; without Google Play services that request ends
        // without one, and nothing is sent.
        waitUntil(() -> CommandLogicController.getINSTANCE().getCommandChains().isEmpty());
        // Empty command chains mean the sign-in's work has finished, including the token request.
        // Only then does an empty device map prove nothing was registered, rather than nothing
        // registered yet.
        assertTrue(anna().devices.isEmpty());

        // FCM hands the app a token through its messaging service
        Robolectric.buildService(PushNotificationService.class).create().get().onNewToken("fcm-token-1");
        // The command below is built without a token of its own, yet the server ends up holding
        // this one. That is why the token must first be in these preferences.
        assertEquals("fcm-token-1", PreferenceManager.getDefaultSharedPreferences(mApp).getString("firebaseDeviceToken", ""));

        // what the token request sends once FCM answers it
        RetainedFragment retained = MainScreenTestSupport.retainedFragment(mMain.get());
        // Runs the command through the retained fragment's controller, as the app does. The chain
        // runs asynchronously, hence the wait for the device map to fill.
        retained.getCommandLogicController().createCommandChain(retained, new UpdateDeviceTokenCommand("PUT", true));
        waitUntil(() -> !anna().devices.isEmpty());
        // The server keys registrations by the device serial number, so the same
        // Utilities.getSerialNumber value finds the entry the app sent.
        JsonNode registration = anna().devices.get(Utilities.getSerialNumber());
        assertEquals("fcm-token-1", registration.path("deviceToken").asText());
        assertTrue(registration.path("enableNotifications").asBoolean());
        assertEquals("de.velnerex.crm.v231.enterprise", registration.path("appID").asText());

        // the logout takes the device off the server
        CursorMainFragment main = MainScreenTestSupport.mainFragment(mMain.get());
        // Calls the fragment's navigation listener directly with the logout menu item, instead of
        // opening the drawer and tapping it.
        main.onNavigationItemSelected(main.mNavigationView.getMenu().findItem(R.id.logout));
        // Logout first asks for confirmation, and the dialog fragment is added asynchronously. The
        // button can only be clicked once the fragment is found.
        waitUntil(() -> confirmDialog() != null);
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal at the server is a further asynchronous request after the confirmation.
        waitUntil(() -> anna().devices.isEmpty());
    }

    /**
     * Returns null until the confirm fragment has been added under its tag, so it works as a
     * waitUntil condition. The cast assumes the fragment's dialog is an AlertDialog.
     */
    private AlertDialog confirmDialog() {
        DialogFragment dialog = (DialogFragment) mMain.get().getSupportFragmentManager()
                .findFragmentByTag(DialogConfigurationVO.DIALOG_TAG_CONFIRM_DIALOG_FRAGMENT);
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    /** A new notification task for anna about Velox. */
    private static ObjectNode newTask(boolean isRead) {
        // Every call uses the same id T8. A second push built with isRead true therefore refers to
        // the task that the first push announced.
        ObjectNode task = Store.object();
        task.put("taskType", "NOTIFICATION").put("id", "T8").put("title", "Offer accepted")
                .put("description", "Velox Maschinenbau GmbH").put("date", "2025-03-12T10:00:00+0100")
                .put("priority", "NORMAL").put("isRead", isRead).put("autoOpen", false)
                .put("displayNotification", true).put("displayPushNotification", true).put("stickyNotification", false);
        // The nested metaInfo object points the task at the customer C1 and marks it as available.
        task.putObject("metaInfo").put("isAvailable", true).put("isValidStartUnit", true)
                .put("targetEntity", "Customer").put("targetPk", "C1");
        return task;
    }

    /** The server gets a new notification for anna, and FCM delivers it to the app's service. */
    private static void pushNewTask() throws Exception {
        // The task is stored at the server before it is pushed, so the inbox refresh that the push
        // triggers can find it there.
        ObjectNode task = newTask(false);
        Store store = CrmServer.shared().getStore();
        // Adding the task and raising taskVersion happen while the store's monitor is held. Any
        // server code that also locks the store sees both changes or neither.
        synchronized (store) {
            anna().tasks.add(task);
            anna().taskVersion++;
        }
        push(task);
    }

    /** Hands a data message with the task to the app's messaging service, as FCM does. */
    private static void push(ObjectNode task) throws Exception {
        // Builds the broadcast FCM itself delivers. Extras outside the google.* namespace, here
        // "map" and "count", reach the app as the message's data payload.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", "100000000000");
        // FCM drops a message id it has seen
        message.putExtra("google.message_id", "0:" + System.nanoTime());
        message.putExtra("map", task.toString());
        message.putExtra("count", "1");
        // A new service instance for each push, created through Robolectric so its lifecycle has
        // run before handleIntent is called.
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();
        // FCM runs the service's work off the main thread
        Thread fcm = new Thread(() -> service.handleIntent(message));
        fcm.start();
        // Joining the thread makes the service's work finish before the caller reads the posted
        // notifications. Without the join, those checks would race it.
        fcm.join();
    }

    @Test
    public void pushOfTheTaskReadElsewhereTakesItsNotificationsAway() throws Exception {
        // No sign-in and no main screen: the service posts notifications from the push alone.
        push(newTask(false));
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        // the task and the group summary
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        // Same task id, now marked read. Once the task's notification is gone, the group summary
        // goes too, so the manager ends up empty instead of keeping a lone summary.
        push(newTask(true));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /**
     * Matches on EXTRA_TITLE. String.valueOf turns a missing title into "null" instead of
     * throwing, so notifications without a title never match. Returns null when nothing matches,
     * which lets tests check that a notification is gone.
     */
    private Notification posted(String title) {
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void pushMessagePostsANotificationAndRefreshesTheInbox() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        // Waiting for the seeded count first means the later "4" can only come from the pushed
        // task.
        waitUntil(() -> "3".equals(badge().getText().toString()));

        pushNewTask();

        Notification notification = posted("Offer accepted");
        assertNotNull(notification);
        assertEquals("Velox Maschinenbau GmbH", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> buttons = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            buttons.add(action.title.toString());
        }
        // The order is checked, not only the contents: mark read/unread comes first and done
        // second. The button test relies on this when it takes index 1.
        assertEquals(List.of(mApp.getString(R.string.taskList_action_markReadUnread), mApp.getString(R.string.taskList_action_done)), buttons);
        // the inbox has the new task
        waitUntil(() -> stored("T8") != null && "4".equals(badge().getText().toString()));
    }

    @Test
    public void notificationButtonFinishesTheTaskInTheApp() throws Exception {
        mMain = MainScreenTestSupport.signInAndOpenMainScreen();
        pushNewTask();
        waitUntil(() -> stored("T8") != null);

        // the "done" button
        PendingIntent done = posted("Offer accepted").actions[1].actionIntent;
        // Clears what the sign-in started, so getNextStartedActivity returns the activity the
        // receiver opens.
        shadowOf(mApp).clearNextStartedActivities();
        // the system delivers the button's broadcast to the receiver that the intent names
        Intent broadcast = shadowOf(done).getSavedIntent();
        // Confirms the button is wired to TaskNotificationReceiver before calling that receiver
        // directly.
        assertEquals(TaskNotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
        new TaskNotificationReceiver().onReceive(mApp, broadcast);
        // The receiver both opens the main screen and cancels the task's notification, as the null
        // check that follows shows.
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CursorMainActivity.class.getName(), open.getComponent().getClassName());
        assertNull(posted("Offer accepted"));

        // the task is done at the server: the refreshed inbox no longer has it
        mMain.newIntent(open);
        // The intent reaches the already open main screen through newIntent instead of starting a
        // second activity. The wait covers the request to the server and the inbox refresh that
        // follows it.
        waitUntil(() -> stored("T8") == null);
    }

    @Test
    public void firstSignInAsksForNotificationsAndADenialStillShowsTheInbox() throws Exception {
        // Unlike the other tests, this one signs in through the login screen itself, so it needs
        // the server's port to configure the app.
        int port = CrmServer.startForApp();
        // Points the app at the local server. commit writes synchronously, so the login screen
        // already reads these values when it is set up.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("serverName", "localhost").putString("serverPortRange", String.valueOf(port)).commit();
        // Makes the active network report internet over Wi-Fi, so the app's connectivity check
        // lets the login go ahead.
        android.net.ConnectivityManager connectivity = mApp.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // setup runs create, start and resume, but the screen's views may still appear later,
        // hence the wait for the login button.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> login.get().findViewById(R.id.button_login) != null);
        ((EditText) login.get().findViewById(R.id.textview_username)).setText("anna");
        ((EditText) login.get().findViewById(R.id.textview_password)).setText("anna-crm-1");
        login.get().findViewById(R.id.button_login).performClick();

        waitUntil(() -> shadowOf(login.get()).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(login.get()).getLastRequestedPermission();
        // The result below must be delivered with the same request code the login screen asked
        // with, or it would not be matched to this request.
        assertEquals(113, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // the user denies: the device reports notifications as off from now on
        shadowOf(mApp.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Robolectric does not answer permission requests by itself, so the denial is passed to
        // the activity directly.
        login.get().onRequestPermissionsResult(113, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        // A one-element array lets the lambda record the intent, because a captured local must be
        // effectively final.
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            // getNextStartedActivity removes each intent it returns. Intents that are not the main
            // screen are skipped for good, and polling continues until that one appears.
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null && next.getComponent() != null && CursorMainActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        login.pause().stop();
        // Built with the very intent the login screen started, so whatever it carries reaches the
        // main screen as in a real start.
        mMain = Robolectric.buildActivity(CursorMainActivity.class, started[0]).setup();
        // the inbox is queried with notifications off and its count still shows
        waitUntil(() -> MainScreenTestSupport.mainFragment(mMain.get()).mMenuItemInbox != null
                && "3".equals(badge().getText().toString()));
        // and the query ends instead of asking again and again
        waitUntil(() -> !queryRunning());
        // Advances the main looper's clock by 300 ms so that any delayed retry would be scheduled.
        // If the query re-queued itself, the check that follows would see it running.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertFalse(queryRunning());
    }

    /**
     * True when any chain's current command is a QueryTaskListCommand. A chain with no current
     * command counts as not running, because instanceof is false for null.
     */
    private static boolean queryRunning() {
        for (CommandChain chain : CommandLogicController.getINSTANCE().getCommandChains()) {
            if (chain.getCurrentCommand() instanceof QueryTaskListCommand) {
                return true;
            }
        }
        return false;
    }
}
