/*
 * Fills a fresh database with three saved searches for two entities. It runs
 * ReadFromDataBaseCommand directly on the test thread by calling run and then handleResultInUI.
 * Meanwhile an observer on the shared DefaultObservable records what the command publishes, which
 * must be only the Customer searches tagged with the asking fragment's tag.
 */
package de.velnerex.crm.core.persistence.command;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.session.parcelable.DataBaseResultParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.SearchParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/** The saved searches of an entity are read from SEARCH and handed to the fragment that asked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReadFromDataBaseCommandTest {

    /**
     * displayName is derived from the id, so "S3" becomes "Search S3", the value the last
     * assertions check.
     */
    private static SearchParcelable search(String id, String entity) {
        SearchParcelable search = new SearchParcelable();
        search.id = id;
        search.entity = entity;
        search.displayName = "Search " + id;
        return search;
    }

    @Test
    public void savedSearchesOfTheEntityReachTheAskingFragment() throws ReflectiveOperationException {
        // A fresh database keeps searches stored by other tests out of the result count.
        DatabaseTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
        DatabaseManager.getInstance().create(search("S1", "Customer"), true);
        DatabaseManager.getInstance().create(search("S2", "Person"), true);
        DatabaseManager.getInstance().create(search("S3", "Customer"), true);

        List<Object> events = new ArrayList<>();
        // Records every published argument. It is removed in finally so the shared observable does
        // not keep it into later tests, even if the command throws.
        Observer observer = (o, arg) -> events.add(arg);
        DefaultObservable.getInstance().addObserver(observer);
        try {
            ReadFromDataBaseCommand<SearchParcelable> command = new ReadFromDataBaseCommand<>(SearchParcelable.class,
                    new Predicate(new Condition("ENTITYNAME", "Customer")), "7");
            // Called in this order without a command chain: run does the read, and
            // handleResultInUI publishes its result as the single event counted below.
            command.run();
            command.handleResultInUI();
        } finally {
            DefaultObservable.getInstance().deleteObserver(observer);
        }

        assertEquals(1, events.size());
        DataBaseResultParcelable<SearchParcelable> result = (DataBaseResultParcelable<SearchParcelable>) events.get(0);
        assertEquals("7", result.mFragmentTag);
        // S2 belongs to Person and is filtered out. S1 and S3 come back in the order they were
        // created.
        assertEquals(2, result.mResult.size());
        assertEquals("S1", result.mResult.get(0).id);
        assertEquals("Search S3", result.mResult.get(1).displayName);
        // Besides the result as a whole, each search in it also carries the fragment tag.
        assertEquals("7", result.mResult.get(1).mFragmentTag);
    }
}
