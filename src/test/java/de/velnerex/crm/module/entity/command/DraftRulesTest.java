package de.velnerex.crm.module.entity.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.velnerex.crm.core.level.action.DeleteDraftEntryAction;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.core.persistence.controller.DraftsLogicController;
import de.velnerex.crm.core.persistence.strategy.Condition;
import de.velnerex.crm.core.persistence.strategy.Predicate;
import de.velnerex.crm.module.entity.field.ChangeInfoEvent;
import de.velnerex.crm.module.entity.field.DefaultObservable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

/**
 * Drafts: a saved draft is shown again in the workspaces that list it, a new entry the user does
 * not keep leaves its workspace, and deleted drafts leave the drafts list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DraftRulesTest {

    private final List<ChangeInfoEvent> mEvents = new ArrayList<>();
    private final Observer mObserver = (observable, event) -> {
        if (event instanceof ChangeInfoEvent) {
            mEvents.add((ChangeInfoEvent) event);
        }
    };

    @Before
    public void setUp() throws ReflectiveOperationException {
        DatabaseTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
        DefaultObservable.getInstance().addObserver(mObserver);
    }

    @After
    public void tearDown() {
        DefaultObservable.getInstance().deleteObserver(mObserver);
    }

    private static AttributeContainerParcelable entry(String pk) {
        AttributeContainerParcelable ac = new AttributeContainerParcelable();
        ac.pk = pk;
        ac.entity = "Customer";
        ac.displayName = pk;
        return ac;
    }

    private static DraftParcelable draft(String pk, String baseAC) {
        DraftParcelable draft = new DraftParcelable();
        draft.pk = pk;
        draft.baseAC = baseAC;
        draft.entity = "Customer";
        draft.displayName = pk;
        return draft;
    }

    private static WorkSpaceParcelable workSpace(String id, AttributeContainerParcelable... entries) {
        WorkSpaceParcelable workSpace = new WorkSpaceParcelable();
        workSpace.metaData = new WorkSpaceMetaDataParcelable("Customer");
        workSpace.metaData.id = id;
        workSpace.elements = new ArrayList<>(Arrays.asList(entries));
        return workSpace;
    }

    @Test
    public void aSavedDraftIsShownAsTheCurrentEntryOfTheWorkspacesListingIt() {
        DatabaseManager.getInstance().create(workSpace("WS1", entry("C1"), entry("C2")), true);
        DatabaseManager.getInstance().create(draft("Draft_Customer_9", "C2"), true);

        ChangeInfoCommand command = new ChangeInfoCommand("Draft_Customer_9", "WS1", "7", true);
        command.runCommandCall();
        command.handleResultInUI();

        assertEquals(1, mEvents.size());
        assertEquals("WS1", mEvents.get(0).getWorkSpace().metaData.id);
        assertEquals("C2", mEvents.get(0).getWorkSpace().mCurrentEntry.pk);
        assertTrue(mEvents.get(0).isDisableListSelection());

        // Without a workspace id, every workspace listing the entry is told.
        mEvents.clear();
        DatabaseManager.getInstance().create(workSpace("WS3", entry("C5")), true);
        DatabaseManager.getInstance().create(workSpace("WS4", entry("C6"), entry("C5")), true);
        AttributeContainerLogicController.persistAttributeContainer(null, entry("C5"), "WS3", null);
        AttributeContainerLogicController.persistAttributeContainer(null, entry("C5"), "WS4", null);
        ChangeInfoCommand anyWorkSpace = new ChangeInfoCommand("C5", "", "7", false);
        anyWorkSpace.runCommandCall();
        anyWorkSpace.handleResultInUI();
        assertEquals(2, mEvents.size());
        for (ChangeInfoEvent event : mEvents) {
            assertEquals("C5", event.getWorkSpace().mCurrentEntry.pk);
        }
    }

    @Test
    public void aDroppedNewEntryLeavesItsWorkspaceAndTheNextEntryBecomesCurrent() {
        DraftParcelable newEntry = draft("Draft_Customer_5", null);
        DatabaseManager.getInstance().create(newEntry, true);
        WorkSpaceParcelable workSpace = workSpace("WS1", entry("C1"), newEntry, entry("C2"));
        workSpace.mCurrentEntry = newEntry;

        DeleteNewEntryCommand command = new DeleteNewEntryCommand(workSpace, newEntry);
        command.runCommandCall();
        command.handleResultInUI();

        assertEquals(Arrays.asList("C1", "C2"), Arrays.asList(workSpace.elements.get(0).pk, workSpace.elements.get(1).pk));
        assertEquals("C2", workSpace.mCurrentEntry.pk);
        assertNull(DatabaseManager.getInstance().readSingleEntry(DraftParcelable.class, new Predicate(new Condition("PK", "Draft_Customer_5"))));
        assertSame(workSpace, mEvents.get(0).getWorkSpace());
    }

    @Test
    public void deletedDraftsLeaveTheDraftsWorkspace() {
        DraftParcelable first = draft("Draft_Customer_1", "C1");
        DraftParcelable second = draft("Draft_Customer_2", null);
        DatabaseManager.getInstance().create(first, true);
        DatabaseManager.getInstance().create(second, true);
        WorkSpaceParcelable drafts = DraftsLogicController.resolveDraftsWorkSpace();
        drafts.elements.add(first);
        drafts.elements.add(second);
        DatabaseManager.getInstance().create(drafts, true);

        DeleteDraftEntryAction.deleteDrafts(new ArrayList<AttributeContainerParcelable>(Arrays.asList(first)));

        WorkSpaceParcelable stored = DraftsLogicController.resolveDraftsWorkSpace();
        assertEquals(1, stored.elements.size());
        assertEquals("Draft_Customer_2", stored.elements.get(0).pk);
        assertNull(DatabaseManager.getInstance().readSingleEntry(DraftParcelable.class, new Predicate(new Condition("PK", "Draft_Customer_1"))));
    }
}
