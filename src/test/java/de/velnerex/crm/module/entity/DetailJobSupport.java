package de.velnerex.crm.module.entity;

import static de.velnerex.crm.core.level.MainScreenTestSupport.levelCount;
import static de.velnerex.crm.core.level.MainScreenTestSupport.mainFragment;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import de.velnerex.crm.R;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.CursorMainActivity;
import de.velnerex.crm.core.level.CursorMainFragment;
import de.velnerex.crm.core.level.LevelContainerFragment;
import de.velnerex.crm.core.level.MainScreenTestSupport;
import de.velnerex.crm.core.level.AbstractListLevelFragment;

/**
 * Opens a record the way a user does: the entity's drawer item, a saved search of its area, a row
 * of the result list.
 */
public final class DetailJobSupport {

    private DetailJobSupport() {
    }

    /** The top level of the current container. */
    public static AbstractLevelFragment topLevel(CursorMainActivity activity) {
        CursorMainFragment main = mainFragment(activity);
        LevelContainerFragment container = main.mLevelContainerPagerAdapter.getItem(main.mViewPager.getCurrentItem());
        int count = levelCount(container);
        return count == 0 ? null : container.mLevelPagerAdapter.getItem(count - 1);
    }

    /** Waits until the current container's top level is of the type and has a view, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractLevelFragment> T awaitTopLevel(CursorMainActivity activity, Class<T> type) {
        waitUntil(() -> type.isInstance(topLevel(activity)) && topLevel(activity).getView() != null
                && topLevel(activity).isResumed());
        return (T) topLevel(activity);
    }

    /** Installs an app that handles the intents of the action and URI scheme (a browser, a dialer, ...). */
    public static void installHost(String action, String scheme) {
        installHost("org.example.host", action, scheme);
    }

    /** Installs an app of the package that handles the intents of the action and URI scheme. */
    public static void installHost(String packageName, String action, String scheme) {
        ComponentName host = new ComponentName(packageName, packageName + "." + scheme);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(host);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(host, filter);
    }

    /** Taps the drawer item with the title. */
    public static void tapDrawerItem(CursorMainActivity activity, String title) {
        Menu menu = mainFragment(activity).mNavigationView.getMenu();
        MenuItem item = find(menu, title);
        menu.performIdentifierAction(item.getItemId(), 0);
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem sub = find(item.getSubMenu(), title);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** Waits for a list row showing the text and taps it. */
    public static void tapRow(AbstractListLevelFragment<?> level, String text) {
        View[] row = new View[1];
        waitUntil(() -> (row[0] = rowWithText(level.mRecyclerView, text)) != null);
        row[0].performClick();
    }

    /** Taps the row at the index once the list has been laid out. */
    public static void tapRow(AbstractListLevelFragment<?> level, int row) {
        waitUntil(() -> level.mRecyclerView.getChildCount() > row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        level.mRecyclerView.getChildAt(row).performClick();
    }

    /** Waits for a list row showing the text and long-taps it. */
    public static void longTapRow(AbstractListLevelFragment<?> level, String text) {
        View[] row = new View[1];
        waitUntil(() -> (row[0] = rowWithText(level.mRecyclerView, text)) != null);
        row[0].performLongClick();
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (containsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The view or its first descendant of the type, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view or its descendant that is a TextView showing exactly the text, or null. */
    public static View viewWithText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Whether the view or one of its descendants is a TextView showing the text, alone or as the
     * first part of a comma-separated display name.
     */
    public static boolean containsText(View view, String text) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (shown.equals(text) || shown.startsWith(text + ","))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the detail level's action with the label: the FAB menu opens first, then its sub-button. */
    public static void tapAction(AbstractLevelFragment level, String label) {
        View more = level.getView().findViewById(R.id.fab_more);
        if (more != null) {
            more.performClick();
        }
        View[] button = new View[1];
        waitUntil(() -> (button[0] = subFab(level.getView().findViewById(R.id.fab_container), label)) != null);
        button[0].performClick();
    }

    /** Whether the level's FAB menu offers the action with the label. */
    public static boolean hasAction(AbstractLevelFragment level, String label) {
        return level.getView() != null && subFab(level.getView().findViewById(R.id.fab_container), label) != null;
    }

    private static View subFab(ViewGroup container, String label) {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView title = container.getChildAt(i).findViewById(R.id.fab_sub_tv);
            if (title != null && label.contentEquals(title.getText())) {
                return container.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the level's main floating action button. */
    public static void tapMainAction(AbstractLevelFragment level) {
        level.getView().findViewById(R.id.fab_main).performClick();
    }

    /** The field view of the level's mask with the attribute id. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T field(AbstractLevelFragment level, String attributeId) {
        return (T) level.getView().findViewWithTag(attributeId);
    }

    /**
     * Taps a field that watches the gesture in onInterceptTouchEvent (description and board
     * fields): a down and an up, as the framework hands them to the field while its child (on a
     * device the web view) takes the touch.
     */
    public static void tapField(ViewGroup field) {
        long now = SystemClock.uptimeMillis();
        field.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.onInterceptTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Answers the dialog shown last with its button (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void answerDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
    }

    /** The texts of the notification banners now shown. */
    public static java.util.List<String> banners(CursorMainActivity activity) {
        android.widget.ListView list = mainFragment(activity).requireView().findViewById(R.id.notificationMessageListView);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView_notification_message)).getText().toString());
        }
        return texts;
    }

    /** Opens the list of the area's saved search. */
    public static AbstractListLevelFragment<?> openSearch(CursorMainActivity activity, String area, String search) {
        tapDrawerItem(activity, area);
        AbstractListLevelFragment<?> searches = awaitTopLevel(activity, de.velnerex.crm.module.search.EntitySearchLevelFragment.class);
        tapRow(searches, search);
        return awaitTopLevel(activity, de.velnerex.crm.module.search.WorkSpaceListLevelFragment.class);
    }

    /** Waits until the detail level has its action buttons and its record has loaded, and returns it. */
    public static DetailViewLevelFragment awaitDetail(CursorMainActivity activity) {
        DetailViewLevelFragment detail = awaitTopLevel(activity, DetailViewLevelFragment.class);
        waitUntil(() -> ((ViewGroup) detail.getView().findViewById(R.id.fab_container)).getChildCount() > 0
                && MainScreenTestSupport.noRequestRunning());
        return detail;
    }

    /** Opens the record from the area's saved search and waits until its detail level shows it. */
    public static DetailViewLevelFragment openRecord(CursorMainActivity activity, String area, String search, String row) {
        tapRow(openSearch(activity, area, search), row);
        return awaitDetail(activity);
    }
}
