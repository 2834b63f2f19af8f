/*
 * Unlike the other persistence tests, this one runs with the manifest's application, so the app's
 * own start creates the database that DatabaseManager serves. It then lists the tables through
 * sqlite_master.
 */
package de.velnerex.crm.core.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The app start runs through the manifest's CursorApplication and sets up OfflineData.db. */
@RunWith(RobolectricTestRunner.class)
public class CursorApplicationTest {

    /**
     * DatabaseManager outlives single tests in the process. Dropping it before the class runs
     * makes the instance read below the one this app start created.
     */
    @BeforeClass
    public static void forgetEarlierStarts() throws ReflectiveOperationException {
        DatabaseTestSupport.dropDatabaseManager();
    }

    @Test
    public void appStartCreatesTheDatabaseWithAllTables() {
        Application app = RuntimeEnvironment.getApplication();
        // Proves the manifest's application class is in use, since the database set-up depends on
        // it.
        assertTrue(app instanceof CursorApplication);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        assertEquals(app.getDatabasePath("OfflineData.db").getPath(), db.getPath());
        // The schema version the database was created with must be 2.
        assertEquals(2, db.getVersion());
        Set<String> tables = new HashSet<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        // containsAll instead of equality: SQLite and Android add tables of their own to
        // sqlite_master. The set is the failure message, so a missing table shows what was
        // present.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("METADATA", "ENTITYMETADATA", "ATTRIBUTEMETADATA",
                "RELATIONMETADATA", "SEARCH", "ATTRIBUTECONTAINER", "DRAFT", "WORKSPACE", "rWSPAC", "DISPLAYNAMES", "HISTORY")));
    }
}
