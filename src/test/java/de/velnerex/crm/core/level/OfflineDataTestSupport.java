package de.velnerex.crm.core.level;

import static de.velnerex.crm.core.level.MainScreenTestSupport.levelCount;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import de.velnerex.crm.R;
import de.velnerex.crm.core.command.CommandLogicController;
import de.velnerex.crm.module.entity.DetailViewLevelFragment;
import de.velnerex.crm.module.session.LoginActivity;
import de.velnerex.crm.module.session.command.AbstractLoginCommand;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * What the drafts, favourites, history and offline tests do as the user or the device: network
 * changes, typing, taps on the drawer, and reading banners, badges, snackbars and list rows.
 */
final class OfflineDataTestSupport {

    private OfflineDataTestSupport() {
    }

    /** The default network gains or loses internet, and the platform tells the registered callbacks. */
    static void setOnline(boolean online) {
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI, online);
    }

    /** The default network becomes one of the transport, with or without internet. */
    static void setNetwork(int transport, boolean online) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (online) {
                callback.onCapabilitiesChanged(network, capabilities);
            } else {
                callback.onLost(network);
            }
        }
    }

    /**
     * Signs in on a new login screen with the device's network as it is (the prefs already point
     * at the server) and opens the main screen from the intent the sign-in starts.
     */
    static ActivityController<CursorMainActivity> signIn(String user, String password, boolean autoLogin) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> login.get().findViewById(R.id.button_login) != null);
        ((EditText) login.get().findViewById(R.id.textview_username)).setText(user);
        ((EditText) login.get().findViewById(R.id.textview_password)).setText(password);
        ((SwitchCompat) login.get().findViewById(R.id.switch_autologin)).setChecked(autoLogin);
        login.get().findViewById(R.id.button_login).performClick();
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && CursorMainActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        // the rest of the sign-in chain (up to the draft upload) ends before the login screen goes
        waitUntil(() -> CommandLogicController.getINSTANCE().getCommandChains().stream()
                .noneMatch(chain -> chain.getStartCommand() instanceof AbstractLoginCommand));
        login.pause().stop();
        ActivityController<CursorMainActivity> main = Robolectric.buildActivity(CursorMainActivity.class, started[0]).setup();
        waitUntil(() -> levelCount(MainScreenTestSupport.mainFragment(main.get()).mLevelContainerPagerAdapter.getItem(0)) == 1);
        return main;
    }

    /** Taps a drawer item and returns the first level of the container it opens (or shows again). */
    static AbstractListLevelFragment<?> openFromDrawer(CursorMainFragment main, int itemId) {
        main.mNavigationView.getMenu().performIdentifierAction(itemId, 0);
        LevelContainerFragment[] shown = new LevelContainerFragment[1];
        waitUntil(() -> {
            shown[0] = main.mLevelContainerPagerAdapter.getItem(main.mViewPager.getCurrentItem());
            return main.mViewPager.getCurrentItem() > 0 && levelCount(shown[0]) == 1;
        });
        return (AbstractListLevelFragment<?>) shown[0].mLevelPagerAdapter.getItem(0);
    }

    /** Taps a row of the list; the record opens in a detail view, as the last level of a container. */
    static DetailViewLevelFragment openRecord(CursorMainFragment main, AbstractListLevelFragment<?> list, int row, String fieldTag) {
        int containers = main.mLevelContainerPagerAdapter.getCount();
        // the user taps once the list has loaded (no request of it is still running)
        waitUntil(MainScreenTestSupport::noRequestRunning);
        list.mRecyclerView.getChildAt(row).performClick();
        DetailViewLevelFragment[] detail = new DetailViewLevelFragment[1];
        waitUntil(() -> {
            LevelContainerFragment container = main.mLevelContainerPagerAdapter.getItem(main.mViewPager.getCurrentItem());
            AbstractLevelFragment last = levelCount(container) == 0 ? null : container.mLevelPagerAdapter.getItem(levelCount(container) - 1);
            detail[0] = last instanceof DetailViewLevelFragment ? (DetailViewLevelFragment) last : null;
            return main.mLevelContainerPagerAdapter.getCount() >= containers && detail[0] != null
                    && detail[0].getView() != null && detail[0].getView().findViewWithTag(fieldTag) != null;
        });
        // and looks at it once it has loaded: a late answer would take the app online again
        waitUntil(MainScreenTestSupport::noRequestRunning);
        return detail[0];
    }

    /** Types into a text field as the keyboard does, through its editable text. */
    static void type(View root, String fieldTag, String text) {
        Editable editable = ((EditText) root.findViewWithTag(fieldTag)).getText();
        editable.replace(0, editable.length(), text);
    }

    static String text(View root, String fieldTag) {
        return ((EditText) root.findViewWithTag(fieldTag)).getText().toString();
    }

    /** Taps the positive button of the dialog that the app shows next. */
    static void confirmDialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    static void tapSave(DetailViewLevelFragment detail) {
        ((ViewGroup) detail.getView().findViewById(R.id.fab_save)).getChildAt(0).performClick();
    }

    static List<String> rows(AbstractListLevelFragment<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.mRecyclerView.getChildCount(); i++) {
            rows.add(((TextView) list.mRecyclerView.getChildAt(i).findViewById(R.id.textView_item)).getText().toString());
        }
        return rows;
    }

    static List<String> banners(CursorMainFragment main) {
        ListView list = main.requireView().findViewById(R.id.notificationMessageListView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView_notification_message)).getText().toString());
        }
        return texts;
    }

    /** The count beside a drawer item, "" while it is hidden. */
    static String drawerCount(CursorMainFragment main, int itemId) {
        TextView count = main.mNavigationView.getMenu().findItem(itemId).getActionView().findViewById(R.id.textView_menuItemCount);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The texts of the snackbars on the screen. */
    static List<String> snackbars(CursorMainActivity activity) {
        List<String> texts = new ArrayList<>();
        collectSnackbarTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectSnackbarTexts(View view, List<String> texts) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSnackbarTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
