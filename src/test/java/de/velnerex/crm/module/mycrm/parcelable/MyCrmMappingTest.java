/*
 * Map a JSON tree holding one item of each type through ObjectMapperHelper, copy it through a
 * Parcel, and check what each child's convertTo returns. Bookmark and search keep their ids, the
 * mask gives only its action type, and the nested folder stays a folder whose convertTo returns
 * null.
 */
package de.velnerex.crm.module.mycrm.parcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import de.velnerex.crm.util.parcelable.ObjectMapperHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The MyCRM tree is read from the server's (or the stored) JSON and parcelled with the level;
 * each item must run its own command after both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyCrmMappingTest {

    @Test
    public void itemsOfTheTreeRunTheirCommandsAfterJsonAndParcel() {
        MyCrmContainerParcelable container = ObjectMapperHelper.INSTANCE.getMappedParcelable("{\"root\":{\"_type\":\"FOLDER\",\"children\":["
                + "{\"_type\":\"BOOKMARK\",\"displayName\":\"ACME\",\"entity\":\"Account\",\"id\":\"1\"},"
                + "{\"_type\":\"SEARCH\",\"displayName\":\"Mine\",\"entity\":\"Account\",\"id\":\"MY_ACCOUNTS\"},"
                + "{\"_type\":\"MASK\",\"displayName\":\"New\",\"entity\":\"Account\"},"
                + "{\"_type\":\"FOLDER\",\"displayName\":\"Sub\",\"children\":[]}]}}", MyCrmContainerParcelable.class);

        // The data position is reset to 0 between writing and reading so that CREATOR reads from
        // the start; the parcel is recycled once the copy exists.
        Parcel parcel = Parcel.obtain();
        container.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MyCrmContainerParcelable copy = MyCrmContainerParcelable.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The bookmark gives action type CRM_BOOKMARK and keeps its id "1".
        assertEquals("CRM_BOOKMARK", copy.root.children.get(0).convertTo().actionType);
        assertEquals("1", copy.root.children.get(0).convertTo().id);
        assertEquals("MY_ACCOUNTS", copy.root.children.get(1).convertTo().id);
        assertEquals("CRM_SEARCH", copy.root.children.get(1).convertTo().actionType);
        // The mask gives the action type CRM_MASK.
        assertEquals("CRM_MASK", copy.root.children.get(2).convertTo().actionType);
        assertTrue(copy.root.children.get(3) instanceof MyCrmFolderParcelable);
        // A folder runs no command, so its convertTo gives null.
        assertNull(copy.root.children.get(3).convertTo());
    }
}
