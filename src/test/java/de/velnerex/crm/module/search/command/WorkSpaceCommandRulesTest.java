/*
 * Tests ExecuteSearchCommand against a new database: resolveParcelable parses a JSON body into
 * mResultParcelable, and writeToOfflineStorage then keeps a workspace in local storage. The first
 * test checks both body shapes the command accepts, a container with metaData and data rows and a
 * bare workspace with elements. The second test checks that, with the refresh flag set, the
 * workspace id handed to the constructor can no longer be found after the write, while without the
 * flag it stays. Each test calls resolveParcelable before writeToOfflineStorage on the same
 * command.
 */
package de.velnerex.crm.module.search.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.search.parcelable.ResultConfigParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * How a workspace command turns the server's answer into the workspace a list shows, and keeps
 * the local copy of a refreshed search in step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkSpaceCommandRulesTest {

    /**
     * A container body: metaData names workspace WS2 and data holds two JSON rows, so the resolved
     * workspace has two elements, the second carrying the second row's display name.
     */
    private static final String CONTAINER = "{\"metaData\":{\"id\":\"WS2\",\"entity\":\"Customer\",\"insertAllowed\":true},"
            + "\"data\":{\"_type\":\"JSON\",\"rows\":[{\"pk\":\"C1\",\"entity\":\"Customer\",\"displayName\":\"Acme\",\"values\":{}},"
            + "{\"pk\":\"C2\",\"entity\":\"Customer\",\"displayName\":\"Bolt\",\"values\":{}}]}}";

    /**
     * Each test gets a new database, so a workspace stored by one test cannot be found by the
     * next.
     */
    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        DatabaseTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aResultContainerBecomesTheWorkspaceWithTheRequestConfigWhenItHasNone() {
        // Refresh flag false and no previously shown workspace id, so only the result parsing is
        // exercised here.
        ExecuteSearchCommand command = new ExecuteSearchCommand("S1", "7", false, false, null, null, null);
        command.resolveParcelable(CONTAINER);

        WorkSpaceParcelable result = command.mResultParcelable;
        assertEquals("WS2", result.metaData.id);
        assertEquals(2, result.elements.size());
        assertEquals("Bolt", result.elements.get(1).displayName);
        // The container carries no config of its own, so the result takes the exact instance held
        // in mConfig, which uses list fields for the display name.
        assertSame(command.mConfig, result.config);
        assertEquals(ResultConfigParcelable.FieldConfigType.LIST_FIELDS, result.config.displayNameType);

        // A body without a container is read as the workspace itself.
        command.resolveParcelable("{\"metaData\":{\"id\":\"WS3\",\"entity\":\"Customer\"},\"elements\":[{\"pk\":\"C3\",\"entity\":\"Customer\",\"values\":{}}]}");
        // The second parse replaces mResultParcelable, so the id and pk come only from the bare
        // workspace body.
        assertEquals("WS3", command.mResultParcelable.metaData.id);
        assertEquals("C3", command.mResultParcelable.elements.get(0).pk);
    }

    @Test
    public void aRefreshedSearchReplacesTheStoredCopyOfTheWorkspaceItShowed() {
        // A stored workspace WS1 with an empty element list plays the workspace the list showed
        // before the refresh.
        WorkSpaceParcelable old = new WorkSpaceParcelable();
        old.metaData = new WorkSpaceMetaDataParcelable("Customer");
        old.metaData.id = "WS1";
        old.elements = new ArrayList<>();
        DatabaseManager.getInstance().create(old, true);

        // Same search as above but with the refresh flag true and WS1 named as the shown
        // workspace.
        ExecuteSearchCommand refresh = new ExecuteSearchCommand("S1", "7", false, true, "WS1", null, null);
        refresh.resolveParcelable(CONTAINER);
        refresh.writeToOfflineStorage(CONTAINER);

        // The old id is gone, and the container's id WS2 is stored with both rows.
        assertNull(WorkSpaceLogicController.resolveWorkSpace("WS1"));
        WorkSpaceParcelable stored = WorkSpaceLogicController.resolveWorkSpace("WS2");
        assertNotNull(stored);
        assertEquals(2, stored.elements.size());

        // Without the refresh flag the workspace the fragment showed stays stored.
        DatabaseManager.getInstance().create(old, true);
        // WS1 was stored again above because the refresh had removed it; here the same id is
        // passed with the flag false.
        ExecuteSearchCommand search = new ExecuteSearchCommand("S1", "7", false, false, "WS1", null, null);
        search.resolveParcelable(CONTAINER);
        search.writeToOfflineStorage(CONTAINER);
        assertNotNull(WorkSpaceLogicController.resolveWorkSpace("WS1"));
    }
}
