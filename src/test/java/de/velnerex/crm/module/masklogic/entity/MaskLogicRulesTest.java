/*
 * Unit tests of two static mask rules: when typing asks for a doublet check, and when a contact
 * person's customer becomes read-only. setUp builds a fresh database holding metadata for three
 * ContactPerson attributes and a bare workspace. delegate() wraps that workspace in a stub entry
 * context, and typed() captures the event produced by firing a typed value. The tests switch the
 * workspace's current entry between a new draft and a draft of a stored entry before each check.
 */
package de.velnerex.crm.module.masklogic.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import de.velnerex.crm.core.cache.PropertyType;
import de.velnerex.crm.core.level.AbstractLevelFragment;
import de.velnerex.crm.core.level.LevelType;
import de.velnerex.crm.core.level.action.EntryActionDelegate;
import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.core.persistence.contract.AttributeMetaDataContract;
import de.velnerex.crm.module.entity.field.vo.AttributeValueLookupVOParcelable;
import de.velnerex.crm.module.entity.field.vo.LookupVOParcelable;
import de.velnerex.crm.module.masklogic.MaskEventLogicController;
import de.velnerex.crm.module.masklogic.MaskLogicObserver;
import de.velnerex.crm.module.resolver.WorkSpaceResolverParcelable;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.module.search.parcelable.DraftParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceMetaDataParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceParcelable;
import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;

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
 * Mask rules of customers and contact persons: which typing asks for doublets, and when the
 * contact person's customer becomes fixed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaskLogicRulesTest {

    /**
     * Read by delegate() at call time, so setting mCurrentEntry before a check changes what the
     * rules see.
     */
    private WorkSpaceParcelable mWorkSpace;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // A fresh database per test, so metadata from an earlier test cannot leak into the rules.
        DatabaseTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();
        // The three rows are written between openTransaction and closeTransaction. Only the name
        // is a doublet check field, and only the customer is a lookup, on the entity Customer.
        DatabaseManager.getInstance().createBulk(db, Arrays.asList(
                attribute("Name.ContactPerson", null, true),
                attribute("Phone.ContactPerson", null, false),
                attribute("Customer.ContactPerson", "Customer", false)), AttributeMetaDataContract.columnInfo);
        DatabaseManager.getInstance().closeTransaction(db);
        // The workspace carries only the entity name and an empty element list, which is enough
        // for the rules under test.
        mWorkSpace = new WorkSpaceParcelable();
        mWorkSpace.metaData = new WorkSpaceMetaDataParcelable("ContactPerson");
        mWorkSpace.elements = new ArrayList<>();
    }

    /**
     * A non-null lookupEntity makes a LOOKUP_FIELD, otherwise a TEXT_FIELD; every attribute is
     * readable and shows its id as its display name.
     */
    private static AttributeMetaDataParcelable attribute(String id, String lookupEntity, boolean doubletCheckField) {
        AttributeMetaDataParcelable attribute = new AttributeMetaDataParcelable();
        attribute.id = id;
        attribute.entityName = "ContactPerson";
        attribute.displayName = id;
        attribute._type = lookupEntity != null ? "LOOKUP_FIELD" : "TEXT_FIELD";
        attribute.readable = true;
        attribute.lookupEntity = lookupEntity;
        attribute.doubletCheckField = doubletCheckField;
        return attribute;
    }

    /**
     * A minimal context: no selected entries, a level of type ENTITY, the entity ContactPerson,
     * and the test's workspace.
     */
    private EntryActionDelegate<AttributeContainerParcelable> delegate() {
        // The anonymous level exists only to be returned by getDelegateContext; its display name
        // and icon are null.
        final AbstractLevelFragment level = new AbstractLevelFragment() {
            @Override
            public LevelType getLevelType() {
                return LevelType.ENTITY;
            }

            @Override
            public String getDisplayName(Context context) {
                return null;
            }

            @Override
            public Drawable getLevelIcon(Context context) {
                return null;
            }
        };
        return new EntryActionDelegate<AttributeContainerParcelable>() {
            @Override
            public List<AttributeContainerParcelable> getSelectedEntries() {
                return new ArrayList<>();
            }

            @Override
            public AbstractLevelFragment getDelegateContext() {
                return level;
            }

            @Override
            public String getEntityName() {
                return "ContactPerson";
            }

            @Override
            public WorkSpaceParcelable getWorkSpace() {
                return mWorkSpace;
            }
        };
    }

    /**
     * Every draft has the same pk and entity; a null baseAC marks a new entry, while a value such
     * as "P1" marks a draft of stored entry P1.
     */
    private static DraftParcelable draft(String baseAC) {
        DraftParcelable draft = new DraftParcelable();
        draft.pk = "Draft_ContactPerson_1";
        draft.entity = "ContactPerson";
        draft.baseAC = baseAC;
        return draft;
    }

    /** The event the mask sends when the field is typed in. */
    private static MaskEventLogicController.ValueTypedEvent typed(String fieldName) {
        // A one-element array lets the observer lambda hand the event back to this method.
        final MaskEventLogicController.ValueTypedEvent[] typed = new MaskEventLogicController.ValueTypedEvent[1];
        // The observer casts whatever arrives to ValueTypedEvent; if nothing arrives before it is
        // removed, typed() returns null.
        Observer observer = (observable, event) -> typed[0] = (MaskEventLogicController.ValueTypedEvent) event;
        // The observer is added just before the event and removed right after it, so it does not
        // stay on the shared MaskLogicObserver and catch events from later calls.
        MaskLogicObserver.getInstance().addObserver(observer);
        // Fires a typed value of "7" for the field, with null as the second argument.
        MaskEventLogicController.fireFieldValueTyped(fieldName, null, "7");
        MaskLogicObserver.getInstance().deleteObserver(observer);
        return typed[0];
    }

    @Test
    public void onlyTypingInADoubletCheckFieldOfANewEntryAsksForDoublets() {
        mWorkSpace.mCurrentEntry = draft(null);
        // With a new draft, the doublet field Name.ContactPerson allows the check and
        // Phone.ContactPerson does not.
        assertTrue(CustomerMaskLogicController.isDoubletCheckAllowed(delegate(), typed("Name.ContactPerson")));
        assertFalse(CustomerMaskLogicController.isDoubletCheckAllowed(delegate(), typed("Phone.ContactPerson")));

        // A stored entry, or a draft of one, is not checked.
        mWorkSpace.mCurrentEntry = draft("P1");
        assertFalse(CustomerMaskLogicController.isDoubletCheckAllowed(delegate(), typed("Name.ContactPerson")));
    }

    @Test
    public void theCustomerOfAContactPersonMergedWithAStoredOneIsFixed() {
        // The model gets its own resolver because handleCustomerKeyReadOnlyState reads both the
        // workspace and the model.
        WorkSpaceTableModelParcelable model = new WorkSpaceTableModelParcelable();
        model.mContextWorkSpaceResolver = new WorkSpaceResolverParcelable();
        DraftParcelable merged = draft("P1");
        // Customer C1 is placed in the draft's values under the lookup attribute's id.
        AttributeValueLookupVOParcelable customer = new AttributeValueLookupVOParcelable(new LookupVOParcelable("C1", "ACME", "Acme"));
        merged.values.put("Customer.ContactPerson", customer);
        mWorkSpace.mCurrentEntry = merged;
        // The merged draft is current both in the workspace and in the model's resolver.
        model.mContextWorkSpaceResolver.mCurrentEntry = merged;

        ContactPersonMaskLogicController.handleCustomerKeyReadOnlyState(mWorkSpace, model);
        // The read-only flag is read back from the model under the attribute id.
        assertTrue(PropertyType.READONLY.get(model, "Customer.ContactPerson"));

        // A new contact person keeps the customer editable.
        DraftParcelable fresh = draft(null);
        fresh.values.put("Customer.ContactPerson", customer);
        mWorkSpace.mCurrentEntry = fresh;
        // Only the workspace's current entry changes to the new draft while the model's resolver
        // still holds the merged one, and the flag is cleared again.
        ContactPersonMaskLogicController.handleCustomerKeyReadOnlyState(mWorkSpace, model);
        assertFalse(PropertyType.READONLY.get(model, "Customer.ContactPerson"));
    }
}
