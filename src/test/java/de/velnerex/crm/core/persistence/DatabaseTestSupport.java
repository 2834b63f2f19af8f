package de.velnerex.crm.core.persistence;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * DatabaseManager is a process singleton, and Robolectric keeps it from test to test. This drops
 * it, so the next initializeInstance makes a new one on a new database.
 */
public final class DatabaseTestSupport {

    private DatabaseTestSupport() {
    }

    public static void dropDatabaseManager() throws ReflectiveOperationException {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseManager manager = (DatabaseManager) instance.get(null);
        if (manager != null && manager.isOpen()) {
            manager.closeDatabase();
        }
        instance.set(null, null);
        Field helper = DatabaseManager.class.getDeclaredField("mDatabaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** A DatabaseManager on an empty database of the context. */
    public static void freshDatabase(Context context) throws ReflectiveOperationException {
        dropDatabaseManager();
        context.deleteDatabase("OfflineData.db");
        DatabaseManager.initializeInstance(context);
    }
}
