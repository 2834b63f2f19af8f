/*
 * Each test starts on an empty database. Customer entries, workspaces, drafts and favourites are
 * written through DatabaseManager and the logic controllers, then read back the way the app reads
 * them. The package-private helpers build one entry type: a writable Customer with a single
 * Name.Customer value. The checks cover the order of entries, replacement on a second write,
 * appending or updating a single entry, and the draft lifecycle from creation to deletion. They
 * also cover favourite flags and display names, and moving a workspace with its relations, display
 * names and drafts to a new id.
 */
package de.velnerex.crm.core.persistence.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.module.entity.field.vo.AttributeValueStringParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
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
import java.util.Arrays;
import java.util.List;

/** Workspaces, drafts and favourites are written by the controllers and read back through the strategies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkSpacePersistenceTest {

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        DatabaseTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Each entry holds one string value under Name.Customer, the attribute whose read-back value
     * the tests compare.
     */
    static AttributeContainerParcelable entry(String pk, String displayName, String name) {
        AttributeContainerParcelable ac = new AttributeContainerParcelable();
        ac.pk = pk;
        ac.entity = "Customer";
        ac.displayName = displayName;
        ac.writable = true;
        AttributeValueStringParcelable value = new AttributeValueStringParcelable();
        value.value = name;
        ac.values.put("Name.Customer", value);
        return ac;
    }

    /**
     * The entries are copied into a new ArrayList. The list is therefore mutable and not backed by
     * the varargs array, so tests can add drafts to it or replace it.
     */
    static WorkSpaceParcelable workSpace(String id, AttributeContainerParcelable... entries) {
        WorkSpaceParcelable workSpace = new WorkSpaceParcelable();
        workSpace.metaData = new WorkSpaceMetaDataParcelable("Customer");
        workSpace.metaData.id = id;
        workSpace.metaData.insertAllowed = true;
        workSpace.elements = new ArrayList<>(Arrays.asList(entries));
        return workSpace;
    }

    static List<String> pks(WorkSpaceParcelable workSpace) {
        List<String> pks = new ArrayList<>();
        for (AttributeContainerParcelable ac : workSpace.elements) {
            pks.add(ac.pk);
        }
        return pks;
    }

    @Test
    public void workSpaceEntriesKeepTheirOrder() {
        // The pks are deliberately out of alphabetical order, C, A, B. Reading them back in this
        // order proves stored order, not sorting by pk or name.
        WorkSpaceParcelable workSpace = workSpace("W1", entry("C", "Charlie", "c"), entry("A", "Alpha", "a"), entry("B", "Bravo", "b"));
        workSpace.config = new ResultConfigParcelable();
        workSpace.config.additionalFields = Arrays.asList("Name.Customer");
        DatabaseManager.getInstance().create(workSpace, true);

        WorkSpaceParcelable read = WorkSpaceLogicController.resolveWorkSpace("W1");
        assertEquals(Arrays.asList("C", "A", "B"), pks(read));
        assertEquals("Alpha", read.elements.get(1).displayName);
        assertEquals("a", read.elements.get(1).values.get("Name.Customer").value);
        assertEquals("Customer", read.metaData.entity);
        assertTrue(read.metaData.insertAllowed);
        assertEquals(Arrays.asList("Name.Customer"), read.config.additionalFields);

        // Written again, the stored entries follow the list: order changed, A gone.
        workSpace.elements = new ArrayList<>(Arrays.asList(workSpace.elements.get(2), workSpace.elements.get(0)));
        // Writing the same workspace id again replaces its entries: [B, C] is stored and A is
        // removed, not kept.
        DatabaseManager.getInstance().create(workSpace, true);
        assertEquals(Arrays.asList("B", "C"), pks(WorkSpaceLogicController.resolveWorkSpace("W1")));

        // A single entry saved into the workspace goes to its end; saved again it keeps its place.
        AttributeContainerLogicController.persistAttributeContainer(null, entry("D", "Delta", "d"), "W1", null);
        // D is new, so it is appended after B and C. B already exists, so it keeps index 0 and
        // only takes the new display name and value.
        AttributeContainerLogicController.persistAttributeContainer(null, entry("B", "Bravo 2", "b2"), "W1", null);
        read = WorkSpaceLogicController.resolveWorkSpace("W1");
        assertEquals(Arrays.asList("B", "C", "D"), pks(read));
        assertEquals("Bravo 2", read.elements.get(0).displayName);
        assertEquals("b2", read.elements.get(0).values.get("Name.Customer").value);
    }

    @Test
    public void draftsAreStoredInTheDraftsWorkSpace() {
        // Even on a fresh database this returns a workspace with an empty, modifiable element
        // list, not null. The test adds its draft to that list.
        WorkSpaceParcelable drafts = DraftsLogicController.resolveDraftsWorkSpace();
        assertTrue(drafts.elements.isEmpty());

        AttributeContainerParcelable base = entry("A", "Alpha", "a");
        // The draft is built from the entry, and the entry's pk "A" becomes the draft's baseAC, as
        // checked after reading back.
        DraftParcelable draft = WorkSpaceLogicController.resolveDraft(base);
        draft.baseWspId = "W1";
        draft.draftDate = "2024-01-02T10:00:00+0100";
        ((AttributeValueStringParcelable) draft.values.get("Name.Customer")).value = "changed";
        drafts.elements.add(draft);
        // The draft is saved by writing the whole drafts workspace, not the draft alone.
        DatabaseManager.getInstance().create(drafts, true);
        // Sets the stored lock state after the save, so the draft read back reports isLocked
        // false.
        WorkSpaceLogicController.updateDraftLockState(draft.pk, false);

        WorkSpaceParcelable read = DraftsLogicController.resolveDraftsWorkSpace();
        assertEquals(1, read.elements.size());
        DraftParcelable readDraft = (DraftParcelable) read.elements.get(0);
        assertEquals("A", readDraft.baseAC);
        assertEquals("W1", readDraft.baseWspId);
        assertFalse(readDraft.isLocked);
        assertEquals("changed", readDraft.values.get("Name.Customer").value);
        assertEquals("Alpha", readDraft.displayName);

        // The entry finds its draft again by its own pk, and a draft pk resolves to the draft.
        assertEquals(draft.pk, WorkSpaceLogicController.resolveDraft(base).pk);
        // The draft was stored with baseWspId W1 and base entry A. A workspace W1 holding A
        // therefore reports a draft.
        assertTrue(WorkSpaceLogicController.containsDraft(workSpace("W1", base)));
        // Looking up the draft's own pk within "Drafts_WorkSpace" returns a DraftParcelable, not a
        // plain entry.
        assertTrue(AttributeContainerLogicController.resolveAttributeContainer(draft.pk, "Drafts_WorkSpace") instanceof DraftParcelable);

        // After deletion, both the drafts workspace and the check on W1 show the draft gone.
        AttributeContainerLogicController.deleteDraft(draft.pk);
        assertTrue(DraftsLogicController.resolveDraftsWorkSpace().elements.isEmpty());
        assertFalse(WorkSpaceLogicController.containsDraft(workSpace("W1", base)));
    }

    @Test
    public void favouritesAreReadOfflineWithTheirDisplayName() {
        // A fresh database has no favourites, but the favourites workspace still resolves to an
        // empty list.
        assertTrue(FavoriteLogicController.resolveFavoritesWorkSpace().elements.isEmpty());
        AttributeContainerParcelable favourite = entry("F", "Foxtrot", "f");
        favourite.favorite = true;
        // Persisting into the workspace id "Favorite" is what makes the entry a favourite.
        AttributeContainerLogicController.persistAttributeContainer(null, favourite, "Favorite", null);

        AttributeContainerParcelable read = FavoriteLogicController.fetchFavoriteByPk("F");
        // entry never sets isOfflineAvailable, so the true value comes from storing or reading a
        // favourite.
        assertTrue(read.isOfflineAvailable);
        assertTrue(read.favorite);
        assertEquals("f", read.values.get("Name.Customer").value);
        assertEquals(Arrays.asList("F"), FavoriteLogicController.fetchFavoritePksForEntity("Customer"));
        assertEquals("Foxtrot", AttributeContainerLogicController.resolveOfflineAttributeContainerDisplayName("F"));

        // After unfavouriting, the entry can still be resolved, but its favorite flag is false and
        // its display name is null.
        WorkSpaceLogicController.updateAcFavoriteState("F", false);
        assertFalse(AttributeContainerLogicController.resolveAttributeContainer("F", null).favorite);
        assertNull(AttributeContainerLogicController.resolveAttributeContainer("F", null).displayName);
    }

    @Test
    public void sessionRecoveryMovesAWorkSpaceWithItsEntriesAndDrafts() {
        // W1 holds A and B, and a draft based on A is stored pointing at W1.
        DatabaseManager.getInstance().create(workSpace("W1", entry("A", "Alpha", "a"), entry("B", "Bravo", "b")), true);
        DraftParcelable draft = WorkSpaceLogicController.resolveDraft(entry("A", "Alpha", "a"));
        draft.baseWspId = "W1";
        WorkSpaceParcelable drafts = DraftsLogicController.resolveDraftsWorkSpace();
        drafts.elements.add(draft);
        DatabaseManager.getInstance().create(drafts, true);

        // Each call moves one kind of reference from W1 to W2: the workspace, its relations, its
        // display names and its drafts. The assertions below check the workspace, its entries and
        // the draft.
        WorkSpaceLogicController.updateWspId("W1", "W2");
        WorkSpaceLogicController.updateRelationWspId("W1", "W2");
        WorkSpaceLogicController.updateDisplayNameWspId("W1", "W2");
        WorkSpaceLogicController.updateDraftWspId("W1", "W2");

        // Nothing remains under the old id, and W2 holds the entries in their original order.
        assertNull(WorkSpaceLogicController.resolveWorkSpace("W1"));
        WorkSpaceParcelable moved = WorkSpaceLogicController.resolveWorkSpace("W2");
        assertEquals(Arrays.asList("A", "B"), pks(moved));
        assertEquals("Bravo", moved.elements.get(1).displayName);
        // The draft's baseWspId follows the move to W2.
        assertEquals("W2", ((DraftParcelable) DraftsLogicController.resolveDraftsWorkSpace().elements.get(0)).baseWspId);
    }
}
