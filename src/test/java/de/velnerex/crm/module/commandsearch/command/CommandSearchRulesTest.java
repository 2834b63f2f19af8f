/*
 * Tests the command search's local search history and its command items against a fresh database
 * and the shared DefaultObservable. Results reach the test as arguments posted to that observable,
 * which mObserver collects in mEvents. Each assertion reads the last collected event. setUp resets
 * the database and registers the observer, and tearDown removes it again.
 */
package de.velnerex.crm.module.commandsearch.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.module.commandsearch.CommandSearchController;
import de.velnerex.crm.module.commandsearch.CommandSearchStrategy;
import de.velnerex.crm.module.commandsearch.parcelable.CommandItemParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.LuceneQueryParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryContainerParcelable;
import de.velnerex.crm.module.commandsearch.parcelable.SearchHistoryParcelable;
import de.velnerex.crm.module.entity.field.DefaultObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The command search's local history and how a command item is run and drawn. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandSearchRulesTest {

    /**
     * Every argument posted to the observable, in arrival order; the tests read only the last
     * element, the result of their most recent action.
     */
    private final List<Object> mEvents = new ArrayList<>();
    private final Observer mObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            mEvents.add(arg);
        }
    };

    @Before
    public void setUp() throws ReflectiveOperationException {
        // the history of searches that other tests ran stays in the process's database otherwise
        DatabaseTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
        // DefaultObservable is a single shared instance, so this observer stays registered across
        // tests until tearDown deletes it.
        DefaultObservable.getInstance().addObserver(mObserver);
    }

    @After
    public void tearDown() {
        DefaultObservable.getInstance().deleteObserver(mObserver);
    }

    /**
     * Builds a history entry whose first entity is the one passed first, so at least one entity is
     * required; with none, entities[0] throws ArrayIndexOutOfBoundsException. The selected
     * entities are copied into a new ArrayList.
     */
    private static SearchHistoryParcelable history(String query, String... entities) {
        LuceneQueryParcelable luceneQuery = new LuceneQueryParcelable();
        luceneQuery.query = query;
        luceneQuery.selectedEntities = new ArrayList<>(Arrays.asList(entities));
        return new SearchHistoryParcelable(entities[0], null, luceneQuery, false);
    }

    @Test
    public void historyListsNewestFirstAndARepeatedSearchOnce() {
        // Three searches are stored, but the assertions below expect two entries.
        new CreateSearchHistoryCommand(history("miller", "Customer", "ContactPerson")).runCommandCall();
        new CreateSearchHistoryCommand(history("berlin", "Customer")).runCommandCall();
        // The same query on the same entities, in another order, is the same search.
        new CreateSearchHistoryCommand(history("miller", "ContactPerson", "Customer")).runCommandCall();

        ResolveSearchHistoryCommand resolve = new ResolveSearchHistoryCommand();
        // The container is read from mEvents only after handleResultInUI, so the history has been
        // posted to the observer by the end of that call.
        resolve.runCommandCall();
        resolve.handleResultInUI();

        SearchHistoryContainerParcelable container = (SearchHistoryContainerParcelable) mEvents.get(mEvents.size() - 1);
        // "miller" on the same two entities counts once and, being the last search stored, comes
        // first; "berlin" follows.
        assertEquals(2, container.data.size());
        assertEquals("miller", container.data.get(0).data.query);
        assertEquals("berlin", container.data.get(1).data.query);
    }

    @Test
    public void entityItemsOpenTheAreaAndSearchItemsCarryTheSearchIcon() {
        Context context = RuntimeEnvironment.getApplication();
        CommandItemParcelable item = new CommandItemParcelable();
        item.actionType = CommandSearchStrategy.CRM_ENTITY.name();
        item.displayName = "Customers";

        // The strategy comes from actionType through valueOf, so actionType must hold the name of
        // a CommandSearchStrategy constant.
        new CommandSearchController(CommandSearchStrategy.valueOf(item.actionType)).doAction(item, null);
        // assertSame checks that the posted event is this very item, not an equal copy.
        assertSame(item, mEvents.get(mEvents.size() - 1));

        // The same item gets an overlay drawable under both search strategies and none under
        // LUCENE_ENTRY.
        assertNotNull(new CommandSearchController(CommandSearchStrategy.LUCENE_SEARCH).getOverlayDrawable(context, item));
        assertNotNull(new CommandSearchController(CommandSearchStrategy.CRM_SEARCH).getOverlayDrawable(context, item));
        assertNull(new CommandSearchController(CommandSearchStrategy.LUCENE_ENTRY).getOverlayDrawable(context, item));
    }
}
