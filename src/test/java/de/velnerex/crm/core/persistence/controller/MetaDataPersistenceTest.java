/*
 * Each test starts on an empty database. It stores metadata the way sign-in does: key-value
 * entries, bulk-inserted entity and attribute rows, masks, icons and relation maps. It then reads
 * it back only through the logic controllers the app uses, checking both the values and the rules
 * derived from them: which fields are editable, which lookups are linked, and which relations are
 * listed or available.
 */
package de.velnerex.crm.core.persistence.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import de.velnerex.crm.core.persistence.DatabaseManager;
import de.velnerex.crm.core.persistence.DatabaseTestSupport;
import de.velnerex.crm.core.persistence.contract.AttributeMetaDataContract;
import de.velnerex.crm.core.persistence.contract.EntityMetadataContract;
import de.velnerex.crm.module.entity.field.vo.KeytabSetParcelable;
import de.velnerex.crm.module.session.parcelable.mask.MasksParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.AttributeMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityIconsParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.EntityMetaDataParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataMapParcelable;
import de.velnerex.crm.module.session.parcelable.metadata.RelationMetaDataParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The metadata that sign-in stores is read back by the controllers the app reads it with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetaDataPersistenceTest {

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        // An empty database per test keeps counts, such as the three Customer attributes, from
        // including rows written by other tests.
        DatabaseTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Derives its values from the id: "Customer" gives displayName "Customers" and shortCut "Cu".
     * The id needs at least two characters, or substring throws.
     */
    private static EntityMetaDataParcelable entity(String id, boolean creatable) {
        EntityMetaDataParcelable emd = new EntityMetaDataParcelable();
        emd.id = id;
        emd.displayName = id + "s";
        emd.shortCut = id.substring(0, 2);
        emd.creatable = creatable;
        emd.luceneDescriptionFields = Arrays.asList("Name." + id, "City." + id);
        return emd;
    }

    /**
     * The type follows lookupEntity: a target entity gives LOOKUP_FIELD and null gives TEXT_FIELD.
     * maxLength is always 40, the value read back later.
     */
    private static AttributeMetaDataParcelable attribute(String id, String entity, boolean readOnly, String lookupEntity) {
        AttributeMetaDataParcelable amd = new AttributeMetaDataParcelable();
        amd.id = id;
        amd.entityName = entity;
        amd._type = lookupEntity != null ? "LOOKUP_FIELD" : "TEXT_FIELD";
        amd.readable = true;
        amd.readOnly = readOnly;
        amd.maxLength = 40;
        amd.lookupEntity = lookupEntity;
        return amd;
    }

    @Test
    public void storedValuesAreReplacedByName() {
        MetaDataLogicController.set("KeyRange1", "[{\"pk\":\"1\",\"key\":\"A\",\"selectable\":true}]", true);
        // The same key written twice: the second value replaces the first instead of being
        // appended. That is why two entries come back, starting with pk 2.
        MetaDataLogicController.set("KeyRange1", "[{\"pk\":\"2\",\"key\":\"B\",\"selectable\":true},{\"pk\":\"3\",\"key\":\"C\"}]", true);

        ArrayList<KeytabSetParcelable> keyRange = MetaDataLogicController.resolveArrayList("KeyRange1", KeytabSetParcelable.class);
        assertEquals(2, keyRange.size());
        assertEquals("2", keyRange.get(0).pk);
        assertTrue(keyRange.get(0).selectable);
        // A key never set resolves to an empty list, not null, while an unset single value
        // resolves to null.
        assertTrue(MetaDataLogicController.resolveArrayList("tasklist", KeytabSetParcelable.class).isEmpty());
        assertNull(MetaDataLogicController.resolveValue("imageId7"));
    }

    @Test
    public void entityAndAttributeMetaDataWithMasksAndIcons() {
        // Both bulk inserts use one transaction, which closeTransaction ends. The reads below find
        // the rows only after that.
        SQLiteDatabase db = DatabaseManager.getInstance().openTransaction();
        DatabaseManager.getInstance().createBulk(db, Arrays.asList(entity("Customer", true), entity("Person", false)), EntityMetadataContract.columnInfo);
        DatabaseManager.getInstance().createBulk(db, Arrays.asList(attribute("Name.Customer", "Customer", false, null),
                attribute("Owner.Customer", "Customer", true, "Person"), attribute("Branch.Customer", "Customer", true, "Branch")),
                AttributeMetaDataContract.columnInfo);
        DatabaseManager.getInstance().closeTransaction(db);
        // The mask for Customer holds just one field, Name.Customer. Only that name is expected
        // from resolveAttributeNamesFor, though three attributes are stored for Customer.
        DatabaseManager.getInstance().create(ObjectMapperHelper.INSTANCE.getMappedParcelable("{\"masks\":{\"Customer\":{\"tabs\":[{\"groups\":"
                + "[{\"columns\":[{\"fields\":[{\"_type\":\"Field\",\"attributeName\":\"Name.Customer\"}]}]}]}]}}}", MasksParcelable.class), true);
        // The icon is stored separately from the entity row and is expected back as Person's
        // maskIcon.
        DatabaseManager.getInstance().create(new EntityIconsParcelable(Collections.singletonMap("Person", "iVBORw0K")), true);

        EntityMetaDataParcelable customer = EntityMetaDataLogicController.resolveEntityMetaData(null, "Customer");
        assertEquals("Customers", customer.displayName);
        // The stored list comes back as one string joined by commas without spaces:
        // "Name.Customer,City.Customer".
        assertEquals("Name.Customer,City.Customer", customer.luceneFields);
        assertEquals("Cu", customer.shortCut);
        assertEquals("iVBORw0K", EntityMetaDataLogicController.resolveEntityMetaData(null, "Person").maskIcon);
        assertEquals(Arrays.asList("Name.Customer"), AttributeMetaDataLogicController.resolveAttributeNamesFor("Customer", false));
        assertTrue(EntityMetaDataLogicController.isCreatable("Customer"));
        assertFalse(EntityMetaDataLogicController.isCreatable("Person"));

        List<AttributeMetaDataParcelable> attributes = AttributeMetaDataLogicController.resolveAttributeMetaDataListFor("Customer");
        assertEquals(3, attributes.size());
        assertEquals(40, AttributeMetaDataLogicController.resolveAttributeMetaData("Owner.Customer").maxLength);
        // Editability follows readOnly: Name.Customer was stored with false and is editable, while
        // Owner.Customer was stored with true and is not.
        assertTrue(AttributeMetaDataLogicController.isFieldEditable("Customer", "Name.Customer"));
        assertFalse(AttributeMetaDataLogicController.isFieldEditable("Customer", "Owner.Customer"));
        // Only lookups to entities with metadata count as linked lookups.
        List<AttributeMetaDataParcelable> linked = AttributeMetaDataLogicController.resolveLinkedLookupAttributeMetaData("Customer");
        // Owner.Customer looks up Person, which has metadata, so it counts. Branch.Customer looks
        // up Branch, which was never stored, so it does not.
        assertEquals(1, linked.size());
        assertEquals("Owner.Customer", linked.get(0).id);
    }

    @Test
    public void relationsOfAnEntityLeaveOutThoseHiddenInTheSubview() {
        // Customer gets three relations, one of them hidden in the subview, and Person gets one.
        RelationMetaDataMapParcelable relations = ObjectMapperHelper.INSTANCE.getMappedParcelable("{\"dependentMaskConfigs\":{\"Customer\":["
                + "{\"relation\":{\"name\":\"CustomerPerson\",\"displayName\":\"Persons\",\"entity\":\"Person\",\"master\":\"Customer\",\"slave\":\"Person\"},\"hiddenInSubview\":false},"
                + "{\"relation\":{\"name\":\"ActivityCustomer\",\"displayName\":\"Activities\",\"entity\":\"Activity\",\"master\":\"Activity\",\"slave\":\"Customer\"},\"hiddenInSubview\":false},"
                + "{\"relation\":{\"name\":\"CustomerHidden\",\"displayName\":\"Hidden\",\"entity\":\"Note\",\"master\":\"Customer\",\"slave\":\"Note\"},\"hiddenInSubview\":true}],"
                + "\"Person\":[{\"relation\":{\"name\":\"CustomerPerson\",\"displayName\":\"Customer\",\"entity\":\"Customer\",\"master\":\"Customer\",\"slave\":\"Person\"},\"hiddenInSubview\":false}]}}",
                RelationMetaDataMapParcelable.class);
        RelationMetaDataLogicController.persistRelationMetaData(relations);

        List<RelationMetaDataParcelable> customer = RelationMetaDataLogicController.resolveRelationMetaData("Customer");
        // The hidden relation is dropped, and the other two keep their stored order. entity is the
        // relation's own entity field, which is why ActivityCustomer yields Activity even though
        // Customer is its slave.
        assertEquals(2, customer.size());
        assertEquals("CustomerPerson", customer.get(0).name);
        assertEquals("Person", customer.get(0).entity);
        assertEquals("Activity", customer.get(1).entity);
        assertEquals("Customer", RelationMetaDataLogicController.resolveRelationMetaData("Person").get(0).entity);
        // A relation hidden in the subview still counts as available, whereas a name never stored
        // does not.
        assertTrue(RelationMetaDataLogicController.isRelationAvailable("CustomerHidden"));
        assertFalse(RelationMetaDataLogicController.isRelationAvailable("Unknown"));
    }
}
