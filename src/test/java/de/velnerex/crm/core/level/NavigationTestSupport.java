package de.velnerex.crm.core.level;

import static de.velnerex.crm.core.level.MainScreenTestSupport.levelCount;
import static de.velnerex.crm.core.level.MainScreenTestSupport.waitUntil;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import de.velnerex.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user sees and taps on the main screen: the drawer's items, the container and level
 * shown, and the rows of a list.
 */
public final class NavigationTestSupport {

    private NavigationTestSupport() {
    }

    /** Taps the drawer item, or the entity area whose title is given. */
    public static void tapDrawerItem(CursorMainFragment main, int id) {
        ((MenuBuilder) main.mNavigationView.getMenu()).performIdentifierAction(id, 0);
    }

    public static void tapDrawerEntity(CursorMainFragment main, String title) {
        Menu areas = main.mNavigationView.getMenu().findItem(R.id.entities).getSubMenu();
        for (int i = 0; i < areas.size(); i++) {
            MenuItem item = areas.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                ((MenuBuilder) areas).performItemAction(item, 0);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    public static LevelContainerFragment currentContainer(CursorMainFragment main) {
        return main.mLevelContainerPagerAdapter.getItem(main.mViewPager.getCurrentItem());
    }

    /**
     * Waits until the container at the index is shown with the given number of levels, the last
     * of them shown and its view made, and returns that level.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractLevelFragment> T waitForLevel(CursorMainFragment main, int containerIndex, int levels, Class<T> type) {
        waitUntil(() -> main.mLevelContainerPagerAdapter.getCount() > containerIndex
                && main.mViewPager.getCurrentItem() == containerIndex
                && levelCount(main.mLevelContainerPagerAdapter.getItem(containerIndex)) == levels
                && main.mLevelContainerPagerAdapter.getItem(containerIndex).mViewPager.getCurrentItem() == levels - 1
                && type.isInstance(main.mLevelContainerPagerAdapter.getItem(containerIndex).mLevelPagerAdapter.getItem(levels - 1))
                && main.mLevelContainerPagerAdapter.getItem(containerIndex).mLevelPagerAdapter.getItem(levels - 1).getView() != null);
        return (T) main.mLevelContainerPagerAdapter.getItem(containerIndex).mLevelPagerAdapter.getItem(levels - 1);
    }

    /** The texts of the list's rows (their textView_item), waiting until it shows count rows. */
    public static List<String> rows(RecyclerView list, int count) {
        try {
            waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        } catch (AssertionError e) {
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                texts.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_item)).getText().toString());
            }
            throw new AssertionError("rows: " + (list.getAdapter() == null ? "no adapter" : list.getAdapter().getItemCount()) + " shown " + texts, e);
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.textView_item)).getText().toString());
        }
        return texts;
    }
}
