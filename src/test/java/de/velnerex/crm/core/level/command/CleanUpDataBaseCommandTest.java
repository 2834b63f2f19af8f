/*
 * Tests of the database clean-up, run against a fresh database that setUp fills before each test
 * with one of each kind of stored data. The kinds are a favourite F, a history entry H, a base
 * workspace B with a draft of it, and a search workspace that shares F. There is also a lookup
 * workspace hanging off F, a lone entry E, meta data and app settings. Each test runs
 * CleanUpDataBaseCommand or DeleteWspFromDataBaseCommand synchronously through run(). It then
 * checks, through the logic controllers, what can still be resolved.
 */
package de.velnerex.crm.core.level.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.core.persistence.controller.FavoriteLogicController;
import de.velnerex.crm.core.persistence.controller.MetaDataLogicController;
import de.velnerex.crm.core.persistence.controller.PersistenceLogicController;
import de.velnerex.crm.core.persistence.controller.WorkSpaceLogicController;
import de.velnerex.crm.module.browseHistory.BrowseHistoryLogicController;
import de.velnerex.crm.module.entity.command.DeleteWspFromDataBaseCommand;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** Logout, exit and login clean the database up; what is used offline stays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CleanUpDataBaseCommandTest {

    private Application mApp;

    /**
     * Runs before each test, and freshDatabase starts it from an empty database so no test sees
     * another's data.
     */
    @Before
    public void fillDatabase() throws ReflectiveOperationException {
        mApp = RuntimeEnvironment.getApplication();
        DatabaseTestSupport.freshDatabase(mApp);

        // F and H are stored under the ids of the favourites and history workspaces, which the
        // clean-up is expected to keep.
        AttributeContainerLogicController.persistAttributeContainer(null, entry("F"), FavoriteLogicController.resolveFavoritesWorkSpace().metaData.id, null);
        AttributeContainerLogicController.persistAttributeContainer(null, entry("H"), BrowseHistoryLogicController.resolveBrowseHistoryWorkSpace().metaData.id, null);
        DatabaseManager.getInstance().create(workSpace("Base", entry("B")), true);
        // The draft is made from B and points back at the Base workspace, so keeping the draft
        // means keeping Base too.
        DraftParcelable draft = WorkSpaceLogicController.resolveDraft(entry("B"));
        draft.baseWspId = "Base";
        WorkSpaceParcelable drafts = DraftsLogicController.resolveDraftsWorkSpace();
        drafts.elements.add(draft);
        DatabaseManager.getInstance().create(drafts, true);
        // a search result that shares the favourite F
        DatabaseManager.getInstance().create(workSpace("Search", entry("S"), entry("F")), true);
        // dependent data of the favourite, stored for offline lookups
        WorkSpaceParcelable dependent = workSpace("OfflineWS#F#Owner", entry("L"));
        // The parent pk and relation tie this workspace to the favourite F;
        // resolveLinkedLookupWorkSpaces("F", "Owner") finds it again after the clean-up.
        dependent.lookupParentPk = "F";
        dependent.lookupRelation = "Owner";
        DatabaseManager.getInstance().create(dependent, true);
        // an entry loaded for the detail view, related to a workspace that has no row
        AttributeContainerLogicController.persistAttributeContainer(null, entry("E"), "Single", null);

        // The meta data value and the settings string tell the two CleanUpDataBaseCommand modes
        // apart: only the first-login mode clears the meta data, and neither clears the settings.
        MetaDataLogicController.set("MyCrm", "{}", true);
        PersistenceLogicController.persistString(mApp, "AppSettings", "{\"a\":1}");
    }

    /**
     * Every entry is a Customer named from its pk, so entry("F") shows as "Entry F".
     */
    private static AttributeContainerParcelable entry(String pk) {
        AttributeContainerParcelable ac = new AttributeContainerParcelable();
        ac.pk = pk;
        ac.entity = "Customer";
        ac.displayName = "Entry " + pk;
        return ac;
    }

    /**
     * The entries are copied into an ArrayList because Arrays.asList alone gives a fixed-size
     * list.
     */
    private static WorkSpaceParcelable workSpace(String id, AttributeContainerParcelable... entries) {
        WorkSpaceParcelable workSpace = new WorkSpaceParcelable();
        workSpace.metaData = new WorkSpaceMetaDataParcelable("Customer");
        workSpace.metaData.id = id;
        workSpace.elements = new ArrayList<>(Arrays.asList(entries));
        return workSpace;
    }

    /**
     * Reads the first entry, so each assertion through it also fails on an empty workspace, with
     * an IndexOutOfBoundsException.
     */
    private static String pkOf(WorkSpaceParcelable workSpace) {
        return workSpace.elements.get(0).pk;
    }

    @Test
    public void cleanUpRemovesSessionWorkSpacesAndKeepsWhatIsUsedOffline() {
        // false runs the clean-up without the first-login step, as on logout or exit.
        new CleanUpDataBaseCommand(false).run();

        // The search workspace goes with S, its own entry, and E, whose workspace has no row; F is
        // no longer linked to Search.
        assertNull(WorkSpaceLogicController.resolveWorkSpace("Search"));
        assertNull(AttributeContainerLogicController.resolveAttributeContainer("S", null));
        assertNull(AttributeContainerLogicController.resolveAttributeContainer("E", null));
        assertNull(AttributeContainerLogicController.resolveAttributeContainerDisplayName("F", "Search"));

        // Favourites, history, drafts, the draft's base, F's lookup data and the meta data all
        // survive, as all are used offline.
        assertEquals("F", pkOf(FavoriteLogicController.resolveFavoritesWorkSpace()));
        assertEquals("Entry F", AttributeContainerLogicController.resolveOfflineAttributeContainerDisplayName("F"));
        assertEquals("H", pkOf(BrowseHistoryLogicController.resolveBrowseHistoryWorkSpace()));
        assertEquals("B", ((DraftParcelable) DraftsLogicController.resolveDraftsWorkSpace().elements.get(0)).baseAC);
        assertEquals("B", pkOf(WorkSpaceLogicController.resolveWorkSpace("Base")));
        assertEquals("L", pkOf(WorkSpaceLogicController.resolveLinkedLookupWorkSpaces("F", "Owner")));
        assertEquals("{}", MetaDataLogicController.resolveValue("MyCrm"));
    }

    @Test
    public void firstLoginOnlineClearsTheMetaDataButNotTheSettings() {
        // true adds the first-login step, which also drops the meta data.
        new CleanUpDataBaseCommand(true).run();

        assertNull(MetaDataLogicController.resolveValue("MyCrm"));
        assertNull(WorkSpaceLogicController.resolveWorkSpace("Search"));
        assertEquals("F", pkOf(FavoriteLogicController.resolveFavoritesWorkSpace()));
        // The "" default is returned only when the key is missing, so getting the stored JSON back
        // shows the settings survived.
        assertEquals("{\"a\":1}", PersistenceLogicController.getString(mApp, "AppSettings", ""));
    }

    @Test
    public void closingAListDeletesItsWorkSpaceButNeverAStaticOne() {
        // Deleting the search workspace removes its link to S but, unlike the clean-up, leaves the
        // S entry itself in place.
        new DeleteWspFromDataBaseCommand(WorkSpaceLogicController.resolveWorkSpace("Search")).run();
        // The drafts workspace is a static one, so the delete leaves it with its one draft.
        new DeleteWspFromDataBaseCommand(DraftsLogicController.resolveDraftsWorkSpace()).run();

        assertNull(WorkSpaceLogicController.resolveWorkSpace("Search"));
        assertNull(AttributeContainerLogicController.resolveAttributeContainerDisplayName("S", "Search"));
        assertNotNull(AttributeContainerLogicController.resolveAttributeContainer("S", null));
        assertEquals(1, DraftsLogicController.resolveDraftsWorkSpace().elements.size());
    }
}
