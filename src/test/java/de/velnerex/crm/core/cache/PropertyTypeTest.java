/*
 * Checks that a VISIBLE mask value written into a fresh model survives a round trip through an
 * Android Parcel, while a field that was never set still reads with its default of true.
 * Robolectric supplies Parcel off the device.
 */
package de.velnerex.crm.core.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import de.velnerex.crm.module.search.parcelable.WorkSpaceTableModelParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Mask rules put into a model's property caches hold there, also after the model is parcelled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PropertyTypeTest {

    @Test
    public void ruleOutlivesParcellingAndOtherFieldsKeepTheirDefault() {
        WorkSpaceTableModelParcelable model = new WorkSpaceTableModelParcelable();
        // A fresh model reads true for a field without a rule, so the later false on the copy can
        // only come from the put.
        assertTrue(PropertyType.VISIBLE.get(model, "Name.Customer"));
        PropertyType.VISIBLE.put(model, "Name.Customer", false);

        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, createFromParcel would begin reading at
        // the end of the written data.
        parcel.setDataPosition(0);
        WorkSpaceTableModelParcelable copy = WorkSpaceTableModelParcelable.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertFalse(PropertyType.VISIBLE.get(copy, "Name.Customer"));
        assertTrue(PropertyType.VISIBLE.get(copy, "Street.Customer"));
    }
}
