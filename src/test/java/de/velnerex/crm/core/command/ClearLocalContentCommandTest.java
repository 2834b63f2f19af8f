/*
 * Checks that resolveEntityMetaDatas answers from a list kept with the retained fragment, even
 * after the stored table has changed. Once ClearLocalContentCommand's UI step has run, it reads
 * the table again. The helper replaces the whole metadata table, so a fresh read sees only the
 * entity stored last.
 */
package de.velnerex.crm.core.command;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.core.persistence.contract.EntityMetadataContract;
import de.velnerex.crm.core.persistence.controller.EntityMetaDataLogicController;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** After a logout the next login reads the entity metadata anew instead of the cached list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClearLocalContentCommandTest {

    /**
     * Truncates and refills the metadata table within one transaction, so after each call the
     * table holds only the given id.
     */
    private static void storeEntity(String id) {
        EntityMetaDataParcelable emd = new EntityMetaDataParcelable();
        emd.id = id;
        SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();
        DatabaseManager.getInstance().truncateTable(EntityMetadataContract.TABLE_NAME_EMD, db);
        DatabaseManager.getInstance().createBulk(db, Collections.singletonList(emd), EntityMetadataContract.columnInfo);
        DatabaseManager.getInstance().closeTransaction(db);
    }

    @Test
    public void logoutDropsTheCachedEntityMetaData() throws ReflectiveOperationException {
        DatabaseTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
        RetainedFragment retainedFragment = new RetainedFragment();
        storeEntity("Customer");
        assertEquals("Customer", EntityMetaDataLogicController.resolveEntityMetaDatas(retainedFragment).get(0).id);

        // another user's metadata is stored; the cached list still answers
        storeEntity("Lead");
        // Still Customer although the table now holds only Lead: the list from the first call was
        // kept and is returned again.
        assertEquals("Customer", EntityMetaDataLogicController.resolveEntityMetaDatas(retainedFragment).get(0).id);

        // Only the UI step is called, directly on this thread and without a chain; that step alone
        // is enough to make the next call read the table.
        new ClearLocalContentCommand(retainedFragment).handleResultInUI();
        assertEquals("Lead", EntityMetaDataLogicController.resolveEntityMetaDatas(retainedFragment).get(0).id);
    }
}
