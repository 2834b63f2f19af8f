/*
 * Parses one server entry into an AttributeContainerParcelable with ObjectMapperHelper and runs
 * the same checks three times: on the parsed entry, on the entry read back from its own JSON
 * output, and on a copy rebuilt from a Parcel. assertValues holds those shared checks, so each
 * path must produce the value subclass that matches each "_type" and the same value in it. A
 * second test checks how isEmpty treats a blank string, an unset Long and a false Boolean.
 */
package de.velnerex.crm.module.entity.field.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import de.velnerex.crm.core.persistence.controller.AttributeContainerLogicController;
import de.velnerex.crm.module.search.parcelable.AttributeContainerParcelable;
import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * An entry's values come from the server keyed by "_type", are sent back as JSON and are kept in
 * parcels (level state, drafts); each value must keep its class and value on every way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AttributeValueMappingTest {

    /**
     * ENTRY covers the cases the checks need: a Timestamp with a null value, a BigDecimal written
     * as 12.50, a Long above the int range, a String marked writable false, and a status message
     * of type UpdateConflict.
     */
    private static final String ENTRY = "{\"pk\":\"1\",\"entity\":\"Account\",\"values\":{"
            + "\"Active.Account\":{\"_type\":\"Boolean\",\"value\":true},"
            + "\"Start.Account\":{\"_type\":\"Timestamp\",\"value\":1700000000000},"
            + "\"End.Account\":{\"_type\":\"Timestamp\",\"value\":null},"
            + "\"Lat.Account\":{\"_type\":\"Double\",\"value\":52.5},"
            + "\"Sales.Account\":{\"_type\":\"BigDecimal\",\"value\":12.50},"
            + "\"Rank.Account\":{\"_type\":\"Integer\",\"value\":3},"
            + "\"Duration.Account\":{\"_type\":\"Long\",\"value\":9000000000},"
            + "\"Name.Account\":{\"_type\":\"String\",\"value\":\"ACME\",\"writable\":false}},"
            + "\"status\":{\"messages\":[{\"_type\":\"UpdateConflict\",\"message\":\"changed\",\"severity\":\"WARN\"}]}}";

    @Test
    public void entryValuesKeepTheirTypeThroughJsonAndParcel() {
        // The value subclasses are chosen by "_type"; a wrong choice fails as a ClassCastException
        // inside assertValues rather than as an assertion.
        AttributeContainerParcelable entry = ObjectMapperHelper.INSTANCE.getMappedParcelable(ENTRY, AttributeContainerParcelable.class);
        assertValues(entry);

        // sent back to the server and read again
        String json = ObjectMapperHelper.INSTANCE.getMappedJson(entry);
        // The whole JSON is the failure message, so a missing Timestamp type marker shows the full
        // output.
        assertTrue(json, json.contains("\"_type\":\"Timestamp\""));
        assertValues(ObjectMapperHelper.INSTANCE.getMappedParcelable(json, AttributeContainerParcelable.class));

        // The entry is written to a Parcel, the position is rewound to 0, and the copy is read
        // through CREATOR; without the rewind the read would start after the written data.
        Parcel parcel = Parcel.obtain();
        entry.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertValues(AttributeContainerParcelable.CREATOR.createFromParcel(parcel));
        // Returns the Parcel to the platform's pool once the copy is checked.
        parcel.recycle();
    }

    private static void assertValues(AttributeContainerParcelable entry) {
        assertEquals(Boolean.TRUE, ((AttributeValueBooleanParcelable) entry.values.get("Active.Account")).value);
        assertEquals(new Timestamp(1700000000000L), ((AttributeValueTimeStampParcelable) entry.values.get("Start.Account")).value);
        // The null Timestamp must stay null on every path and must not become time 0.
        assertNull(((AttributeValueTimeStampParcelable) entry.values.get("End.Account")).value);
        assertEquals(Double.valueOf(52.5), ((AttributeValueDoubleParcelable) entry.values.get("Lat.Account")).value);
        // BigDecimal.equals also compares scale, so the value must come back with scale 2: 12.5
        // would not equal 12.50.
        assertEquals(new BigDecimal("12.50"), ((AttributeValueBigDecimalParcelable) entry.values.get("Sales.Account")).value);
        assertEquals(Integer.valueOf(3), ((AttributeValueIntegerParcelable) entry.values.get("Rank.Account")).value);
        // 9000000000 is above Integer.MAX_VALUE (2147483647), so a value narrowed to int would
        // fail here.
        assertEquals(Long.valueOf(9000000000L), ((AttributeValueLongParcelable) entry.values.get("Duration.Account")).value);
        AttributeValueStringParcelable name = (AttributeValueStringParcelable) entry.values.get("Name.Account");
        assertEquals("ACME", name.value);
        // The type marker must survive as well, because the JSON written back to the server uses
        // it.
        assertEquals("String", name._type);
        assertFalse(name.writable);
        // The status message must survive each path too, or hasUpdateConflict would miss the
        // conflict.
        assertTrue(AttributeContainerLogicController.hasUpdateConflict(entry));
    }

    @Test
    public void blankOrMissingValuesCountAsEmpty() {
        AttributeValueStringParcelable blank = new AttributeValueStringParcelable();
        blank.value = "  ";
        AttributeValueBooleanParcelable unchecked = new AttributeValueBooleanParcelable();
        unchecked.value = false;
        // A string of only spaces counts as empty, not only null or "".
        assertTrue(blank.isEmpty());
        // A new Long value with no value set counts as empty.
        assertTrue(new AttributeValueLongParcelable().isEmpty());
        // false is a set value for a Boolean, so an unchecked box is not empty.
        assertFalse(unchecked.isEmpty());
    }
}
